/*
 * Tests the Favourites tab against the server: files are uploaded with FilesTabTest.put, marked
 * through the core or the Files tab, and the tab is built from its own intent, with drain waiting
 * for the core's replies. Rows are read from the filename views of a visible list, so a hidden
 * list reads as empty. Tests cover listing with downloaded copies, opening by file type, unmarking
 * from the gallery, a row's menu and edit mode, Settings' unlink, and a refresh that squares local
 * copies with the server.
 */
package com.garrivex.android;

import static com.garrivex.android.FilesTabTest.call;
import static com.garrivex.android.FilesTabTest.drain;
import static com.garrivex.android.FilesTabTest.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Favourites tab (FavoritesActivity, tab 2) from a signed-in start, on files marked as favourites first. It runs
 * from the intent MainWindowActivity gives it, as FilesTabTest's tab does.
 */
@LazyApplication(LazyLoad.ON)
public class FavouritesTest extends AppTest {
	/**
	 * One hour in milliseconds, used for the modification times passed to put.
	 */
	static final long HOUR = 3_600_000L;

	/** The file's id on the server. */
	static int id(String folder, String name) throws Exception {
		// Finds the id in the folder's JSON by matching "id":N just before the quoted name;
		// Pattern.quote keeps the dot in "a.png" literal.
		Matcher m = Pattern.compile("\"id\":(\\d+),\"name\":\"" + Pattern.quote(name) + "\"").matcher(FilesTabTest.list(folder));
		assertTrue(name, m.find());
		return Integer.parseInt(m.group(1));
	}

	/** Marked through the core, as the Files tab's Favorite does. */
	static void mark(String... names) throws Exception {
		// Each id is looked up in "/", so every name given must be in the root folder.
		int[] ids = new int[names.length];
		for (int i = 0; i < names.length; i++)
			ids[i] = id("/", names[i]);
		Responder r = new Responder();
		// A single MarkFavourite call marks all ids, and its task must report 0.
		main().getFunctionContainer().MarkFavourite(r, "", ids);
		assertEquals(0, r.await(TaskId.MARK_FAVOURITE));
	}

	static String serverFavourites() throws Exception {
		return call("/api/files/favourites", null, null);
	}

	static FavoritesActivity tab() throws Exception {
		// drain after setup lets the first favourite list load before any rows are read.
		FavoritesActivity a = Robolectric.buildActivity(FavoritesActivity.class, new Intent(main(), FavoritesActivity.class)).setup().get();
		drain();
		return a;
	}

	static ListView list(FavoritesActivity a) {
		return a.findViewById(R.id.listView1);
	}

	static List<String> rows(FavoritesActivity a) {
		// Idles first so queued adapter updates reach the list's children.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> names = new ArrayList<>();
		// A list that isn't VISIBLE yields no names, so the empty state reads as an empty list.
		for (int i = 0; list(a).getVisibility() == View.VISIBLE && i < list(a).getChildCount(); i++)
			names.add(((TextView) list(a).getChildAt(i).findViewById(R.id.filename)).getText().toString());
		return names;
	}

	static View row(FavoritesActivity a, String name) {
		// A missing name gives index -1, and getChildAt returns null for it.
		return list(a).getChildAt(rows(a).indexOf(name));
	}

	static void menu(FavoritesActivity a, int id) throws Exception {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		drain();
	}

	static Intent open(FavoritesActivity a, String name) throws Exception {
		// The child index is used as the adapter position, which matches only while the list
		// starts at its first row.
		list(a).performItemClick(row(a, name), rows(a).indexOf(name), 0);
		// Null when the click starts no activity, as the not-ready case expects.
		return shadowOf(a).getNextStartedActivity();
	}

	static boolean emptyShown(FavoritesActivity a) {
		return texts(a).contains("No favorites yet");
	}

