/*
 * Covers the app's background paths under Robolectric: GCM push intents handled by
 * GCMIntentService, news posted to the CloudServer stub and later shown as notifications,
 * broadcasts to the app's receivers, and the core's log files. The staff helper posts JSON to the
 * stub server, shown polls the shadow NotificationManager in real time, and read loads a file as
 * UTF-8. Robolectric shadows handle the checks: notification text, the intent saved behind each
 * PendingIntent, and the services started or stopped.
 */
package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.garrivex.android.BroadcastReceiver.McBroadcastReceiver;
import com.garrivex.android.BroadcastReceiver.PowerConnectionReceiver;
import com.garrivex.android.Service.CameraUploadService;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import stubserver.CloudServer;

/** The background parts: push messages, news, the receivers, the core's log and Email support. */
@LazyApplication(LazyLoad.ON)
public class BackgroundTest extends AppTest {

	static ShadowNotificationManager notifications(Main main) {
		// The shadow records every notify by id, so tests can read back what the app posted.
		return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The service's staff add news or set the poll interval through the stand-in server's HTTP call. */
	static void staff(String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CloudServer.DEFAULT_PORT + "/api/news/add").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		// Anything but HTTP 200 from the stub's news call fails the test at once.
		assertEquals(200, c.getResponseCode());
	}

	/** Waits for notification id to be shown with text; gives the time it was seen. */
	static long shown(ShadowNotificationManager nm, int id, String text) throws InterruptedException {
		// This polls every 50 ms for up to 25 s of real time. It returns the time the notification
		// was first seen, so callers can measure the gap between notifications.
		for (long end = System.currentTimeMillis() + 25000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			Notification n = nm.getNotification(id);
			if (n != null) {
				// If the id shows up with other text, the test fails at once instead of waiting.
				assertEquals(text, shadowOf(n).getContentText());
				return System.currentTimeMillis();
			}
		}
		throw new AssertionError("no notification " + id + ": " + text);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void pushMessageShowsNotificationThatOpensItsTab() throws Exception {
		Main main = main();
		Intent push = new Intent(GCMBaseIntentService.INTENT_RECEIVE).putExtra("alert", "A folder was shared with you").putExtra("display", "tabSharing");
		// handleIntent runs the service's handling synchronously, so the notification exists as
		// soon as it returns.
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		Notification n = notifications(main).getNotification(0);
		assertEquals("A folder was shared with you", shadowOf(n).getContentText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainWindowActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("tabSharing", open.getStringExtra("displayTab"));

		push = new Intent(GCMBaseIntentService.INTENT_RECEIVE).putExtra("alert", "Your upload is done").putExtra("display", "tabUpload");
		Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
		// The second push reuses id 0 and replaces the first notification, so its PendingIntent
		// must now name the upload tab.
		n = notifications(main).getNotification(0);
		assertEquals("tabUpload", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("displayTab"));
	}

	@Test
	public void newsFromTheServerAppearInTurnAtTheIntervalItGives() throws Exception {
		AtomicReference<Throwable> failed = new AtomicReference<>(); // what ends a thread, ACRA being off
		// With ACRA's reporter off, this handler catches whatever ends a polling thread, and the
		// test asserts it stays null at the end.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failed.set(e));
		staff("{\"interval\": 1, \"text\": \"First news\"}");
		staff("{\"text\": \"Second news\"}");
		ShadowNotificationManager nm = notifications(main());
		long first = shown(nm, 4, "First news");
		assertNull(nm.getNotification(5));
		// The test expects notification 5 to be absent while 4 shows and to appear at least 2500
		// ms after it, following the interval the server sent.
		assertTrue(shown(nm, 5, "Second news") - first >= 2500);
		staff("{\"interval\": -1, \"text\": \"Third news\"}"); // a negative interval ends the polling, without an error
		shown(nm, 3, "Third news");
		// The 500 ms gives the polling thread time to throw after the negative interval, if it
		// were going to.
		Thread.sleep(500);
		assertNull(failed.get());
	}

	@Test
	public void bootAndStartStartCameraUploadStopStopsItBatteryReachesIt() throws Exception {
		Main main = main();
		ShadowApplication app = shadowOf(main);
		// This drops services started by Main's own start, so getNextStartedService sees only
		// those the broadcasts start.
		app.clearStartedServices();
		for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, McBroadcastReceiver.BC_ACTION_START_CAMERA_UPLOAD}) {
			main.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(CameraUploadService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		}
		main.sendBroadcast(new Intent(McBroadcastReceiver.BC_ACTION_STOP_CAMERA_UPLOAD));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CameraUploadService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
		// The receiver derives the level from level and scale, here 8 of 200, giving the 4
		// asserted below. The charging status makes isCharging true, and the sticky send means
		// receivers registered later also get the broadcast.
		main.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 8)
				.putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, PowerConnectionReceiver.getBatteryLevel());
		assertTrue(PowerConnectionReceiver.isCharging());
	}

	@Test
	public void logLineReachesTheCoreLogAndEmailSupportAttachesTheLog() throws Exception {
		signedIn();
		String lc = read(new File(DATA, "Documents/files/lc.log"));
		assertTrue(lc, lc.contains("\tMain::onCreate\tMain\tonCreate start\n")); // i() passes, naming the caller
		assertFalse(lc.contains("onCreate end")); // d() is below the core's INFO level
		// Settings is built with no intent. Its support button must attach the MC.log under the
		// app's external files directory, and that file must hold the core's init line.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.button8).performClick();
		Intent mail = nextStarted(settings, 1000).getParcelableExtra(Intent.EXTRA_INTENT);
		File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(settings.getExternalFilesDir(null), "log/MC.log"), attached);
		assertTrue(read(attached).contains("\tInit GarriVex Android/"));
	}
}
