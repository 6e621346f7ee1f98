/*
 * Drives the Files screen (FileListActivity) under Robolectric against a CloudServer on the
 * loopback port, starting from AppTest's signed-in state. Static helpers fall into two groups.
 * HTTP helpers read the app's session from MC.db and call the server's JSON API to seed or inspect
 * folders and files. UI helpers open the activity, wait for it to finish loading, read its rows,
 * and tap rows, menu items and quick actions. All waiting goes through drain: it queues one more
 * core request, blocks on its answer, then runs the main looper; loaded repeats drain until the
 * loading layout is gone.
 */
package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivex.android.core.CoreJni;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.CloudServer;

/**
 * The Files tab (FileListActivity) from a signed-in start, on folders and files put on the stand-in server first.
 * MainWindowActivity's TabHost can't start its child under Robolectric (LocalActivityManager fails in
 * ActivityThread.performLaunchActivity), so the tab runs from the intent MainWindowActivity gives it.
 */
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTabTest extends AppTest {

	/** The service's reply to a call with the signed-in session: a GET without body, else a POST. */
	static String call(String path, String type, byte[] body) throws Exception {
		// The session is read from the settings table of MC.db on every call, so each request
		// carries whatever session the app stored last. If no row exists, moveToFirst returns
		// false and getString(0) throws, failing the test.
		String session;
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DATA + "/Documents/MC.db", null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("SELECT value FROM settings WHERE key = 'session'", null)) {
			c.moveToFirst();
			session = c.getString(0);
		}
		// Reading the session separately lets other tests call as() with a session they pick
		// themselves.
		return as(session, path, type, body);
	}

	/** The service's reply to a call with session: a GET without body, else a POST. */
	static String as(String session, String path, String type, byte[] body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + CloudServer.DEFAULT_PORT + path).openConnection();
		http.setRequestProperty("Authorization", "Bearer " + session);
		// A null body leaves HttpURLConnection on its default GET; setDoOutput with a body turns
		// the request into a POST carrying the given Content-Type.
		if (body != null) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", type);
			try (OutputStream out = http.getOutputStream()) {
				out.write(body);
			}
		}
		// getInputStream throws on an HTTP error status, so a rejected call fails the test instead
		// of returning an error body. Any successful reply is decoded as UTF-8.
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String api(String path, String json) throws Exception {
		return call(path, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	static void mkdir(String parent, String name) throws Exception {
		// The folder's parent path and name are written straight into the JSON, and the server
		// must answer with "rc":0 for the helper to pass.
		assertTrue(api("/api/files/folder", "{\"path\":\"" + parent + "\",\"name\":\"" + name + "\"}").contains("\"rc\":0"));
	}

	static void put(String folder, String name, byte[] content, long mtime) throws Exception {
		// Folder and name are URL-encoded into the query, and mtime is in milliseconds. For
		// example, put("/Photos", "trip.txt", ...) sends path=%2FPhotos&name=trip.txt; the raw
		// bytes go as the POST body.
		assertTrue(call("/api/files/upload?path=" + URLEncoder.encode(folder, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
				+ "&mtime=" + mtime, "application/octet-stream", content).contains("\"rc\":0"));
	}

	static String list(String path) throws Exception {
		// Returns the server's raw JSON listing; tests check it with contains or a regex.
		return api("/api/files/list", "{\"path\":\"" + path + "\"}");
	}

	/** Waits until the core has answered everything asked before, and the answers have run. */
	static void drain() throws Exception {
		// The core answers requests in the order they were asked. So once this GetShareableList is
		// answered, every earlier request has been answered too.
		Responder r = new Responder();
		main().getFunctionContainer().GetShareableList(r, null, true);
		r.await(TaskId.GET_SHAREABLE_LIST);
		// Idling the main looper then runs the UI callbacks those answers posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static FileListActivity open(Intent intent) throws Exception {
		FileListActivity a = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
		loaded(a);
		return a;
	}

	static void loaded(FileListActivity a) throws Exception {
		// At least three drains run even if the loading layout is already gone, because loading
		// may not have started yet. If it was gone from the start, drains run for i = 0, 1, 2 and
		// the loop stops at i = 3. After 50 rounds the test fails with "still loading".
		for (int i = 0; i < 3 || a.findViewById(R.id.loadingLayout).getVisibility() != View.GONE; i++) {
			assertTrue("still loading", i < 50);
			drain();
		}
	}

	static ListView list(FileListActivity a) {
		return a.findViewById(android.R.id.list);
	}

	static FileListItem item(FileListActivity a, int position) {
		// The adapter holds FileListItem objects; position counts every row, including the "Up to"
		// row and the summary row.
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
		// Idling first lets the list lay out its children. getChildAt takes an index among visible
		// children, so the adapter position is shifted by the first visible one. A row that is off
		// screen or not present gives null.
		shadowOf(Looper.getMainLooper()).idle();
		return list(a).getChildAt(rows(a).indexOf(name) - list(a).getFirstVisiblePosition());
	}

	static void tap(FileListActivity a, String name) throws Exception {
		// The item click gets the row's view and position with id 0; loaded then waits for any
		// folder navigation it starts.
		list(a).performItemClick(row(a, name), rows(a).indexOf(name), 0);
		loaded(a);
	}

	static void menu(FileListActivity a, int id) {
		// The handler is called directly with a RoboMenuItem of that id, with no menu inflated.
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/** The row's "more" button, then the quick action labelled action. */
	static void quickAction(FileListActivity a, String name, int action) {
		row(a, name).findViewById(R.id.btn_more).performClick();
		// QuickAction.pop is the popup the "more" button just opened. Callers pass string resource
		// ids such as R.string.menu_rename, and the item views are found by those ids.
		QuickAction.pop.getContentView().findViewById(action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void confirm() {
		// Presses OK on whichever AlertDialog was shown last.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String date(long ms) {
		// Hours and minutes are not zero-padded, and the default locale and time zone apply,
		// matching the row text the list shows.
		return new SimpleDateFormat("dd/MM/yyyy h:m a").format(new Date(ms));
	}

	@Test
	public void browseListsFoldersThenFilesOpensGoesUpRefreshesAndSorts() throws Exception {
		signedIn();
		mkdir("/", "Photos");
		mkdir("/", "Docs");
		put("/Photos", "trip.txt", "x".getBytes(), 1000);
		// Nine files get sizes 1000 to 9000 bytes and modification times one minute apart after t.
		long t = 1_600_000_000_000L;
		for (int i = 1; i <= 9; i++)
			put("/", "f" + i + ".txt", new byte[i * 1000], t + i * 60_000);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		// Folders come first, then files, then one summary row counting both.
		assertEquals(List.of("Docs", "Photos", "f1.txt", "f2.txt", "f3.txt", "f4.txt", "f5.txt", "f6.txt", "f7.txt", "f8.txt",
				"f9.txt", "2 Folders & 9 Files"), rows(a));
		// f2.txt is 2000 bytes, and 2000 / 1024 ≈ 1.95 shows as "2.0 KB"; its time is t plus two
		// minutes.
		assertTrue(texts(a).contains("[f2.txt] [" + date(t + 120_000) + ", 2.0 KB]"));

		tap(a, "Photos");
		// Inside a folder the first row is the way back up, ahead of the contents.
		assertEquals(List.of("Up to GarriVex", "trip.txt"), rows(a));
		a.onBackPressed();
		loaded(a);
		assertEquals("Docs", rows(a).get(0));
		tap(a, "Photos");
		tap(a, "Up to GarriVex");
		// Back at the root: 2 folders, 9 files and the summary give 12 rows.
		assertEquals(12, rows(a).size());

		// The new file is put on the server only, so it appears in the list only after a refresh.
		put("/", "new.txt", new byte[1], t + 600_000);
		menu(a, R.id.menu_refresh);
		loaded(a);
		assertTrue(rows(a).contains("new.txt"));
		// Now 2 folders, 10 files and the summary make 13 rows, so the summary sits at index 12.
		assertEquals("2 Folders & 10 Files", rows(a).get(12));

		menu(a, R.id.menu_sorting);
		// Picking the sort dialog's second option, then OK, changes the order. The two folders
		// keep positions 0 and 1, and the files follow newest first: new.txt (t + 10 min), then
		// f9.txt, then f8.txt.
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
		// An empty folder lists only its "Up to" row.
		assertEquals(List.of("Up to GarriVex"), rows(a));
		// The folder is deleted on the server while the screen still shows it.
		api("/api/files/delete", "{\"paths\":[\"/Old\"]}");
		menu(a, R.id.menu_refresh);
		loaded(a);
		// The refresh lands on the root, which now holds one file and no summary row.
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
		// OK stays disabled while the name field is empty and becomes enabled once text is
		// entered.
		assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) shadowOf(d).getView()).setText("Music");
		assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		confirm();
		loaded(a);
		assertEquals(List.of("Music", "draft.txt"), rows(a));
		// The created folder appears in the server's listing with its full path.
		assertTrue(list("/").contains("\"name\":\"Music\",\"path\":\"/Music\""));

		quickAction(a, "draft.txt", R.string.menu_rename);
		EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("draft.txt", name.getText().toString());
		// The field drops the characters ":", "<" and ">", so "final:<1>.txt" becomes
		// "final1.txt", and the field shows invalid_file_name as its error.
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
		for (String name : new String[] {"Tmp", "U", "V", "W"})
			mkdir("/", name);
		for (String name : new String[] {"a.txt", "b.txt", "c.txt", "d.txt", "e.txt", "f.txt", "g.txt", "h.txt", "i.txt", "j.txt"})
			put("/", name, new byte[1], 0);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		quickAction(a, "b.txt", R.string.menu_remove);
		confirm();
		loaded(a);
		assertEquals("Success to remove file(s)", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Tmp", "U", "V", "W", "a.txt", "c.txt"), rows(a).subList(0, 6));
		// After one removal, 4 folders and 9 files take indices 0 to 12, and the summary is at 13.
		assertEquals("4 Folders & 9 Files", rows(a).get(13));

		menu(a, R.id.menu_edit);
		// In edit mode each row shows a fileSelect box; one folder and two files are ticked.
		row(a, "Tmp").findViewById(R.id.fileSelect).performClick();
		row(a, "c.txt").findViewById(R.id.fileSelect).performClick();
		row(a, "d.txt").findViewById(R.id.fileSelect).performClick();
		// The remove button is a view in the edit bar, clicked directly rather than through the
		// options menu.
		a.findViewById(R.id.menu_remove).performClick();
		confirm();
		loaded(a);
		// Ten entries are left and no summary row follows them, while thirteen entries did get
		// one.
		assertEquals(List.of("U", "V", "W", "a.txt", "e.txt", "f.txt", "g.txt", "h.txt", "i.txt", "j.txt"), rows(a)); // too few for a summary
		// The edit bar is hidden once the removal finishes.
		assertEquals(View.GONE, a.findViewById(R.id.editModeOptionLayout).getVisibility());
		String left = list("/");
		// The server agrees: the ticked folder and files and the earlier-removed b.txt are gone,
		// while a.txt stays.
		assertTrue(left.contains("a.txt") && !left.contains("b.txt") && !left.contains("c.txt") && !left.contains("Tmp"));

		menu(a, R.id.menu_edit); // a new session, files only: Favorites is offered
		row(a, "a.txt").findViewById(R.id.fileSelect).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu_favorites).getVisibility());
	}

	@Test
	public void searchFindsFilesAnywhereAndAFolderInTheResultsOpens() throws Exception {
		signedIn();
		mkdir("/", "Reports");
		mkdir("/", "Other");
		put("/Reports", "q1.txt", new byte[1], 0);
		put("/Other", "old report.txt", new byte[1], 0);
		put("/", "notes.txt", new byte[1], 0);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		menu(a, R.id.menu_search);
		// The system's search box then starts the screen with the query.
		FileListActivity s = open(new Intent(Intent.ACTION_SEARCH).setClass(main(), FileListActivity.class)
				.putExtra(SearchManager.QUERY, "REPORT"));
		// The title joins search_title and the query exactly as typed.
		assertEquals(a.getString(R.string.search_title) + " REPORT", ((TextView) s.findViewById(R.id.folderName)).getText().toString());
		// Matching ignores case: "REPORT" finds the folder Reports and old report.txt, but not
		// q1.txt or notes.txt.
		assertEquals(List.of("Reports", "old report.txt"), rows(s));
		// A search result keeps the full path of its folder.
		assertEquals("/Other/old report.txt", item(s, 1).getFilePath());
		tap(s, "Reports");
		// Opening a folder from the results lists its contents.
		assertEquals(List.of("q1.txt"), rows(s));
		s.onBackPressed();
		loaded(s);
		// Back from that folder returns to the results, not to the root.
		assertEquals(List.of("Reports", "old report.txt"), rows(s));
	}

	@Test
	public void shareGetsTheServersLinkCopiesItAndOffersTextApps() throws Exception {
		signedIn();
		put("/", "plan.txt", "the plan".getBytes(), 0);
		// A fake Notes app is registered for ACTION_SEND with text/plain, with a label and an
		// icon, so the share chooser has one app to offer.
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.nonLocalizedLabel = "Notes";
		shadowOf(main().getPackageManager()).setApplicationIcon(notes.packageName, new ColorDrawable());
		ResolveInfo share = new ResolveInfo();
		share.activityInfo = new ActivityInfo();
		share.activityInfo.packageName = notes.packageName;
		share.activityInfo.name = "com.example.notes.Share";
		share.activityInfo.applicationInfo = notes.applicationInfo;
		shadowOf(main().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), share);
		McActivity.shareLinkResolveInfos = null; // asked once per process

		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		quickAction(a, "plan.txt", R.string.menu_share);
		loaded(a);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter options = chooser.getListView().getAdapter();
		// The chooser offers two entries: copying the link at position 0 and the Notes app at
		// position 1.
		assertEquals(2, options.getCount());
		assertEquals("Notes", ((TextView) options.getView(1, null, chooser.getListView()).findViewById(R.id.textView1)).getText().toString());
		chooser.getListView().performItemClick(null, 0, 0);
		String link = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// The link copied to the clipboard is one the server recorded as a shortLink.
		assertTrue(call("/api/links", null, null).contains("\"shortLink\":\"" + link + "\""));
		// Fetching that link from the server returns the file's content.
		try (InputStream in = new URL(link).openStream()) {
			assertEquals("the plan", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		chooser.getListView().performItemClick(null, 1, 1);
		// Choosing Notes starts its activity with the link as EXTRA_TEXT.
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(notes.packageName, sent.getComponent().getPackageName());
		assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void favouritesShowTheStarAndTheCountConfirmingForAFolder() throws Exception {
		signedIn();
		mkdir("/", "Albums");
		put("/", "song.mp3", new byte[10], 0);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		quickAction(a, "song.mp3", R.string.menu_favorites);
		loaded(a);
		assertEquals("1 item marked as favorite", ShadowToast.getTextOfLatestToast());
		// The favourite's row shows the star overlay.
		assertEquals(View.VISIBLE, row(a, "song.mp3").findViewById(R.id.overlay_fav).getVisibility());

		int albums = rows(a).indexOf("Albums");
		// The RoboMenuItem is given an AdapterContextMenuInfo for the Albums row, as a long press
		// would. This gives onContextItemSelected the position of the row it acts on.
		a.onContextItemSelected(new RoboMenuItem(R.id.menu_favorites) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row(a, "Albums"), albums, 0);
			}
		});
		// For a folder the confirmation message joins two strings with a space.
		assertEquals(a.getString(R.string.dialog_msg_mark_favorites_with_folder) + " " + a.getString(R.string.dialog_msg_mark_favorites),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		loaded(a);
		assertEquals("0 items marked as favorite", ShadowToast.getTextOfLatestToast()); // the service skips folders
		menu(a, R.id.menu_refresh);
		loaded(a);
		// After a refresh the folder still shows no star.
		assertEquals(View.GONE, row(a, "Albums").findViewById(R.id.overlay_fav).getVisibility());
	}

	@Test
	public void imageRowsGetTheirThumbnailAfterScrollingStops() throws Exception {
		signedIn();
		// Eleven text files sort ahead of zz.jpg by name. This puts it low enough in the list that
		// the first icon pass does not give it a thumbnail.
		for (int i = 1; i <= 11; i++)
			put("/", "doc" + i + ".txt", new byte[1], 0);
		// A 300×200 black image encoded as JPEG.
		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		put("/", "zz.jpg", jpeg.toByteArray(), 0);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		Thread.sleep(700); // the first rows' icons are asked 500 ms after the list shows
		loaded(a);
		int zz = rows(a).indexOf("zz.jpg");
		// zz.jpg has no icon yet after the first rows' pass.
		assertFalse(item(a, zz).getIsIconExist());

		list(a).setSelection(zz);
		shadowOf(Looper.getMainLooper()).idle();
		// The list's scroll listener is read from AbsListView's mOnScrollListener field and told
		// that scrolling stopped, which is what asks for icons of the rows now on screen.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list(a), "mOnScrollListener");
		scroll.onScrollStateChanged(list(a), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Thread.sleep(700);
		loaded(a);
		assertTrue(item(a, zz).getIsIconExist());
		Drawable icon = ((ImageView) row(a, "zz.jpg").findViewById(R.id.fileicon)).getDrawable();
		// The icon is 96×64, keeping the 3:2 shape of the 300×200 picture.
		assertEquals(96, icon.getIntrinsicWidth());
		assertEquals(64, icon.getIntrinsicHeight());
		// The item's icon path matches what the core gives for its id.
		assertEquals(item(a, zz).getIconPath(), main().getFunctionContainer().GetIconPath(item(a, zz).getId()));
	}

	@Test
	public void aNameAlreadyTakenFailsWithItsToast() throws Exception {
		signedIn();
		mkdir("/", "Music");
		put("/", "a.txt", new byte[1], 0);
		put("/", "b.txt", new byte[1], 0);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		menu(a, R.id.menu_new_folder);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Music");
		confirm();
		loaded(a);
		assertEquals("Fail to create folder", ShadowToast.getTextOfLatestToast());
		quickAction(a, "a.txt", R.string.menu_rename);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("b.txt");
		confirm();
		loaded(a);
		assertEquals("Fail to rename file", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("Music", "a.txt", "b.txt"), rows(a));
	}

	/** The core's listings: local-only ones from MC.db's cache, 15 String cells a row, replies in the order asked. */
	@Test
	public void localOnlyListingsComeFromTheCache() throws Exception {
		signedIn();
		mkdir("/", "A");
		put("/A", "old.txt", new byte[1], 1000);
		put("/A", "new.txt", new byte[2], 2000);
		CoreJni core = main().getFunctionContainer();
		Responder r = new Responder();
		FileListSource never = new FileListSource(), cached = new FileListSource(), gone = new FileListSource();
		// Replies are awaited in the order the requests were made. The first listing is made with
		// true before any other listing of /A, and it comes back with code 0 and no rows.
		core.GetFileList(r, never, 0, "/A", 1, true);
		// A second listing of /A with false reaches the server; its answer is the second await.
		core.GetFileList(r, new FileListSource(), 0, "/A", 1, false);
		assertEquals(0, r.await(TaskId.NAVIGATE_FOLDER));
		assertEquals(0, never.GetInfo().length);
		assertEquals(0, r.await(TaskId.NAVIGATE_FOLDER));
		// /A is deleted on the server after its listing was fetched.
		api("/api/files/delete", "{\"paths\":[\"/A\"]}");
		core.GetFileList(r, cached, 0, "/A", 1, true);
		core.GetFileList(r, gone, 0, "/A", 0, false);
		assertEquals(0, r.await(TaskId.NAVIGATE_FOLDER));
		// The listing made with true after the deletion is marked local-only and still gives /A's
		// two files from the cache, new.txt first.
		assertTrue(cached.isLocalOnly());
		assertEquals("new.txt", cached.GetInfo()[0][0]);
		assertEquals("old.txt", cached.GetInfo()[1][0]);
		for (String[] row : cached.GetInfo())
			assertEquals(15, Arrays.stream(row).filter(cell -> cell != null).count());
		// The other listing of the deleted folder fails with a nonzero code and returns no rows.
		assertEquals(-15302, r.await(TaskId.NAVIGATE_FOLDER));
		assertEquals(0, gone.GetInfo().length);
	}
}
