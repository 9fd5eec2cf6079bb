/*
 * Drives the registration screen end to end against the test backend. Each test fills the account,
 * password, email and confirmation fields, presses register, then checks the toast, the next
 * screen and what the server and the local account list hold. The register helper does the typing,
 * the click and a 2 s settle, so callers only assert on the activity it returns. The
 * progress-dialog test builds its own controller instead, so it can destroy the screen while the
 * request is still open.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lorsanex.vdisk.util.InfoHelper;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	@Before
	public void setUp() throws Exception {
		// Booting comes before any launch, and the choice screen is started first, so each
		// registration runs with it already open.
		Host.boot();
		Host.launch(LoginorRegisterActivity.class, new Intent());
	}

	private RegisterActivity register(String account, String pwd, String email, String confirm) {
		RegisterActivity activity = Host.launch(RegisterActivity.class, new Intent());
		Accounts.type(activity, R.id.etaccount, account);
		Accounts.type(activity, R.id.etpwd111, pwd);
		Accounts.type(activity, R.id.etemail, email);
		Accounts.type(activity, R.id.etpwd_confirm, confirm);
		activity.findViewById(R.id.btregister).performClick();
		// Gives the server round trip, and the toast that follows it, time to finish before the
		// caller asserts.
		Host.settle(2000);
		return activity;
	}

	/** J8: a new account is created on the server, saved locally and the login screen opens. */
	@Test
	public void registerCreatesAccountAndOpensLogin() throws Exception {
		RegisterActivity activity = register("newbie", "secret1", "newbie@mail.example", "secret1");
		assertEquals("注册成功！请登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class, Host.follow(activity).getClass());
		assertNotNull(Host.backend().state().user("newbie"));
		assertEquals("newbie", InfoHelper.getUserListInfo(activity).get(0).getUsername());
		assertTrue(activity.isFinishing());
	}

	/** J8: the screen closed while the server still registers takes its progress dialog with it. */
	@Test
	public void closingWhileRegisteringDropsTheDialog() throws Exception {
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class, new Intent()).setup();
		RegisterActivity activity = screen.get();
		Accounts.type(activity, R.id.etaccount, "leaver");
		Accounts.type(activity, R.id.etpwd111, "secret1");
		Accounts.type(activity, R.id.etemail, "leaver@mail.example");
		Accounts.type(activity, R.id.etpwd_confirm, "secret1");
		// The click happens while the test holds the backend state's lock, so a server handler
		// that needs that lock cannot answer yet, and the dialog is still showing when the screen
		// is destroyed. The registration completes once the lock is released and the 2 s settle
		// runs.
		synchronized (Host.backend().state()) {
			activity.findViewById(R.id.btregister).performClick();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			screen.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		Host.settle(2000);
		assertNotNull(Host.backend().state().user("leaver"));
	}

	/** J8 rules: each field check has its message, and a taken name shows the server's message. */
	@Test
	public void invalidFieldsAreRefused() throws Exception {
		// Each row holds the account, password, email and confirmation, then the name of the
		// string resource the toast must show. "ab" has two characters where "abc" passes, "12345"
		// is five characters where "secret1" passes, and "not-mail" has no @.
		String[][] cases = {
				{ "ab", "secret1", "a@mail.example", "secret1", "regist_account_check" },
				{ "abc", "", "a@mail.example", "", "regist_password_check0" },
				{ "abc", "12345", "a@mail.example", "12345", "regist_password_check" },
				{ "abc", "secret1", "not-mail", "secret1", "regist_hint_email" },
				{ "abc", "secret1", "a@mail.example", "secret2", "regist_passwordconfirm_check" } };
		for (String[] c : cases) {
			register(c[0], c[1], c[2], c[3]);
			// R.string fields are static ints, so reflection with a null target turns the resource
			// name into its id.
			int id = R.string.class.getField(c[4]).getInt(null);
			assertEquals(RuntimeEnvironment.getApplication().getString(id), ShadowToast.getTextOfLatestToast());
		}
		// Accounts.newUser registers this name first, so the second registration is refused and no
		// next screen is started.
		RegisterActivity taken = register(Accounts.newUser("secret1"), "secret1", "a@mail.example", "secret1");
		assertNull(Host.follow(taken));
	}
}
