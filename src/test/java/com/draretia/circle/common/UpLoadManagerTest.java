/*
 * Checks that UpLoadManager sends attachment files to the server and returns the stored paths
 * through its callback, first without a session and then after logging in. The upload helper
 * writes three temp files and starts either startOneByOne or startAll. It requires the progress
 * dialog to be showing straight after the start call and closed once the callback has fired. It
 * then fetches each returned path from the picture URL, so the stored contents can be compared
 * with what was written.
 */
package com.draretia.circle.common;

import android.app.Activity;

import com.draretia.circle.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;

/** H5 附件上传: startAll 与 startOneByOne 把文件传给替身, 交回它保存的路径. */
@RunWith(AppTestRunner.class)
public class UpLoadManagerTest {

	/** 上传三个文件, 返回替身上各路径的内容 (按交回的顺序) */
	private static List<String> upload(boolean oneByOne) throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<File> files = new ArrayList<>();
		for (String s : new String[] {"甲", "乙", "丙"}) {
			File f = File.createTempFile("att", ".txt");
			// Each file holds its label plus the mode flag, for example "甲true". The two runs
			// therefore store different bytes, and a path returned by one run cannot match the
			// other run's expected text.
			Files.write(f.toPath(), (s + oneByOne).getBytes(StandardCharsets.UTF_8));
			files.add(f);
		}
		// The callback only appends here, and the helper reads done.get(0), so only the first
		// delivered list is compared.
		final List<List<String>> done = new ArrayList<>();
		UpLoadManager m = new UpLoadManager(a, files, done::add);
		if (oneByOne) {
			m.startOneByOne();
		} else {
			m.startAll();
		}
		// The dialog is checked before the await, so it must already be showing when the start
		// call returns.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		await(() -> !done.isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		List<String> got = new ArrayList<>();
		for (String p : done.get(0)) {
			// The fetched URL is PICTURE_URL with the returned path appended.
			got.add(fetch(NetConstant.PICTURE_URL + p));
		}
		return got;
	}

	@Test
	public void uploadsReturnTheStoredPaths() throws Exception {
		// 没有会话: 替身答 "-1", 对话框关上, 不交回路径
		reset();
		List<List<String>> refused = new ArrayList<>();
		new UpLoadManager(Robolectric.buildActivity(Activity.class).setup().get(),
				Collections.singletonList(File.createTempFile("att", ".txt")), refused::add).startAll();
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(refused.isEmpty());

		login("13800000000", "123456");
		// One-by-one upload must keep the file order. startAll is compared as a set because its
		// returned order is not fixed.
		assertEquals(Arrays.asList("甲true", "乙true", "丙true"), upload(true));
		assertEquals(new HashSet<>(Arrays.asList("甲false", "乙false", "丙false")), new HashSet<>(upload(false)));
	}
}
