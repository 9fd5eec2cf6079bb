/*
 * Covers the screen that chooses between logging in and registering: each button must start its
 * own screen, and the effect of the back key depends on whether the launching intent carries the
 * "Exchange" extra.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginorRegisterActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.boot();
	}

	/** J4: the two buttons open the login and the register screens. */
	@Test
	public void buttonsOpenLoginAndRegister() throws Exception {
		LoginorRegisterActivity choice = Host.launch(LoginorRegisterActivity.class, new Intent());
		choice.findViewById(R.id.bnLogin).performClick();
		// Each click is followed at once, so each button's target is read before the other button
		// is pressed.
		assertEquals(LoginActivity.class, Host.follow(choice).getClass());
		choice.findViewById(R.id.bnRegister).performClick();
		assertEquals(RegisterActivity.class, Host.follow(choice).getClass());
	}

	/** J4 back key: from the start it asks to quit; after a switch of account it only closes. */
	@Test
	public void backAsksToQuitUnlessSwitchingAccount() throws Exception {
		LoginorRegisterActivity choice = Host.launch(LoginorRegisterActivity.class, new Intent());
		// onKeyDown is called directly with a back key-down event, without going through dispatch.
		choice.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Without the extra, back shows a dialog and leaves the activity running.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(choice.isFinishing());

		// With "Exchange" set to true, back finishes the screen and no dialog is shown.
		LoginorRegisterActivity exchange = Host.launch(LoginorRegisterActivity.class,
				new Intent().putExtra("Exchange", true));
		exchange.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(exchange.isFinishing());
	}
}
