/*
 * Drives the account screens under Robolectric against the CloudServer stub that AppTest starts
 * and resets before each test. Each test builds a screen from the intent the previous screen
 * fired, clicks its views, and then checks two things: what the UI shows (field errors, toasts,
 * dialogs, the next started activity) and the core's state through CoreJni. Login, sign-up and
 * Settings finish their work off the main thread and post back to it, so until and nextStarted
 * keep running the main looper while they wait. The tests pass results between screens by hand:
 * open checks that an intent targets the expected class, and receiveResult gives a finished
 * screen's result back to its caller.
 */
package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivex.android.core.CoreJni;
import com.garrivex.android.data.SharingListSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.CloudServer;

/** Log in, keep login, create account and Settings, from the app's start with the stand-in server up. */
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of StartTest: one class loader may hold the core
public class AccountTest extends AppTest {

	/** Runs the main looper until ok holds (20 s at most). */
	static void until(BooleanSupplier ok) throws InterruptedException {
		// The loop runs at most 1000 rounds of idle plus a 20 ms sleep, which is the 20 s bound.
		// The assert fails with "timed out" once i reaches 1000 and ok still does not hold.
		for (int i = 0; !ok.getAsBoolean(); i++) {
			assertTrue("timed out", i < 1000);
			// Running the queued main-looper tasks lets callbacks posted from background threads
			// (toasts, finish, errors) take effect before ok is checked again.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The launcher: the splash, then the screen it routes to. */
	static Intent launch() throws Exception {
		// setup drives the splash through create, start and resume, and the splash then picks the
		// next screen; nextStarted waits up to 3 s for that intent and gives null if none comes.
		GarriVexActivity splash = Robolectric.buildActivity(GarriVexActivity.class).setup().get();
		return nextStarted(splash, 3000);
	}

	static <T extends Activity> T open(Class<T> type, Intent i) {
		// This fails at once if the app routed to another screen, instead of building the wrong
		// activity from the intent.
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Settings opened as the Files tab's menu does (request code 1); host stands for that tab. */
	static SettingActivity settings(Activity host) {
		// The started intent is recorded on the host's shadow, and getNextStartedActivity takes it
		// from there, so Settings' result can later be handed back to this host.
		host.startActivityForResult(new Intent(host, SettingActivity.class), 1);
		return open(SettingActivity.class, shadowOf(host).getNextStartedActivity());
	}

	static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// This reads the whole body as UTF-8. A response the connection treats as an error makes
		// getInputStream throw, which fails the test.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static String error(TextView v) {
		// Converting to String, or null when there is no error, lets assertEquals compare the text
		// with a string resource rather than compare CharSequence objects.
		return v.getError() == null ? null : v.getError().toString();
	}

	@Test
	public void logInChecksTheFormThenOpensTheFirstScreen() throws Exception {
		Main main = main();
		CoreJni core = main.getFunctionContainer();
		WelcomeActivity welcome = open(WelcomeActivity.class, launch());
		welcome.findViewById(R.id.button1).performClick();
		Intent toLogin = shadowOf(welcome).getNextStartedActivity();
		LoginActivity login = open(LoginActivity.class, toLogin);
		EditText email = login.findViewById(R.id.email), password = login.findViewById(R.id.password);
		email.setText("user@example");
		password.setText("12345");
		login.findViewById(R.id.login_button).performClick();
		// The malformed email and password must each get their own validation message from the
		// form.
		assertEquals(login.getString(R.string.login_email_validate), error(email));
		assertEquals(login.getString(R.string.login_password_validate), error(password));

		// the service can't be reached
		CloudServer.stop();
		email.setText(EMAIL);
		password.setText(PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		until(() -> login.getString(R.string.invite_network_connection).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		CloudServer.start(CloudServer.DEFAULT_PORT, new File("target/stub-server-data"));

		// The account is registered through the core itself. Unlink then leaves the core signed
		// out while the server keeps the account for the login screen to use.
		Responder r = new Responder(); // the account, made elsewhere
		core.SignUp(r, null, EMAIL, PASSWORD, "Test User", "");
		assertEquals(0, r.await(TaskId.SIGN_UP));
		core.Unlink();

		password.setText("wrong-secret");
		login.findViewById(R.id.login_button).performClick();
		// With a wrong password for an existing account, the error goes on the password field, and
		// Main and the core both stay signed out.
		until(() -> login.getString(R.string.login_account_validate).equals(error(password)));
		assertFalse(main.isLogined());
		assertEquals("", core.GetUserName());

		password.setText(PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		until(login::isFinishing);
		assertTrue(main.isLogined());
		assertEquals(EMAIL, core.GetUserName());
		assertEquals(PASSWORD, core.GetPassword());
		// This hands the login result back to the welcome screen as the system would. The welcome
		// screen then routes to CameraUploadActivity.
		shadowOf(welcome).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Intent first = shadowOf(welcome).getNextStartedActivity();
		assertEquals(CameraUploadActivity.class.getName(), first.getComponent().getClassName());
		// The default of false means a missing extra also fails this check.
		assertTrue(first.getBooleanExtra("onlyCameraUpload", false));
	}

	@Test
	public void keptLoginGoesStraightInUntilTurnedOffInSettings() throws Exception {
		Main main = signedIn();
		// With the camera-upload page marked as seen and the login kept, the launcher skips the
		// welcome screen and opens LoginActivity in auto mode.
		main.getFunctionContainer().SetCameraUploadPageShown(true); // as that page does once seen
		Intent toLogin = launch();
		assertTrue(toLogin.getBooleanExtra("login_auto", false));
		LoginActivity login = open(LoginActivity.class, toLogin);
		// The auto-login layout has no login button: the screen signs in by itself and must start
		// MainWindowActivity within 10 s, finishing itself.
		assertNull(login.findViewById(R.id.login_button));
		Intent next = nextStarted(login, 10000);
		assertEquals(MainWindowActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());

		// A plain Activity hosts Settings here. After button2 is clicked, the test expects
		// IsKeepLogin to report 1, the keepLogin image to show file_checkbox, and the next launch
		// to land on WelcomeActivity.
		SettingActivity settings = settings(Robolectric.setupActivity(Activity.class));
		settings.findViewById(R.id.button2).performClick();
		assertEquals(1, main.getFunctionContainer().IsKeepLogin());
		assertEquals(R.drawable.file_checkbox, shadowOf(((android.widget.ImageView) settings.findViewById(R.id.keepLogin)).getDrawable()).getCreatedFromResId());
		assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void keptLoginAtAProcessStartRaisesNothing() throws Exception {
		// What an earlier run left: the account at the service and its credentials in MC.db
		// (written with python3's sqlite3: Android's SQLiteDatabase would start the app first).
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + CloudServer.DEFAULT_PORT + "/api/account/signup").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("{\"email\":\"" + EMAIL + "\",\"password\":\"" + PASSWORD + "\"}").getBytes(StandardCharsets.UTF_8));
		assertTrue(new String(c.getInputStream().readAllBytes()).contains("\"rc\":0"));
		File db = new File(DATA, "Documents/MC.db");
		db.getParentFile().mkdirs();
		// The bundled asset database is copied into the app's Documents directory, and then rows
		// are added to its settings table. waitFor returning 0 means the python3 script ran
		// without error, so python3 must be on the PATH.
		Files.copy(new File("src/main/assets/database/MC.db").toPath(), db.toPath());
		assertEquals(0, new ProcessBuilder("python3", "-c", "import sqlite3, sys; c = sqlite3.connect(sys.argv[1]); "
				+ "c.executemany('INSERT INTO settings VALUES (?, ?)', [('user_name', sys.argv[2]), ('password', sys.argv[3]), "
				+ "('camera_upload_page_shown', '1')]); c.commit()", db.getPath(), EMAIL, PASSWORD).inheritIO().start().waitFor());
		// Under LazyApplication this first touch of the application runs Main.onCreate, which
		// finds the prepared credentials and logs in.
		Main main = main();
		until(main::isLogined); // Main's own login at its start
		LoginActivity login = open(LoginActivity.class, launch());
		assertEquals(MainWindowActivity.class.getName(), nextStarted(login, 10000).getComponent().getClassName());
		// The core's log must not mention a Java exception; the whole log is the failure message.
		String log = new String(Files.readAllBytes(new File(DATA, "Documents/files/MC.log").toPath()));
		assertFalse(log, log.contains("Java exception"));
	}

	@Test
	public void createAccountSignsInAndRefusesTheSameEmail() throws Exception {
		Main main = main();
		WelcomeActivity welcome = open(WelcomeActivity.class, launch());
		// The two rounds use the same details. The first creates the account, and the second must
		// be refused with a toast while the form stays open; the break ends the loop there.
		for (int round = 0; round < 2; round++) {
			welcome.findViewById(R.id.welcome_btn_createAcc).performClick();
			Intent toCreate = shadowOf(welcome).getNextStartedActivity();
			CreateAccountActivity create = open(CreateAccountActivity.class, toCreate);
			((EditText) create.findViewById(R.id.firstname)).setText("Ann");
			((EditText) create.findViewById(R.id.lastname)).setText("Lee");
			((EditText) create.findViewById(R.id.email)).setText(EMAIL);
			((EditText) create.findViewById(R.id.password)).setText(PASSWORD);
			create.findViewById(R.id.createAcc_button).performClick();
			// The create button opens a confirmation dialog, and only its confirm button sends the
			// sign-up.
			android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			confirm.findViewById(R.id.btn_confirm_register).performClick();
			if (round == 1) {
				until(() -> "Signup failed. Email is already registered.".equals(ShadowToast.getTextOfLatestToast()));
				assertFalse(create.isFinishing());
				break;
			}
			until(create::isFinishing);
			assertEquals(EMAIL, main.getFunctionContainer().GetUserName());
			assertEquals("Ann Lee", main.getFunctionContainer().GetFullName());
			// After sign-up the welcome screen also routes to CameraUploadActivity, but with
			// onlyCameraUpload false. The default of true makes a missing extra fail.
			shadowOf(welcome).receiveResult(toCreate, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
			Intent first = shadowOf(welcome).getNextStartedActivity();
			assertEquals(CameraUploadActivity.class.getName(), first.getComponent().getClassName());
			assertFalse(first.getBooleanExtra("onlyCameraUpload", true)); // the page's full introduction
		}
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void logInAndCreateAccountOfferFacebookOnADenseScreen() throws Exception {
		main();
		// Both screens are built with no intent, at the xxhdpi density the Config qualifier sets.
		for (Activity a : new Activity[] {Robolectric.buildActivity(LoginActivity.class).setup().get(),
				Robolectric.buildActivity(CreateAccountActivity.class).setup().get()}) {
			shadowOf(Looper.getMainLooper()).idle(); // its title bar is 168 px high, the keyboard closed
			assertEquals(a.getLocalClassName(), View.VISIBLE, a.findViewById(R.id.facebookLayout).getVisibility());
		}
	}

	@Test
	public void settingsShowTheAccountAndOfferItsPagesAndMails() throws Exception {
		Main main = signedIn();
		SettingActivity settings = settings(Robolectric.setupActivity(Activity.class));
		TextView space = settings.findViewById(R.id.tv_spaceUsed);
		// The space line is filled in asynchronously once the core has the quota, so the test
		// waits for any text before comparing it.
		until(() -> space.getText().length() > 0);
		assertEquals("0 B of 2.0 GB", space.getText().toString());
		TypedValue background = new TypedValue(); // the value reads on the screen's background
		settings.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		// The luminances of the text colour and the theme's background colour must differ by more
		// than 0.4, so the value stays readable.
		assertTrue(Math.abs(Color.luminance(space.getCurrentTextColor()) - Color.luminance(background.data)) > 0.4);
		assertEquals(EMAIL, ((TextView) settings.findViewById(R.id.tv_userEmail)).getText().toString());
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());

		// button1 opens UrlActivity. The URL its WebView last loaded is fetched directly, because
		// the shadowed WebView renders nothing.
		settings.findViewById(R.id.button1).performClick();
		UrlActivity payment = open(UrlActivity.class, nextStarted(settings, 1000));
		String url = shadowOf((android.webkit.WebView) payment.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(fetch(url), fetch(url).contains(EMAIL + " is unpaid"));

		settings.findViewById(R.id.button8).performClick();
		// The button starts a chooser, and the mail itself is the Intent in EXTRA_INTENT. Its
		// stream extra must point to a non-empty file named MC.log.
		Intent support = nextStarted(settings, 1000).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(settings.getString(R.string.email_support_receiver), support.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(support.getStringExtra(Intent.EXTRA_TEXT).contains(EMAIL));
		File log = new File(((android.net.Uri) support.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(log.getName().equals("MC.log") && log.length() > 0);

		settings.findViewById(R.id.button7).performClick();
		Intent refer = nextStarted(settings, 1000).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(refer.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Test User "));
		String text = refer.getStringExtra(Intent.EXTRA_TEXT);
		// The referral text ends with the invite link starting at its first "http"; the page it
		// serves must name the inviting user.
		assertTrue(fetch(text.substring(text.indexOf("http"))).contains("Test User invites you"));

		// holding the version for 10 s (of the real clock, which the screen reads) exports the logs
		View version = settings.findViewById(R.id.button9);
		version.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Thread.sleep(10000);
		version.dispatchTouchEvent(MotionEvent.obtain(0, 10000, MotionEvent.ACTION_UP, 5, 5, 0));
		File exported = new File(settings.getExternalFilesDir(null), "garrivex/Log");
		// Each of the four exported files must exist with content, since length is 0 for a missing
		// file.
		for (String name : new String[] {"MC.db", "MC.log", "lc.log", "info.txt"})
			assertTrue(name, new File(exported, name).length() > 0);
	}

	@Test
	public void unlinkAsksThenSignsOutToWelcomeAndForgetsTheAccount() throws Exception {
		Main main = signedIn();
		// what the core keeps of the account: a listing, a copy, links, shares and an upload
		CoreJni core = main.getFunctionContainer();
		// This puts data of several kinds in the core for the first account: a file in the
		// listing, a cached download of it, a shareable link, share lists and a queued upload.
		FilesTabTest.put("/", "mine.txt", "mine".getBytes(), 1000);
		SharingTest.share(SharingTest.olive(), "Team", "x.txt");
		Responder r = new Responder();
		FileListSource root = new FileListSource();
		core.GetFileList(r, root, 0, "/", 0, false);
		assertEquals(0, r.await(TaskId.NAVIGATE_FOLDER));
		// Field 8 of the listing's first row is parsed as the int handle that DownloadFiles and
		// GetCachedPath take.
		int mine = Integer.parseInt(root.GetInfo()[0][8]);
		core.DownloadFiles(r, null, mine);
		assertEquals(0, r.await(TaskId.DOWNLOAD_FILE));
		File copy = new File(core.GetCachedPath(mine));
		core.GetShareableLink(r, null, "/mine.txt");
		assertEquals(0, r.await(TaskId.GET_SHAREABLE_LINK));
		core.GetShareableList(r, new FileListSource(), false);
		assertEquals(0, r.await(TaskId.GET_SHAREABLE_LIST));
		core.GetSharingList(r, new SharingListSource(), false);
		assertEquals(0, r.await(TaskId.GET_SHARING_LIST));
		File photo = new File(DATA, "photo.jpg");
		Files.write(photo.toPath(), new byte[10]);
		core.AddUploadFiles(new String[] {photo.getPath()}, "/", 0);

		Activity filesTab = Robolectric.setupActivity(Activity.class);
		SettingActivity settings = settings(filesTab);
		settings.findViewById(R.id.btn_unlink).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.setting_unlink_confirm), shadowOf(ask).getMessage().toString());
		// Confirming runs the unlink. The idle lets its posted work finish, so Settings finishes
		// and the core reports no user name.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(settings.isFinishing());
		assertEquals("", main.getFunctionContainer().GetUserName());
		assertFalse(main.isLogined());
		// Given Settings' result, Main starts WelcomeActivity from the files-tab host and finishes
		// that host.
		Main.onSettingActivityResult(filesTab, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(filesTab).getNextStartedActivity().getComponent().getClassName());
		assertTrue(filesTab.isFinishing());

		// the next account sees none of it
		core.SignUp(r, null, "next@example.com", PASSWORD, "Next User", "");
		assertEquals(0, r.await(TaskId.SIGN_UP));
		FileListSource files = new FileListSource(), links = new FileListSource(), uploads = new FileListSource();
		SharingListSource shares = new SharingListSource();
		core.GetFileList(r, files, 0, "/", 0, true);
		assertEquals(0, r.await(TaskId.NAVIGATE_FOLDER));
		core.GetShareableList(r, links, true);
		assertEquals(0, r.await(TaskId.GET_SHAREABLE_LIST));
		core.GetSharingList(r, shares, true);
		assertEquals(0, r.await(TaskId.GET_SHARING_LIST));
		core.RetrieveUploadFiles(uploads, 31);
		assertEquals(0, files.GetInfo().length + links.GetInfo().length + uploads.GetInfo().length);
		assertEquals(0, shares.GetInviteInfo().length + shares.GetSharedInfo().length);
		assertFalse(copy.exists());
	}
}
