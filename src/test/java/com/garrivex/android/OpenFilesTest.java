/*
 * Robolectric tests that drive FileListActivity and the screens it starts (text editor, no-preview
 * page, video player, storage picker) against a server reached through FilesTabTest's helpers put,
 * list and call. Each test signs in, uploads files, opens the list and taps a row. It then takes
 * the Intent the screen started from nextStarted and builds that activity itself with start,
 * asserting the target class first. Background work is awaited with until, which runs the main
 * looper between polls. The export flow is split in two: saveInto runs the picker and yields its
 * result Intent, which the test later hands to the list through receiveResult.
 */
package com.garrivex.android;

import static com.garrivex.android.FilesTabTest.call;
import static com.garrivex.android.FilesTabTest.confirm;
import static com.garrivex.android.FilesTabTest.list;
import static com.garrivex.android.FilesTabTest.open;
import static com.garrivex.android.FilesTabTest.put;
import static com.garrivex.android.FilesTabTest.quickAction;
import static com.garrivex.android.FilesTabTest.rows;
import static com.garrivex.android.FilesTabTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Opening files by type (editor, other apps, no-preview, video), new text files and exports to storage. */
@LazyApplication(LazyLoad.ON)
public class OpenFilesTest extends AppTest {

	/** Waits, running the main looper, until done. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times with a 20 ms sleep, so it fails after roughly ten seconds plus
		// looper work. Idling the main looper each round lets callbacks posted by background tasks
		// run; without it a condition set on the main thread would never become true.
		for (int i = 0; !done.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// Checking the component first makes a wrong target fail here instead of building an
		// unrelated screen; setup takes the activity through create, start and resume.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A row tapped, leaving what follows to the caller. */
	static void click(FileListActivity a, String name) {
		// The row's position comes from rows, so the name must be shown; a missing name gives
		// index -1.
		list(a).performItemClick(FilesTabTest.row(a, name), rows(a).indexOf(name), 0);
	}

	/** The content on the server of the file at path in the root. */
	static String content(String path) throws Exception {
		// Finds the file's numeric id by matching the root listing's JSON, which must write id,
		// name and path next to each other in that order, then reads the content by that id.
		Matcher m = Pattern.compile("\"id\":(\\d+),\"name\":\"[^\"]*\",\"path\":\"" + path + "\"").matcher(list("/"));
		assertTrue(m.find());
		return call("/api/files/content?id=" + m.group(1), null, null);
	}

