package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrivex.android.Service.CameraUploadService;
import com.garrivex.android.core.CoreJni;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Camera upload from a signed-in start: the wizard, the service over the device's media store (a provider over
 * SQLite with real files under DCIM), its waits, its status as the Upload tab's camera cell reads it, and the
 * Settings rows. The service runs hosted by Robolectric from the intent the app starts it with.
 */
@LazyApplication(LazyLoad.ON)
public class CameraUploadTest extends AppTest {
	static final long NOW = System.currentTimeMillis() / 1000;

	/** The media store: content://media/<volume>/<images|video>/media rows, observers told of inserts. */
	public static class MediaProvider extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE media(_id INTEGER PRIMARY KEY, volume, kind, _data, _display_name, date_modified INTEGER, mime_type)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return db.query("media", columns, "volume = ? AND kind = ? AND (" + where + ")",
					new String[] {uri.getPathSegments().get(0), uri.getPathSegments().get(1)}, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			v.put("volume", uri.getPathSegments().get(0));
			v.put("kind", uri.getPathSegments().get(1));
			Uri row = ContentUris.withAppendedId(uri, db.insert("media", null, v));
			getContext().getContentResolver().notifyChange(uri, null);
			return row;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String where, String[] args) {
			return 0;
		}
	}

	ServiceController<CameraUploadService> service;
	Main main;

	@Before
	public void device() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		main = signedIn();
		battery(80, false);
		wifi(true);
	}

	@After
	public void stop() {
		if (service != null && main.getCameraUploadManager().getCameraUploadService() != null)
			service.destroy();
	}

	void battery(int level, boolean charging) {
		main.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS,
						charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void wifi(boolean on) {
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true));
	}

	/** A shot taken at sec (s): its file in folder (under the external storage) and its media store row. */
	File shot(String folder, String name, long sec) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
		f.getParentFile().mkdirs();
		boolean video = name.endsWith(".mp4");
		try (FileOutputStream out = new FileOutputStream(f)) {
			if (video)
				out.write(("video " + name).getBytes());
			else
				Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getPath());
		v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		v.put(MediaStore.MediaColumns.DATE_MODIFIED, sec);
		v.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/jpeg");
		main.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	static String named(long sec, String ext) {
		return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date(sec * 1000)) + "." + ext;
	}

	/** The names in /Camera Uploads, in the order the service stored them. */
	List<String> uploaded() throws Exception {
		Responder r = new Responder();
		main.getFunctionContainer().GetFileList(r, new FileListSource(), 0, "/Camera Uploads", 0);
		TreeMap<Integer, String> byId = new TreeMap<>();
		if (r.await(TaskId.NAVIGATE_FOLDER) == 0)
			for (String[] row : ((FileListSource) r.obj).GetInfo())
				byId.put(Integer.parseInt(row[8]), row[0]);
		return new ArrayList<>(byId.values());
	}

	CameraUploadManager manager() {
		return main.getCameraUploadManager();
	}

	/** The wizard as the first screen after signing in (sign-up: from its introduction). */
	CameraUploadActivity wizard() {
		return Robolectric.buildActivity(CameraUploadActivity.class,
				McCommon.getLoginedIntent(main, main, LoginActivity.LOGIN_MODE_SIGNUP)).setup().get();
	}

	/** Start on the wizard's page 2: the Upload tab opens (its intent returned) and the service starts; it then runs here. */
	Intent start(CameraUploadActivity w) {
		w.findViewById(R.id.button3).performClick();
		Intent tab = shadowOf(w).getNextStartedActivity();
		assertEquals(MainWindowActivity.class.getName(), tab.getComponent().getClassName());
		assertEquals("tabUpload", tab.getStringExtra("displayTab"));
		assertTrue(w.isFinishing());
		run();
		return tab;
	}

	/** Runs the camera upload service the app asked to start. */
	void run() {
		Intent intent;
		do
			intent = shadowOf(main).getNextStartedService();
		while (!intent.getComponent().getClassName().equals(CameraUploadService.class.getName()));
		service = Robolectric.buildService(CameraUploadService.class, intent).create().startCommand(0, 1);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	/** Runs the main looper, its clock going on with the real one, until ok holds (20 s at most). */
	static void until(Check ok) throws Exception {
		for (int i = 0; !ok.holds(); i++) {
			assertTrue("timed out", i < 1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/** The Upload tab's camera cell once it shows title: its button, found by the action it carries as its id. */
	static View cell(Activity tab, int title, int action) throws Exception {
		until(() -> texts(tab).contains("[" + tab.getString(title) + "]") && tab.findViewById(action) != null);
		return tab.findViewById(action);
	}

	void status(int status) throws Exception {
		until(() -> manager().getUploadStatus() == status);
	}

	@Test
	public void wizardStartUploadsEveryCameraShotOnceOldestFirst() throws Exception {
		shot("DCIM/Camera", "IMG_2.jpg", NOW - 200);
		shot("DCIM/Camera", "VID_1.mp4", NOW - 300);
		shot("DCIM/Camera", "IMG_3.jpg", NOW - 100);
		shot("Pictures", "saved.jpg", NOW - 50); // not the camera's
		CameraUploadActivity w = wizard();
		assertEquals(View.VISIBLE, w.findViewById(R.id.linearLayout1).getVisibility());
		w.findViewById(R.id.button1).performClick();
		assertEquals(View.VISIBLE, w.findViewById(R.id.linearLayout2).getVisibility());
		assertEquals(w.getString(R.string.camera_upload_all), ((TextView) w.findViewById(R.id.textView5)).getText().toString());
		start(w);
		assertEquals(1, main.getFunctionContainer().GetCameraUploadState()); // on, Wi-Fi only, all
		List<String> expected = List.of(named(NOW - 300, "mp4"), named(NOW - 200, "jpg"), named(NOW - 100, "jpg"));
		until(() -> uploaded().size() == 3);
		assertEquals(expected, uploaded());
		status(CameraUploadManager.UPLOAD_STATUS_DONE);

		// Started again (as after a restart of the app) with a shot taken meanwhile: only that is sent, after any repeat.
		service.destroy();
		assertTrue(shadowOf(main.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
		shot("DCIM/Camera", "IMG_4.jpg", NOW - 50);
		manager().start();
		run();
		until(() -> uploaded().size() == 4);
		status(CameraUploadManager.UPLOAD_STATUS_DONE);
		assertTrue(FilesTabTest.call("/api/staff/camera", null, null).contains("\"received\":4"));
	}

	@Test
	public void newOnlySkipsWhatWasThereAndUploadsAShotTakenLater() throws Exception {
		shot("DCIM/Camera", "IMG_1.jpg", NOW - 100);
		CameraUploadActivity w = wizard();
		w.findViewById(R.id.button1).performClick();
		w.findViewById(R.id.button4).performClick();
		assertEquals(View.VISIBLE, w.findViewById(R.id.linearLayout3).getVisibility());
		w.findViewById(R.id.button7).performClick();
		assertEquals(w.getString(R.string.camera_upload_new_detail), ((TextView) w.findViewById(R.id.textView8)).getText().toString());
		w.findViewById(R.id.button5).performClick();
		assertEquals(w.getString(R.string.camera_upload_new), ((TextView) w.findViewById(R.id.textView5)).getText().toString());
		start(w);
		assertEquals(5, main.getFunctionContainer().GetCameraUploadState());
		status(CameraUploadManager.UPLOAD_STATUS_DONE);
		Thread.sleep(5500); // past the service's 5 s between media store queries
		long later = System.currentTimeMillis() / 1000;
		shot("DCIM/Camera", "IMG_2.jpg", later);
		until(() -> uploaded().size() == 1);
		assertEquals(List.of(named(later, "jpg")), uploaded());
	}

	@Test
	public void cancelTurnsCameraUploadOffAndGoesOn() throws Exception {
		CameraUploadActivity w = wizard();
		w.findViewById(R.id.button1).performClick();
		w.findViewById(R.id.button2).performClick();
		assertEquals(InviteFriendsActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, main.getFunctionContainer().GetCameraUploadState());
		assertFalse(manager().isRunning());
		// After a login the page opens at its choice, and Cancel goes to the main window; it is not shown again.
		w = Robolectric.buildActivity(CameraUploadActivity.class, new Intent(main, CameraUploadActivity.class)
				.putExtra("onlyCameraUpload", true)).setup().get();
		assertEquals(View.VISIBLE, w.findViewById(R.id.linearLayout2).getVisibility());
		w.findViewById(R.id.button2).performClick();
		assertEquals(MainWindowActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
		assertEquals(MainWindowActivity.class.getName(),
				McCommon.getLoginedIntent(main, main, LoginActivity.LOGIN_MODE_MANUAL).getComponent().getClassName());
	}

	/** The wizard's Start with its defaults (all, Wi-Fi only). */
	void startAll() {
		CameraUploadActivity w = wizard();
		w.findViewById(R.id.button1).performClick();
		start(w);
	}

	/** The staff set the account's space. */
	static void quota(long kb) throws Exception {
		assertTrue(FilesTabTest.api("/api/staff/quota", "{\"email\": \"" + EMAIL + "\", \"quotaKB\": " + kb + "}").contains("\"rc\":0"));
	}

	/** A video of size bytes taken at sec. */
	File video(String name, long sec, int size) throws Exception {
		File f = shot("DCIM/Camera", name, sec);
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	@Test
	public void lowBatteryAndNoWifiInWifiModeMakeItWaitAsDoesCancel() throws Exception {
		shot("DCIM/Camera", "IMG_1.jpg", NOW - 100);
		battery(5, false);
		startAll();
		status(CameraUploadManager.UPLOAD_STATUS_LOW_BATTERY);
		battery(5, true); // charging
		wifi(false);
		manager().wakeUp(); // as the Upload tab does when it shows
		status(CameraUploadManager.UPLOAD_STATUS_NO_NETWORK);
		assertEquals(List.of(), uploaded());
		manager().userCancel(); // the cell: indexing, with Restart
		assertEquals(CameraUploadManager.UPLOAD_STATUS_INDEXING, manager().getUploadStatus());
		wifi(true);
		manager().wakeUp();
		Thread.sleep(500);
		assertTrue(manager().isPaused());
		assertEquals(List.of(), uploaded());
		manager().userRestart();
		until(() -> uploaded().size() == 1);
		status(CameraUploadManager.UPLOAD_STATUS_DONE);
	}

	/** The Upload tab's camera cell: done, uploading with its counts, Cancel, Restart, failed, Retry, storage full. */
	@Test
	public void statusCellCountsAndCancelRestartRetryAndStorageFull() throws Exception {
		shot("DCIM/Camera", "IMG_1.jpg", NOW - 400);
		CameraUploadActivity w = wizard();
		w.findViewById(R.id.button1).performClick();
		MainWindowActivity tabs = Robolectric.buildActivity(MainWindowActivity.class, start(w)).setup().get();
		until(() -> tabs.getLocalActivityManager().getCurrentActivity() instanceof UploadActivity);
		Activity tab = tabs.getLocalActivityManager().getCurrentActivity();
		until(() -> texts(tab).contains("[" + tab.getString(R.string.camera_upload_success_title) + "]"));
		CameraUploadManager m = manager();
		Thread.sleep(5500); // past the service's 5 s between media store queries
		// Three shots (the service hears of them when the main looper runs next).
		shot("DCIM/Camera", "VID_2.mp4", NOW - 300);
		shot("DCIM/Camera", "IMG_3.jpg", NOW - 200);
		File last = shot("DCIM/Camera", "IMG_4.jpg", NOW - 100);
		byte[] lastBytes = Files.readAllBytes(last.toPath());
		last.delete(); // it can't be read: that upload fails
		// The stand-in serves one call at a time under its own lock: held here, the first upload stays on its way.
		synchronized (UploadTest.server()) {
			cell(tab, R.string.camera_upload_progress_title, R.drawable.btn_cancel).performClick();
		}
		until(() -> m.getNUploaded() == 1);
		View restart = cell(tab, R.string.camera_upload_progress_title, R.drawable.btn_restart);
		Thread.sleep(500);
		assertTrue(texts(tab).contains("[1/3 files (33%) are uploaded]"));
		assertEquals(2, uploaded().size());
		restart.performClick();
		View retry = cell(tab, R.string.camera_upload_fail_title, R.drawable.btn_retry);
		assertTrue(m.isPaused());
		Files.write(last.toPath(), lastBytes);
		retry.performClick();
		until(() -> uploaded().size() == 4);
		until(() -> texts(tab).contains("[" + tab.getString(R.string.camera_upload_success_title) + "]"));

		// Storage full: the service waits until the account's info, fetched when the Upload tab shows, has space again.
		quota(0);
		Thread.sleep(5500); // past the service's 5 s between media store queries
		shot("DCIM/Camera", "IMG_5.jpg", System.currentTimeMillis() / 1000);
		cell(tab, R.string.camera_upload_full_title, R.drawable.btn_upgrade2);
		quota(1 << 20);
		tabs.getTabHost().setCurrentTab(2);
		tabs.getTabHost().setCurrentTab(1);
		until(() -> uploaded().size() == 5);
		status(CameraUploadManager.UPLOAD_STATUS_DONE);
	}

	@Test
	public void settingsRowsSwitchItMobileDataAndExistingPhotosAndTheServiceFollows() throws Exception {
		shot("DCIM/Camera", "IMG_1.jpg", NOW - 100);
		startAll();
		until(() -> uploaded().size() == 1);
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity s = c.get();
		assertTrue(((CheckBox) s.findViewById(R.id.checkBox1)).isChecked());
		s.findViewById(R.id.button13).performClick(); // existing photos: off
		s.findViewById(R.id.button12).performClick(); // mobile data: on
		s.findViewById(R.id.button11).performClick(); // camera upload: off
		assertEquals(View.GONE, s.findViewById(R.id.button12).getVisibility());
		assertEquals(6, main.getFunctionContainer().GetCameraUploadState());
		c.pause().stop().destroy();
		assertEquals(CameraUploadService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(CameraUploadManager.CUS_STATUS_STOPPED, manager().getCameraUploadServiceStatus());

		wifi(false);
		Thread.sleep(1000);
		long later = System.currentTimeMillis() / 1000;
		shot("DCIM/Camera", "IMG_2.jpg", later);
		shot("DCIM/Camera", "IMG_0.jpg", NOW - 50); // there before "new only" was chosen
		c = Robolectric.buildActivity(SettingActivity.class).setup();
		c.get().findViewById(R.id.button11).performClick(); // on again
		assertEquals(7, main.getFunctionContainer().GetCameraUploadState());
		c.pause().stop().destroy();
		run();
		until(() -> uploaded().size() == 2);
		status(CameraUploadManager.UPLOAD_STATUS_DONE);
		assertEquals(List.of(named(NOW - 100, "jpg"), named(later, "jpg")), uploaded());
	}

	@Test
	public void newCameraUploadFileStoresANameOnceNumbersAnotherAndReportsAFullStorage() throws Exception {
		CoreJni core = main.getFunctionContainer();
		Responder r = new Responder();
		for (int i = 0; i < 2; i++) { // made, then already there
			core.CreateFolder(r, new FileListSource(), 0, "/", "Camera Uploads", 1);
			assertEquals(0, r.await(TaskId.CREATE_FOLDER));
		}
		long device = core.GetServerDeviceID("serial-1");
		assertTrue(device > 0);
		assertEquals(device, core.GetServerDeviceID("serial-1"));
		File a = video("a.mp4", NOW, 10), b = video("b.mp4", NOW, 20);
		for (File f : new File[] {a, a, b}) { // a sent twice (its reply lost), then another shot of the same second
			core.NewCameraUploadFile(r, "", f.getPath(), "/Camera Uploads", "shot.mp4", device, NOW);
			assertEquals(0, r.await(TaskId.NEW_FILE));
		}
		assertEquals(List.of("shot.mp4", "shot (2).mp4"), uploaded());
		quota(0);
		core.NewCameraUploadFile(r, "", b.getPath(), "/Camera Uploads", "next.mp4", device, NOW);
		assertEquals(-15204, r.await(TaskId.NEW_FILE));
	}
}
