/*
 * Covers the tabbed main screen: which tab the radio bar or the "flage" extra selects, when the
 * main radio bar hides, and how quitting reaches every open BaseActivity through the exit
 * broadcast. A SettingActivity is launched alongside to stand for the other open screens.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.lorsanex.vdisk.constant.AppAction;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.boot();
	}

	/** J11: the radio bar and the flage extra pick the tab; the bar gives way to the homepage's own. */
	@Test
	public void radiosAndFlageSwitchTabs() throws Exception {
		MainActivity main = Host.launch(MainActivity.class, new Intent());
		// The homepage tab is selected by default.
		assertEquals("homepage_tab", main.getTabHost().getCurrentTabTag());
		// While the homepage shows, the main bar is GONE and the homepage activity's own
		// main_radio is the one on screen.
		assertEquals(View.GONE, main.findViewById(R.id.main_radio).getVisibility());
		assertTrue(main.getCurrentActivity().findViewById(R.id.main_radio).isShown());
		// radios and tags are parallel arrays, so radios[i] must select tags[i].
		int[] radios = { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3 };
		String[] tags = { "upload_tab", "download_tab", "setting_tab" };
		for (int i = 0; i < radios.length; i++) {
			main.findViewById(radios[i]).performClick();
			assertEquals(tags[i], main.getTabHost().getCurrentTabTag());
			// On any tab other than the homepage, the main bar is visible again.
			assertEquals(View.VISIBLE, main.findViewById(R.id.main_radio).getVisibility());
		}
		// A "flage" of 2 selects the same tab as radio_button2, which is the download tab.
		main = Host.launch(MainActivity.class, new Intent().putExtra("flage", 2));
		assertEquals(DownLoadActivity.class, main.getCurrentActivity().getClass());
	}

	/** J12 then J1: back asks to quit; confirming finishes the main screen and every open BaseActivity. */
	@Test
	public void backAsksAndQuitFinishesAll() throws Exception {
		// The settings screen is opened first, so a second BaseActivity is alive when quitting.
		SettingActivity setting = Host.launch(SettingActivity.class, new Intent());
		MainActivity main = Host.launch(MainActivity.class, new Intent());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定要退出吗？", shadowOf(quit).getMessage());
		assertFalse(main.isFinishing());
		// The negative button only closes the dialog, and the main screen keeps running.
		quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(main.isFinishing());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait lets the exit broadcast reach the settings screen before its state is checked.
		Host.settle(100);
		assertTrue(main.isFinishing());
		assertTrue(setting.isFinishing());
	}

	/** J1 rule: the exit receiver of a BaseActivity also finishes it on LOGGED_OUT, and only on its actions. */
	@Test
	public void exitReceiverActions() throws Exception {
		SettingActivity setting = Host.launch(SettingActivity.class, new Intent());
		// DOWNLOAD_PWD_ERROR is not one of the exit receiver's actions, so the screen survives it.
		setting.sendBroadcast(new Intent(AppAction.DOWNLOAD_PWD_ERROR));
		Host.settle(100);
		assertFalse(setting.isFinishing());
		setting.sendBroadcast(new Intent(AppAction.LOGGED_OUT));
		Host.settle(100);
		assertTrue(setting.isFinishing());
	}
}
