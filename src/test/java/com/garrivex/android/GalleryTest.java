/*
 * Tests the full-screen gallery opened from the Files list and the photo grid under Robolectric,
 * using solid-colour images drawn with ImageIO and uploaded through FilesTabTest.put. Time is
 * driven by hand: idle advances the system clock in 10 ms frames and runs pending main-looper
 * tasks, so animations and flings that repost themselves make progress. shown polls until the
 * selected view holds a bitmap and returns its centre pixel, so each image is identified by its
 * colour. Gestures are built as raw MotionEvents. Downloads go through SaveToSDCardActivity, whose
 * result is handed back to the gallery by hand, as is the gallery's result to the Files tab or
 * grid.
 */
package com.garrivex.android;

import static com.garrivex.android.FilesTabTest.drain;
import static com.garrivex.android.FilesTabTest.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.ClipboardManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * The full-screen gallery (FileListGalleryActivity, from the Files tab) and the grid (GridViewActivity), on
 * images put on the stand-in server, each shown after the core's preload downloads it.
 */
@LazyApplication(LazyLoad.ON)
public class GalleryTest extends AppTest {
	/**
	 * Fully opaque ARGB values, in the form Bitmap.getPixel returns. java.awt.Color(int) uses only
	 * the low 24 bits.
	 */
	static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

	static byte[] image(int rgb, int w, int h, String format) throws Exception {
		// Fills the whole w×h image with one colour, so any pixel, the centre included, gives that
		// colour back after decoding.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	/** Runs the main looper for ms of its clock, in frames: the gallery's fling posts itself until its time is up. */
	static void idle(long ms) {
		// Each 10 ms frame moves the clock, then runs at most 20 due tasks, so a task that reposts
		// itself immediately cannot loop forever. For example, idle(1000) runs 100 frames.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (long t = 0; t < ms; t += 10) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			for (int i = 0; i < 20 && !looper.isIdle(); i++)
				looper.runOneTask();
		}
	}

