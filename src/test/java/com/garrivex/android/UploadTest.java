/*
 * Drives the upload screens and the core's upload queue against a CloudServer, reading results
 * back from FilesTabTest.list listings of server folders. Device media come from Media, registered
 * under the media authority so MediaStore URIs resolve to it; file() and addMedia() write the
 * files and rows each test needs. queue() hands paths straight to the core, and rows(mask) reads
 * its upload rows by a state mask; as the tests use them, 2 is waiting, 4 under way and 8
 * uploaded, with column 2 the name and column 5 the folder's nsid. state() and uploaded() poll for
 * up to 20 seconds, idling the main looper each turn so callbacks the core posted get run. Tests
 * that must see an upload mid-way hold the monitor of the object server() returns while they look.
 */
package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivex.android.core.CoreJni;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.CloudServer;

/**
 * Uploads from a signed-in start: the library, other files, the camera, files and text shared in, the Upload tab and its
 * notifications. The device's photos and videos are in a stand-in MediaStore provider (rows put through ContentResolver
 * inserts, thumbnails served as the media provider does).
 */
@LazyApplication(LazyLoad.ON)
public class UploadTest extends AppTest {

	/** The media provider: rows by table path (/external/images/media ...), a thumbnail file per row under "thumb". */
	public static class Media extends ContentProvider {
		/**
		 * Rows in insertion order. Each row's _id is its 1-based position across all tables, and
		 * its table key holds the path it was inserted under.
		 */
		final List<ContentValues> rows = new ArrayList<>();
		String missing;	// a table path whose query answers null

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Copied so that the table and _id keys are not put into the caller's values.
			ContentValues v = new ContentValues(values);
			v.put("_id", rows.size() + 1);
			v.put("table", uri.getPath());
			rows.add(v);
			// The returned URI ends in the same number as _id: a second insert into
			// /external/images/media returns .../media/2, which row() then finds.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		/**
		 * Finds a row by the path table/_id, such as /external/video/media/3, and returns null
		 * when none matches.
		 */
		private ContentValues row(Uri uri) {
			for (ContentValues v : rows)
				if (uri.getPath().equals(v.getAsString("table") + "/" + v.getAsString("_id")))
					return v;
			return null;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// A table named in missing answers null rather than an empty cursor.
			if (uri.getPath().equals(missing))
				return null;
			MatrixCursor c = new MatrixCursor(projection);
			for (ContentValues v : rows)
				if (uri.getPath().equals(v.getAsString("table")) || v == row(uri)) {
					Object[] cells = new Object[projection.length];
					for (int i = 0; i < cells.length; i++)
						cells[i] = v.get(projection[i]);
					c.addRow(cells);
				}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports image/png, videos included.
			return "image/png";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Serves the row's thumbnail file read-only; a row without one fails with
			// FileNotFoundException.
			ContentValues v = row(uri);
			if (v == null || v.getAsString("thumb") == null)
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(v.getAsString("thumb")), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Deletes and updates change nothing and report zero rows.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static Media media() {
		// Registers a fresh Media under the media authority, where MediaStore URIs point; the
		// returned instance lets a test set missing.
		return Robolectric.buildContentProvider(Media.class).create("media").get();
	}

	/** A file on the device's storage: a w x h picture when w > 0, else size bytes. */
	static File file(String path, int w, int h, int size) throws Exception {
		// Paths are relative to external storage, and missing parent folders are made first.
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			if (w > 0)
				Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			else
				out.write(new byte[size]);
		}
		return f;
	}

