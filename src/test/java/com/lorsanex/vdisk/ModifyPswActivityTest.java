/*
 * Covers changing the password. setUp logs in a new account with "secret1". change() then walks
 * from the settings screen to the change form, fills the old, new and confirm fields and submits
 * them. Outcomes are read from the next started activity, the latest toast and the password the
 * backend stores for the user.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModifyPswActivityTest {

	private String user;

	@Before
	public void setUp() throws Exception {
		Host.boot();
		user = Accounts.newUser("secret1");
		Accounts.logIn(user, "secret1");
	}

	/**
	 * A new settings screen is opened on every call, so each attempt starts from an empty form.
	 * The ClassNotFoundException from follow is wrapped in an AssertionError, so callers need not
	 * declare it. The 2000 ms wait covers the server request.
	 */
	private ModifyPswActivity change(String old, String fresh, String confirm) {
		SettingActivity setting = Host.launch(SettingActivity.class, new Intent());
		setting.findViewById(R.id.change_psw).performClick();
		ModifyPswActivity activity;
		try {
			activity = (ModifyPswActivity) Host.follow(setting);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		Accounts.type(activity, R.id.et_old_psw, old);
		Accounts.type(activity, R.id.et_new_psw, fresh);
		Accounts.type(activity, R.id.pwd_confirm, confirm);
		activity.findViewById(R.id.bt_confirm).performClick();
		Host.settle(2000);
		return activity;
	}

	/** J10: the new password is set on the server and the user is sent to log in again. */
	@Test
	public void changedPasswordNeedsNewLogin() throws Exception {
		ModifyPswActivity activity = change("secret1", "secret9", "secret9");
		assertEquals(LoginActivity.class, Host.follow(activity).getClass());
		// The backend state exposes the stored password directly, proving the change reached the
		// server.
		assertEquals("secret9", Host.backend().state().user(user).password);
		// A new login with the new password must reach the main screen.
		assertEquals(MainActivity.class, Host.follow(Accounts.logIn(user, "secret9")).getClass());
	}

	/** J10 rules: mismatch and length are checked locally; a wrong old password is the server's refusal. */
	@Test
	public void badInputIsRefused() throws Exception {
		// Both new passwords are valid in length but differ, so only the mismatch check can fire.
		change("secret1", "secret9", "secret8");
		assertEquals("新密码前后输入不一致！", ShadowToast.getTextOfLatestToast());
		// "short" has 5 characters, one fewer than the 6 to 20 the check allows.
		change("short", "secret9", "secret9");
		assertEquals("请输入6到20位字符的原始密码！", ShadowToast.getTextOfLatestToast());
		change("secret1", "short", "short");
		assertEquals("请输入6到20位字符的新密码！", ShadowToast.getTextOfLatestToast());
		// All three fields pass the local checks, so this refusal can only come from the server.
		ModifyPswActivity refused = change("wrong99", "secret9", "secret9");
		// No screen is started and the stored password stays "secret1".
		assertNull(Host.follow(refused));
		assertEquals("secret1", Host.backend().state().user(user).password);
	}
}
