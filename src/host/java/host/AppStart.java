package host;

import android.app.Activity;
import android.content.Intent;

import com.lorsanex.vdisk.SplashActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as a device would. It starts (or uses) the replacement
 * server, points the proxy setting at it, binds TransferService, launches SplashActivity, follows
 * the activities the app opens until the screen settles, then prints the activity reached with its
 * visible texts and saves a screenshot (-Dshot, default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.boot();
		Activity activity = Host.launch(SplashActivity.class, new Intent());
		for (int hop = 0; hop < 8; hop++) {
			Host.settle(3000);
			Activity next = Host.follow(activity);
			if (next == null) {
				break;
			}
			System.out.println("opened " + next.getClass().getSimpleName());
			activity = next;
		}
		Host.settle(1000);
		File shot = new File(System.getProperty("shot", "target/start.png"));
		Host.screenshot(activity, shot);
		System.out.println("activity: " + activity.getClass().getName());
		System.out.println("texts:\n" + Host.texts(activity));
		System.out.println("screenshot: " + shot.getAbsolutePath());
	}
}
