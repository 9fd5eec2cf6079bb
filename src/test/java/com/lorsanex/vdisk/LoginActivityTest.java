/*
 * Drives the login screen with Robolectric against the host backend. Each test creates accounts
 * through Accounts and logs in. It then checks where control goes next, what lands in shared
 * preferences and the content provider, and which accounts the drop-down keeps. Host.follow
 * returns the activity a screen started, or null when it started none, so it proves both a
 * successful login and a refusal.
 */
package com.lorsanex.vdisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.lorsanex.vdisk.db.VdiskInfoColumn;
import com.lorsanex.vdisk.model.UserInfo;
import com.lorsanex.vdisk.util.InfoHelper;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;

import host.Host;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void setUp() throws Exception {
		// Every test expects to start with no saved accounts, and the exact counts asserted below
		// depend on that.
		Host.boot();
	}

	/** J5: login stores the account, fetches the file tree through TransferService and opens MainActivity. */
	@Test
	public void loginFetchesTreeAndOpensMain() throws Exception {
		// newUser returns the user name used from then on, and the password passed to it is the
		// one logIn must repeat.
		String user = Accounts.newUser("secret1");
		LoginActivity login = Accounts.logIn(user, "secret1");
		// Reaching MainActivity means the login and the tree fetch both completed.
		assertEquals(MainActivity.class, Host.follow(login).getClass());
		// The login screen finishes itself, so back from the main screen does not return to it.
		assertTrue(login.isFinishing());
		SharedPreferencesUtil prefs = new SharedPreferencesUtil(login);
		assertEquals(user, prefs.readString("username"));
		assertTrue(prefs.readString("account").length() > 0);
		// The fetched tree is stored through the content provider, and a new account's tree is
		// expected to give exactly three rows.
		Cursor rows = login.getContentResolver().query(VdiskInfoColumn.CONTENT_URI, null, null, null, null);
		assertEquals(3, rows.getCount());
		rows.close();
		// The password is not remembered, so the saved account keeps none.
		assertEquals("", InfoHelper.getUserListInfo(login).get(0).getPassword());
	}

	/** J5 errors: empty fields are refused before any request; a wrong password shows the server's message. */
	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
		// With both fields empty the toast is shown before any request is made.
		LoginActivity login = Accounts.logIn("", "");
		assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
		// The user exists but the password differs, so the toast text comes from the server's
		// reply.
		login = Accounts.logIn(Accounts.newUser("secret1"), "wrong99");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		// No activity was started, so the refused login stays on this screen.
		assertNull(Host.follow(login));
	}

	/** J7 then J6: a remembered password fills the form; the drop-down picks and forgets saved accounts. */
	@Test
	public void rememberedAccountsArePickedAndForgotten() throws Exception {
		String first = Accounts.newUser("secret1");
		Accounts.logIn(first, "secret1");
		// A second login screen is launched directly, and the remeberpsw toggle (named as in the
		// layout) makes this account keep its password.
		LoginActivity login = Host.launch(LoginActivity.class, new android.content.Intent());
		((ToggleButton) login.findViewById(R.id.remeberpsw)).setChecked(true);
		String second = Accounts.newUser("secret2");
		Accounts.type(login, R.id.etLoginUsername, second);
		Accounts.type(login, R.id.etPwd, "secret2");
		login.findViewById(R.id.bnLogin).performClick();
		// The wait covers the login request and the tree fetch that follows it.
		Host.settle(2000);
		List<UserInfo> saved = InfoHelper.getUserListInfo(login);
		// The first account was saved without a password and the second with one, giving two
		// entries.
		assertEquals(2, saved.size());

		login = Host.launch(LoginActivity.class, new android.content.Intent());
		login.findViewById(R.id.select).performClick();
		// The account drop-down is a PopupWindow, so it is read from the application's latest
		// popup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.list);
		// The adapter's order is not fixed here, so item 0 is compared with the second name; with
		// two accounts the other one must be at 1.
		int row = list.getAdapter().getItem(0).equals(second) ? 0 : 1;
		View secondRow = list.getAdapter().getView(row, null, list);
		// Tapping the row's rl area fills the form from that saved account.
		secondRow.findViewById(R.id.rl).performClick();
		Host.settle(100);
		assertEquals(second, ((EditText) login.findViewById(R.id.etLoginUsername)).getText().toString());
		// The password field is filled only because this account was saved with remember on.
		assertEquals("secret2", ((EditText) login.findViewById(R.id.etPwd)).getText().toString());

		// A new row view is bound for the same position, and its delImage removes that account,
		// leaving only the first.
		list.getAdapter().getView(row, null, list).findViewById(R.id.delImage).performClick();
		Host.settle(100);
		saved = InfoHelper.getUserListInfo(login);
		assertEquals(1, saved.size());
		assertEquals(first, saved.get(0).getUsername());
	}
}
