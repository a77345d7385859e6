/*
 * Pairs a message type string with a ChatMessage payload through plain getters and setters; unlike
 * most entities here, it is not Serializable.
 */
package com.draretia.circle.entity;

import com.draretia.circle.library.chat.ChatMessage;

/**
 * 历史消息.
 * 
 * */
public class Conversation {

	private String message_type;
	private ChatMessage output;

	public String getMessage_type() {
		return message_type;
	}

	public void setMessage_type(String message_type) {
		this.message_type = message_type;
	}

	public ChatMessage getOutput() {
		return output;
	}

	public void setOutput(ChatMessage output) {
		this.output = output;
	}

}