	/** The gallery the Files tab or the grid started. */
	static FileListGalleryActivity gallery(Activity from) throws Exception {
		// The next activity started from the given screen must be the gallery; it is then built
		// from that intent with a full lifecycle setup.
		Intent i = nextStarted(from, 2000);
		assertEquals(FileListGalleryActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(FileListGalleryActivity.class, i).setup().get();
	}

	static CustomGallery strip(Activity g) {
		return g.findViewById(R.id.gallery);
	}

	static String label(Activity g) {
		// For example "a.png 1 of 3": the image's name, a space, then its position text.
		return ((TextView) g.findViewById(R.id.imageName)).getText() + " " + ((TextView) g.findViewById(R.id.imagePosition)).getText();
	}

	/** Waits for the selected image to be downloaded and shown; gives the colour in its middle. */
	static int shown(Activity g) throws Exception {
		// Up to 200 rounds, each with 20 ms of looper clock and 20 ms of real sleep, because the
		// download runs off the main thread. The selected view may still be a progress view, hence
		// the type and drawable checks.
		for (int i = 0; i < 200; i++) {
			idle(20);
			View v = strip(g).getSelectedView();
			if (v instanceof ZoomableImageView && ((ZoomableImageView) v).getDrawable() != null) {
				Bitmap b = ((BitmapDrawable) ((ZoomableImageView) v).getDrawable()).getBitmap();
				return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no image shown for " + label(g));
	}

	static boolean spinning(Activity g) {
		View v = strip(g).getSelectedView();
		// The spinner is a view inside the selected page; pages without one count as not spinning.
		return v.findViewById(R.id.imageProgress) != null && v.findViewById(R.id.imageProgress).getVisibility() == View.VISIBLE;
	}

	/** A quick drag across the screen: dx < 0 moves to the next image. */
	static void swipe(Activity g, int dx) throws Exception {
		long t = SystemClock.uptimeMillis();
		// A leftward drag starts at x = 260 and a rightward one at x = 60, so the finger stays on
		// screen. For dx = -200 the moves go 220, 180, …, 60, ten milliseconds apart. The last
		// second of idling lets the fling settle.
		float x = dx < 0 ? 260 : 60;
		touch(strip(g), t, MotionEvent.ACTION_DOWN, x, 200);
		for (int i = 1; i <= 5; i++)
			touch(strip(g), t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5f, 200);
		touch(strip(g), t + 60, MotionEvent.ACTION_UP, x + dx, 200);
		idle(1000);
	}

	/** A touch event with pointers at (x, y) pairs. */
	static void touch(View v, long time, int action, float... xy) {
		// xy holds x, y pairs, so its length divided by two is the pointer count, with ids 0 to
		// n−1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time is 0, meta state 0, and x and y precision 1; the remaining fields are left at
		// zero.
		v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static float scale(ZoomableImageView v) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		// The horizontal scale of the image matrix tells the zoom level, since the view scales
		// both axes alike.
		return m[Matrix.MSCALE_X];
	}

	static void doubleTap(ZoomableImageView v) throws Exception {
		// Two taps at the same spot, 150 ms apart, form one double tap.
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, 150, 200);
		touch(v, t + 50, MotionEvent.ACTION_UP, 150, 200);
		touch(v, t + 150, MotionEvent.ACTION_DOWN, 150, 200);
		touch(v, t + 200, MotionEvent.ACTION_UP, 150, 200);
		shadowOf(Looper.getMainLooper()).idle(); // the zoom runs for 500 ms
		idle(500);
	}

	/**
	 * Names in the folder sort otherwise than the files' ids (c.png was put first): the image shown is the one
	 * tapped, then the one swiped to, each downloaded from the server with a spinner until then.
	 */
	@Test
	public void tappedImageShowsFullScreenSwipesAndZooms() throws Exception {
		signedIn();
		// c.png is uploaded first but sorts last by name, so the gallery must follow name order,
		// not upload order.
		put("/", "c.png", image(BLUE, 300, 200, "png"), 3000);
		put("/", "a.png", image(RED, 300, 200, "png"), 1000);
		put("/", "b.png", image(GREEN, 300, 200, "png"), 2000);
		// notes.txt is not an image, so the gallery counts only three.
		put("/", "notes.txt", new byte[1], 0);
		FileListActivity files = FilesTabTest.open(new Intent(main(), FileListActivity.class));
		FilesTabTest.tap(files, "a.png");
		FileListGalleryActivity g;
		synchronized (UploadTest.server()) { // the stand-in's lock: the image stays on its way
			g = gallery(files);
			// While the lock is held, the label and spinner are checked before the download can
			// finish.
			assertEquals("a.png 1 of 3", label(g));
			assertTrue(spinning(g));
		}
		assertEquals(RED, shown(g));
		// The shown image was saved under the app's external files directory by its name.
		assertTrue(new java.io.File(main().getExternalFilesDir(null), "a.png").exists());

		swipe(g, -200);
		assertEquals("b.png 2 of 3", label(g));
		assertEquals(GREEN, shown(g));
		swipe(g, -200);
		assertEquals("c.png 3 of 3", label(g));
		assertEquals(BLUE, shown(g));
		swipe(g, 200);
		assertEquals("b.png 2 of 3", label(g));
		assertEquals(GREEN, shown(g));

		ZoomableImageView v = (ZoomableImageView) strip(g).getSelectedView();
		snapshot(g, "gallery");
		// The scale that fits the whole image before any zoom.
		float fit = scale(v);
		doubleTap(v);
		assertTrue(v.isZoomed());
		// A double tap zooms to three times the scale; a second one returns to the fitted scale.
		assertEquals(3f, scale(v), 0.01f);
		doubleTap(v);
		assertEquals(fit, scale(v), 0.01f);
		// A pinch: pointer 0 moves from (100,120) to (10,20) and pointer 1 from (220,300) to
		// (310,450). Their distance grows from about 216 to about 524, roughly 2.4 times.
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, 100, 120);
		// POINTER_DOWN and POINTER_UP are shifted by pointer index 1, marking the second finger.
		touch(v, t + 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 120, 220, 300);
		for (int i = 1; i <= 5; i++)
			touch(v, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 100 - 18 * i, 120 - 20 * i, 220 + 18 * i, 300 + 30 * i);
		touch(v, t + 200, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 20, 310, 450);
		touch(v, t + 210, MotionEvent.ACTION_UP, 10, 20);
		assertTrue(v.isZoomed());
		// The check only asks for more than 1.3 times the fitted scale.
		assertTrue(scale(v) > fit * 1.3f);
	}

	/** OK in the dialog shown, and the core's answer to what it asked. */
	static void confirm() throws Exception {
		FilesTabTest.confirm();
		// Confirming may send a request to the core; idling then draining makes sure its answer
		// has run.
		idle(10);
		drain();
	}

	static void click(Activity g, int id) throws Exception {
		// Draining first lets the core answer anything the button asked for; the 100 ms idle then
		// runs the UI that follows.
		g.findViewById(id).performClick();
		drain();
		idle(100);
	}

	/** Download: the resolution, then the storage's root picked in SaveToSDCardActivity; gives the file made there. */
	static File download(FileListGalleryActivity g, int resolution) throws Exception {
		click(g, R.id.menu_download);
		// Resolution 0 saves the original bytes, while 1 saves a smaller copy (600 pixels wide
		// from a 2400-wide original).
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, resolution, resolution);
		Intent pick = nextStarted(g, 1000);
		SaveToSDCardActivity save = Robolectric.buildActivity(SaveToSDCardActivity.class, pick).setup().get();
		ListView folders = save.findViewById(R.id.listView1);
		// When the picker opens on its storage list, the first root is chosen before Download.
		if ("Select Storage".equals(((TextView) save.findViewById(R.id.header)).getText().toString()))
			folders.performItemClick(null, 0, 0);
		save.findViewById(R.id.btn_download).performClick();

		// If the picker did not finish, it is asking to overwrite a file already saved there, and
		// OK accepts.
		if (!save.isFinishing())
			FilesTabTest.confirm(); // overwrite
		idle(10);
		File dest = new File(shadowOf(save).getResultIntent().getStringExtra("download_dest"));
		// The destination is removed before the result is passed on, so waiting for it to exist
		// sees only the new write.
		dest.delete();
		shadowOf(g).receiveResult(pick, Activity.RESULT_OK, shadowOf(save).getResultIntent());
		// Waits up to 100 frames of 50 ms for the gallery to write the file.
		for (int i = 0; i < 100 && !dest.exists(); i++)
			idle(50);
		Thread.sleep(200);
		idle(50);
		return dest;
	}

