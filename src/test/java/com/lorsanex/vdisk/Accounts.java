/*
 * Static helpers shared by the tests: they create server users, fill text fields directly and
 * drive the login screen.
 */
package com.lorsanex.vdisk;

import android.app.Activity;
import android.widget.EditText;

import host.Host;

import java.io.IOException;

/** Test helpers for the account screens: users on the replacement server and typed fields. */
final class Accounts {

	/**
	 * Counter that, together with a time suffix, keeps the generated names distinct within a run.
	 */
	private static int next;

	/** Registers a new user with this password on the server and returns its name. */
	static String newUser(String password) throws IOException {
		// For example, the first call with nanoTime ending in 42 gives user042.
		String name = "user" + (next++) + System.nanoTime() % 1000;
		Host.backend().state().register(name, name, password, name + "@mail.example");
		return name;
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Logs in through LoginActivity as a user would, and returns the activity. */
	static LoginActivity logIn(String user, String password) throws Exception {
		// Launches with an empty intent and taps the button, then settles so the caller sees the
		// login's outcome.
		LoginActivity login = Host.launch(LoginActivity.class, new android.content.Intent());
		type(login, R.id.etLoginUsername, user);
		type(login, R.id.etPwd, password);
		login.findViewById(R.id.bnLogin).performClick();
		Host.settle(2000);
		return login;
	}
}
