/*
 * Exercises the settings screen for a logged-in user: the account, version and space display, the
 * four preference switches, the proxy dialog, clearing downloads, and the manual update check with
 * download and install. Most tests go through open(), which boots, registers and logs in a fresh
 * user, records the name in the user field, and settles the screen's first load. tearDown resets
 * the backend's release after every test, because the update tests change it. Dialogs are read as
 * ShadowDialog's latest dialog and pressed through press(), which settles afterwards so the
 * handler's work and toast land before the test asserts.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorsanex.vdisk.constant.AppSetting;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;

import host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/** J31: switching account with no transfer running opens the choice screen in switch mode. */
	@Test
	public void switchAccountOpensChoice() throws Exception {
		Host.boot();
		Accounts.logIn(Accounts.newUser("secret1"), "secret1");
		SettingActivity setting = Host.launch(SettingActivity.class, new Intent());
		setting.findViewById(R.id.change_account).performClick();
		Activity choice = Host.follow(setting);
		assertEquals(LoginorRegisterActivity.class, choice.getClass());
		// The choice screen must receive true in the Exchange extra; the default of false makes a
		// missing extra fail the test.
		assertTrue(choice.getIntent().getBooleanExtra("Exchange", false));
	}

	/**
	 * Name of the user open() created, needed by tests that build paths under that user's folder.
	 */
	private String user;

	@After
	public void tearDown() throws Exception {
		// Sets release code "0" with no package after every test, so a release set by an update
		// test is not offered to the next one.
		Host.backend().setRelease("0", "", "", "", null);
	}

	private SettingActivity open() throws Exception {
		Host.boot();
		user = Accounts.newUser("secret1");
		Accounts.logIn(user, "secret1");
		SettingActivity setting = Host.launch(SettingActivity.class, new Intent());
		// Lets the screen's first server answers arrive before the test reads or clicks anything.
		Host.settle(1000);
		return setting;
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Host.settle(300);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** J24: account, version and the server's free space; J33: feedback stand-in, then back. */
	@Test
	public void showsAccountVersionSpaceAndLeaves() throws Exception {
		Host.boot();
		user = Accounts.newUser("secret1");
		synchronized (Host.backend().state()) {
			// 5L × 1024 × 1024 is 5242880 bytes, which the screen must show as 5MB. It is set
			// under the state's lock and before login, so the screen's first request reads it.
			Host.backend().state().user(user).pSpace = 5L * 1024 * 1024;
		}
		Accounts.logIn(user, "secret1");
		SettingActivity setting = Host.launch(SettingActivity.class, new Intent());
		Host.settle(1000);
		assertEquals(user, text(setting, R.id.loginaccount_infor));
		assertEquals("1.0", text(setting, R.id.version_infor));
		assertEquals("5MB", text(setting, R.id.loginaccount_space));
		setting.findViewById(R.id.btright).performClick();
		// The feedback button must log exactly one line under this tag and leave the screen open.
		assertEquals(1, ShadowLog.getLogsForTag("UMFeedbackService").size());
		assertFalse(setting.isFinishing());
		setting.findViewById(R.id.btleft).performClick();
		assertTrue(setting.isFinishing());
	}

	/** J25-J28: each switch stores its preference, and the screen shows the stored state again. */
	@Test
	public void switchesStorePreferences() throws Exception {
		SettingActivity setting = open();
		// Each switch is clicked once from its starting state.
		int[] toggles = { R.id.toggle_wifi, R.id.toggle_thumb, R.id.toggle_login, R.id.toggle_cache };
		for (int id : toggles) {
			setting.findViewById(id).performClick();
		}
		SharedPreferencesUtil prefs = new SharedPreferencesUtil(setting);
		// The second argument is the default returned when nothing is stored. A false result
		// against a default of true, or true against false for deletecache, proves a value was
		// written: the first three switches went from on to off and the cache switch from off to
		// on.
		assertFalse(prefs.isActive("onlywifi", true));
		assertFalse(prefs.isActive("thumb", true));
		assertFalse(prefs.isActive("autologin", true));
		assertTrue(prefs.isActive("deletecache", false));
		// A freshly launched screen must read the stored values back into its toggles.
		setting = Host.launch(SettingActivity.class, new Intent());
		assertFalse(((ToggleButton) setting.findViewById(R.id.toggle_wifi)).isChecked());
		assertTrue(((ToggleButton) setting.findViewById(R.id.toggle_cache)).isChecked());
	}

	/** J29: the proxy dialog refuses an empty or too long port, saves a full setting, and cancel keeps the stored state. */
	@Test
	public void proxySwitchAndDialog() throws Exception {
		SettingActivity setting = open();
		ToggleButton toggle = (ToggleButton) setting.findViewById(R.id.toggle_proxy);
		SharedPreferencesUtil prefs = new SharedPreferencesUtil(setting);
		// The proxy toggle starts checked; one click stores proxy_open as false without opening a
		// dialog.
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertFalse(prefs.isActive("proxy_open", true));

		// Turning it back on opens the dialog, prefilled with the backend's host and port.
		toggle.performClick();
		AlertDialog dialog = latestDialog();
		EditText port = (EditText) dialog.findViewById(R.id.proxy_port);
		assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.proxy_ip)).getText().toString());
		assertEquals(String.valueOf(Host.backendPort()), port.getText().toString());
		// An empty port is refused with the failure toast, and the toggle falls back to unchecked.
		port.setText("");
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		assertEquals("设置代理失败", ShadowToast.getTextOfLatestToast());
		assertFalse(toggle.isChecked());

		// "80800000000" has eleven digits, more than an int holds, and must be refused the same
		// way.
		toggle.performClick();
		((EditText) latestDialog().findViewById(R.id.proxy_port)).setText("80800000000");
		// Clears the earlier failure toast, so the next assertion can only pass on a new one.
		ShadowToast.reset();
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("设置代理失败", ShadowToast.getTextOfLatestToast());
		assertFalse(toggle.isChecked());

		toggle.performClick();
		// Cancel leaves the toggle unchecked, as stored.
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(toggle.isChecked());

		toggle.performClick();
		((EditText) latestDialog().findViewById(R.id.proxy_port)).setText(String.valueOf(Host.backendPort()));
		// A valid port is saved: proxy_open becomes true and proxy_port holds the number.
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("设置代理成功,请重新启动软件", ShadowToast.getTextOfLatestToast());
		assertTrue(toggle.isChecked());
		assertTrue(prefs.isActive("proxy_open", false));
		assertEquals(Host.backendPort(), prefs.readInt("proxy_port"));
	}

	/** J30: confirming the clear dialog deletes the user's downloaded files. */
	@Test
	public void clearDeletesDownloadedFiles() throws Exception {
		SettingActivity setting = open();
		File file = new File(AppSetting.LOCALPATH + user + "/a.txt");
		file.getParentFile().mkdirs();
		// One byte is enough for the file to exist before the clear.
		Files.write(file.toPath(), new byte[] { 1 });
		setting.findViewById(R.id.bt_cache).performClick();
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("已清除！", ShadowToast.getTextOfLatestToast());
		assertFalse(file.exists());
	}

	/** J32 then J34: the manual check offers a newer release even if skipped; 更新 downloads and installs it. */
	@Test
	public void manualCheckDownloadsAndInstalls() throws Exception {
		SettingActivity setting = open();
		byte[] apk = "new release".getBytes("UTF-8");
		// Publishes release code 9 with a package. Setting "notnowver" to the same code marks it
		// as skipped, which a manual check must ignore.
		Host.backend().setRelease("9", "9.0", "http://vdisk.vendor.example/vdiskapi/apk/new.apk", "修正", apk);
		new SharedPreferencesUtil(setting).saveString("notnowver", "9");
		setting.findViewById(R.id.btn_update).performClick();
		Host.settle(1000);
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Host.settle(2000);
		// The install step is the next activity the screen started. Its type is the APK MIME type,
		// and its data path must hold exactly the served bytes.
		Intent install = shadowOf(setting).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// A release whose package the server no longer has: the download fails and nothing is installed.
		Host.backend().setRelease("10", "10.0", "http://vdisk.vendor.example/vdiskapi/apk/gone.apk", "修正", null);
		// Drains every activity started so far, so the null check below sees only what the second
		// attempt starts.
		while (shadowOf(setting).getNextStartedActivity() != null) {
		}
		setting.findViewById(R.id.btn_update).performClick();
		Host.settle(1000);
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Host.settle(2000);
		assertEquals("下载出错,请重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(setting).getNextStartedActivity());
	}

	/** J32 rules: no newer release says so; a failed check says the check failed. */
	@Test
	public void manualCheckWithoutUpdateOrServer() throws Exception {
		SettingActivity setting = open();
		setting.findViewById(R.id.btn_update).performClick();
		Host.settle(1000);
		assertEquals("目前已是最新版本", ShadowToast.getTextOfLatestToast());
		// Port 1 replaces the backend's port and setProxy makes the app use it, so the next check
		// request fails.
		new SharedPreferencesUtil(setting).saveInt("proxy_port", 1);
		((App) setting.getApplication()).setProxy();
		setting.findViewById(R.id.btn_update).performClick();
		Host.settle(2000);
		assertEquals("检查更新异常", ShadowToast.getTextOfLatestToast());
	}
}
