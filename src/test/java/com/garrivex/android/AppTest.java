package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

import stubserver.CloudServer;

/** Base of the app's tests: the stand-in server up, a fresh install, Main started by the first test step. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File DATA = new File("/data/data/com.garrivex.android");
	static final String EMAIL = "user@example.com", PASSWORD = "secret1";

	private static final Thread.UncaughtExceptionHandler JVM_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void freshInstall() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(JVM_HANDLER); // not the ACRA of an earlier test's Main
		// ACRA allows one init per process; each test's Main.onCreate is a new start of the app.
		java.lang.reflect.Field acra = org.acra.ACRA.class.getDeclaredField("mApplication");
		acra.setAccessible(true);
		acra.set(null, null);
		CloudServer.start(CloudServer.DEFAULT_PORT, new File("target/stub-server-data"));
		CloudServer.reset();
		if (DATA.exists())
			try (Stream<java.nio.file.Path> s = Files.walk(DATA.toPath())) {
				s.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
	}

	/** Starts the app (Main.onCreate) as the launcher would. */
	static Main main() {
		return (Main) RuntimeEnvironment.getApplication();
	}

	/**
	 * Application.onCreate, which Main.onCreate calls right after ACRA.init (registered in robolectric.properties):
	 * ACRA's reporter is turned off there, since on a background thread's exception it ends the process, which is
	 * the whole test run; the test's own checks fail instead.
	 */
	@Implements(android.app.Application.class)
	public static class AcraOff extends ShadowApplication {
		@Implementation
		protected void onCreate() {
			org.acra.ErrorReporter.getInstance().setEnabled(false);
		}
	}

	/** A signed-in start: an account made through the core as CreateAccountActivity does, then Main told of it. */
	static Main signedIn() throws Exception {
		Main main = main();
		Responder r = new Responder();
		main.getFunctionContainer().SignUp(r, null, EMAIL, PASSWORD, "Test User", "");
		assertEquals(0, r.await(TaskId.SIGN_UP));
		main.onLoginSuccess();
		return main;
	}

	/** A responder for the core's asynchronous calls: await(type) gives the return code of that task. */
	public static class Responder {
		private final java.util.concurrent.BlockingQueue<int[]> done = new java.util.concurrent.LinkedBlockingQueue<>();
		Object obj;

		public void TaskComplete(int returnCode, int taskType, Object obj) {
			this.obj = obj;
			done.add(new int[] {returnCode, taskType});
		}

		int await(int type) throws InterruptedException {
			for (int[] d; (d = done.poll(20, java.util.concurrent.TimeUnit.SECONDS)) != null;)
				if (d[1] == type)
					return d[0];
			throw new AssertionError("no reply to task " + type);
		}
	}

	/** Waits, running the main looper, for the activity to start another screen; null if none comes. */
	static Intent nextStarted(Activity a, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent i = shadowOf(a).getNextStartedActivity();
			if (i != null)
				return i;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/** The texts the screen shows, in view order. */
	static String texts(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append('[').append(((TextView) v).getText()).append("] ");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Draws the screen to target/screens/name.png. */
	static File snapshot(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** MainWindowActivity as getLoginedIntent opens it after a login (camera-upload page seen); its tabs are children
	 * (getLocalActivityManager().getCurrentActivity(), getParent() is the MainWindowActivity). */
	static MainWindowActivity tabs() {
		main().getFunctionContainer().SetCameraUploadPageShown(true);
		Intent i = McCommon.getLoginedIntent(main(), main(), LoginActivity.LOGIN_MODE_MANUAL);
		return org.robolectric.Robolectric.buildActivity(MainWindowActivity.class, i).setup().get();
	}
}
