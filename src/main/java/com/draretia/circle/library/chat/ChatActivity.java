/*
 * Messages live in one list shared with ChatMsgAdapter, and every add or status change is followed
 * by notifyDataSetChanged. Outgoing text shows at once with status 0; commit then posts it and
 * marks it 1 or 2. A -1 reply triggers one silent login and a single retry. Successful sends go
 * out on EventBus as what 6, and onEventMainThread keeps only what 6 messages from toUser that are
 * not yet in the list. The activity registers with EventBus in onCreate and unregisters in
 * onDestroy.
 */
package com.draretia.circle.library.chat;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.base.GetMessage;
import com.draretia.circle.common.NetConstant;
import com.draretia.circle.entity.Conversation;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.DownloadUtils;
import com.draretia.circle.util.GsonUtil;
import com.draretia.circle.util.TimeUtils;
import com.draretia.circle.util.XutilsHttpClient;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 与一位客服（extra "toUser"）的文字聊天：进入时加载历史消息，发送后更新发送状态；
 * 收到EventBus消息(what 6)里对方发来的ChatMessage时追加显示。
 */
public class ChatActivity extends BaseActivity implements GetMessage {

	private String toUser;
	/**
	 * This is the adapter's own list, so any change here must be followed by a notify.
	 */
	private final List<ChatMessage> messages = new ArrayList<ChatMessage>();
	private ChatMsgAdapter adapter;
	private ListView listView;
	private EditText etMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		toUser = getIntent().getStringExtra("toUser");
		((TextView) findViewById(R.id.title)).setText(toUser);
		listView = (ListView) findViewById(R.id.list);
		adapter = new ChatMsgAdapter(this, messages);
		listView.setAdapter(adapter);
		etMessage = (EditText) findViewById(R.id.et_sendmessage);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		EventBus.getDefault().register(this);
		loadHistory();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	private void refresh() {
		adapter.notifyDataSetChanged();
		// Scrolls so that the newest message is visible.
		listView.setSelection(messages.size() - 1);
	}

	/** ChatMsgAdapter只能显示文字(1)、图片(4)、语音(5)消息 */
	private static boolean shown(ChatMessage m) {
		return m != null && (m.getMessageType() == 1 || m.getMessageType() == 4 || m.getMessageType() == 5);
	}

	/** 历史消息：返回Conversation数组，每条的output为一条消息 */
	private void loadHistory() {
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("toUser", toUser);
		XutilsHttpClient.getInstance(this).send(HttpRequest.HttpMethod.POST, NetConstant.GET_CONVERSATIONS_LIST, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						List<Conversation> list = GsonUtil.jsonToList(responseInfo.result,
								new TypeToken<List<Conversation>>() {
								}.getType());
						// If parsing gives null, the screen is left empty with no message.
						if (list == null) {
							return;
						}
						for (Conversation c : list) {
							// Entries whose output is null, or of a type the adapter can't draw,
							// are skipped.
							if (shown(c.getOutput())) {
								// History messages were already delivered, so they are marked as
								// sent.
								c.getOutput().setSendStatus(1);
								messages.add(c.getOutput());
							}
						}
						refresh();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						CommonUtils.showToast(activity, checkNetwork);
					}
				});
	}

	private void send() {
		String text = etMessage.getText().toString().trim();
		// Blank or whitespace-only input sends nothing.
		if (TextUtils.isEmpty(text)) {
			return;
		}
		ChatMessage m = new ChatMessage();
		m.setToUser(toUser);
		m.setMessageType(1);
		m.setContent(text);
		m.setCreateTime(TimeUtils.dateToStr(new Date(), "yyyy-MM-dd HH:mm"));
		// The message shows as sending until commit gets a reply.
		m.setSendStatus(0);
		messages.add(m);
		refresh();
		etMessage.setText("");
		// true allows one re-login round for this message.
		commit(m, true);
	}

	/** 提交一条文字消息；会话过期(-1)时静默登录后重发一次 */
	private void commit(final ChatMessage m, final boolean retry) {
		RequestParams params = new RequestParams("UTF-8");
		params.addBodyParameter("toUser", m.getToUser());
		params.addBodyParameter("messageType", String.valueOf(m.getMessageType()));
		params.addBodyParameter("content", m.getContent());
		XutilsHttpClient.getInstance(this).send(HttpRequest.HttpMethod.POST, NetConstant.COMMIT_CHAT, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// code stays null when the body is not JSON or has no respCode, and that
						// case falls through to failure.
						String code = null;
						try {
							code = new JSONObject(responseInfo.result).getString("respCode");
						} catch (Exception e) {
						}
						if ("1".equals(code)) {
							sent(m, 1);
							Message msg = Message.obtain();
							msg.what = 6;
							msg.obj = m;
							// Other EventBus subscribers get the sent message; this activity skips
							// it because its left flag is false.
							EventBus.getDefault().post(msg);
						} else if ("-1".equals(code) && retry) {
							DownloadUtils.secretLogin(activity, new DownloadUtils.OnSecretSuccess() {
								@Override
								public void secretSuccess(String result) {
									if ("success".equals(result)) {
										commit(m, false);
									} else {
										sent(m, 2);
									}
								}
							});
						} else {
							sent(m, 2);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						sent(m, 2);
					}
				});
	}

	private void sent(ChatMessage m, int status) {
		// m is the same object held in the list, so notifying redraws its new status.
		m.setSendStatus(status);
		adapter.notifyDataSetChanged();
		if (status == 2) {
			CommonUtils.showToast(activity, "发送失败");
		}
	}

	/** what 6：收到的聊天消息，只显示当前客服发来的 */
	@Override
	public void onEventMainThread(Message msg) {
		if (msg.what == 6 && msg.obj instanceof ChatMessage) {
			ChatMessage m = (ChatMessage) msg.obj;
			// isLeft rules out this screen's own sent messages. contains falls back to identity
			// because ChatMessage as shown has no equals, so only the very same object is skipped.
			if (shown(m) && m.isLeft() && toUser != null && toUser.equals(m.getFromUser()) && !messages.contains(m)) {
				messages.add(m);
				refresh();
			}
		}
	}
}
