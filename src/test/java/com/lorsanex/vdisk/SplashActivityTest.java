/*
 * Checks where the splash screen leads at start, depending on the stored account, the network and
 * the server's answer. splashLeadsTo launches the splash, settles 4 s, requires it to be finishing
 * and returns the activity it started. Each test stores preferences or changes the network before
 * calling it, and some tests launch the splash a second time within the same app.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.lorsanex.vdisk.util.SharedPreferencesUtil;
import com.sun.net.httpserver.HttpServer;

import host.Host;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.boot();
	}

	private Activity splashLeadsTo() throws Exception {
		SplashActivity splash = Host.launch(SplashActivity.class, new Intent());
		// Four seconds of settling covers the splash and any login it sends. Asserting isFinishing
		// catches a splash that stayed put.
		Host.settle(4000);
		assertTrue(splash.isFinishing());
		return Host.follow(splash);
	}

	/** J3: with no stored account the splash leads to the login-or-register choice. */
	@Test
	public void withoutStoredAccountSplashOpensLoginOrRegister() throws Exception {
		Activity next = splashLeadsTo();
		assertEquals(LoginorRegisterActivity.class, next.getClass());
		// The login button must be visible on the choice screen reached this way.
		assertEquals(View.VISIBLE, next.findViewById(R.id.bnLogin).getVisibility());
	}

	/** J3: the account stored by an earlier login logs in again at start and opens MainActivity. */
	@Test
	public void storedAccountLogsInAtStart() throws Exception {
		Accounts.logIn(Accounts.newUser("secret1"), "secret1");
		assertEquals(MainActivity.class, splashLeadsTo().getClass());
	}

	/** J3 errors: a refused account goes to the choice screen; offline goes straight to MainActivity. */
	@Test
	public void refusedAccountAndOfflineStart() throws Exception {
		// This account was never registered on the backend, so its login is refused.
		new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).saveString("account", "bogus");
		assertEquals(LoginorRegisterActivity.class, splashLeadsTo().getClass());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the splash skips the login and shows the network failure toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(MainActivity.class, splashLeadsTo().getClass());
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
	}

	/** J3 errors: an empty stored account is not logged in; a failing server leads to the choice too. */
	@Test
	public void emptyAccountAndServerError() throws Exception {
		SharedPreferencesUtil prefs = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
		// An empty account as a preferences file read back at a later start holds it.
		prefs.saveString("account", new String(""));
		assertEquals(LoginorRegisterActivity.class, splashLeadsTo().getClass());
		// No login is tried, so no toast appears.
		assertNull(ShadowToast.getTextOfLatestToast());

		// Port 0 picks a free local port; the handler answers every path with 500 and no body.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			prefs.saveString("account", "bogus");
			// Pointing the proxy port at this server sends the login there, and the 500 must
			// produce the server-error toast.
			prefs.saveInt("proxy_port", failing.getAddress().getPort());
			assertEquals(LoginorRegisterActivity.class, splashLeadsTo().getClass());
			assertEquals("服务器错误", ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopped in finally, so the port is freed even when an assertion fails.
			failing.stop(0);
		}
	}
}