	/** The option bar on the shown image; Back then gives the Files tab the removed one, gone from its list. */
	@Test
	public void optionBarSharesRenamesFavouritesDownloadsOpensWithAndRemoves() throws Exception {
		signedIn();
		// A large 2400×1600 image, so the lower resolution differs from the original.
		byte[] big = image(RED, 2400, 1600, "png");
		put("/", "a.png", big, 1000);
		put("/", "b.png", image(GREEN, 300, 200, "png"), 2000);
		put("/", "c.jpg", image(BLUE, 300, 200, "jpg"), 3000);
		// Clearing the cached share targets makes the gallery look up the viewer app registered
		// below.
		McActivity.shareLinkResolveInfos = null;
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "com.example.viewer";
		viewer.activityInfo.name = "com.example.viewer.Open";
		viewer.activityInfo.applicationInfo = new ApplicationInfo();
		viewer.activityInfo.applicationInfo.packageName = "com.example.viewer";
		shadowOf(main().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), viewer);
		shadowOf(main().getPackageManager()).setApplicationIcon("com.example.viewer", new ColorDrawable());
		// The controller is kept so the Files tab can be paused and resumed around the gallery's
		// result.
		ActivityController<FileListActivity> tab = Robolectric.buildActivity(FileListActivity.class, new Intent(main(), FileListActivity.class)).setup();
		FileListActivity files = tab.get();
		FilesTabTest.loaded(files);
		FilesTabTest.tap(files, "a.png");
		// The intent the tab started for a result, needed later to hand the gallery's result back
		// to it.
		Intent opened = shadowOf(files).peekNextStartedActivityForResult().intent;
		FileListGalleryActivity g = gallery(files);
		assertEquals(RED, shown(g));

