/*
 * Exercises the homepage: its bottom bar and settings button, the account-switch broadcast, the
 * update offer at start, and the grid entries that start or download companion apps. open()
 * launches a new HomepageActivity and settles 1 s so that its start-up release check can answer.
 * The backend's release record is set before each open and reset in tearDown, so no offer carries
 * over into the next test. Companion downloads are checked through the shadowed notification
 * manager, external storage and the intents the homepage starts.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsanex.vdisk.util.SharedPreferencesUtil;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomepageActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Host.boot();
	}

	@After
	public void tearDown() throws Exception {
		// Sets the release back to version "0" with empty fields and no companion payload, so that
		// an offer set by one test doesn't appear in the next.
		Host.backend().setRelease("0", "", "", "", null);
	}

	private HomepageActivity open() {
		HomepageActivity home = Host.launch(HomepageActivity.class, new Intent());
		Host.settle(1000);
		return home;
	}

	private static void tapGrid(HomepageActivity home, int position) {
		GridView grid = (GridView) home.findViewById(R.id.mgridview);
		// The view passed is null, so the grid's listener is expected to act on position alone.
		grid.performItemClick(null, position, position);
	}

	/** J13 and J14: the homepage bar opens the main screen on a tab; its right button opens settings. */
	@Test
	public void bottomBarAndSettingsButton() throws Exception {
		HomepageActivity home = open();
		home.findViewById(R.id.radio_button2).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The flage extra carries the tab index, 2 for radio_button2.
		assertEquals(2, next.getIntExtra("flage", 0));
		home.findViewById(R.id.btright).performClick();
		next = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
	}

	/** An account switch broadcast closes the homepage of the account switched away from. */
	@Test
	public void accountSwitchClosesHome() throws Exception {
		HomepageActivity home = open();
		app.sendBroadcast(new Intent("org.mblog.action.SWITCHUSER"));
		Host.settle(100);
		assertTrue(home.isFinishing());
	}

	/** J15: a newer release is offered at start; 暂不更新 skips that version until a newer one comes. */
	@Test
	public void updateOfferedUnlessSkippedOrOlder() throws Exception {
		// A release with version code "0" and name 0.9 must not be offered.
		Host.backend().setRelease("0", "0.9", "http://vdisk.vendor.example/vdiskapi/apk/app.apk", "old", null);
		open();
		assertNull(ShadowDialog.getLatestDialog());

		Host.backend().setRelease("7", "7.0", "http://vdisk.vendor.example/vdiskapi/apk/app.apk", "新功能", null);
		open();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("软件更新", shadowOf(offer).getTitle());
		assertTrue(shadowOf(offer).getMessage().toString().contains("7.0"));
		// The negative button stores "7" under notnowver. ShadowDialog.reset clears the earlier
		// dialog, so the next open proves that version 7 is skipped, while 8 is offered again.
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.settle(100);
		assertEquals("7", new SharedPreferencesUtil(app).readString("notnowver"));

		ShadowDialog.reset();
		open();
		assertNull(ShadowDialog.getLatestDialog());
		Host.backend().setRelease("8", "8.0", "http://vdisk.vendor.example/vdiskapi/apk/app.apk", "", null);
		open();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** J22: an installed file-transfer app is started with the proxy and account extras. */
	@Test
	public void installedCompanionIsLaunched() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.lorsanex.filetransfer";
		info.versionCode = 3;
		// An installed package with this name is started directly. The defaults true and -1 make
		// missing extras fail, so the checks show the proxy off, an empty user and port 0.
		shadowOf(app.getPackageManager()).installPackage(info);
		HomepageActivity home = open();
		tapGrid(home, 5);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals("com.lorsanex.filetransfer.TransferFileActivity", next.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, next.getAction());
		assertFalse(next.getBooleanExtra("isProxyOpen", true));
		assertEquals("", next.getStringExtra("user"));
		assertEquals(0, next.getIntExtra("port", -1));
	}

	/**
	 * J23: a missing news reader is downloaded through the app's proxy with a progress notification,
	 * then handed to the installer.
	 */
	@Test
	public void missingCompanionIsDownloaded() throws Exception {
		byte[] apk = "reader apk".getBytes("UTF-8");
		// Registers the reader's version JSON name with a download URL and the bytes the backend
		// serves for it.
		Host.backend().setCompanion("cloudNewsVersionApk.json", "http://api.updates.example/vdiskapi/apk/r.apk", apk);
		HomepageActivity home = open();
		// An app that is not installed can't be started, as on a device.
		shadowOf(app).checkActivities(true);
		tapGrid(home, 6);
		tapGrid(home, 6); // a second tap before the first answer waits for the running download
		shadowOf(app).checkActivities(false);
		assertEquals("正在下载中，请稍候", ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		// The notification's RemoteViews are inflated into a FrameLayout so that the progress text
		// can be read; it starts at 0%.
		View progress = note.contentView.apply(home, new FrameLayout(home));
		assertEquals("已下载0%", ((TextView) progress.findViewById(R.id.tvProcess)).getText().toString());

		// After 2 s the saved CloudReader.apk must match the served bytes, and exactly one
		// installer intent must point at it; the second tap started no other activity, and the
		// progress notification is removed.
		Host.settle(2000);
		File saved = new File(Environment.getExternalStorageDirectory(), "CloudReader.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(saved.getAbsolutePath(), install.getData().getPath());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals(0, shadowOf(nm).size());

		// J22 without the app: its download goes direct to the update host, not through the proxy.
		shadowOf(app).checkActivities(true);
		// Grid position 5 without the app installed must save FileTransfer.apk to external storage
		// and then start the installer.
		tapGrid(home, 5);
		shadowOf(app).checkActivities(false);
		Host.settle(2000);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "FileTransfer.apk").length() > 0);
		assertEquals("application/vnd.android.package-archive", shadowOf(home).getNextStartedActivity().getType());
	}
}
