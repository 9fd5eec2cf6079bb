package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	/** J3: with no stored account the splash leads to the login-or-register choice. */
	@Test
	public void withoutStoredAccountSplashOpensLoginOrRegister() throws Exception {
		Host.boot();
		SplashActivity splash = Host.launch(SplashActivity.class, new Intent());
		Host.settle(3000);
		Activity next = Host.follow(splash);
		assertTrue(splash.isFinishing());
		assertEquals(LoginorRegisterActivity.class, next.getClass());
		assertEquals(View.VISIBLE, next.findViewById(R.id.bnLogin).getVisibility());
	}
}
