package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.CloudServer;

/**
 * The Files tab (FileListActivity) from a signed-in start, on folders and files put on the stand-in server first.
 * MainWindowActivity's TabHost can't start its child under Robolectric (LocalActivityManager fails in
 * ActivityThread.performLaunchActivity), so the tab runs from the intent MainWindowActivity gives it.
 */
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTabTest extends AppTest {

	/** The service's reply to a call with the signed-in session. */
	static String call(String method, String path, String type, byte[] body) throws Exception {
		String session;
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DATA + "/Documents/MC.db", null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT value FROM settings WHERE key = 'session'", null)) {
			c.moveToFirst();
			session = c.getString(0);
		}
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + CloudServer.DEFAULT_PORT + path).openConnection();
		http.setRequestMethod(method);
		http.setRequestProperty("Authorization", "Bearer " + session);
		if (body != null) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", type);
			try (OutputStream out = http.getOutputStream()) {
				out.write(body);
			}
		}
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String api(String path, String json) throws Exception {
		return call("POST", path, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	static void mkdir(String parent, String name) throws Exception {
		assertTrue(api("/api/files/folder", "{\"path\":\"" + parent + "\",\"name\":\"" + name + "\"}").contains("\"rc\":0"));
	}

	static void put(String folder, String name, byte[] content, long mtime) throws Exception {
		assertTrue(call("POST", "/api/files/upload?path=" + URLEncoder.encode(folder, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
				+ "&mtime=" + mtime, "application/octet-stream", content).contains("\"rc\":0"));
	}

	static String list(String path) throws Exception {
		return api("/api/files/list", "{\"path\":\"" + path + "\"}");
	}

	/** Waits until the core has answered everything asked before, and the answers have run. */
	static void drain() throws Exception {
		Responder r = new Responder();
		main().getFunctionContainer().GetShareableList(r, null, true);
		r.await(29);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static FileListActivity open(Intent intent) throws Exception {
		FileListActivity a = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
		loaded(a);
		return a;
	}

	static void loaded(FileListActivity a) throws Exception {
		for (int i = 0; i < 3 || a.findViewById(R.id.loadingLayout).getVisibility() != View.GONE; i++) {
			assertTrue("still loading", i < 50);
			drain();
		}
	}

	static ListView list(FileListActivity a) {
		return a.findViewById(android.R.id.list);
	}

	static FileListItem item(FileListActivity a, int position) {
		return (FileListItem) list(a).getAdapter().getItem(position);
	}

	/** The rows' names, as the list shows them. */
	static List<String> rows(FileListActivity a) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++)
			names.add(item(a, i).getDisplayname());
		return names;
	}

	static View row(FileListActivity a, String name) {
		shadowOf(Looper.getMainLooper()).idle();
		return list(a).getChildAt(rows(a).indexOf(name) - list(a).getFirstVisiblePosition());
	}

	static void tap(FileListActivity a, String name) throws Exception {
		list(a).performItemClick(row(a, name), rows(a).indexOf(name), 0);
		loaded(a);
	}

	static void menu(FileListActivity a, int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/** The row's "more" button, then the quick action labelled action. */
	static void quickAction(FileListActivity a, String name, int action) {
		row(a, name).findViewById(R.id.btn_more).performClick();
		QuickAction.pop.getContentView().findViewById(action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String date(long ms) {
		return new SimpleDateFormat("dd/MM/yyyy h:m a").format(new Date(ms));
	}

	@Test
	public void browseListsFoldersThenFilesOpensGoesUpRefreshesAndSorts() throws Exception {
		signedIn();
		mkdir("/", "Photos");
		mkdir("/", "Docs");
		put("/Photos", "trip.txt", "x".getBytes(), 1000);
		long t = 1_600_000_000_000L;
		for (int i = 1; i <= 9; i++)
			put("/", "f" + i + ".txt", new byte[i * 1000], t + i * 60_000);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		assertEquals(List.of("Docs", "Photos", "f1.txt", "f2.txt", "f3.txt", "f4.txt", "f5.txt", "f6.txt", "f7.txt", "f8.txt",
				"f9.txt", "2 Folders & 9 Files"), rows(a));
		assertTrue(texts(a).contains("[f2.txt] [" + date(t + 120_000) + ", 2.0 KB]"));

		tap(a, "Photos");
		assertEquals(List.of("Up to GarriVex", "trip.txt"), rows(a));
		a.onBackPressed();
		loaded(a);
		assertEquals("Docs", rows(a).get(0));
		tap(a, "Photos");
		tap(a, "Up to GarriVex");
		assertEquals(12, rows(a).size());

		put("/", "new.txt", new byte[1], t + 600_000);
		menu(a, R.id.menu_refresh);
		loaded(a);
		assertTrue(rows(a).contains("new.txt"));
		assertEquals("2 Folders & 10 Files", rows(a).get(12));

		menu(a, R.id.menu_sorting);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		confirm();
		loaded(a);
		assertEquals(List.of("new.txt", "f9.txt", "f8.txt"), rows(a).subList(2, 5));
	}

	@Test
	public void aFolderRemovedMeanwhileBringsTheRootBackWithItsMessage() throws Exception {
		signedIn();
		mkdir("/", "Old");
		put("/", "keep.txt", new byte[1], 0);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		tap(a, "Old");
		assertEquals(List.of("Up to GarriVex"), rows(a));
		api("/api/files/delete", "{\"paths\":[\"/Old\"]}");
		menu(a, R.id.menu_refresh);
		loaded(a);
		assertEquals(List.of("keep.txt"), rows(a));
		assertEquals(a.getString(R.string.folder_not_exists), ((TextView) a.findViewById(R.id.textView2)).getText().toString());
	}

	@Test
	public void newFolderAndRenameShowOnTheServerAndInTheList() throws Exception {
		signedIn();
		put("/", "draft.txt", new byte[1], 0);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		menu(a, R.id.menu_new_folder);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) shadowOf(d).getView()).setText("Music");
		assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		confirm();
		loaded(a);
		assertEquals(List.of("Music", "draft.txt"), rows(a));
		assertTrue(list("/").contains("\"name\":\"Music\",\"path\":\"/Music\""));

		quickAction(a, "draft.txt", R.string.menu_rename);
		EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("draft.txt", name.getText().toString());
		name.getText().replace(0, name.length(), "final:<1>.txt");
		assertEquals("final1.txt", name.getText().toString());
		assertEquals(a.getString(R.string.invalid_file_name), name.getError().toString());
		confirm();
		loaded(a);
		assertEquals("File Renamed", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Music", "final1.txt"), rows(a));
		assertTrue(list("/").contains("\"name\":\"final1.txt\""));
	}

	@Test
	public void removeOneThenSeveralInEditMode() throws Exception {
		signedIn();
		mkdir("/", "Tmp");
		for (String name : new String[] {"a.txt", "b.txt", "c.txt"})
			put("/", name, new byte[1], 0);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		quickAction(a, "b.txt", R.string.menu_remove);
		confirm();
		loaded(a);
		assertEquals("Success to remove file(s)", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Tmp", "a.txt", "c.txt"), rows(a));

		menu(a, R.id.menu_edit);
		row(a, "Tmp").findViewById(R.id.fileSelect).performClick();
		row(a, "c.txt").findViewById(R.id.fileSelect).performClick();
		a.findViewById(R.id.menu_remove).performClick();
		confirm();
		loaded(a);
		assertEquals(List.of("a.txt"), rows(a));
		assertEquals(View.GONE, a.findViewById(R.id.editModeOptionLayout).getVisibility());
		String left = list("/");
		assertTrue(left.contains("a.txt") && !left.contains("b.txt") && !left.contains("c.txt") && !left.contains("Tmp"));
	}
}
