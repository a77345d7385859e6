/*
 * Callback contract for screens that receive Message events on the main thread.
 */
package com.draretia.circle.base;

import android.os.Message;

/**
 * EventBus 消息接收者：CommonUtils.sendMessage 等发出的 Message 在主线程送达。
 */
public interface GetMessage {
	void onEventMainThread(Message msg);
}
