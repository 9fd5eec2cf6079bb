/*
 * Tests the proxy settings screen. Saving an IP and a port stores them in the preferences and sets
 * DEFAULT_PROXY on the static QuareManager.mHttpClient. An invalid entry turns the proxy off and
 * clears that parameter. The first test points the proxy at the backend's own port, so a later
 * login succeeds only through the stored proxy route.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorsanex.vdisk.util.QuareManager;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;

import host.Host;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProxySettingActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.boot();
	}

	/** J9: saved proxy settings go to the preferences and the shared client; login then runs through them. */
	@Test
	public void savedProxyCarriesTheLogin() throws Exception {
		// Starts with proxy_open off, so any proxy in effect afterwards comes from the save below.
		new SharedPreferencesUtil(Host.launch(LoginActivity.class, new Intent())).saveActive("proxy_open", false);
		ProxySettingActivity proxy = Host.launch(ProxySettingActivity.class, new Intent());
		Accounts.type(proxy, R.id.ip, "127.0.0.1");
		// Using the backend's own port as the proxy lets requests sent through the proxy still
		// reach the backend.
		Accounts.type(proxy, R.id.port, String.valueOf(Host.backendPort()));
		proxy.findViewById(R.id.save).performClick();
		assertEquals("设置代理成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(new HttpHost("127.0.0.1", Host.backendPort()),
				QuareManager.mHttpClient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
		LoginActivity login = Accounts.logIn(Accounts.newUser("secret1"), "secret1");
		// The login completes and leads to MainActivity.
		assertEquals(MainActivity.class, Host.follow(login).getClass());
	}

	/** J9 error: an empty address, or a port too long for a number, turns the proxy off. */
	@Test
	public void emptyAddressTurnsProxyOff() throws Exception {
		ProxySettingActivity proxy = Host.launch(ProxySettingActivity.class, new Intent());
		Accounts.type(proxy, R.id.ip, "");
		proxy.findViewById(R.id.save).performClick();
		assertEquals("设置代理失败", ShadowToast.getTextOfLatestToast());
		// isActive is read with a default of true, so this passes only if false was actually
		// stored.
		assertFalse(new SharedPreferencesUtil(proxy).isActive("proxy_open", true));
		assertNull(QuareManager.mHttpClient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));

		Accounts.type(proxy, R.id.ip, "127.0.0.1");
		// 80800000000 is larger than the int maximum of 2147483647, so the port can't be parsed
		// and the save fails.
		Accounts.type(proxy, R.id.port, "80800000000");
		proxy.findViewById(R.id.save).performClick();
		assertEquals("设置代理失败", ShadowToast.getTextOfLatestToast());
		// The toast record is cleared so the next assertion sees only the toast from top_ok.
		ShadowToast.reset();
		// top_ok also applies the entries, fails the same way and closes the screen.
		proxy.findViewById(R.id.top_ok).performClick();
		assertEquals("设置代理失败", ShadowToast.getTextOfLatestToast());
		assertTrue(proxy.isFinishing());
		assertFalse(new SharedPreferencesUtil(proxy).isActive("proxy_open", true));
	}
}