		click(g, R.id.menu_favorites);
		assertEquals("a.png added to Favorite", ShadowToast.getTextOfLatestToast());
		// The regex requires "fav":true inside the same JSON object as "a.png", since no closing
		// brace may come between them.
		assertTrue(FilesTabTest.list("/").matches(".*\"a.png\"[^}]*\"fav\":true.*"));

		click(g, R.id.menu_share);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		String link = ((ClipboardManager) g.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// The server recorded a link for /a.png, and it is the one copied to the clipboard.
		assertTrue(FilesTabTest.call("/api/links", null, null).contains("\"path\":\"/a.png\""));
		assertTrue(FilesTabTest.call("/api/links", null, null).contains(link));

		click(g, R.id.menu_open_with);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent sent = shadowOf(g).getNextStartedActivity();
		assertEquals("com.example.viewer", sent.getComponent().getPackageName());
		// Open with sends a file Uri whose bytes are the original image.
		assertArrayEquals(big, Files.readAllBytes(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));

		assertArrayEquals(big, Files.readAllBytes(download(g, 0).toPath()));
		Bitmap low = BitmapFactory.decodeFile(download(g, 1).getPath());
		// The smaller download is 600 pixels wide, a quarter of 2400, and red at its centre.
		assertEquals(600, low.getWidth());
		assertEquals(RED, low.getPixel(300, 200));

		click(g, R.id.menu_rename);
		EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		name.setText("red.png");
		confirm();
		assertEquals("File Renamed", ShadowToast.getTextOfLatestToast());
		// The label follows the rename and keeps the position.
		assertEquals("red.png 1 of 3", label(g));
		assertTrue(FilesTabTest.list("/").contains("\"name\":\"red.png\""));

		click(g, R.id.menu_remove);
		confirm();
		// After the removal the gallery moves to b.png, now the first of two.
		assertEquals("b.png 1 of 2", label(g));
		assertEquals(GREEN, shown(g));
		assertTrue(!FilesTabTest.list("/").contains("red.png"));

		g.onBackPressed();
		// The gallery's result is delivered while the tab is paused, then the tab resumes and
		// reloads.
		tab.pause();
		shadowOf(files).receiveResult(opened, Activity.RESULT_OK, shadowOf(g).getResultIntent());
		tab.resume();
		FilesTabTest.loaded(files);
		assertEquals(List.of("b.png", "c.jpg"), FilesTabTest.rows(files));
		// The result lists the one removed id under "deletedId".
		assertEquals(1, shadowOf(g).getResultIntent().getIntegerArrayListExtra("deletedId").size());
	}

	/** An image gone from the server shows its failure for good; one that fails while offline is tried again until it comes. */
	@Test
	public void aGoneImageFailsForGoodAnOfflineOneRetriesUntilOnline() throws Exception {
		signedIn();
		put("/", "a.png", image(RED, 300, 200, "png"), 1000);
		put("/", "b.png", image(GREEN, 300, 200, "png"), 2000);
		put("/", "c.png", image(BLUE, 300, 200, "png"), 3000);
		FileListActivity files = FilesTabTest.open(new Intent(main(), FileListActivity.class));
		// a.png is removed from the server after the list was loaded, so the list still offers it.
		FilesTabTest.api("/api/files/delete", "{\"paths\":[\"/a.png\"]}");
		FilesTabTest.tap(files, "a.png");
		FileListGalleryActivity g = gallery(files);
		// Polls up to 100 times, sleeping and idling 20 ms each, until a toast appears.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(20);
			idle(20);
		}
		assertEquals("Fail to load image", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(g).contains(g.getString(R.string.error_open_file)));

