/*
 * Checks how a lost session shows up. After a real login the test waits for the shared HTTP client
 * to hold a cookie and proves that a list call works. It then clears the cookies and expects the
 * list call to throw RedirectsException and a delete to return code 10.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lorsanex.vdisk.exception.RedirectsException;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.QuareManager;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	/**
	 * J2: without a live session the server answers code 10; a list request then raises the
	 * RedirectsException the screens turn into the login screen (E-REDIR), and a plain request
	 * returns code 10 (E-C10).
	 */
	@Test
	public void expiredSessionAnswersCode10() throws Exception {
		App app = (App) Host.boot();
		String user = Accounts.newUser("secret1");
		Accounts.logIn(user, "secret1");
		QuareManager qm = app.getQuareManager();
		// Login finishes asynchronously, so this polls up to 50 × 200 ms, about 10 s, until the
		// session cookie arrives.
		for (int i = 0; i < 50 && QuareManager.mHttpClient.getCookieStore().getCookies().isEmpty(); i++) {
			Host.settle(200);
		}
		// Three entries: the files a new user starts with on the backend.
		assertEquals(3, qm.getAllFileList().size());
		QuareManager.mHttpClient.getCookieStore().clear();
		try {
			qm.getAllFileList();
			fail();
		} catch (RedirectsException e) {
			assertEquals("需要重新登录", e.getMessage());
		}
		assertEquals("10", qm.fileDelete("1").getCode());
	}
}