	@Test
	public void markedInTheFilesTabTheyAreListedDownloadedAndRefreshed() throws Exception {
		signedIn();
		// Modified three hours and a minute ago, so the row reads "3 hrs ago", and 2048 bytes
		// reads "2.0 KB".
		put("/", "notes.txt", new byte[2048], System.currentTimeMillis() - 3 * HOUR - 60_000);
		FavoritesActivity a = tab();
		assertEquals(View.GONE, a.findViewById(R.id.loadingLayout).getVisibility());
		assertTrue(emptyShown(a));

		FileListActivity files = FilesTabTest.open(new Intent(main(), FileListActivity.class));
		// Marked from the Files tab, so the Favourites tab lists it only after its refresh.
		FilesTabTest.quickAction(files, "notes.txt", R.string.menu_favorites);
		FilesTabTest.loaded(files);
		menu(a, R.id.menu_refresh);
		assertEquals(List.of("notes.txt"), rows(a));
		assertTrue(texts(a).contains("[notes.txt] [3 hrs ago, 2.0 KB]"));
		assertEquals(R.drawable.file_type_icon_txt, shadowOf(((ImageView) row(a, "notes.txt").findViewById(R.id.fileicon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.icon_fav4, shadowOf(((ImageView) row(a, "notes.txt").findViewById(R.id.overlay_fav)).getDrawable()).getCreatedFromResId());
		// Listing a favourite also downloads its copy into the external files dir, all 2048 bytes
		// of it.
		assertEquals(2048, new File(a.getExternalFilesDir(null), "notes.txt").length());
	}

	@Test
	public void imagesOpenInTheGalleryWhoseRemoveUnmarks() throws Exception {
		signedIn();
		// A real PNG from the app's resources, so the gallery has an image it can decode.
		put("/", "a.png", Files.readAllBytes(new File("src/main/res/drawable/icon_fav4.png").toPath()), 0);
		put("/", "b.txt", "hello".getBytes(), 0);
		mark("a.png", "b.txt");
		ActivityController<FavoritesActivity> c = Robolectric.buildActivity(FavoritesActivity.class, new Intent(main(), FavoritesActivity.class)).setup();
		FavoritesActivity a = c.get();
		drain();
		Intent i = open(a, "a.png");
		assertEquals(FavoriteGalleryActivity.class.getName(), i.getComponent().getClassName());
		// The gallery counts only images, so a.png is index 0 and shows "1 of 1" without b.txt.
		assertEquals(0, i.getIntExtra("clickedFileId", -1));
		FavoriteGalleryActivity gallery = Robolectric.buildActivity(FavoriteGalleryActivity.class, i).setup().get();
		assertTrue(texts(gallery).contains("[a.png] [1 of 1]"));
		// Remove unmarks a.png on the server and finishes the gallery.
		gallery.onOptionsItemSelected(new RoboMenuItem(R.id.menu_remove));
		drain();
		assertTrue(gallery.isFinishing());
		assertFalse(serverFavourites().contains("a.png"));
		// pause and resume reload the tab, which then lists b.txt alone.
		c.pause().resume();
		drain();
		assertEquals(List.of("b.txt"), rows(a));
	}

	/** Remove, then a swipe before the core answers: the image unmarked is the one that leaves. */
	@Test
	public void aSwipeBeforeTheAnswerLeavesTheUnmarkedImageOut() throws Exception {
		signedIn();
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable/icon_fav4.png").toPath());
		put("/", "a.png", png, 0);
		put("/", "b.png", png, 0);
		mark("a.png", "b.png");
		FavoriteGalleryActivity gallery = Robolectric.buildActivity(FavoriteGalleryActivity.class, open(tab(), "a.png")).setup().get();
		// Holding UploadTest.server()'s monitor holds back the reply to Remove while the swipe
		// runs.
		synchronized (UploadTest.server()) { // the stand-in's lock: the answer waits for the swipe
			gallery.onOptionsItemSelected(new RoboMenuItem(R.id.menu_remove));
			((CustomGallery) gallery.findViewById(R.id.gallery)).setSelection(1);
			// Swiped to b.png while a.png still counts, so the gallery reads "2 of 2".
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(texts(gallery).contains("[b.png] [2 of 2]"));
		}
		// Once the reply lands, the gallery drops a.png, not the selected b.png, leaving "1 of 1".
		drain();
		assertTrue(texts(gallery), texts(gallery).contains("[b.png] [1 of 1]"));
		assertFalse(serverFavourites().contains("a.png"));
	}

	@Test
	public void textOpensInTheEditorAndOthersByType() throws Exception {
		signedIn();
		put("/", "b.txt", "hello".getBytes(), 0);
		put("/", "c.pdf", new byte[3], 0);
		put("/", "d.xyz", new byte[4], 0);
		mark("b.txt", "c.pdf", "d.xyz");
		FavoritesActivity a = tab();
		// Favourite copies sit directly under the external files dir, named as on the server.
		String dir = a.getExternalFilesDir(null) + "/";

		Intent i = open(a, "b.txt");
		assertEquals(TextEditActivity.class.getName(), i.getComponent().getClassName());
		// Text goes to TextEditActivity in edit mode, carrying its cached path and server id.
		TextEditItem item = i.getParcelableExtra("CUR_ITEM");
		assertEquals(dir + "b.txt", item.getCachedPath());
		assertEquals(id("/", "b.txt"), item.getId());
		assertEquals(TextEditActivity.ACT_TYPE_EDIT_FILE, i.getIntExtra("MODE", 0));

		i = open(a, "c.pdf");
		// A known type opens as ACTION_VIEW on the cached file, with its MIME type from the
		// extension.
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Uri.fromFile(new File(dir + "c.pdf")), i.getData());
		assertEquals("application/pdf", i.getType());

		i = open(a, "d.xyz");
		// An unknown extension opens NoPreviewActivity, which shows the file name.
		assertEquals(NoPreviewActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(texts(Robolectric.buildActivity(NoPreviewActivity.class, i).setup().get()).contains("[d.xyz]"));
	}

	@Test
	public void removeFromARowsMenuThenSeveralInEditMode() throws Exception {
		signedIn();
		for (String name : new String[] {"a.txt", "b.txt", "c.txt", "d.txt"})
			put("/", name, new byte[1], 0);
		mark("a.txt", "b.txt", "c.txt", "d.txt");
		FavoritesActivity a = tab();
		row(a, "b.txt").findViewById(R.id.btn_more).performClick();
		// The popup's remove item uses its string id as its view id.
		QuickAction.pop.getContentView().findViewById(R.string.menu_remove_favorite).performClick();
		drain();
		drain();
		assertEquals(List.of("a.txt", "c.txt", "d.txt"), rows(a));
		assertFalse(serverFavourites().contains("b.txt"));

		menu(a, R.id.menu_edit);
		assertEquals(View.VISIBLE, a.findViewById(R.id.editModeOptionLayout).getVisibility());
		// Edit mode shows the option bar; fileSelect ticks a.txt and d.txt.
		row(a, "a.txt").findViewById(R.id.fileSelect).performClick();
		row(a, "d.txt").findViewById(R.id.fileSelect).performClick();
		a.findViewById(R.id.menu_unfavorites).performClick();
		assertEquals(a.getString(R.string.dialog_msg_unmark_favorites), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Confirming unmarks both ticked rows and leaves edit mode.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		drain();
		drain();
		assertEquals(List.of("c.txt"), rows(a));
		assertEquals(View.GONE, a.findViewById(R.id.editModeOptionLayout).getVisibility());
		assertTrue(serverFavourites().contains("c.txt"));
		// None of a.txt, b.txt or d.txt may still be marked on the server.
		assertFalse(serverFavourites().matches(".*\"[abd].txt\".*"));
	}

	@Test
	public void settingsFromTheMenuAndItsUnlinkLeadsToWelcome() throws Exception {
		signedIn();
		FavoritesActivity a = tab();
		shadowOf(a).clickMenuItem(R.id.menu_settings);
		// Settings opens for a result, which must be fed back to the tab.
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		SettingActivity settings = AccountTest.open(SettingActivity.class, i);
		settings.findViewById(R.id.btn_unlink).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the confirmed unlink, Settings' result makes the tab start Welcome.
		shadowOf(a).receiveResult(i, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aChangedCopyIsFetchedAgainOneNotKeptShowsTheErrorFoldersAreLeftOutAndFilesGoneFromTheCloudLeave() throws Exception {
		signedIn();
		FilesTabTest.mkdir("/", "Docs");
		put("/", "a.txt", "server".getBytes(), 1_600_000_000_000L);
		put("/", "b.txt", new byte[1], 0);
		put("/", "c.txt", new byte[1], 0);
		// The folder Docs is marked too, yet only files are listed.
		mark("Docs", "a.txt", "b.txt", "c.txt");
		// A directory where c.txt's copy would go makes its download fail: the row shows the error
		// overlay and opening it only toasts.
		new File(main().getExternalFilesDir(null), "c.txt/x").mkdirs();
		FavoritesActivity a = tab();
		assertEquals(List.of("a.txt", "b.txt", "c.txt"), rows(a));
		assertEquals(R.drawable.icon_overlay_error, shadowOf(((ImageView) row(a, "c.txt").findViewById(R.id.overlay_fav)).getDrawable()).getCreatedFromResId());
		assertEquals(null, open(a, "c.txt"));
		assertEquals("File is not ready : c.txt", ShadowToast.getTextOfLatestToast());
		File copy = new File(a.getExternalFilesDir(null), "a.txt");
		// The copy now differs from the server's file, so the refresh fetches it again and
		// restores its 1_600_000_000_000 modification time.
		Files.write(copy.toPath(), "local edit".getBytes());
		// b.txt deleted on the server must leave the list at the next refresh.
		FilesTabTest.api("/api/files/delete", "{\"paths\":[\"/b.txt\"]}");
		menu(a, R.id.menu_refresh);
		assertEquals(List.of("a.txt", "c.txt"), rows(a));
		assertEquals("server", new String(Files.readAllBytes(copy.toPath())));
		assertEquals(1_600_000_000_000L, copy.lastModified());
	}
}
