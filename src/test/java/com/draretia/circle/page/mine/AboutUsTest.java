/*
 * Tests the update check on the about screen and on MainActivity. Both ask the server for the
 * newest version, compare it with the installed versionName and offer a dialog. They then download
 * the package into the cache's Downloads folder and start an install intent while posting one
 * notification. installed() edits the PackageInfo Robolectric keeps for the app, so that a
 * download is accepted only when its signer matches. postOutsideApp changes the version the server
 * advertises, and every test that changes it restores "1.0" in a finally block.
 */
package com.draretia.circle.page.mine;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.draretia.circle.AppTestRunner;
import com.draretia.circle.MainActivity;
import com.draretia.circle.R;
import com.draretia.circle.base.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import static com.draretia.circle.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A12 关于我们: 向替身查询新版本, 更新对话框与下载安装 (关于我们页和主界面的 UpdateManager), 关于APP. */
@RunWith(AppTestRunner.class)
@Config(shadows = AboutUsTest.ArchiveSignatures.class)
public class AboutUsTest {

	/**
	 * 设备的安装包解析: 清单由平台解析; 平台的签名校验要用 JVM 上没有的本地 zip, 这里由 JDK 的 JarFile 校验 v1 签名.
	 */
	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class ArchiveSignatures extends ShadowApplicationPackageManager {
		@Implementation
		@Override
		protected PackageInfo getPackageArchiveInfo(String path, int flags) {
			// The superclass parses the archive without GET_SIGNATURES, so only the manifest is
			// read there. A failed parse, or a call that did not ask for signatures, returns that
			// result unchanged.
			PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
			if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) {
				return info;
			}
			// Opening the JarFile with verification on makes it check each entry against the
			// signature files. An entry's certificates are only available after its stream has
			// been read to the end, which is why the loop drains every entry.
			try (JarFile jar = new JarFile(path, true)) {
				Certificate[] signer = null;
				for (JarEntry e : Collections.list(jar.entries())) {
					// Directories and the META-INF signature files are skipped, because only
					// content entries carry signer certificates.
					if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) {
						try (InputStream in = jar.getInputStream(e)) {
							while (in.read(new byte[8192]) != -1) {
							}
						}
						// Any unsigned content entry makes the whole archive report null, the same
						// result as a parse failure.
						if ((signer = e.getCertificates()) == null) {
							return null;
						}
					}
				}
				// The first certificate of the last content entry becomes the only signature. An
				// archive with no content entries leaves signer null, and the exception that
				// follows is caught below.
				info.signatures = new Signature[] {new Signature(signer[0].getEncoded())};
				return info;
			} catch (Exception e) {
				// A verification error on a tampered entry, a missing file or a null signer all
				// end here as null.
				return null;
			}
		}
	}

	private Context app;

	@Before
	public void setUp() throws Exception {
		reset();
		app = MyApp.getInstance();
	}

	/** 装在设备上的版本, 签名与替身签更新包的密钥相同或没有签名. */
	private void installed(String version, boolean signedLikeUpdate) throws Exception {
		// The mutable PackageInfo is changed in place, so the app sees the new versionName and
		// signatures on its next package query.
		PackageInfo p = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		p.versionName = version;
		if (signedLikeUpdate) {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream("target/stub.jks")) {
				ks.load(in, "changeit".toCharArray());
			}
			// The certificate under alias "stub" is the one that signs the served update package,
			// so the installed app and the download end up with the same signer.
			p.signatures = new Signature[] {new Signature(ks.getCertificate("stub").getEncoded())};
		}
	}

	private static View button(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText matches views whose text contains the string, ignoring case. The first
		// match is returned, or null when nothing matches.
		return found.isEmpty() ? null : found.get(0);
	}

	private AboutUsActivity openAboutUs() {
		PCSettingsActivity settings = Robolectric.buildActivity(PCSettingsActivity.class).setup().get();
		settings.findViewById(R.id.aboutUs).performClick();
		// The about screen is reached through the settings entry, as a user would reach it.
		return next(settings, AboutUsActivity.class);
	}

	private Intent awaitInstall(Activity a) {
		Intent install = started(a, null);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Exactly one notification is posted by the time the install intent has started.
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		return install;
	}

	@Test
	public void aboutUsOffersTheNewerVersionAndInstallsItsDownload() throws Exception {
		// Installed 0.9 against the advertised 1.0 counts as older, so the "new" marker shows.
		// Matching signatures let the download finish as circle_1.0.apk in the cache.
		installed("0.9", true);
		AboutUsActivity a = openAboutUs();
		assertEquals("0.9", text(a, R.id.curVerName));
		await(() -> a.findViewById(R.id.tv_new).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_iconNext).getVisibility());
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.mostNew).getVisibility());
		a.findViewById(R.id.layout_updateVersion).performClick();
		assertNotNull(button(a, "最新版本：1.0"));
		assertNotNull(button(a, "以后再说"));
		button(a, "立即更新").performClick();
		File apk = new File(a.getCacheDir(), "Downloads/circle_1.0.apk");
		assertEquals(Uri.fromFile(apk), awaitInstall(a).getData());
		assertTrue(apk.isFile());

		a.findViewById(R.id.aboutApp).performClick();
		AboutAppActivity about = next(a, AboutAppActivity.class);
		assertTrue(text(about, R.id.tv_aboutApp).contains("数字化商贸城"));
	}

	@Test
	public void aboutUsShowsUpToDateAndRefusesADownloadSignedOtherwise() throws Exception {
		// Installed 1.0 equals the advertised version, so mostNew shows and the dialog offers no
		// update button.
		installed("1.0", false);
		AboutUsActivity a = openAboutUs();
		await(() -> a.findViewById(R.id.mostNew).getVisibility() == View.VISIBLE);
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.tv_new).getVisibility());
		a.findViewById(R.id.layout_updateVersion).performClick();
		assertNull(button(a, "立即更新"));
		// 版本号逐段按数值比较: 1.10 比 1.9 新
		installed("1.9", false);
		postOutsideApp("/stub/release", "newVercode=1.10");
		try {
			AboutUsActivity newer = openAboutUs();
			await(() -> newer.findViewById(R.id.tv_new).getVisibility() == View.VISIBLE);
		} finally {
			postOutsideApp("/stub/release", "newVercode=1.0");
		}

		// The installed 0.9 has no matching signature, so the finished download is rejected: a
		// "下载失败" toast, the file deleted and no install started.
		installed("0.9", false);
		AboutUsActivity b = openAboutUs();
		await(() -> b.findViewById(R.id.tv_new).getVisibility() == View.VISIBLE);
		b.findViewById(R.id.layout_updateVersion).performClick();
		button(b, "立即更新").performClick();
		await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(b.getCacheDir(), "Downloads/circle_1.0.apk").exists());
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void mainScreenOffersTheUpdateThenReusesTheDownloadedPackage() throws Exception {
		// 1.10 比 1.9 新 (按段的数值比)
		installed("1.9", true);
		// 1.10 against 1.9: segment by segment, 10 > 9, so MainActivity offers the update at
		// startup.
		postOutsideApp("/stub/release", "newVercode=1.10");
		try {
			MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
			await(() -> ShadowDialog.getLatestDialog() != null);
			Dialog d = ShadowDialog.getLatestDialog();
			assertEquals("版本：1.10", ((TextView) d.findViewById(R.id.tv_version)).getText().toString());
			// The served package comes from target/circle.apk, so an equal file length after
			// download shows the whole package was copied.
			long size = new File("target/circle.apk").length();
			assertTrue(((TextView) d.findViewById(R.id.tv_large)).getText().toString().matches("版本大小：[\\d.]+KB"));
			assertEquals("修复已知问题", ((TextView) d.findViewById(R.id.updateNote)).getText().toString());
			d.findViewById(R.id.btn_update).performClick();
			awaitInstall(m);
			File apk = new File(m.getCacheDir(), "Downloads/circle_1.10.apk");
			assertEquals(size, apk.length());
			// The dialog's progress line ends at "当前进度：100.0%".
			assertEquals("当前进度：100.0%", ((TextView) d.findViewById(R.id.tv_progress)).getText().toString());

			// Clearing the dialogs lets the next wait see only the new one. A second MainActivity
			// finds circle_1.10.apk already downloaded and offers the install button, which
			// installs that same file without downloading again.
			ShadowDialog.reset();
			MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
			await(() -> ShadowDialog.getLatestDialog() != null);
			Dialog ready = ShadowDialog.getLatestDialog();
			ready.findViewById(R.id.install).performClick();
			assertEquals(Uri.fromFile(apk), shadowOf(again).getNextStartedActivity().getData());
		} finally {
			postOutsideApp("/stub/release", "newVercode=1.0");
		}
	}
}
