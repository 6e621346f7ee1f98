package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Uploads from a signed-in start: the library, other files, the camera, files and text shared in, the Upload tab and its
 * notifications. The device's photos and videos are in a stand-in MediaStore provider (rows put through ContentResolver
 * inserts, thumbnails served as the media provider does).
 */
@LazyApplication(LazyLoad.ON)
public class UploadTest extends AppTest {

	/** The media provider: rows by table path (/external/images/media ...), a thumbnail file per row under "thumb". */
	public static class Media extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			ContentValues v = new ContentValues(values);
			v.put("_id", rows.size() + 1);
			v.put("table", uri.getPath());
			rows.add(v);
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		private ContentValues row(Uri uri) {
			for (ContentValues v : rows)
				if (uri.getPath().equals(v.getAsString("table") + "/" + v.getAsString("_id")))
					return v;
			return null;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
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
			return "image/png";
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			ContentValues v = row(uri);
			if (v == null || v.getAsString("thumb") == null)
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(v.getAsString("thumb")), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static Media media() {
		return Robolectric.buildContentProvider(Media.class).create("media").get();
	}

	/** A file on the device's storage: a w x h picture when w > 0, else size bytes. */
	static File file(String path, int w, int h, int size) throws Exception {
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
		v.put(MediaStore.MediaColumns.MIME_TYPE, duration == null ? "image/jpeg" : "video/mp4");
		v.put("bucket_id", 1);
		v.put("thumb", file("thumbs/" + f.getName() + ".jpg", 96, 64, 0).getPath());
		if (duration != null)
			v.put(MediaStore.Video.VideoColumns.DURATION, duration);
		return main().getContentResolver().insert(table, v);
	}

	/** Runs the main looper until the core's queue has nothing waiting or under way. */
	static void uploaded() throws Exception {
		for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			FileListSource src = new FileListSource();
			main().getFunctionContainer().RetrieveUploadFiles(src, 6);
			if (src.GetInfo().length == 0)
				break;
			assertTrue("still uploading", System.currentTimeMillis() < end);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server-folder picker: its list, after the core's answer has come. */
	static ListView folders(View root) throws Exception {
		FilesTabTest.drain();
		return root.findViewById(R.id.listView1);
	}

	static void tapRow(ListView l, String name) throws Exception {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object item = l.getAdapter().getItem(i);
			if (item instanceof String[] && ((String[]) item)[0].equals(name)) {
				l.performItemClick(null, i, 0);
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
		folders(root);
		FilesTabTest.drain();
	}

	static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	static boolean hasPicture(ImageView v) {
		Drawable d = v.getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	@Test
	public void libraryShowsPhotosAndVideosAndUploadsTheSelectedToAFolderMadeThere() throws Exception {
		signedIn();
		Media media = media();
		File beach = file("DCIM/beach.jpg", 640, 480, 0), dog = file("DCIM/dog.jpg", 320, 240, 0), clip = file("DCIM/clip.mp4", 0, 0, 5000);
		addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, beach, null);
		addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, dog, null);
		addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, 61500L);

		UploadActivity tab = Robolectric.buildActivity(UploadActivity.class, new Intent(main(), UploadActivity.class)).setup().get();
		tab.findViewById(R.id.btn_photos_videos).performClick();
		ListView chooser = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(3, chooser.getAdapter().getCount());
		chooser.performItemClick(null, 2, 0);
		Intent library = shadowOf(tab).getNextStartedActivity();
		assertEquals(UploadPhotosVideosActivity.class.getName(), library.getComponent().getClassName());

		UploadPhotosVideosActivity a = Robolectric.buildActivity(UploadPhotosVideosActivity.class, library).setup().get();
		GridView grid = a.findViewById(R.id.gridView1);
		assertEquals(3, grid.getAdapter().getCount());
		for (long end = System.currentTimeMillis() + 10000; !(hasPicture(grid.getChildAt(0).findViewById(R.id.image_base))
				&& hasPicture(grid.getChildAt(2).findViewById(R.id.image_base))); Thread.sleep(20)) {
			assertTrue("no thumbnails", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.tv_video).getVisibility());
		assertEquals("1:02", ((TextView) grid.getChildAt(2).findViewById(R.id.tv_video)).getText().toString());

		touch(grid.getChildAt(0));
		touch(grid.getChildAt(2));
		assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.image_overlay_tick).getVisibility());

		a.findViewById(R.id.btn_server_loc).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		View root = picker.findViewById(R.id.listView1).getRootView();
		folders(root);
		newFolder(root, "Trip");
		tapRow(folders(root), "Trip");
		assertEquals("Trip", ((TextView) root.findViewById(R.id.tv_cur_dir)).getText().toString());
		root.findViewById(R.id.btn_set_dir).performClick();
		assertEquals("Trip", ((TextView) a.findViewById(R.id.tv_targetDir)).getText().toString());

		a.findViewById(R.id.btn_upload).performClick();
		assertTrue(a.isFinishing());
		uploaded();
		String trip = FilesTabTest.list("/Trip");
		assertTrue(trip, trip.contains("\"name\":\"beach.jpg\"") && trip.contains("\"size\":" + beach.length()));
		assertTrue(trip, trip.contains("\"name\":\"clip.mp4\"") && trip.contains("\"size\":5000"));
		assertFalse(trip, trip.contains("dog.jpg"));
	}
}
