/*
 * Every helper works on Robolectric's single main looper and its record of started activities, so
 * calls belong on the test thread. The usual order is boot once, launch the first activity, then
 * alternate settle and follow; texts and screenshot only read the current window. Server state
 * lives in two static fields, so one JVM shares a single replacement server across all tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.lorsanex.vdisk.service.TransferService;
import com.lorsanex.vdisk.util.App;
import com.lorsanex.vdisk.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Host setup shared by the start and the tests: does what Android and the network would do for the
 * app, and nothing of the app's own work. It starts the replacement server (or uses a running one
 * named by -Dbackend.port), points the app's proxy setting at it, creates TransferService and hands
 * its binder to the connections App bound, launches activities the app starts, and runs the main
 * looper with the background threads until the screen settles.
 */
public class Host {

	/**
	 * Created on the first backendPort call made without -Dbackend.port, and reused by every later
	 * call in the JVM.
	 */
	private static BackendServer server;

	/**
	 * Stays null when port 80 was already taken, and each boot then tries the bind again.
	 */
	private static BackendServer updateHost;

	/** The replacement server, started in-process on a free port unless -Dbackend.port names one. */
	public static synchronized int backendPort() throws IOException {
		String port = System.getProperty("backend.port");
		// A set property wins even if an in-process server was started earlier.
		if (port != null && port.length() > 0) {
			return Integer.parseInt(port);
		}
		if (server == null) {
			server = BackendServer.start(0);
		}
		return server.getPort();
	}

	/**
	 * Returns the in-process server, which is null when -Dbackend.port names an outside one.
	 */
	public static BackendServer backend() throws IOException {
		backendPort();
		return server;
	}

	/**
	 * Sets the proxy preferences to the server and binds TransferService as Android would. The
	 * companion-app downloads go direct to their update host, which the test JVM's hosts file
	 * (src/host/hosts) names as this machine: a server answers there on port 80.
	 */
	public static Application boot() throws IOException {
		if (updateHost == null) {
			try {
				updateHost = BackendServer.start(80);
			} catch (BindException e) {
				// Another sandbox of this JVM serves it already.
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		// The tab host starts its activities through the system context, which a device has from boot.
		ActivityThread.currentActivityThread().getSystemContext();
		SharedPreferencesUtil prefs = new SharedPreferencesUtil(app);
		prefs.saveActive("proxy_open", true);
		prefs.saveString("proxy_ip", "127.0.0.1");
		prefs.saveInt("proxy_port", backendPort());
		// Applied as SplashActivity does at every start, for tests that begin past the splash.
		((App) app).setProxy();
		// Robolectric answers bindService with no binder; the service is created here, as Android does.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent intent = new Intent("com.lorsanex.vdisk.service.Transfer_Service");
		TransferService service = Robolectric.buildService(TransferService.class, intent).create().get();
		IBinder binder = service.onBind(intent);
		// Each connection registered so far gets the same binder; one bound after boot gets none
		// from here.
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			connection.onServiceConnected(new ComponentName(app, TransferService.class), binder);
		}
		return app;
	}

	/**
	 * Runs the main looper and lets background tasks run for about the given virtual time, then
	 * on while AsyncTasks are still at work (a slow machine), for up to 30 s of real time.
	 */
	public static void settle(long millis) {
		long deadline = System.currentTimeMillis() + 30000;
		// AsyncTask's shared pool is a ThreadPoolExecutor, whose active count shows whether
		// background tasks are still running.
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Each step advances the virtual clock 100 ms and sleeps 30 ms of real time for the worker
		// threads; settle(3000) takes at least 30 steps, about 0.9 s, and keeps going while tasks
		// stay active, until 30 s of real time have passed since the call.
		for (long t = 0; t < millis || (tasks.getActiveCount() > 0 && System.currentTimeMillis() < deadline); t += 100) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// A last idle runs whatever the final step queued, without moving the clock.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup runs create, start and resume and makes the activity visible; the focus change is
		// then delivered as on a device.
		return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
	}

	/** Launches the activity that {@code from} started last, or returns null if it started none. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity from) throws ClassNotFoundException {
		// Robolectric keeps one list of started activities, newest last; older ones are dropped.
		Intent next = shadowOf(from).getNextStartedActivity();
		// Drains what remains, so a later follow does not launch an intent this activity started
		// earlier.
		while (shadowOf(from).getNextStartedActivity() != null) {
		}
		if (next == null) {
			return null;
		}
		// The intent must name its target class explicitly; the class is loaded by name and
		// launched with the same intent, extras included.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return launch(type, next);
	}

	/** The texts of the visible text views of an activity, one a line. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A hidden or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their labels and contents appear; empty
		// texts add no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Saves what the activity's window shows as a PNG. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Width and height are raised to at least 1, because createBitmap rejects a zero size,
		// which a window that has not been laid out reports.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