	static void menu(Activity a, int id) {
		// The item is handed straight to the handler with no menu built; idling afterwards runs
		// whatever the handler posted.
		a.onOptionsItemSelected(new RoboMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu as the screen makes it when opened. */
	static Menu menuOf(Activity a) {
		Menu m = new RoboMenu(a);
		// A true return means the screen would show the menu, so the size checks below count what
		// the user sees.
		assertTrue(a.onCreateOptionsMenu(m));
		return m;
	}

	/** An app that takes ACTION_SEND of that type. */
	static void addApp(String type, String label) {
		// Registers the app for ACTION_SEND of the given type only, not for viewing; the package
		// is "com.example." plus the lowercased label, so "Reader" becomes com.example.reader.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example." + label.toLowerCase();
		info.activityInfo.name = info.activityInfo.packageName + ".Open";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
		info.activityInfo.applicationInfo.nonLocalizedLabel = label;
		// Giving the package an icon lets a chooser list load it.
		shadowOf(main().getPackageManager()).setApplicationIcon(info.activityInfo.packageName, new ColorDrawable());
		shadowOf(main().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), info);
	}

	/** SaveToSDCardActivity: the folder named in the storage's root, then Download. */
	static SaveToSDCardActivity saveInto(Intent intent, String folder) {
		// Clicks the picker entry whose item equals the folder under the storage root; if no entry
		// matches, nothing is clicked and the header assertion below fails.
		SaveToSDCardActivity s = start(SaveToSDCardActivity.class, intent);
		ListView l = s.findViewById(R.id.listView1);
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (dir.equals(l.getAdapter().getItem(i)))
				l.performItemClick(null, i, i);
		assertEquals(folder, ((TextView) s.findViewById(R.id.header)).getText().toString());
		s.findViewById(R.id.btn_download).performClick();
		return s;
	}

	@Test
	public void aTextFileDownloadsOpensInTheEditorAndSavesBackToTheServer() throws Exception {
		signedIn();
		put("/", "notes.txt", "hello".getBytes(), 0);
		// 32 << 20 is 33,554,432 bytes, large enough that the progress dialog is still showing
		// when the test presses its button.
		put("/", "long.txt", new byte[32 << 20], 0);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		click(a, "long.txt");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		((ProgressDialog) progress).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A null from nextStarted means no screen was started within the wait, so the cancelled
		// download opened nothing.
		assertNull(nextStarted(a, 1000));
		assertFalse(progress.isShowing());
		// An empty cached path shows the cancelled download left no local copy recorded for the
		// file's id.
		assertEquals("", main().getFunctionContainer().GetCachedPath(FilesTabTest.item(a, rows(a).indexOf("long.txt")).getId()));

		click(a, "notes.txt");
		TextEditActivity t = start(TextEditActivity.class, nextStarted(a, 10000));
		assertFalse(progress.isShowing());
		EditText box = t.findViewById(R.id.box);
		TextView title = t.findViewById(R.id.title);
		assertEquals("hello", box.getText().toString());
		box.setText("hello world");
		// Any edit marks the title with "* " until the text is saved.
		assertEquals("* notes.txt", title.getText().toString());
		menu(t, Menu.FIRST);
		// Saving runs in the background; the title losing its star marks that the upload has
		// finished.
		until(() -> title.getText().toString().equals("notes.txt"));
		assertEquals("hello world", content("/notes.txt"));

		box.append("!");
		t.onBackPressed();
		assertEquals(t.getString(R.string.text_edit_unsave_dlg_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The negative button leaves without saving, so the server must still hold the earlier
		// text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(t.isFinishing());
		assertEquals("hello world", content("/notes.txt"));

		// Opened again, the kept copy holds the edit.
		click(a, "notes.txt");
		t = start(TextEditActivity.class, nextStarted(a, 1000));
		assertEquals("hello world", ((EditText) t.findViewById(R.id.box)).getText().toString());
	}

	@Test
	public void aLongTextOfTwoByteCharactersOpensWhole() throws Exception {
		signedIn();
		String text = "a" + "\u00e9".repeat(3000); // a two-byte character straddles the end of the first 4096 bytes
		// "a" takes one byte and each é two, 6001 bytes in all; the é at zero-based bytes 4095 and
		// 4096 is cut by a 4096-byte read, and the editor must still show every character.
		put("/", "wide.txt", text.getBytes(StandardCharsets.UTF_8), 0);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		click(a, "wide.txt");
		TextEditActivity t = start(TextEditActivity.class, nextStarted(a, 10000));
		assertEquals(text, ((EditText) t.findViewById(R.id.box)).getText().toString());
	}

	@Test
	public void aLocalFileOpenedByItsPathSavesInPlace() throws Exception {
		signedIn();
		File memo = new File(Environment.getExternalStorageDirectory(), "memo.txt");
		Files.writeString(memo.toPath(), "draft");
		// A file Uri makes the editor work on the local file directly, with no server copy
		// involved.
		TextEditActivity t = Robolectric.buildActivity(TextEditActivity.class,
				new Intent(main(), TextEditActivity.class).setData(Uri.fromFile(memo))).setup().get();
		EditText box = t.findViewById(R.id.box);
		assertEquals("draft", box.getText().toString());
		box.setText("final");
		// No wait follows, so the file must already be written once the main looper has idled.
		menu(t, Menu.FIRST);
		assertEquals("final", Files.readString(memo.toPath()));
		assertEquals("memo.txt", ((TextView) t.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void theSavePickerListsNothingOnAStorageThatIsGone() throws Exception {
		signedIn();
		File storage = Environment.getExternalStorageDirectory();
		// Renaming the storage directory removes the picker's root; it must show an empty list.
		assertTrue(storage.renameTo(new File(storage.getPath() + ".gone")));
		SaveToSDCardActivity s = Robolectric.buildActivity(SaveToSDCardActivity.class, new Intent(main(), SaveToSDCardActivity.class)).setup().get();
		assertEquals(0, ((ListView) s.findViewById(R.id.listView1)).getAdapter().getCount());
	}

	@Test
	public void aFileGoneFromTheServerOpensNothingAndClosesTheProgress() throws Exception {
		signedIn();
		put("/", "gone.txt", "x".getBytes(), 0);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		// The file is deleted after the list loaded, so its row still shows but the download
		// fails.
		FilesTabTest.api("/api/files/delete", "{\"paths\":[\"/gone.txt\"]}");
		click(a, "gone.txt");
		Dialog progress = ShadowDialog.getLatestDialog();
		until(() -> !progress.isShowing());
		assertNull(nextStarted(a, 300));
		assertEquals("", main().getFunctionContainer().GetCachedPath(FilesTabTest.item(a, rows(a).indexOf("gone.txt")).getId()));
	}

	@Test
	public void aNewTextFileGetsTxtAddedAndTheSameNameAgainIsRefused() throws Exception {
		signedIn();
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		// Round 0 creates the file; round 1 saves under the same name and must be refused, leaving
		// round 0's text on the server.
		for (int round = 0; round < 2; round++) {
			FilesTabTest.menu(a, R.id.menu_new_text_file);
			Intent edit = nextStarted(a, 1000);
			TextEditActivity t = start(TextEditActivity.class, edit);
			((EditText) t.findViewById(R.id.box)).setText("milk, eggs " + round);
			menu(t, Menu.FIRST);
			((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("shopping");
			confirm();
			if (round == 0) {
				until(t::isFinishing);
				// The list learns of the new file only from the editor's result, which the test
				// hands over itself.
				shadowOf(a).receiveResult(edit, shadowOf(t).getResultCode(), null);
				FilesTabTest.loaded(a);
			} else
				until(() -> t.getString(R.string.text_edit_file_already_exist).equals(ShadowToast.getTextOfLatestToast()));
		}
		assertTrue(rows(a).contains("shopping.txt"));
		assertEquals("milk, eggs 0", content("/shopping.txt"));
	}

	@Test
	public void filesForOtherAppsOrOfUnknownTypeShowTheNoPreviewScreenAndItsMenu() throws Exception {
		signedIn();
		put("/", "data.xyz", new byte[3], 0);
		put("/", "report.pdf", "%PDF".getBytes(), 0);
		put("/", "song.mp3", new byte[5], 0);
		new File(Environment.getExternalStorageDirectory(), "Docs").mkdirs();
		addApp("application/pdf", "Reader");
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		tap(a, "song.mp3");
		Intent view = nextStarted(a, 10000);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("audio/mpeg", view.getType());
		// The Uri points at a downloaded local copy, here 5 bytes long like the upload.
		assertEquals(5, new File(view.getData().getPath()).length());

		tap(a, "data.xyz");
		NoPreviewActivity n = start(NoPreviewActivity.class, nextStarted(a, 10000));
		assertEquals("data.xyz", ((TextView) n.findViewById(R.id.textView1)).getText().toString());
		assertEquals(R.drawable.file_type_icon_unknown_large,
				shadowOf(((ImageView) n.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId());

		// No app views PDFs here: the screen opens instead, with the file's menu.
		shadowOf(main()).checkActivities(true);
		tap(a, "report.pdf");
		NoPreviewActivity p = start(NoPreviewActivity.class, nextStarted(a, 10000));
		// Switched off again so later starts the shadow can't resolve are recorded rather than
		// thrown.
		shadowOf(main()).checkActivities(false);
		assertEquals("report.pdf", ((TextView) p.findViewById(R.id.textView1)).getText().toString());
		assertEquals(R.drawable.file_type_icon_pdf_large,
				shadowOf(((ImageView) p.findViewById(R.id.imageView2)).getDrawable()).getCreatedFromResId());
		assertEquals(6, menuOf(p).size());

		menu(p, R.id.menu_favorites);
		until(() -> "report.pdf added to Favorite".equals(ShadowToast.getTextOfLatestToast()));
		// A size of 4 is the length of "%PDF"; the favourite flag is looked for anywhere in the
		// root listing.
		assertTrue(list("/").contains("\"name\":\"report.pdf\",\"path\":\"/report.pdf\",\"size\":4,") && list("/").contains("\"fav\":true"));

		menu(p, R.id.menu_share);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The first share option puts the link on the clipboard; the server's link list must
		// contain it as a shortLink.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		String link = ((ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		assertTrue(call("/api/links", null, null).contains("\"shortLink\":\"" + link + "\""));

		menu(p, R.id.menu_download);
		// The Docs folder was created at the start so the picker lists it.
		saveInto(nextStarted(p, 1000), "Docs");
		assertEquals("%PDF", Files.readString(new File(Environment.getExternalStorageDirectory(), "Docs/report.pdf").toPath()));

		menu(p, R.id.menu_open_with);
		// Entry 0 is the Reader app registered by addApp; the started Intent's EXTRA_STREAM must
		// point at a local copy holding the PDF's bytes.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent with = nextStarted(p, 1000);
		assertEquals("com.example.reader", with.getComponent().getPackageName());
		assertEquals("%PDF", Files.readString(new File(((Uri) with.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));

		menu(p, R.id.menu_rename);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("annual.pdf");
		confirm();
		until(() -> "File Renamed".equals(ShadowToast.getTextOfLatestToast()));
		// The page's title follows the rename without being reopened.
		assertEquals("annual.pdf", ((TextView) p.findViewById(R.id.textView1)).getText().toString());

		menu(p, R.id.menu_remove);
		confirm();
		until(p::isFinishing);
		// The file is looked for under its new name, since the rename already took effect on the
		// server.
		assertFalse(list("/").contains("annual.pdf"));
	}

	@Test
	public void aVideoStreamsFromTheServerAndANonVideoShowsTheNotAvailablePage() throws Exception {
		signedIn();
		byte[] mp4 = new byte[64];
		// ISO-8859-1 maps each character to one byte, so the 12 bytes of an MP4 ftyp box header
		// fill the start of a 64-byte file; fake.mp4 has no such header.
		System.arraycopy("\0\0\0\u0018ftypisom".getBytes(StandardCharsets.ISO_8859_1), 0, mp4, 0, 12);
		put("/", "clip.mp4", mp4, 0);
		put("/", "fake.mp4", "not a video".getBytes(), 0);
		FileListActivity a = open(new Intent(main(), FileListActivity.class));
		tap(a, "clip.mp4");
		VideoActivity v = start(VideoActivity.class, nextStarted(a, 1000));
		VideoView player = v.findViewById(R.id.videoView1);
		until(() -> shadowOf(player).getVideoURIString() != null);
		// Reading the player's URI back returns exactly the uploaded bytes, so the video plays
		// from a stream of the server file.
		try (InputStream in = new URL(shadowOf(player).getVideoURIString()).openStream()) {
			assertTrue(java.util.Arrays.equals(mp4, in.readAllBytes()));
		}

		tap(a, "fake.mp4");
		VideoActivity f = start(VideoActivity.class, nextStarted(a, 1000));
		// For a non-video the player view is removed and the file's name and six-item menu are
		// shown instead.
		until(() -> f.findViewById(R.id.videoView1) == null);
		assertEquals("fake.mp4", ((TextView) f.findViewById(R.id.textView1)).getText().toString());
		assertEquals(6, menuOf(f).size());
		menu(f, R.id.menu_favorites);
		until(() -> "fake.mp4 added to Favorite".equals(ShadowToast.getTextOfLatestToast()));
	}

	static BufferedImage noise(int w, int h) {
		// Seed 1 makes the image the same on every run; random pixels keep the JPEG from
		// compressing small, so the low-quality export is measurably smaller.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setRGB(x, y, r.nextInt());
		return image;
	}

	/** The file's Download from its row's long-press menu, as a user picks it; no screen work runs meanwhile. */
	static void download(FileListActivity a, String name) {
		int pos = rows(a).indexOf(name);
		// The anonymous item supplies the row position through getMenuInfo, as a real long-press
		// menu would.
		a.onContextItemSelected(new RoboMenuItem(R.id.menu_download) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, 0);
			}
		});
	}

	static View rowView(FileListActivity a, String name) {
		// Passing no old view builds a fresh row that shows the adapter's current state for that
		// file.
		return list(a).getAdapter().getView(rows(a).indexOf(name), null, list(a));
	}

	@Test
	public void exportsQueueShowProgressAndLandInTheChosenFolderLowSmaller() throws Exception {
		signedIn();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(noise(1600, 1200), "jpg", jpeg);
		put("/", "photo.jpg", jpeg.toByteArray(), 0);
		// 4 << 20 is 4,194,304 bytes, so the first export is still running when the rows are
		// checked.
		put("/", "big.bin", new byte[4 << 20], 0);
		File dir = new File(Environment.getExternalStorageDirectory(), "Saved");
		dir.mkdirs();
		FileListActivity a = open(new Intent(main(), FileListActivity.class));

		quickAction(a, "big.bin", R.string.menu_download);
		Intent pick = nextStarted(a, 1000);
		assertEquals("big.bin", pick.getStringExtra("EXPORT_FILENAME"));
		// The picker's result Intent is kept and delivered only after download is called,
		// mirroring the order of a real pick.
		Intent big = shadowOf(saveInto(pick, "Saved")).getResultIntent();
		quickAction(a, "photo.jpg", R.string.menu_download);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // Low
		Intent photo = shadowOf(saveInto(nextStarted(a, 1000), "Saved")).getResultIntent();
		assertEquals(new File(dir, "photo.jpg").getPath(), photo.getStringExtra("download_dest"));

		download(a, "big.bin");
		// Each result goes to the list right after its download call, so both exports queue before
		// any work runs.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, big);
		download(a, "photo.jpg");
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, photo);
		View first = rowView(a, "big.bin"), second = rowView(a, "photo.jpg");
		assertEquals(View.VISIBLE, first.findViewById(R.id.progress_layout).getVisibility());
		assertTrue(((TextView) first.findViewById(R.id.tv_progress)).getText().toString().endsWith("%"));
		// The first export shows a percentage, the second waits behind it.
		assertEquals("Queuing for Download", ((TextView) second.findViewById(R.id.fileinfo)).getText().toString());
		View reused = list(a).getAdapter().getView(rows(a).indexOf("photo.jpg"), first, list(a)); // the list recycles a row's view
		// A recycled view from a downloading row must have its progress hidden when reused for a
		// row that isn't downloading.
		assertEquals(View.GONE, reused.findViewById(R.id.progress_layout).getVisibility());
		// An empty export list means both exports have finished.
		until(() -> main().GetDownloadTask().GetExportList().isEmpty());
		assertEquals(4 << 20, new File(dir, "big.bin").length());
		assertEquals(a.getString(R.string.save_sd_image_download_success_msg) + "photo.jpg", ShadowToast.getTextOfLatestToast());
		BufferedImage low = ImageIO.read(new File(dir, "photo.jpg"));
		// Low quality halves the 1600-pixel width to 800.
		assertEquals(800, low.getWidth());
		assertTrue(new File(dir, "photo.jpg").length() < jpeg.size());

		// Again, in full: the picker asks before the file there is replaced.
		quickAction(a, "photo.jpg", R.string.menu_download);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		SaveToSDCardActivity s = saveInto(nextStarted(a, 1000), "Saved");
		// The picker stays open because a file of that name already exists and it asks first.
		assertFalse(s.isFinishing());
		assertEquals(new File(dir, "photo.jpg").getPath() + " already exists.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		shadowOf(Looper.getMainLooper()).idle();
		// The result reaches the list only after the replacement was confirmed.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		until(() -> main().GetDownloadTask().GetExportList().isEmpty());
		// At full quality the saved file has the original JPEG's length.
		assertEquals(jpeg.size(), new File(dir, "photo.jpg").length());
	}
}
