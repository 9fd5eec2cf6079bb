package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertTrue(choice.getIntent().getBooleanExtra("Exchange", false));
	}
}
