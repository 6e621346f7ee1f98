/*
 * Checks the main window's tab host after sign-in, where each tab's screen runs as a child
 * activity whose parent is the window and whose decor view sits in the tab content area. tab()
 * clicks a tab and asserts that placement, and header() reads whether the logo or the opened
 * folder's name shows. One test opens a folder in the Files tab and cycles through the other tabs,
 * checking the header each time. The other picks the starting tab through the displayTab extra,
 * first at creation and then on a new intent.
 */
package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** MainWindowActivity's four tabs after a login, each tab's activity a child under it (ShadowLocalActivityManager). */
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TabsTest extends AppTest {

	/**
	 * Returns the child activity shown after clicking the tab at index; the tests expect 0 Files,
	 * 1 Upload, 2 Favourites and 3 Sharing.
	 */
	static Activity tab(MainWindowActivity w, int index) {
		w.getTabWidget().getChildTabViewAt(index).performClick();
		// Idling runs whatever the tab switch posted before the current activity is read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Activity a = w.getLocalActivityManager().getCurrentActivity();
		assertSame(w, a.getParent());
		assertSame(w.getTabHost().getTabContentView(), a.getWindow().getDecorView().getParent());
		return a;
	}

	/** The header: the logo, or the folder name in its place. */
	static String header(MainWindowActivity w) {
		TextView name = w.findViewById(R.id.folderName);
		// The folder name and the logo must swap places, so exactly one of them shows.
		assertEquals(name.getVisibility() == View.GONE, w.findViewById(R.id.topLogo).getVisibility() == View.VISIBLE);
		return name.getVisibility() == View.VISIBLE ? name.getText().toString() : "logo";
	}

	@Test
	public void filesTabListsTheRootAndNamesOpenedFoldersThenUploadFavouritesSharingOpen() throws Exception {
		signedIn();
		FilesTabTest.mkdir("/", "Photos");
		MainWindowActivity w = tabs();
		// Before any tab is clicked, the Files tab is already the current child.
		FileListActivity files = (FileListActivity) w.getLocalActivityManager().getCurrentActivity();
		assertSame(w, files.getParent());
		FilesTabTest.loaded(files);
		assertEquals("Photos", FilesTabTest.rows(files).get(0));
		assertTrue(texts(w).contains("[Photos]"));
		assertEquals("logo", header(w));
		FilesTabTest.tap(files, "Photos");
		// Opening Photos puts its name in the header in place of the logo.
		assertEquals("Photos", header(w));

		// Needs the Upload, Favourites and Sharing branches (RetrieveUploadFiles, SyncFavouriteList, GetShareableList ...).
		assertTrue(tab(w, 1) instanceof UploadActivity);
		assertEquals("logo", header(w));
		assertTrue(tab(w, 2) instanceof FavoritesActivity);
		assertTrue(tab(w, 3) instanceof SharingActivity);
		// Going back to tab 0 gives the same FileListActivity, still inside Photos, so its name
		// comes back in the header.
		assertSame(files, tab(w, 0));
		assertEquals("Photos", header(w));
	}

	/** Needs the Upload and Sharing branches. */
	@Test
	public void displayTabOpensUploadThenSharingOnANewIntent() throws Exception {
		signedIn();
		Intent i = new Intent(main(), MainWindowActivity.class);
		ActivityController<MainWindowActivity> c = Robolectric.buildActivity(MainWindowActivity.class,
				new Intent(i).putExtra("displayTab", "tabUpload")).setup();
		assertTrue(c.get().getLocalActivityManager().getCurrentActivity() instanceof UploadActivity);
		c.pause().newIntent(new Intent(i).putExtra("displayTab", "tabSharing")).resume(); // as a singleTop activity gets it
		assertTrue(c.get().getLocalActivityManager().getCurrentActivity() instanceof SharingActivity);
	}
}