	/** Puts a photo (no duration) or a video into the MediaStore, with a thumbnail. */
	static Uri addMedia(Uri table, File f, Long duration) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getPath());
		v.put(MediaStore.MediaColumns.TITLE, f.getName());
		// The MIME type follows duration: null makes a JPEG photo, and anything else makes an MP4
		// video.
		v.put(MediaStore.MediaColumns.MIME_TYPE, duration == null ? "image/jpeg" : "video/mp4");
		v.put("bucket_id", 1);
		// Each row gets a 96 by 64 thumbnail at thumbs/<name>.jpg, which openFile serves.
		v.put("thumb", file("thumbs/" + f.getName() + ".jpg", 96, 64, 0).getPath());
		if (duration != null)
			v.put(MediaStore.Video.VideoColumns.DURATION, duration);
		return main().getContentResolver().insert(table, v);
	}


	/** The service's nsid of the folder name in parent. */
	static String nsid(String parent, String name) throws Exception {
		// Matches the listing's JSON object whose name equals name and takes the digits of the
		// nsid that follows before the closing brace; the name goes into the pattern as is.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"name\":\"" + name + "\"[^}]*\"nsid\":(\\d+)").matcher(FilesTabTest.list(parent));
		// A folder missing from the listing fails here.
		assertTrue(m.find());
		return m.group(1);
	}

	static CoreJni core() {
		return main().getFunctionContainer();
	}

	/** Queues the files for the root folder, as the upload screens do. */
	static void queue(File... files) {
		String[] paths = new String[files.length];
		for (int i = 0; i < files.length; i++)
			paths[i] = files[i].getPath();
		// Every path is queued for the root folder /.
		core().AddUploadFiles(paths, "/", 0);
	}

	static UploadActivity tab() {
		// Builds a fresh Upload tab on its own, outside the main window.
		return Robolectric.buildActivity(UploadActivity.class, new Intent(main(), UploadActivity.class)).setup().get();
	}

	/** The Upload tab's row showing the file's name. */
	static View row(UploadActivity tab, String name) {
		ListView l = tab.findViewById(R.id.listView1);
		// Idled first so the adapter's rows are laid out; only rows that are child views, that is
		// on screen, are searched.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < l.getChildCount(); i++) {
			// Some row kinds hold the file name in filename and others in tv_filename, so the
			// row's own layout decides which id is read.
			TextView t = l.getChildAt(i).findViewById(l.getChildAt(i).findViewById(R.id.filename) != null ? R.id.filename : R.id.tv_filename);
			if (t != null && t.getText().toString().equals(name))
				return l.getChildAt(i);
		}
		throw new AssertionError("no row " + name + " in " + texts(tab));
	}

	static void quickAction(UploadActivity tab, String name, int action) {
		row(tab, name).findViewById(R.id.btn_more).performClick();
		// The action is found by id in the popup that QuickAction.pop holds, so the click above
		// must have opened it.
		QuickAction.pop.getContentView().findViewById(action).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void menu(Activity a, int id) {
		// The menu item is made directly with the id, so onOptionsItemSelected runs without an
		// inflated menu.
		a.onOptionsItemSelected(new RoboMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String root() throws Exception {
		return FilesTabTest.list("/");
	}

	static CloudServer server() throws Exception {
		// Calls CloudServer.start on the default port with its data under target/stub-server-data;
		// tests synchronize on what it returns.
		return CloudServer.start(CloudServer.DEFAULT_PORT, new File("target/stub-server-data"));
	}

	/** The core's upload rows in the states of the mask. */
	static String[][] rows(int mask) {
		// The core fills the FileListSource with the rows whose state is in mask, and GetInfo
		// returns one String[] per row.
		FileListSource src = new FileListSource();
		core().RetrieveUploadFiles(src, mask);
		return src.GetInfo();
	}

	/** Waits (running the main looper) for the core to report an upload in this state. */
	static void state(int mask) throws Exception {
		// Polls every 20 ms for up to 20 seconds, idling the main looper so callbacks the core
		// posted run between checks.
		for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (rows(mask).length > 0)
				return;
			assertTrue("no upload in state " + mask, System.currentTimeMillis() < end);
		}
	}

	/** Runs the main looper until the core's queue has nothing waiting or under way. */
	static void uploaded() throws Exception {
		for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			// Done only when no row is waiting or under way (mask 6 = 2 | 4) and the progress
			// reads 0.
			if (rows(6).length == 0 && core().UploadGetProgress() == 0)	// and the last one told
				break;
			assertTrue("still uploading", System.currentTimeMillis() < end);
		}
		// One more idle so that whatever was posted with the last result gets handled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server-folder dialog shown last. */
	static View picker() {
		// Returns the latest dialog's root view, reached through its listView1 so the folder list
		// is known to be in it.
		return ShadowDialog.getLatestDialog().findViewById(R.id.listView1).getRootView();
	}

	/** The server-folder picker: its list, after the core's answer has come. */
	static ListView folders(View root) throws Exception {
		// Drains pending work first, so the list holds the answer for the current folder.
		FilesTabTest.drain();
		return root.findViewById(R.id.listView1);
	}

	static void tapRow(ListView l, String name) throws Exception {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object item = l.getAdapter().getItem(i);
			// Folder rows are String[] with the name in slot 0; other items are passed over.
			if (item instanceof String[] && ((String[]) item)[0].equals(name)) {
				l.performItemClick(null, i, 0);
				// After entering the folder, waits for its listing before returning.
				folders(l.getRootView());
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The picker's new-folder button, then the name typed and Create. */
	static void newFolder(View root, String name) throws Exception {
		root.findViewById(R.id.btn_new_folder).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		((EditText) dialog.getView()).setText(name);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the list, then drains again so the created folder is listed.
		folders(root);
		FilesTabTest.drain();
	}

	static void touch(View v) {
		// A down and an up at (5, 5) with no movement read as a tap on the view.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	static boolean hasPicture(ImageView v) {
		Drawable d = v.getDrawable();
		// True only for a bitmap drawable that holds a bitmap, which means a thumbnail has been
		// set.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	@Test
	public void libraryShowsPhotosAndVideosAndUploadsTheSelectedToAFolderMadeThere() throws Exception {
		signedIn();
		media();
		// Two pictures and a 5000-byte clip; the clip is a video only through its row's MIME type
		// and duration.
		File beach = file("DCIM/beach.jpg", 640, 480, 0), dog = file("DCIM/dog.jpg", 320, 240, 0), clip = file("DCIM/clip.mp4", 0, 0, 5000);
		addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, beach, null);
		addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dog, null);
		addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, 61500L);

		UploadActivity tab = Robolectric.buildActivity(UploadActivity.class, new Intent(main(), UploadActivity.class)).setup().get();
		tab.findViewById(R.id.btn_photos_videos).performClick();
		ListView chooser = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The chooser lists three sources: entry 2 opens the library, and entries 0 and 1 open the
		// camera capture for a picture and for a video.
		assertEquals(3, chooser.getAdapter().getCount());
		chooser.performItemClick(null, 2, 0);
		Intent library = shadowOf(tab).getNextStartedActivity();
		assertEquals(UploadPhotosVideosActivity.class.getName(), library.getComponent().getClassName());

		UploadPhotosVideosActivity a = Robolectric.buildActivity(UploadPhotosVideosActivity.class, library).setup().get();
		GridView grid = a.findViewById(R.id.gridView1);
		// Grid positions follow insertion order: 0 is beach, 1 is dog and 2 is clip.
		assertEquals(3, grid.getAdapter().getCount());
		// Waits up to 10 seconds, idling the looper, until items 0 and 2 show a bitmap.
		for (long end = System.currentTimeMillis() + 10000; !(hasPicture(grid.getChildAt(0).findViewById(R.id.image_base))
				&& hasPicture(grid.getChildAt(2).findViewById(R.id.image_base))); Thread.sleep(20)) {
			assertTrue("no thumbnails", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.tv_video).getVisibility());
		assertEquals("1:02", ((TextView) grid.getChildAt(2).findViewById(R.id.tv_video)).getText().toString());

		// Selects beach and clip but leaves dog out, which the listing checks later.
		touch(grid.getChildAt(0));
		touch(grid.getChildAt(2));
		assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.image_overlay_tick).getVisibility());

		a.findViewById(R.id.btn_server_loc).performClick();
		View root = picker();
		folders(root);
		// Trip is made from inside the picker and then entered, so the Set button picks it.
		newFolder(root, "Trip");
		tapRow(folders(root), "Trip");
		assertEquals("Trip", ((TextView) root.findViewById(R.id.tv_cur_dir)).getText().toString());
		root.findViewById(R.id.btn_set_dir).performClick();
		assertEquals("Trip", ((TextView) a.findViewById(R.id.tv_targetDir)).getText().toString());

		a.findViewById(R.id.btn_upload).performClick();
		// Upload finishes the screen at once, and uploaded() then waits for the transfers.
		assertTrue(a.isFinishing());
		uploaded();
		String trip = FilesTabTest.list("/Trip");
		// Sizes must match what was written: the JPEG's own length for beach and 5000 for clip.
		assertTrue(trip, trip.contains("\"name\":\"beach.jpg\"") && trip.contains("\"size\":" + beach.length()));
		assertTrue(trip, trip.contains("\"name\":\"clip.mp4\"") && trip.contains("\"size\":5000"));
		assertFalse(trip, trip.contains("dog.jpg"));

		a = Robolectric.buildActivity(UploadPhotosVideosActivity.class, library).setup().get();	// no folder chosen
		assertEquals("Mobile Uploads", ((TextView) a.findViewById(R.id.tv_targetDir)).getText().toString());
		grid = a.findViewById(R.id.gridView1);
		// With no folder chosen, dog goes to Mobile Uploads.
		touch(grid.getChildAt(1));
		a.findViewById(R.id.btn_upload).performClick();
		uploaded();
		assertTrue(FilesTabTest.list("/Mobile Uploads").contains("\"name\":\"dog.jpg\""));
	}

	@Test
	public void libraryShowsThePhotosWhenOneMediaTableAnswersNothing() throws Exception {
		signedIn();
		// The internal images table answers null, yet the one external photo must still be listed
		// and upload.
		media().missing = MediaStore.Images.Media.INTERNAL_CONTENT_URI.getPath();
		addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file("DCIM/sun.jpg", 64, 48, 0), null);
		UploadPhotosVideosActivity a = Robolectric.buildActivity(UploadPhotosVideosActivity.class).setup().get();
		GridView grid = a.findViewById(R.id.gridView1);
		assertEquals(1, grid.getChildCount());
		touch(grid.getChildAt(0));
		a.findViewById(R.id.btn_upload).performClick();
		uploaded();
		assertTrue(FilesTabTest.list("/Mobile Uploads").contains("\"name\":\"sun.jpg\""));
	}

	@Test
	public void otherFilesBrowseStorageAndUploadToTheChosenFolder() throws Exception {
		signedIn();
		FilesTabTest.mkdir("/", "Work");
		File report = file("Documents/report.pdf", 0, 0, 3000), notes = file("Documents/notes.txt", 0, 0, 20);
		file("Music/song.mp3", 0, 0, 100);
		UploadActivity tab = tab();
		tab.findViewById(R.id.btn_others).performClick();
		Intent others = shadowOf(tab).getNextStartedActivity();
		UploadOthersActivity a = Robolectric.buildActivity(UploadOthersActivity.class, others).setup().get();
		ListView files = storage(a);
		// Tapping a folder enters it and shows its name in the header; tapping files selects them.
		tapFile(files, "Documents");
		assertEquals("Documents", ((TextView) a.findViewById(R.id.header)).getText().toString());
		tapFile(files, "report.pdf");
		tapFile(files, "notes.txt");
		a.findViewById(R.id.btn_server_loc).performClick();
		View picker = picker();
		tapRow(folders(picker), "Work");
		picker.findViewById(R.id.btn_set_dir).performClick();
		assertEquals("Work", ((TextView) a.findViewById(R.id.tv_targetDir)).getText().toString());
		a.findViewById(R.id.btn_upload).performClick();
		uploaded();
		String work = FilesTabTest.list("/Work");
		assertTrue(work, work.contains("\"name\":\"report.pdf\"") && work.contains("\"name\":\"notes.txt\"") && !work.contains("song"));
		// Column 5 of the uploaded row must be Work's nsid rather than the root's.
		assertEquals(nsid("/", "Work"), rows(8)[0][5]);	// the folder's namespace

		a = Robolectric.buildActivity(UploadOthersActivity.class, others).setup().get(); // no folder chosen: the photos' default
		assertEquals("Mobile Uploads", ((TextView) a.findViewById(R.id.tv_targetDir)).getText().toString());
		files = storage(a);
		tapFile(files, "Music");
		tapFile(files, "song.mp3");
		a.findViewById(R.id.btn_upload).performClick();
		uploaded();
		assertTrue(FilesTabTest.list("/Mobile Uploads").contains("\"name\":\"song.mp3\""));
	}

	/** The screen's file list, at the device's storage. */
	static ListView storage(UploadOthersActivity a) {
		ListView files = a.findViewById(R.id.listView1);
		// When a storage chooser is shown, its first entry is taken before files are listed.
		if (texts(a).contains("[Select Storage]"))	// removable cards mounted too
			files.performItemClick(null, 0, 0);
		return files;
	}

	static void tapFile(ListView l, String name) {
		// Idles first so the list reflects the last folder entered; items are File objects matched
		// by name.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (l.getAdapter().getItem(i) instanceof File && ((File) l.getAdapter().getItem(i)).getName().equals(name)) {
				l.performItemClick(null, i, 0);
				return;
			}
		throw new AssertionError("no file " + name);
	}

	@Test
	public void cameraPictureAndVideoUploadToTheFolderPickedAfter() throws Exception {
		signedIn();
		FilesTabTest.mkdir("/", "Camera");
		media();
		UploadActivity tab = tab();

		tab.findViewById(R.id.btn_photos_videos).performClick();
		// Entry 0 starts the picture capture.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		UploadFromCameraVideoActivity cam = Robolectric.buildActivity(UploadFromCameraVideoActivity.class,
				shadowOf(tab).getNextStartedActivity()).setup().get();
		Intent capture = shadowOf(cam).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The output file comes from EXTRA_OUTPUT, and the name of its folder is checked.
		File picture = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals("GarriVex", picture.getParentFile().getName());
		try (FileOutputStream out = new FileOutputStream(picture)) {	// the camera app writes the picture
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result carries no data, so the picture is found through the output path given
		// earlier.
		shadowOf(cam).receiveResult(capture, Activity.RESULT_OK, null);
		// The folder picker is in the camera screen's own window, not in a dialog.
		View root = cam.getWindow().getDecorView();
		tapRow(folders(root), "Camera");
		root.findViewById(R.id.btn_set_dir).performClick();
		// Set queues the picture and finishes the screen.
		assertTrue(cam.isFinishing());

		tab.findViewById(R.id.btn_photos_videos).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		cam = Robolectric.buildActivity(UploadFromCameraVideoActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		capture = shadowOf(cam).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
		// The video comes back as the data URI of a Media row, so the screen must resolve that URI
		// to VID_1.mp4.
		Uri video = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file("DCIM/Camera/VID_1.mp4", 0, 0, 7000), 3000L);
		shadowOf(cam).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(video));
		root = cam.getWindow().getDecorView();
		// No folder is tapped, so Set uses the root, where the listing finds the video at
		// /VID_1.mp4.
		folders(root);
		root.findViewById(R.id.btn_set_dir).performClick();
		uploaded();
		assertTrue(FilesTabTest.list("/Camera").contains("\"name\":\"" + picture.getName() + "\""));
		assertTrue(root().contains("\"name\":\"VID_1.mp4\",\"path\":\"/VID_1.mp4\",\"size\":7000"));

		// A video capture that returns no data: nothing to upload, and Set says the operation failed.
		ShadowToast.reset();
		tab.findViewById(R.id.btn_photos_videos).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		cam = Robolectric.buildActivity(UploadFromCameraVideoActivity.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		// A video result needs its data URI; without one, Set can only show the error toast.
		shadowOf(cam).receiveResult(shadowOf(cam).getNextStartedActivity(), Activity.RESULT_OK, null);
		folders(cam.getWindow().getDecorView()).getRootView().findViewById(R.id.btn_set_dir).performClick();
		assertEquals(cam.getString(R.string.error_operaion), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void filesSharedFromAnotherAppUploadAndTextGoesToNewFile() throws Exception {
		signedIn();
		FilesTabTest.mkdir("/", "Shared");
		FilesTabTest.mkdir("/Shared", "Inner");
		media();
		Uri song = Uri.fromFile(file("Music/song.mp3", 0, 0, 1200));
		Uri photo = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file("DCIM/sea.jpg", 40, 30, 0), null);
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
				new ArrayList<>(List.of(song, photo, Uri.fromFile(new File("/gone/lost.txt")))));
		ActionSendActivity a = Robolectric.buildActivity(ActionSendActivity.class, send).setup().get();
		View root = picker();
		// When the picker is opened from a share, its Set button reads Upload.
		assertEquals("Upload", ((TextView) root.findViewById(R.id.btn_set_dir)).getText().toString());
		tapRow(folders(root), "Shared");
		tapRow(folders(root), "Inner");
		// Back in the folder dialog goes up one level instead of closing the dialog.
		ShadowDialog.getLatestDialog().onBackPressed();	// up to Shared again
		assertEquals("Shared", ((TextView) folders(root).getRootView().findViewById(R.id.tv_cur_dir)).getText().toString());
		root.findViewById(R.id.btn_set_dir).performClick();
		// The missing file raises the not-exist toast, yet the screen finishes and the other two
		// files upload.
		assertEquals(a.getString(R.string.error_file_not_exist), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		uploaded();
		String shared = FilesTabTest.list("/Shared");
		assertTrue(shared, shared.contains("\"name\":\"song.mp3\"") && shared.contains("\"name\":\"sea.jpg\""));
		assertEquals(nsid("/", "Shared"), rows(8)[0][5]);	// the folder's namespace

		// Text: saved to a file, a name asked, then saved there by NewFile; the same name again is refused.
		for (String toast : new String[] {"text_edit_file_save_success", "text_edit_file_already_exist"}) {
			a = Robolectric.buildActivity(ActionSendActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, "Meet at noon")).setup().get();
			root = picker();
			tapRow(folders(root), "Shared");
			root.findViewById(R.id.btn_set_dir).performClick();
			// The shared text is first written in UTF-8 to send/send_text.txt in the app's
			// external files dir.
			File text = new File(main().getExternalFilesDir(null), "send/send_text.txt");
			assertEquals("Meet at noon", new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));
			android.app.AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a.getString(R.string.text_edit_save_new_file_dlg_title), shadowOf(name).getTitle().toString());
			((EditText) shadowOf(name).getView()).setText("plan");
			name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The expected toast's string is looked up by its resource name.
			int id = a.getResources().getIdentifier(toast, "string", a.getPackageName());
			// Polls every 50 ms for up to 20 seconds for that toast, idling the looper each time.
			for (long end = System.currentTimeMillis() + 20000; !a.getString(id).equals(ShadowToast.getTextOfLatestToast())
					&& System.currentTimeMillis() < end; Thread.sleep(50))
				shadowOf(Looper.getMainLooper()).idle();
			assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
		}
		// The file saved in the first pass, plan with .txt added, is on the server.
		assertTrue(FilesTabTest.list("/Shared").contains("\"name\":\"plan.txt\""));
	}

	@Test
	public void uploadingFileShowsProgressAndCancelsWaitingFilesAreRemoved() throws Exception {
		signedIn();
		// 48 << 20 is 50,331,648 bytes, enough to stay under way while the server is held, and the
		// three small files queue behind it.
		File big = file("big.bin", 0, 0, 48 << 20), a = file("a.txt", 0, 0, 10), b = file("b.txt", 0, 0, 10), c = file("c.txt", 0, 0, 10);
		UploadActivity tab;
		synchronized (server()) {	// the service reads nothing meanwhile: the big upload stalls part way
			queue(big, a, b, c);
			// Waits up to 20 seconds for the core to report progress above 0.
			for (long end = System.currentTimeMillis() + 20000; core().UploadGetProgress() <= 0; Thread.sleep(20))
				assertTrue("no progress", System.currentTimeMillis() < end);
			tab = tab();
			String shown = texts(tab);
			// The three small files show under Waiting to Upload with their 10 B size.
			assertTrue(shown, shown.contains("[big.bin]") && shown.contains("[Waiting to Upload] [a.txt] [10 B] [b.txt] [10 B] [c.txt]"));
			int progress = ((ProgressBar) row(tab, "big.bin").findViewById(R.id.pb_fileprogress)).getProgress();
			assertTrue("progress " + progress, progress > 0 && progress < 100);

			// a.txt is removed through the row's quick action, and b.txt through edit mode,
			// selection and the menu.
			quickAction(tab, "a.txt", R.string.menu_remove);
			menu(tab, R.id.menu_edit);
			row(tab, "b.txt").findViewById(R.id.fileSelect).performClick();
			menu(tab, R.id.menu_remove);
			shown = texts(tab);
			assertTrue(shown, !shown.contains("a.txt") && !shown.contains("b.txt") && shown.contains("[c.txt]"));

			// Cancelling the running upload removes its row at once.
			row(tab, "big.bin").findViewById(R.id.btn_cancel).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(texts(tab).contains("big.bin"));
		}
		// Once the server is let go, only c.txt is left to upload.
		uploaded();
		String shown = texts(tab);
		// c.txt ends up under Recent and on the server, and nothing removed or cancelled arrives.
		assertTrue(shown, shown.contains("[Recent] [c.txt]") && !shown.contains("a.txt") && !shown.contains("big.bin"));
		String files = root();
		assertTrue(files, files.contains("c.txt") && !files.contains("a.txt") && !files.contains("b.txt") && !files.contains("big.bin"));
	}

	@Test
	public void failedUploadsRetryOneSeveralOrAll() throws Exception {
		signedIn();
		// Files of the same names already on the server make all four uploads fail, as the Failed
		// rows then show.
		for (String name : List.of("x1.txt", "x2.txt", "x3.txt", "x4.txt"))
			FilesTabTest.put("/", name, new byte[1], 1000);
		queue(file("x1.txt", 0, 0, 11), file("x2.txt", 0, 0, 12), file("x3.txt", 0, 0, 13), file("x4.txt", 0, 0, 14));
		uploaded();
		UploadActivity tab = tab();
		String shown = texts(tab);
		assertTrue(shown, shown.contains("[Retry Failed Files] [Upload Another File] [Failed] [x1.txt] [Fail to Upload] [x2.txt]"));
		// Deleting those files lets the retries below succeed.
		FilesTabTest.api("/api/files/delete", "{\"paths\":[\"/x1.txt\",\"/x2.txt\",\"/x3.txt\",\"/x4.txt\"]}");

		// One file is retried through the quick action, then two chosen in edit mode are retried
		// together.
		quickAction(tab, "x1.txt", R.string.menu_retry);
		uploaded();
		menu(tab, R.id.menu_edit);
		row(tab, "x2.txt").findViewById(R.id.fileSelect).performClick();
		row(tab, "x3.txt").findViewById(R.id.fileSelect).performClick();
		// While the server is held, x2 stays under way (state 4) with x3 waiting behind it, and x4
		// is still failed.
		synchronized (server()) {
			menu(tab, R.id.menu_retry);
			state(4);
			shadowOf(Looper.getMainLooper()).idle();
			shown = texts(tab);
			assertTrue(shown, shown.contains("[x2.txt] [Cancel] [Waiting to Upload] [x3.txt]") && shown.contains("[Failed] [x4.txt]"));
		}
		uploaded();
		// The one file still failed, x4, is retried from this button.
		tab.findViewById(R.id.btn_photosVideos).performClick();
		AccountTest.until(() -> rows(17).length == 0);	// retried on a thread of its own
		uploaded();
		shown = texts(tab);
		assertFalse(shown, shown.contains("Failed"));
		// x4 now shows as uploaded, with its 14 B size.
		assertTrue(shown, shown.contains("[x4.txt] [14 B, Uploaded 0 sec ago]"));
		String files = root();
		// Sizes 11 to 14 tell the four files apart in the root listing.
		for (int size = 11; size <= 14; size++)
			assertTrue(files, files.contains("\"size\":" + size));
	}

	@Test
	public void storageFullRefusesWhatPassesTheQuotaAndTheTabShowsIt() throws Exception {
		signedIn();
		// A 10 KB quota is 10240 bytes: f1's 6000 bytes fit, but f1 and f2 together make 12000,
		// which does not, so f2 must be refused.
		FilesTabTest.call("/api/staff/quota", "application/json", ("{\"email\":\"" + EMAIL + "\",\"quotaKB\":10}").getBytes());
		queue(file("f1.bin", 0, 0, 6000), file("f2.bin", 0, 0, 6000));
		uploaded();
		UploadActivity tab = tab();
		String shown = texts(tab);
		// The tab shows the storage-full title, with f2 under Failed and f1 under Recent.
		assertTrue(shown, shown.contains("[" + tab.getString(R.string.camera_upload_full_title) + "]") && shown.contains("[Failed] [f2.bin]")
				&& shown.contains("[Recent] [f1.bin]"));
		assertFalse(root().contains("f2.bin"));
	}

	@Test
	public void recentUploadsOpenImagesInTheGalleryAndTextInTheViewer() throws Exception {
		signedIn();
		File pic = file("pic.jpg", 80, 60, 0), note = file("note.txt", 0, 0, 0);
		Files.write(note.toPath(), "Shopping list".getBytes());
		queue(pic, note);
		uploaded();
		UploadActivity tab = tab();
		ListView l = tab.findViewById(R.id.listView1);
		// Tapping a picture row opens the recent gallery; only one recent upload is an image, so
		// it reads 1 of 1.
		l.performItemClick(row(tab, "pic.jpg"), l.getPositionForView(row(tab, "pic.jpg")), 0);
		Intent gallery = shadowOf(tab).getNextStartedActivity();
		assertEquals(UploadRecentGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		UploadRecentGalleryActivity g = Robolectric.buildActivity(UploadRecentGalleryActivity.class, gallery).setup().get();
		assertTrue(texts(g), texts(g).contains("[pic.jpg] [1 of 1]"));

		// Tapping a text row opens TextEditActivity in view mode, showing the file's content.
		l.performItemClick(row(tab, "note.txt"), l.getPositionForView(row(tab, "note.txt")), 0);
		Intent viewer = shadowOf(tab).getNextStartedActivity();
		assertEquals(TextEditActivity.ACT_TYPE_VIEW_FILE, viewer.getIntExtra("MODE", 0));
		TextEditActivity t = Robolectric.buildActivity(TextEditActivity.class, viewer).setup().get();
		assertTrue(texts(t), texts(t).contains("[Shopping list]"));
	}

	@Test
	public void recentGalleryShowsTheOtherPicturesWhenTheTappedOnesFileIsGone() throws Exception {
		signedIn();
		File pic = file("pic.jpg", 80, 60, 0);
		queue(pic, file("pic2.jpg", 80, 60, 0));
		uploaded();
		UploadActivity tab = tab();
		ListView l = tab.findViewById(R.id.listView1);
		l.performItemClick(row(tab, "pic.jpg"), l.getPositionForView(row(tab, "pic.jpg")), 0);
		Intent gallery = shadowOf(tab).getNextStartedActivity();
		pic.delete();	// before the gallery is made (again, as after a turn of the screen)
		// The gallery leaves out the tapped picture whose file is gone and shows pic2 alone.
		UploadRecentGalleryActivity g = Robolectric.buildActivity(UploadRecentGalleryActivity.class, gallery).setup().get();
		assertTrue(texts(g), texts(g).contains("[pic2.jpg] [1 of 1]"));
	}

	@Test
	public void notificationsCountWhatRemainsThenSayCompleted() throws Exception {
		signedIn();
		File n1 = file("n1.txt", 0, 0, 10), n2 = file("n2.txt", 0, 0, 10);
		CloudServer server = server();
		// While holding the server, the test waits for n1 to land in the server's data, at which
		// point notification 1 must say one file remains.
		synchronized (server) {
			queue(n1, n2);
			// the service takes n1 only: n2 waits for it
			while (!new File("target/stub-server-data/users/1/n1.txt").exists())
				server.wait(5);
			BackgroundTest.shown(BackgroundTest.notifications(main()), 1, "1 file(s) remaining");
		}
		uploaded();
		// Once the queue empties, the same notification reads Upload Completed.
		assertEquals("Upload Completed", shadowOf(BackgroundTest.notifications(main()).getNotification(1)).getContentText());
	}

	@Test
	public void queueWaitsOfflineCarriesOnAfterARestartAndDayOldRecentsGo() throws Exception {
		signedIn();
		queue(file("old.txt", 0, 0, 5));
		uploaded();
		ConnectivityManager cm = (ConnectivityManager) main().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, updateConnectivityStatus makes the app see itself offline, so
		// queued files wait.
		shadowOf(cm).setActiveNetworkInfo(null);
		main().updateConnectivityStatus();
		// What a run stopped in the middle of a.txt leaves, old.txt done a day ago (the core is idle meanwhile).
		File a = file("a.txt", 0, 0, 7);
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(DATA + "/Documents/MC.db", null, SQLiteDatabase.OPEN_READWRITE)) {
			// 25 * 3600000 ms is 90,000,000 ms, or 25 hours, which makes old.txt a recent upload
			// more than a day old.
			db.execSQL("UPDATE uploads SET time = time - 25 * 3600000 WHERE name = 'old.txt'");
			// a.txt is written as under way (state 4), as a run stopped mid-upload would leave it.
			db.execSQL("INSERT INTO uploads(local_path, parent_path, name, nsid, size, state, time) VALUES(?, '/', 'a.txt', 0, 7, 4, ?)",
					new Object[] {a.getPath(), System.currentTimeMillis()});
		}
		queue(file("b.txt", 0, 0, 8));
		Thread.sleep(300);
		// After a 300 ms pause while offline, b.txt is still waiting (state 2).
		assertEquals("b.txt", rows(2)[0][2]);

		shadowOf(cm).setActiveNetworkInfo(network);
		main().updateConnectivityStatus();
		// Back online, the test waits until two rows are uploaded: old.txt and b.txt.
		for (long end = System.currentTimeMillis() + 20000; rows(8).length < 2; Thread.sleep(20))
			assertTrue("b.txt not uploaded", System.currentTimeMillis() < end);
		// a.txt keeps state 4 meanwhile, and it is picked up only once the Files tab below is
		// opened.
		assertEquals("a.txt", rows(4)[0][2]);	// until the queue resumes
		FilesTabTest.open(new Intent(main(), FileListActivity.class));	// the next start's Files tab
		uploaded();
		String files = root(), shown = texts(tab());
		assertTrue(files, files.contains("\"name\":\"a.txt\"") && files.contains("\"name\":\"b.txt\""));
		// old.txt, done more than a day ago, drops out of the tab's recent list.
		assertTrue(shown, shown.contains("[Recent] [a.txt]") && shown.contains("[b.txt]") && !shown.contains("old.txt"));
	}
}
