/*
 * Drives one full app start inside a single Robolectric test, with Host doing the device's part.
 * Host.boot runs before any activity is launched, and every Host.follow comes after a Host.settle,
 * so that the current screen's background work and its startActivity calls have finished before
 * the next screen is looked for. Whichever branch reaches the final activity, that activity is the
 * one reported and drawn.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.lorsanex.vdisk.LoginorRegisterActivity;
import com.lorsanex.vdisk.R;
import com.lorsanex.vdisk.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric as a device would. It starts (or uses) the replacement
 * server, points the proxy setting at it, binds TransferService, launches SplashActivity, follows
 * the activities the app opens until the screen settles, then prints the activity reached with its
 * visible texts and saves a screenshot (-Dshot, default target/start.png). With -Dlogin=NAME:PASSWORD
 * it then registers that user through the app's register screen (unless the name is taken) and logs
 * in through its login screen, as a person would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.boot();
		Activity activity = Host.launch(SplashActivity.class, new Intent());
		// At most eight screens are followed; the loop ends early as soon as a settled activity
		// has started nothing.
		for (int hop = 0; hop < 8; hop++) {
			Host.settle(3000);
			Activity next = Host.follow(activity);
			if (next == null) {
				break;
			}
			System.out.println("opened " + next.getClass().getSimpleName());
			activity = next;
		}
		String login = System.getProperty("login", "");
		if (activity instanceof LoginorRegisterActivity && login.contains(":")) {
			// The split is at the first colon, so -Dlogin=amy:pa:ss gives the name amy and the
			// password pa:ss.
			activity = logIn(activity, login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
		}
		Host.settle(1000);
		File shot = new File(System.getProperty("shot", "target/start.png"));
		Host.screenshot(activity, shot);
		System.out.println("activity: " + activity.getClass().getName());
		System.out.println("texts:\n" + Host.texts(activity));
		System.out.println("screenshot: " + shot.getAbsolutePath());
	}

	/**
	 * Returns the activity the app ended on: the screen after login, or the login screen itself
	 * when logging in opened nothing.
	 */
	private static Activity logIn(Activity choice, String name, String password) throws Exception {
		choice.findViewById(R.id.bnRegister).performClick();
		Activity register = Host.follow(choice);
		type(register, R.id.etaccount, name);
		type(register, R.id.etpwd111, password);
		type(register, R.id.etpwd_confirm, password);
		type(register, R.id.etemail, name + "@mail.example");
		register.findViewById(R.id.btregister).performClick();
		Host.settle(2000);
		// A null here means registering opened no screen, and the latest toast tells why; the
		// login screen is then reached from the choice screen instead.
		Activity login = Host.follow(register);
		if (login == null) {
			System.out.println("register: " + ShadowToast.getTextOfLatestToast());
			choice.findViewById(R.id.bnLogin).performClick();
			login = Host.follow(choice);
		}
		type(login, R.id.etLoginUsername, name);
		type(login, R.id.etPwd, password);
		login.findViewById(R.id.bnLogin).performClick();
		Host.settle(3000);
		Activity main = Host.follow(login);
		if (main == null) {
			System.out.println("login: " + ShadowToast.getTextOfLatestToast());
			return login;
		}
		System.out.println("opened " + main.getClass().getSimpleName());
		return main;
	}

	/**
	 * The id must belong to an EditText in that activity's layout.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
