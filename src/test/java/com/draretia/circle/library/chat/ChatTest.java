/*
 * Exercises the customer-service agent list (FriendListActivity) and the one-to-one chat
 * (ChatActivity). agents() and chat() build an activity and poll with await until its list has
 * loaded, so every assertion runs after the asynchronous fetch. rows() flattens each chat row to a
 * side prefix plus its text, so that a whole conversation can be compared as one string. The first
 * test logs in, pages the list, opens an agent and sends messages; the second runs without a
 * session.
 */
package com.draretia.circle.library.chat;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** G1 客服列表 (分页) 与和一位客服聊天, 消息行由 ChatMsgAdapter 画出. */
@RunWith(AppTestRunner.class)
public class ChatTest {

	@Before
	public void setUp() {
		reset();
	}

	private static FriendListActivity agents() {
		FriendListActivity a = Robolectric.buildActivity(FriendListActivity.class).setup().get();
		// Waits for either rows or the tv_noData view, because without a session the list never
		// fills and only the empty view appears.
		await(() -> list(a).getCount() > 0 || a.findViewById(R.id.tv_noData).isShown());
		return a;
	}

	private static TextView cell(FriendListActivity a, int row, int id) {
		return (TextView) row(list(a), row).findViewById(id);
	}

	/** 每行画出的 "左/右:内容" */
	private static List<String> rows(ChatActivity c) {
		ListView l = (ListView) c.findViewById(R.id.list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < l.getCount(); i++) {
			View v = row(l, i);
			View pb = v.findViewById(R.id.progress_bar);
			// Only sent rows contain progress_bar, so a null lookup marks a received row as "L:".
			// A visible bar marks a send still pending as "R…:", and a hidden bar marks a
			// delivered one as "R:".
			out.add((pb == null ? "L:" : pb.getVisibility() == View.VISIBLE ? "R…:" : "R:")
					+ ((TextView) v.findViewById(R.id.tv_chatcontent)).getText());
		}
		return out;
	}

	private static ChatActivity chat(Intent i) {
		ChatActivity c = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
		// Returns once the conversation has at least one row. The history always starts with the
		// agent's greeting, so this means loading has finished.
		await(() -> ((ListView) c.findViewById(R.id.list)).getCount() > 0);
		return c;
	}

	@Test
	public void pickAnAgentAndChat() {
		login("13900000002", "123456");
		FriendListActivity a = agents();
		assertEquals("客服列表", text(a, R.id.title));
		// 满一页 15 位: 上拉取第 2 页; 断网没取到时已有的行留着, 再上拉还取第 2 页
		assertEquals(15, list(a).getCount());
		pullUpOffline(a);
		assertEquals(View.GONE, a.findViewById(R.id.nodata).getVisibility());
		pullUp(a);
		// 16 rows means page 2 added exactly one agent after the full first page of 15. Row 15 is
		// kefu16 and row 0 is kefu01, so the new page is appended after the rows already shown.
		await(() -> list(a).getCount() == 16);
		assertEquals("kefu16", cell(a, 15, R.id.messageType).getText().toString());
		assertEquals("kefu01", cell(a, 0, R.id.messageType).getText().toString());
		// The showContent cell of the first agent holds its unread count, here 1, drawn in the red
		// #FB4A46.
		assertEquals("1", cell(a, 0, R.id.showContent).getText().toString());
		assertEquals(Color.parseColor("#FB4A46"), cell(a, 0, R.id.showContent).getCurrentTextColor());

		// Clicking row 0 with a null view is enough for the item listener, which puts that agent's
		// name into the "toUser" extra.
		list(a).performItemClick(null, 0, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals("kefu01", open.getStringExtra("toUser"));
		ChatActivity c = chat(open);
		assertEquals("kefu01", text(c, R.id.title));
		assertEquals("[L:您好，我是客服小李，请问有什么可以帮您？]", rows(c).toString());

		type(c, R.id.et_sendmessage, "空调不制冷");
		c.findViewById(R.id.btn_send).performClick();
		// Right after the click the new row is still pending and the input has already been
		// cleared. The await below then waits for the server's answer to hide the bar.
		assertEquals("R…:空调不制冷", rows(c).get(1));
		assertEquals("", ((EditText) c.findViewById(R.id.et_sendmessage)).getText().toString());
		await(() -> rows(c).get(1).equals("R:空调不制冷"));
		// A message of only spaces is not sent: the row count stays at 2.
		type(c, R.id.et_sendmessage, "  ");
		c.findViewById(R.id.btn_send).performClick();
		assertEquals(2, rows(c).size());

		// 替身保存的对话: 再次进入时读回, 含客服的自动回复; 列表里已无未读
		assertEquals("[L:您好，我是客服小李，请问有什么可以帮您？, R:空调不制冷, L:已收到您的留言，客服将尽快回复。]", rows(chat(open)).toString());
		// A fresh agent list shows an empty unread cell for kefu01, because its messages were read
		// while the chat was open.
		assertEquals("", cell(agents(), 0, R.id.showContent).getText().toString());
	}

	@Test
	public void withoutSessionTheListIsEmptyAndSendingFails() {
		FriendListActivity a = agents();
		assertEquals(0, list(a).getCount());
		assertTrue(a.findViewById(R.id.tv_noData).isShown());

		// The chat is built with no logged-in session. The stored credentials are then given a
		// wrong password, and the send is expected to end with the "发送失败" toast.
		ChatActivity c = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("toUser", "kefu01")).setup().get();
		MyApp.editor.putString("username", "13900000002").putString("password", "wrong").commit();
		type(c, R.id.et_sendmessage, "在吗");
		c.findViewById(R.id.btn_send).performClick();
		await(() -> "发送失败".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		// Idling after the toast lets the failed row be redrawn; it keeps its text but shows no
		// pending bar.
		ShadowLooper.idleMainLooper();
		assertEquals("[R:在吗]", rows(c).toString());
	}
}
