/*
 * Tests the Sharing tab against the cloud service started for the tests. Helpers create files,
 * links and a second account's shared folders through the HTTP API. tab() builds SharingActivity
 * with a recording Host as its parent and waits for its lists, and rows() flattens a list's
 * adapter into strings so that assertions can compare whole lists. Taps go through row() and
 * tap(), which idle the main looper and then wait until loading ends, while quickAction() opens a
 * row's popup and clicks one of its entries. The @After hook calls
 * FileListActivity.clearSharingRootFolderPath(), so that a folder switch in one test does not
 * carry into the next.
 */
package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivex.android.core.CoreJni;
import com.garrivex.android.data.SharingListSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.CloudServer;

/**
 * The Sharing tab (SharingActivity) from a signed-in start: the links made in the Files tab, and the folders that a
 * second account (signed up through the service's HTTP API) shares with the user. The tab runs from the intent
 * MainWindowActivity gives it (see FilesTabTest); its switch to the Files tab goes to its parent, which a Host
 * records, and the Files tab then runs as it would after the switch.
 */
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SharingTest extends AppTest {
	/**
	 * A parent whose switchTab only records the index, so a test can read which tab was asked for
	 * without any tab switching; -1 means that no tab was asked for.
	 */
	static class Host extends MainWindowActivity {
		/**
		 * Read by tapToSwitch() after a tap.
		 */
		int tab = -1;

		@Override
		public void switchTab(int tab) {
			this.tab = tab;
		}
	}

	static String as(String session, String path, String json) throws Exception {
		// The JSON body is sent as UTF-8 bytes with the JSON content type, and a null body is
		// passed on as null.
		return FilesTabTest.as(session, path, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
	}

	/** A second account, Olive Owner: its session. */
	static String olive() throws Exception {
		// Signs up through the API with an empty session. The regex keeps only the session value
		// from the reply, and replaceAll returns the reply unchanged if the pattern does not
		// match.
		return as("", "/api/account/signup", "{\"email\":\"olive@example.com\",\"password\":\"pw1234\",\"fullName\":\"Olive Owner\"}")
				.replaceAll(".*\"session\":\"([^\"]+)\".*", "$1");
	}

	/** session's new folder with files (.jpg ones are images), shared with the user. */
	static void share(String session, String folder, String... files) throws Exception {
		as(session, "/api/files/folder", "{\"path\":\"/\",\"name\":\"" + folder + "\"}");
		// Names ending in "/" become subfolders of the new folder, .jpg names upload a real JPEG,
		// and any other name uploads its own name's bytes as content.
		for (String f : files)
			if (f.endsWith("/"))
				as(session, "/api/files/folder", "{\"path\":\"/" + folder + "\",\"name\":\"" + f.replace("/", "") + "\"}");
			else
				FilesTabTest.as(session, "/api/files/upload?path=/" + folder + "&name=" + f, "application/octet-stream", f.endsWith(".jpg") ? jpeg() : f.getBytes());
		// The invite goes to the signed-in user's EMAIL, and rc 0 means the service accepted it.
		assertTrue(as(session, "/api/shares/invite", "{\"path\":\"/" + folder + "\",\"email\":\"" + EMAIL + "\"}").contains("\"rc\":0"));
	}

	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 30×20 RGB image encoded as JPEG. The tests compare downloaded sizes with
		// jpeg().length, so they rely on each encoding having the same length.
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	static SharingActivity tab() throws Exception {
		SharingActivity s = Robolectric.buildActivity(SharingActivity.class, new Intent(main(), SharingActivity.class)).setup().get();
		// setup() has already run when the parent is set, so only later calls to getParent() see
		// the Host, for example the one in tapToSwitch().
		shadowOf(s).setParent(new Host());
		loaded(s);
		return s;
	}

	static void loaded(SharingActivity s) throws Exception {
		// Drains at least three times even if loading already looks finished, then keeps draining
		// until the loading layout is GONE, and fails with "still loading" once 50 rounds are used
		// up.
		for (int i = 0; i < 3 || s.findViewById(R.id.loadingLayout).getVisibility() != View.GONE; i++) {
			assertTrue("still loading", i < 50);
			FilesTabTest.drain();
		}
	}

	static ListView folders(SharingActivity s) {
		return s.findViewById(R.id.listView2);
	}

	static ListView links(SharingActivity s) {
		return s.findViewById(R.id.listView3);
	}

	/** The rows as the list shows them: headers as "# name [count]". */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// FileListItem rows come from the links list and ShareFolderItem rows from the folders
			// list, so any other item type fails the cast; a pending-invitations header with two
			// invitations reads "# invitations 2".
			if (o instanceof FileListItem)
				rows.add(((FileListItem) o).getType() == FileListItem.TYPE_SEPARATOR ? "# links" : ((FileListItem) o).getFileName());
			else {
				ShareFolderItem f = (ShareFolderItem) o;
				rows.add(f.getType() == ShareFolderItem.TYPE_INVITATION_SEPARATOR ? "# invitations " + f.getNumOfInvitations() : f.getType() == ShareFolderItem.TYPE_SHARE_FOLDER_SEPARATOR ? "# shared" : f.getFolderName());
			}
		}
		return rows;
	}

	static View row(ListView list, String name) {
		// Idling lets the ListView lay out its children first. getChildAt counts only visible
		// children, so the adapter index is offset by the first visible position, and a name not
		// in the list gives index -1.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(rows(list).indexOf(name) - list.getFirstVisiblePosition());
	}

	static void tap(SharingActivity s, ListView list, String name) throws Exception {
		// The position is also looked up by name, so the tapped name must be unique in the list.
		list.performItemClick(row(list, name), rows(list).indexOf(name), 0);
		loaded(s);
	}

	/** A tap that switches to the Files tab: the tab asked of the parent. */
	static int tapToSwitch(SharingActivity s, ListView list, String name) throws Exception {
		tap(s, list, name);
		// The cast holds only for activities built by tab(), whose parent is a Host.
		return ((Host) s.getParent()).tab;
	}

	static void quickAction(SharingActivity s, ListView list, String name, int action) throws Exception {
		row(list, name).findViewById(R.id.btn_more).performClick();
		// The action is a view id inside the popup that QuickAction keeps in its static pop field,
		// which the more button has just opened.
		QuickAction.pop.getContentView().findViewById(action).performClick();
		loaded(s);
	}

	static void menu(Activity a, int id) {
		// Calls the handler directly with an item that carries only the id, so no menu is
		// inflated.
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	/** The Files tab after the switch: the folder the Sharing tab set. */
	static FileListActivity filesTab() throws Exception {
		// Built fresh, so it reads whatever folder and namespace the Sharing tab left behind.
		return FilesTabTest.open(new Intent(main(), FileListActivity.class));
	}

	static void link(String path) throws Exception {
		// Creates the link for the signed-in user through the API; rc 0 means that the service
		// made it.
		assertTrue(FilesTabTest.api("/api/links/get", "{\"path\":\"" + path + "\"}").contains("\"rc\":0"));
	}

	@After
	public void leaveTheSharedFolder() {
		FileListActivity.clearSharingRootFolderPath();
	}

	@Test
	public void linksMadeInTheFilesTabAreListedFoldersFirstAndARowSharesOrRemovesItsLink() throws Exception {
		signedIn();
		FilesTabTest.put("/", "a.txt", "a".getBytes(), 0);
		FilesTabTest.mkdir("/", "Docs");
		FileListActivity files = filesTab();
		for (String name : new String[] {"a.txt", "Docs"}) {
			// Each link is made through the Files tab's own share action, with a wait after each
			// one.
			FilesTabTest.quickAction(files, name, R.string.menu_share);
			FilesTabTest.loaded(files);
		}
		// Registers one app that handles text/plain ACTION_SEND, with an icon, so that the share
		// chooser has an entry for it.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example.notes";
		app.activityInfo.name = "com.example.notes.Share";
		app.activityInfo.applicationInfo = new ApplicationInfo();
		app.activityInfo.applicationInfo.packageName = app.activityInfo.packageName;
		shadowOf(main().getPackageManager()).setApplicationIcon(app.activityInfo.packageName, new ColorDrawable());
		shadowOf(main().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
		// The static list is reset before the tab opens, so a list left by an earlier test is not
		// reused.
		McActivity.shareLinkResolveInfos = null;

		SharingActivity s = tab();
		s.findViewById(R.id.button2).performClick();
		// Folders sort ahead of files, so Docs comes before a.txt even though it was linked
		// second.
		assertEquals(List.of("# links", "Docs", "a.txt"), rows(links(s)));
		quickAction(s, links(s), "a.txt", R.string.sharing_links_share);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser offers two entries, and the one at position 0 puts the link on the
		// clipboard, as the next check shows.
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		chooser.getListView().performItemClick(null, 0, 0);
		String link = ((ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		// Adapter index 2 is a.txt: the header is at 0 and Docs at 1.
		assertEquals(link, ((FileListItem) links(s).getAdapter().getItem(2)).getShortenLink());
		try (InputStream in = new URL(link).openStream()) {
			// Opening the short link serves the file's content, the single byte "a".
			assertEquals("a", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		quickAction(s, links(s), "a.txt", R.string.sharing_links_remove_link);
		assertEquals(List.of("# links", "Docs"), rows(links(s)));
		// The removal reached the service, not just the list.
		assertFalse(FilesTabTest.call("/api/links", null, null).contains("a.txt"));
	}

	@Test
	public void editRemovesSeveralLinks() throws Exception {
		signedIn();
		for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) {
			FilesTabTest.put("/", name, new byte[1], 0);
			link("/" + name);
		}
		SharingActivity s = tab();
		s.findViewById(R.id.button2).performClick();
		menu(s, R.id.menu_edit);
		// Edit mode shows a fileSelect control on each row; a.txt and c.txt are picked and b.txt
		// is left.
		row(links(s), "a.txt").findViewById(R.id.fileSelect).performClick();
		row(links(s), "c.txt").findViewById(R.id.fileSelect).performClick();
		menu(s, R.id.menu_remove);
		loaded(s);
		assertEquals(List.of("# links", "b.txt"), rows(links(s)));
		// Edit mode ends after the removal, so the selector is hidden again.
		assertEquals(View.GONE, row(links(s), "b.txt").findViewById(R.id.fileSelect).getVisibility());
		String left = FilesTabTest.call("/api/links", null, null);
		assertTrue(left.contains("b.txt") && !left.contains("a.txt") && !left.contains("c.txt"));
	}

	@Test
	public void aFolderLinkOpensInTheFilesTabAndAnImageLinkInTheGallery() throws Exception {
		signedIn();
		FilesTabTest.mkdir("/", "Docs");
		FilesTabTest.put("/Docs", "b.txt", new byte[1], 0);
		FilesTabTest.put("/", "pic.jpg", jpeg(), 0);
		link("/pic.jpg");
		link("/Docs");
		SharingActivity s = tab();
		s.findViewById(R.id.button2).performClick();
		FileListItem docs = (FileListItem) links(s).getAdapter().getItem(1);
		main().setCurrentNsid(docs.getNsid() + 7); // the Files tab was last in another namespace
		// Tab 0 is the Files tab. The tap also moves the current namespace back to the link's,
		// which the offset set above makes observable.
		assertEquals(0, tapToSwitch(s, links(s), "Docs"));
		assertEquals(docs.getNsid(), main().getCurrentNsid());
		// The Files tab opens inside Docs, with a Back row first.
		assertEquals(List.of("Back", "b.txt"), FilesTabTest.rows(filesTab()));

		tap(s, links(s), "pic.jpg");
		Intent gallery = AppTest.nextStarted(s, 1000);
		assertEquals(SharingGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// The gallery gets the adapter position of pic.jpg (header 0, Docs 1, pic.jpg 2) and the
		// list's three items as they stand.
		assertEquals(2, gallery.getIntExtra("clickedFileId", -1));
		assertEquals(3, gallery.getParcelableArrayListExtra("imageList").size());
		// The latest dialog is closed once the gallery is started.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The gallery's image once the core has it: its cached file. */
	static File shown(SharingGalleryActivity g, String name) throws Exception {
		// Polls up to 100 times at 50 ms (about 5 s) until the selected image has a cached path,
		// draining background work each round. An empty path gives a File whose length is 0, so
		// the callers' size checks then fail.
		for (int i = 0; i < 100 && g.mImageList.get(g.selectedItem).getCachedPath().isEmpty(); i++) {
			Thread.sleep(50);
			FilesTabTest.drain();
		}
		assertEquals(name, ((TextView) g.findViewById(R.id.imageName)).getText().toString());
		return new File(g.mImageList.get(g.selectedItem).getCachedPath());
	}

	@Test
	public void theGalleryLoadsEachImageSwipesAndRemovesLinks() throws Exception {
		signedIn();
		FilesTabTest.mkdir("/", "Pics");
		FilesTabTest.put("/", "c.txt", new byte[1], 0);
		link("/c.txt");
		for (String name : new String[] {"a.jpg", "b.jpg"}) {
			FilesTabTest.put("/Pics", name, jpeg(), 0);
			link("/Pics/" + name);
		}
		SharingActivity s = tab();
		s.findViewById(R.id.button2).performClick();
		tap(s, links(s), "b.jpg");
		SharingGalleryActivity g = Robolectric.buildActivity(SharingGalleryActivity.class, nextStarted(s, 1000)).setup().get();
		// b.jpg is second of the two images, and c.txt is not counted.
		assertEquals("2 of 2", ((TextView) g.findViewById(R.id.imagePosition)).getText().toString());
		assertEquals(jpeg().length, shown(g, "b.jpg").length());
		((CustomGallery) g.findViewById(R.id.gallery)).setSelection(0);
		assertEquals(jpeg().length, shown(g, "a.jpg").length());
		assertEquals("1 of 2", ((TextView) g.findViewById(R.id.imagePosition)).getText().toString());

		// Removing the shown image's link leaves b.jpg as 1 of 1, and removing that last one
		// finishes the gallery.
		menu(g, R.id.menu_remove);
		FilesTabTest.drain();
		shown(g, "b.jpg");
		assertEquals("1 of 1", ((TextView) g.findViewById(R.id.imagePosition)).getText().toString());
		menu(g, R.id.menu_remove);
		FilesTabTest.drain();
		assertTrue(g.isFinishing());
		String left = FilesTabTest.call("/api/links", null, null);
		// Only the .jpg links were removed, and c.txt's link remains.
		assertTrue(left.contains("c.txt") && !left.contains(".jpg"));
	}

	/** Remove, then a swipe before the core answers: the image whose link went is the one that leaves. */
	@Test
	public void aSwipeBeforeTheAnswerLeavesTheRemovedLinksImageOut() throws Exception {
		signedIn();
		for (String name : new String[] {"a.jpg", "b.jpg"}) {
			FilesTabTest.put("/", name, jpeg(), 0);
			link("/" + name);
		}
		SharingActivity s = tab();
		s.findViewById(R.id.button2).performClick();
		tap(s, links(s), "a.jpg");
		SharingGalleryActivity g = Robolectric.buildActivity(SharingGalleryActivity.class, nextStarted(s, 1000)).setup().get();
		synchronized (UploadTest.server()) { // the stand-in's lock: the answer waits for the swipe
			menu(g, R.id.menu_remove);
			((CustomGallery) g.findViewById(R.id.gallery)).setSelection(1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		FilesTabTest.drain();
		// a.jpg was no longer shown when the answer arrived, yet it is the one removed, which
		// leaves b.jpg as 1 of 1.
		assertEquals("b.jpg 1 of 1", ((TextView) g.findViewById(R.id.imageName)).getText() + " " + ((TextView) g.findViewById(R.id.imagePosition)).getText());
		String left = FilesTabTest.call("/api/links", null, null);
		assertTrue(left.contains("b.jpg") && !left.contains("a.jpg"));
	}

	@Test
	public void aTextFileLinkDownloadsAndOpensInTheEditor() throws Exception {
		signedIn();
		FilesTabTest.mkdir("/", "Docs");
		FilesTabTest.put("/Docs", "notes.txt", "hello".getBytes(), 0);
		link("/Docs/notes.txt");
		SharingActivity s = tab();
		s.findViewById(R.id.button2).performClick();
		tap(s, links(s), "notes.txt");
		// A larger wait than the gallery taps use, as the file is first downloaded.
		Intent editor = nextStarted(s, 5000);
		assertEquals(TextEditActivity.class.getName(), editor.getComponent().getClassName());
		TextEditItem item = editor.getParcelableExtra("CUR_ITEM");
		assertEquals("/Docs/notes.txt", item.getFilePath());
		// The editor gets the cached copy, whose bytes are the uploaded "hello".
		assertEquals("hello", new String(java.nio.file.Files.readAllBytes(new File(item.getCachedPath()).toPath())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void anInvitationShowsWithItsInviterAndCountAndDeclineRemovesIt() throws Exception {
		signedIn();
		String olive = olive();
		share(olive, "Team", "a.txt");
		share(olive, "Plans", "b.txt");
		SharingActivity s = tab();
		// Both invitations are listed in the order they were shared, under a header carrying their
		// count.
		assertEquals(List.of("# invitations 2", "Team", "Plans"), rows(folders(s)));
		// The screen's texts include the header, the count, and each folder followed by its
		// inviter.
		assertTrue(texts(s).contains("[Invitations] [2] [Team] [Invited by Olive Owner] [Plans] [Invited by Olive Owner]"));

		quickAction(s, folders(s), "Plans", R.string.sharing_folders_decline);
		assertEquals(List.of("# invitations 1", "Team"), rows(folders(s)));
		assertTrue(texts(s).contains("[Invitations] [1] [Team]"));
		String shares = FilesTabTest.call("/api/shares", null, null);
		// Declining removed the invitation on the service as well.
		assertTrue(shares.contains("Team") && !shares.contains("Plans"));
	}

	@Test
	public void anAcceptedFolderIsListedAndOpensInTheFilesTabWhereItsFilesListAndOpen() throws Exception {
		signedIn();
		// Team holds a subfolder Old, a text file and a JPEG image.
		share(olive(), "Team", "Old/", "notes.txt", "photo.jpg");
		SharingActivity s = tab();
		quickAction(s, folders(s), "Team", R.string.sharing_folders_accept);
		// Once accepted, the folder moves from the invitations section into the shared section.
		assertEquals(List.of("# shared", "Team"), rows(folders(s)));
		assertTrue(texts(s).contains("[Shared Folders] [Team]"));

		ShareFolderItem team = (ShareFolderItem) folders(s).getAdapter().getItem(1);
		assertEquals(0, tapToSwitch(s, folders(s), "Team"));
		assertEquals(team.getNsid(), main().getCurrentNsid());
		FileListActivity files = filesTab();
		// Folders sort first, under a Back row at the top.
		assertEquals(List.of("Back", "Old", "notes.txt", "photo.jpg"), FilesTabTest.rows(files));
		// The files inside carry the shared folder's namespace id.
		assertEquals(team.getNsid(), FilesTabTest.item(files, 2).getNsid());
		FilesTabTest.tap(files, "photo.jpg");
		Intent gallery = AppTest.nextStarted(files, 1000);
		assertEquals(FileListGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		// clickedFileId is an adapter position, read back here to find the tapped file.
		assertEquals("/Team/photo.jpg", FilesTabTest.item(files, gallery.getIntExtra("clickedFileId", -1)).getFilePath());
		FilesTabTest.tap(files, "Old");
		// Old is empty, so its list holds only the row leading back up.
		assertEquals(List.of("Up to Team"), FilesTabTest.rows(files));
	}

	@Test
	public void refreshAndSettingsFromTheMenu() throws Exception {
		signedIn();
		FilesTabTest.put("/", "a.txt", new byte[1], 0);
		SharingActivity s = tab();
		assertEquals(View.VISIBLE, s.findViewById(R.id.imageView1).getVisibility());
		share(olive(), "Team", "x.txt");
		// The invitation made after the tab loaded shows only after a refresh, and the same goes
		// for the link below.
		menu(s, R.id.menu_refresh);
		loaded(s);
		assertEquals(List.of("# invitations 1", "Team"), rows(folders(s)));
		s.findViewById(R.id.button2).performClick();
		link("/a.txt");
		menu(s, R.id.menu_refresh);
		loaded(s);
		assertEquals(List.of("# links", "a.txt"), rows(links(s)));

		menu(s, R.id.menu_settings);
		Intent settings = shadowOf(s).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		// A Settings result carrying isUnlink true sends the tab to WelcomeActivity and finishes
		// it.
		shadowOf(s).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("isUnlink", true));
		assertEquals(WelcomeActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	/** The lists from MC.db with the flag, from the service without; never null, also when the service refuses. */
	@Test
	public void listsComeFromTheCacheWithTheFlagKeptUpToDateAndNeverNull() throws Exception {
		signedIn();
		share(olive(), "Team", "x.txt");
		CoreJni core = main().getFunctionContainer();
		Responder r = new Responder();
		// none and cached are read with the local flag true and server with false; the first two
		// requests go out before any wait.
		SharingListSource none = new SharingListSource(), server = new SharingListSource(), cached = new SharingListSource();
		FileListSource noLinks = new FileListSource();
		core.GetSharingList(r, none, true);
		core.GetShareableList(r, noLinks, true);
		core.GetSharingList(r, server, false);
		// Both sharing-list answers are awaited under the same task id, the first for none and the
		// second for server, so the test relies on answers arriving in request order.
		assertEquals(0, r.await(TaskId.GET_SHARING_LIST));
		// Read from the cache alone, nothing is listed yet and isLocalOnly is set.
		assertTrue(none.isLocalOnly() && none.GetInviteInfo().length == 0 && none.GetSharedInfo().length == 0);
		assertEquals(0, r.await(TaskId.GET_SHAREABLE_LIST));
		assertEquals(0, noLinks.GetInfo().length);
		assertEquals(0, r.await(TaskId.GET_SHARING_LIST));
		assertFalse(server.isLocalOnly());
		// Index 0 holds the folder name, 1 the inviter, and 4 the id that the decline and accept
		// calls take.
		String[] invite = server.GetInviteInfo()[0];
		assertEquals(List.of("Team", "Olive Owner"), List.of(invite[0], invite[1]));

		core.DeclineSharingFolder(r, null, Long.parseLong(invite[4]));
		assertEquals(0, r.await(TaskId.DECLINE_SHARING));
		core.GetSharingList(r, cached, true);
		assertEquals(0, r.await(TaskId.GET_SHARING_LIST));
		// A cached read after the decline no longer lists the invitation.
		assertEquals(0, cached.GetInviteInfo().length);
		core.AcceptSharingFolder(r, null, Long.parseLong(invite[4]));
		// Accepting a declined invitation fails with a nonzero code.
		assertEquals(-15302, r.await(TaskId.ACCEPT_SHARING));

		// After Unlink, server reads fail with a nonzero code yet still leave empty arrays rather
		// than null.
		core.Unlink();
		SharingListSource refused = new SharingListSource();
		FileListSource refusedLinks = new FileListSource();
		core.GetSharingList(r, refused, false);
		core.GetShareableList(r, refusedLinks, false);
		assertEquals(-15304, r.await(TaskId.GET_SHARING_LIST));
		assertTrue(refused.GetInviteInfo().length == 0 && refused.GetSharedInfo().length == 0);
		assertEquals(-15304, r.await(TaskId.GET_SHAREABLE_LIST));
		assertEquals(0, refusedLinks.GetInfo().length);
	}

	/** A folder shared under a name the user already has is mounted beside it; paths and links are the user's. */
	@Test
	public void aSharedFolderNamedLikeTheUsersOwnIsMountedBesideIt() throws Exception {
		signedIn();
		FilesTabTest.mkdir("/", "Team");
		share(olive(), "Team", "photo.jpg");
		// Takes the namespace id from the shares reply; because the first .* is greedy, it is the
		// last nsid in the reply.
		String nsid = FilesTabTest.call("/api/shares", null, null).replaceAll(".*\"nsid\":(\\d+).*", "$1");
		// The service mounts the folder as "Team (2)" beside the user's own Team.
		assertTrue(FilesTabTest.api("/api/shares/accept", "{\"nsid\":" + nsid + "}").contains("\"path\":\"/Team (2)\""));
		FileListActivity files = filesTab();
		assertEquals(List.of("Team", "Team (2)"), FilesTabTest.rows(files));
		assertFalse(FilesTabTest.item(files, 0).getIsShareFolder());
		assertTrue(FilesTabTest.item(files, 1).getIsShareFolder());
		link("/Team (2)/photo.jpg");
		SharingActivity s = tab();
		s.findViewById(R.id.button2).performClick();
		// Index 1 comes after the header: the link keeps the user's path and carries the shared
		// folder's namespace id.
		assertEquals("/Team (2)/photo.jpg", ((FileListItem) links(s).getAdapter().getItem(1)).getFilePath());
		assertEquals(Long.parseLong(nsid), ((FileListItem) links(s).getAdapter().getItem(1)).getNsid());
	}
}
