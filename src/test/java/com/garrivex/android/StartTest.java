/*
 * Walks a fresh install from the app object made by main(), through the splash screen, to the
 * Welcome screen. Each activity is built from the intent the one before it started, so extras
 * carry over. start() holds this shared path and returns the visible Welcome activity. Along the
 * way it checks the database file and the lifecycle log, and that the registration id
 * GCMIntentService handles ends up in the settings table. The second test reuses start(), then
 * swipes the banner and clicks the two buttons.
 */
package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The program's start: Main, the splash, then Welcome. Also the README's start command. */
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	/**
	 * The database file must already exist once main() returns, before any activity is built.
	 */
	WelcomeActivity start() throws Exception {
		Main main = main();
		assertTrue(new File(DATA, "Documents/MC.db").isFile());
		GarriVexActivity splash = Robolectric.buildActivity(GarriVexActivity.class).setup().get();
		System.out.println("Shows: GarriVexActivity " + texts(splash) + "-> " + snapshot(splash, "splash"));
		// The splash must start WelcomeActivity within the 3000 passed to nextStarted, and that
		// same intent then builds the Welcome screen.
		Intent next = nextStarted(splash, 3000);
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().visible().get();
		System.out.println("Shows: WelcomeActivity " + texts(welcome) + "-> " + snapshot(welcome, "welcome"));
		// The lifecycle log is read only after both screens are set up, and it must hold the
		// onCreate start entry.
		String log = new String(Files.readAllBytes(new File(DATA, "Documents/files/lc.log").toPath()));
		assertTrue(log.contains("onCreate start"));
		// GCM's stand-in registers through GCMIntentService, which hands the id to the core.
		Intent registration = shadowOf(main).getNextStartedService();
		// handleIntent runs the service's work on this thread, so the settings row can be read
		// straight after it.
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DATA + "/Documents/MC.db", null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT value FROM settings WHERE key = 'reg_id'", null)) {
			// No row means the id was never handed over; otherwise the stored value must equal
			// what GCMRegistrar reports.
			assertTrue(c.moveToFirst());
			assertEquals(GCMRegistrar.getRegistrationId(main), c.getString(0));
		}
		return welcome;
	}

	@Test
	public void freshInstallShowsSplashThenWelcome() throws Exception {
		start();
	}

	@Test
	public void welcomeBannerSwipesAndButtonsOpenLoginAndCreateAccount() throws Exception {
		WelcomeActivity welcome = start();
		HorizontalScrollView banner = welcome.findViewById(R.id.horizontalScrollView1);
		ImageView indicator = welcome.findViewById(R.id.imageView2);
		// The indicator's drawable level follows the banner page, so it is read before each swipe
		// to compare against.
		int page = indicator.getDrawable().getLevel();
		// With deltas -150, -150, 150 the finger goes from x 200 to 50 twice, and each time the
		// level must rise; then it goes from 200 to 350, and the level must fall.
		for (int dx : new int[] {-150, -150, 150}) {
			banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 50, 0));
			banner.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200 + dx / 2, 50, 0));
			banner.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200 + dx, 50, 0));
			int now = indicator.getDrawable().getLevel();
			assertTrue(dx < 0 ? now > page : now < page);
			page = now;
			// Idling one second lets the posted smooth scroll run before the next swipe starts.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			banner.computeScroll(); // the frame that ends the smooth scroll
		}

		// button1 must open LoginActivity and welcome_btn_createAcc must open
		// CreateAccountActivity; each screen is built to check that its main button shows.
		welcome.findViewById(R.id.button1).performClick();
		Intent login = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(LoginActivity.class, login).setup().get().findViewById(R.id.login_button).isShown());
		welcome.findViewById(R.id.welcome_btn_createAcc).performClick();
		Intent create = shadowOf(welcome).getNextStartedActivity();
		assertEquals(CreateAccountActivity.class.getName(), create.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(CreateAccountActivity.class, create).setup().get().findViewById(R.id.createAcc_button).isShown());
	}
}