		ConnectivityManager cm = (ConnectivityManager) main().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network and the app told to re-read its status, the app is offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		main().updateConnectivityStatus();
		swipe(g, -200);
		swipe(g, -200);
		assertEquals("c.png 3 of 3", label(g));
		// After 2.5 s of real time offline, the image still shows its error.
		Thread.sleep(2500);
		idle(100);
		assertTrue(texts(g).contains(g.getString(R.string.error_open_file)));
		shadowOf(cm).setActiveNetworkInfo(online);
		main().updateConnectivityStatus();
		// Once back online, c.png loads without any further action from the test.
		assertEquals(BLUE, shown(g));
	}

	/** How many of this process's open files are f. */
	static int held(File f) throws Exception {
		// Each entry in /proc/self/fd links to a file this process holds open, so this works only
		// where that directory exists. Links are compared with f's real path.
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				n += Files.readSymbolicLink(fd.toPath()).equals(f.toPath().toRealPath()) ? 1 : 0;
			} catch (IOException closed) {
			}
		return n;
	}

	/** The image shown keeps no file open; a remove that the server refuses says so and takes its progress away. */
	@Test
	public void theShownImageHoldsNoFileAndAFailedRemoveClosesItsProgress() throws Exception {
		signedIn();
		put("/", "a.png", image(RED, 300, 200, "png"), 1000);
		FileListActivity files = FilesTabTest.open(new Intent(main(), FileListActivity.class));
		FilesTabTest.tap(files, "a.png");
		FileListGalleryActivity g = gallery(files);
		assertEquals(RED, shown(g));
		assertEquals(0, held(new File(g.mImageList.get(0).getCachedPath())));

		// Deleting the file on the server first makes the gallery's remove fail.
		FilesTabTest.api("/api/files/delete", "{\"paths\":[\"/a.png\"]}");
		click(g, R.id.menu_remove);
		confirm();
		assertEquals("Fail to remove file", ShadowToast.getTextOfLatestToast());
		// The progress dialog is closed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("a.png 1 of 1", label(g));
	}

	/** The grid started with no folder named shows the logo, as for the root. */
	@Test
	public void theGridWithNoFolderNamedShowsTheLogo() throws Exception {
		signedIn();
		// The intent names no folder.
		GridViewActivity grid = Robolectric.buildActivity(GridViewActivity.class, new Intent(main(), GridViewActivity.class)).setup().get();
		drain();
		assertEquals(View.VISIBLE, grid.findViewById(R.id.topLogo).getVisibility());
		assertEquals(View.GONE, grid.findViewById(R.id.loadingLayout).getVisibility());
	}

	static int grids() {
		// Counts the grid thumbnails (".grid.png") in the thumbs directory; a missing directory
		// gives null and counts as 0.
		String[] f = new File(DATA, "Documents/thumbs").list((dir, name) -> name.endsWith(".grid.png"));
		return f == null ? 0 : f.length;
	}

	/** Waits for the grid's thumbnails on screen: the worker's fade from the grey box. */
	static void thumbnailsShown(ListView lv, int rows) throws Exception {
		// Up to 300 rounds of 20 ms sleep and idle. The last `rows` children are checked, four
		// image slots each. A slot counts as ready if it is hidden, not on screen, or holds the
		// TransitionDrawable of the fade.
		for (int i = 0; i < 300; i++) {
			Thread.sleep(20);
			idle(20);
			boolean all = true;
			for (int r = 0; r < rows; r++)
				for (int id : new int[] {R.id.image1, R.id.image2, R.id.image3, R.id.image4}) {
					ImageView v = lv.getChildAt(lv.getChildCount() - 1 - r).findViewById(id);
					all &= v.getVisibility() != View.VISIBLE || !v.isShown() || v.getDrawable() instanceof TransitionDrawable;
				}
			if (all)
				return;
		}
		throw new AssertionError("thumbnails not shown");
	}

	/**
	 * Grid in the Files menu: the folder's photos by day, newest first, each thumbnail downloaded when its row shows;
	 * a tap opens the gallery at it, and one removed there comes back marked.
	 */
	@Test
	public void gridGroupsPhotosByDayLoadsThumbnailsAsTheyShowAndOpensTheGallery() throws Exception {
		signedIn();
		// day2 is three days after day1.
		long day1 = 1_600_000_000_000L, day2 = day1 + 3 * 86_400_000L;
		for (int i = 1; i <= 6; i++)
			put("/", "old" + i + ".png", image(i % 2 == 0 ? RED : BLUE, 1200, 800, "png"), day1 + i * 60_000);
		put("/", "new1.png", image(GREEN, 1200, 800, "png"), day2);
		put("/", "new2.jpg", image(RED, 1200, 800, "jpg"), day2 + 60_000);
		put("/", "doc.txt", new byte[1], day2);
		FileListActivity files = FilesTabTest.open(new Intent(main(), FileListActivity.class));
		FilesTabTest.menu(files, R.id.menu_grid);
		Intent opened = nextStarted(files, 1000);
		GridViewActivity grid = Robolectric.buildActivity(GridViewActivity.class, opened).setup().get();
		for (int i = 0; i < 50 && grid.findViewById(R.id.loadingLayout).getVisibility() != View.GONE; i++)
			drain();
		ListView lv = grid.findViewById(R.id.list_view_test);
		idle(100);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Day headings run newest first: the day2 group holds 2 photos and the day1 group 6;
		// doc.txt is not counted.
		assertTrue(texts(grid).contains("[" + day.format(new Date(day2)) + "] [2 Photos] [" + day.format(new Date(day1)) + "] [6 Photos] "));
		thumbnailsShown(lv, 1);
		int early = grids();
		// Only the rows shown have thumbnails so far: at least two, but fewer than all eight.
		assertTrue(early >= 2 && early < 8);
		Bitmap thumb = BitmapFactory.decodeFile(new File(DATA, "Documents/thumbs").listFiles((dir, name) -> name.endsWith(".grid.png"))[0].getPath());
		// A grid thumbnail is 600×400, half of the 1200×800 original.
		assertEquals(600, thumb.getWidth());
		assertEquals(400, thumb.getHeight());
		snapshot(grid, "grid");
		idle(600); // the fade starts at the first draw
		snapshot(grid, "grid");

		// Child 1 is the first row of photos; its second image is new1.png, since new2.jpg is
		// newer and comes first.
		ImageView tapped = lv.getChildAt(1).findViewById(R.id.image2);
		tapped.performClick();
		Intent shown = shadowOf(grid).peekNextStartedActivityForResult().intent;
		FileListGalleryActivity g = gallery(grid);
		assertEquals("new1.png 2 of 8", label(g));
		assertEquals(GREEN, shown(g));
		click(g, R.id.menu_remove);
		confirm();
		g.onBackPressed();
		// The gallery's result carries the removed image back to the grid.
		shadowOf(grid).receiveResult(shown, Activity.RESULT_OK, shadowOf(g).getResultIntent());
		idle(100);
		tapped = lv.getChildAt(1).findViewById(R.id.image2);
		// The removed slot is drawn centred and no longer opens anything.
		assertEquals(ImageView.ScaleType.CENTER, tapped.getScaleType());
		assertTrue(!tapped.hasOnClickListeners());

		for (int i = 0; i < 5; i++) { // dragged to the end
			lv.scrollListBy(300);
			idle(50);
		}
		thumbnailsShown(lv, 1);
		// Scrolling to the end makes more thumbnails than the first screen did.
		assertTrue(grids() > early);

		grid.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		assertEquals(SettingActivity.class.getName(), nextStarted(grid, 1000).getComponent().getClassName());
		grid.onBackPressed();
		assertTrue(grid.isFinishing());
		// Leaving the grid finishes it, and its thumbnails are deleted.
		assertEquals(0, grids());
	}
}
