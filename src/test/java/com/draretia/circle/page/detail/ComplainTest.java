/*
 * Checks the complaint detail screen, ComplainActivity. The screen receives a Complain bean parsed
 * from JSON through the intent and shows it in one ListView: a header row with title, time,
 * content and attachment thumbnails, followed by one row per reply. open() idles the main looper
 * after setup so that the list is filled before the assertions run.
 */
package com.draretia.circle.page.detail;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.R;
import com.draretia.circle.common.NetConstant;
import com.draretia.circle.entity.Complain;
import com.draretia.circle.page.property.ImageActivity;
import com.draretia.circle.util.GsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** C20 查看投诉: 标题、时间、内容、附件 (点开大图) 和回复. */
@RunWith(AppTestRunner.class)
public class ComplainTest {

	private static ComplainActivity open(String json) {
		// The parsed bean travels as the "bean" extra, which is where the activity reads the
		// complaint from.
		Intent in = new Intent().putExtra("bean", GsonUtil.jsonToBean(json, Complain.class));
		ComplainActivity a = Robolectric.buildActivity(ComplainActivity.class, in).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	@Test
	public void complaintShowsItsAttachmentsAndReplies() {
		ComplainActivity a = open("{id:7,title:'门口积水',content:'下雨后门口积水严重',submitDate:'2024-05-01 10:00',"
				+ "attachmentPath:['/Circle/img/a1.png','/Circle/img/a2.png'],"
				+ "replyInfo:[{reply:'已安排疏通',reply_administer:'物业服务中心',reply_time:'2024-05-02 09:00',reply_administer_icon:'/Circle/img/k.png'}]}");
		ListView lv = (ListView) a.findViewById(R.id.deal_process);
		// The row count is one header plus the number of replies: 1 + 1 = 2 here, and 1 + 0 = 1
		// for the complaint without replyInfo.
		assertEquals(2, lv.getCount()); // 头部 + 一条回复
		View header = row(lv, 0);
		assertEquals("门口积水", text(header, R.id.tv_title));
		assertEquals("2024-05-01 10:00", text(header, R.id.tv_time));
		assertEquals("下雨后门口积水严重", text(header, R.id.tv_content));
		LinearLayout attach = (LinearLayout) header.findViewById(R.id.layout_attach);
		// There is one thumbnail child per attachmentPath entry, so two paths give two children.
		assertEquals(2, attach.getChildCount());
		// Tapping the second thumbnail opens ImageActivity with a "uri" that joins
		// NetConstant.PICTURE_URL and that attachment's relative path.
		attach.getChildAt(1).performClick();
		Intent big = started(a, ImageActivity.class);
		assertEquals(NetConstant.PICTURE_URL + "/Circle/img/a2.png", big.getStringExtra("uri"));
		View reply = row(lv, 1);
		assertEquals("物业服务中心", text(reply, R.id.name));
		assertEquals("已安排疏通", text(reply, R.id.content));
		// The reply row keeps its process marker invisible rather than gone.
		assertEquals(View.INVISIBLE, reply.findViewById(R.id.process).getVisibility());
		a.findViewById(R.id.back).performClick();
		// The back button finishes the activity rather than navigating elsewhere.
		assertTrue(a.isFinishing());

		// 还没有回复的投诉
		ComplainActivity none = open("{id:8,title:'噪音',content:'隔壁施工噪音大',submitDate:'2024-05-03 08:00'}");
		ListView lv2 = (ListView) none.findViewById(R.id.deal_process);
		assertEquals(1, lv2.getCount()); // 没有回复也显示投诉本身
		assertEquals("隔壁施工噪音大", text(row(lv2, 0), R.id.tv_content));
	}
}
