/*
 * Drives the app's Facebook flows under Robolectric against a CloudServer on the loopback address:
 * sign-in and account creation through FacebookLoginActivity, the Settings row that connects and
 * logs out, and inviting friends by email or Facebook. Each test seeds the device's Facebook user
 * in shared preferences and the server's graph through HTTP posts. It then builds each activity
 * from the intent the previous one started and hands results back with receiveResult. The until
 * helper keeps idling the main looper, so work the core posts back lands before any view is read.
 */
package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivex.android.data.FbFriendListSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.CloudServer;

/** Facebook: sign-in from Login / Create account, Settings' Facebook row, inviting friends. */
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // as StartTest: one sandbox, so the core loads once
public class FacebookTest extends AppTest {
	/**
	 * FB_EMAIL is built from FB_ID, so an account made for FB_ID through Facebook alone has this
	 * user name, as the sign-in test checks.
	 */
	static final String FB_ID = "100000000001234", FB_NAME = "Facebook User 1234", FB_EMAIL = "fb" + FB_ID + "@facebook.example";

	/** The device's Facebook user is FB_ID (the stand-in's own state). */
	static Main withFacebookUser(Main main) {
		// Returns the same Main so it can wrap main() or signedIn() in a single expression.
		main.getSharedPreferences("facebook_stand_in", 0).edit().putString("user_id", FB_ID).commit();
		return main;
	}

	/** A call to the stand-in server as another user or Facebook itself would make it. */
	static void post(String path, String json) throws Exception {
		// Every call goes to the loopback host at CloudServer.DEFAULT_PORT.
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + CloudServer.DEFAULT_PORT + path).openConnection();
		// With output enabled and no method set, HttpURLConnection sends the body as a POST.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the reply completes the request; an HTTP error status makes getInputStream
		// throw, and any reply without "rc":0 fails the test.
		assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"rc\":0"));
	}

	/** Facebook's graph: FB_ID's friends Ann (who has an account), Bob and Cid. */
	static void friends() throws Exception {
		// FB_ID's record lists three friend ids; each friend gets its name and picture in a post
		// of its own below.
		post("/api/facebook/user", "{\"fbId\":\"" + FB_ID + "\",\"name\":\"" + FB_NAME + "\",\"friends\":[\"200\",\"300\",\"400\"]}");
		// Each entry closes the fbId string and opens the name field, so the concatenation becomes
		// {"fbId":"200","name":"Ann Apple","picture":"..."}.
		for (String f : new String[] {"200\",\"name\":\"Ann Apple", "300\",\"name\":\"Bob Brown", "400\",\"name\":\"Cid Cole"})
			post("/api/facebook/user", "{\"fbId\":\"" + f + "\",\"picture\":\"https://facebook.example/p.jpg\"}");
		// Only friend 200 gets an account, linked by fbId, which is why the invite list keeps Ann
		// apart from Bob and Cid.
		post("/api/account/signup", "{\"email\":\"ann@example.com\",\"type\":1,\"fbId\":\"200\",\"fbToken\":\"t\"}");
	}

	/** Runs the main looper until done, then lets the screen lay out. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// The deadline is 20 s after the first check, with a 20 ms sleep between idles so
		// background threads can post their results.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle after done holds, so callbacks queued by the step that made it true run
		// before the caller reads views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Follows the Facebook button to FacebookLoginActivity, which signs in; the caller gets its result. */
	static void facebookSignIn(Activity from) throws Exception {
		// getNextStartedActivity takes the intent off the shadow's queue; the click must have
		// started one.
		from.findViewById(R.id.btnFacebook).performClick();
		Intent i = shadowOf(from).getNextStartedActivity();
		FacebookLoginActivity fb = Robolectric.buildActivity(FacebookLoginActivity.class, i).setup().get();
		// FacebookLoginActivity finishes itself once sign-in ends, so until waits for that.
		until(fb::isFinishing);
		// The result goes back under the same intent the caller started, as onActivityResult would
		// receive it; the caller must finish in response.
		shadowOf(from).receiveResult(i, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
		assertTrue(from.isFinishing());
	}

	@Test
	public void loginWithFacebookMakesAnAccountForANewUserAndGoesOn() throws Exception {
		// Not signed in, so the Login screen is reached from Welcome's first button.
		Main main = withFacebookUser(main());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.button1).performClick();
		Intent i = shadowOf(welcome).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		facebookSignIn(login);
		assertEquals(FB_EMAIL, main.getFunctionContainer().GetUserName());
		assertTrue(main.isLogined());
		// Login's own result is passed up to Welcome, which then starts the screen that follows a
		// login.
		shadowOf(welcome).receiveResult(i, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		// The next screen is the one getLoginedIntent picks for a social-media login, and it must
		// open with onlyCameraUpload set.
		assertEquals(McCommon.getLoginedIntent(main, welcome, LoginActivity.LOGIN_MODE_SOCIAL_MEDIA).getComponent(), next.getComponent());
		assertTrue(next.getBooleanExtra("onlyCameraUpload", false));
	}

	@Test
	public void createAccountWithFacebookUsesTheLinkedAccount() throws Exception {
		Main main = withFacebookUser(signedIn());
		Responder r = new Responder();
		// Links FB_ID to the signed-in account; after Unlink, Create account's Facebook sign-in
		// ends in that account, so the user name is EMAIL rather than FB_EMAIL.
		main.getFunctionContainer().FacebookLink(r, null, FB_ID, "token");
		assertEquals(0, r.await(TaskId.FACEBOOK_LINK));
		main.getFunctionContainer().Unlink();
		facebookSignIn(Robolectric.buildActivity(CreateAccountActivity.class).setup().get());
		assertEquals(EMAIL, main.getFunctionContainer().GetUserName());
	}

	@Test
	public void facebookAccountLogsInAgainWithItsFacebookId() throws Exception {
		Main main = main();
		Responder r = new Responder();
		// A Facebook sign-up stores an empty password, and a login with that empty password then
		// succeeds.
		main.getFunctionContainer().SignUp(r, null, FB_EMAIL, "", FB_NAME, "", SocialMediaManager.TYPE_FACEBOOK, FB_ID, "token");
		assertEquals(0, r.await(TaskId.SIGN_UP));
		assertEquals("", main.getFunctionContainer().GetPassword());
		main.getFunctionContainer().Login(r, null, FB_EMAIL, "");
		assertEquals(0, r.await(TaskId.LOGIN));
		// An account without Facebook can't log in without its password.
		main.getFunctionContainer().SignUp(r, null, EMAIL, PASSWORD, "Test User", "");
		assertEquals(0, r.await(TaskId.SIGN_UP));
		// EMAIL was signed up without Facebook, so the same empty-password login must fail with
		// -15303.
		main.getFunctionContainer().Login(r, null, EMAIL, "");
		assertEquals(-15303, r.await(TaskId.LOGIN));
	}

	@Test
	public void settingsFacebookRowConnectsThenShowsTheNameAndLogsOut() throws Exception {
		withFacebookUser(signedIn());
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity settings = c.get();
		// textView19 is the Facebook row's state text; the first click moves it from the login
		// string to the connected one.
		TextView state = settings.findViewById(R.id.textView19);
		assertEquals(settings.getString(R.string.setting_txt_facebook_login), state.getText().toString());
		settings.findViewById(R.id.button10).performClick();
		until(() -> state.getText().toString().equals(settings.getString(R.string.setting_txt_facebook_connected)));

		// Once connected, the same button opens SocialMediaActivity instead of connecting again.
		settings.findViewById(R.id.button10).performClick();
		Intent i = shadowOf(settings).getNextStartedActivity();
		SocialMediaActivity social = Robolectric.buildActivity(SocialMediaActivity.class, i).setup().get();
		// The Facebook name arrives after setup, so the test waits for it before logging out.
		until(() -> ((TextView) social.findViewById(R.id.textView3)).getText().toString().equals(FB_NAME));
		social.findViewById(R.id.button2).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(social::isFinishing);
		// After pause and resume the row must read the login text again.
		c.pause().resume();
		assertEquals(settings.getString(R.string.setting_txt_facebook_login), state.getText().toString());
	}

	@Test
	public void inviteFriendsByEmailAndFacebookFromSettings() throws Exception {
		Main main = withFacebookUser(signedIn());
		friends();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.button3).performClick();
		InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();

		invite.findViewById(R.id.button2).performClick();
		// The started intent carries the mail intent in EXTRA_INTENT; its subject starts with the
		// user's name.
		Intent mail = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Test User " + invite.getString(R.string.refer_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String link = main.getFunctionContainer().GetReferralLink();
		assertTrue(link.contains("/invite?code="));
		// The body is the referral text followed directly by the core's referral link.
		assertEquals(invite.getString(R.string.refer_email_content) + link, mail.getStringExtra(Intent.EXTRA_TEXT));

		invite.findViewById(R.id.button1).performClick();
		// button1 reveals the layout that holds the Facebook invite button.
		assertTrue(invite.findViewById(R.id.linearLayout2).isShown());
		invite.findViewById(R.id.button4).performClick();
		// The friend list is fetched from the server before InviteFacebookActivity starts, so
		// nextStarted may wait up to 20 s.
		Intent i = nextStarted(invite, 20000);
		assertEquals(InviteFacebookActivity.class.getName(), i.getComponent().getClassName());
		InviteFacebookActivity list = Robolectric.buildActivity(InviteFacebookActivity.class, i).setup().get();
		// Suggestions list only friends who have no account; Ann stays hidden until button2 is
		// clicked.
		assertFalse(list.findViewById(R.id.linearLayout1).isShown());
		ListView suggestions = list.findViewById(R.id.listView2);
		assertTrue(texts(list).contains("[Bob Brown] [Cid Cole]"));
		assertFalse(texts(list).contains("Ann"));
		list.findViewById(R.id.button2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(list).contains("[Ann Apple]"));
		list.findViewById(R.id.button3).performClick();
		// After button3 the test waits until the second row's picture holds a decoded bitmap.
		until(() -> {
			ImageView picture = suggestions.getChildAt(1).findViewById(R.id.imageView1);
			return ((BitmapDrawable) picture.getDrawable()).getBitmap() != null;
		});

		shadowOf(list).clickMenuItem(R.id.menu_search);
		assertTrue(list.findViewById(R.id.linearLayout2).isShown());
		((TextView) list.findViewById(R.id.editText1)).setText("bro");
		until(() -> suggestions.getCount() == 2);
		assertTrue(texts(list).contains("[Bob Brown]"));
		assertFalse(texts(list).contains("Cid"));

		// Clicking row 1 (Bob Brown) sends an invite; until waits for its FriendItem to be marked
		// invited.
		suggestions.performItemClick(suggestions.getChildAt(1), 1, 0);
		until(() -> ((FriendItem) suggestions.getItemAtPosition(1)).isInvited());
		ImageView state = suggestions.getChildAt(1).findViewById(R.id.imageView2);
		assertEquals(R.drawable.icon_invite_ok, shadowOf(state.getDrawable()).getCreatedFromResId());
		// Each invite is kept in the same preferences file as a tab-joined string: friend id,
		// request title, then message.
		assertTrue(main.getSharedPreferences("facebook_stand_in", 0).getAll().values().contains(
				"300\t" + list.getString(R.string.invite_request_title) + "\t" + list.getString(R.string.invite_request_msg)));
		Responder r = new Responder();
		FbFriendListSource again = new FbFriendListSource();
		// A fresh fetch of the friend list shows the invite was kept: column 5 reads IsInvited for
		// friend 300 only and is empty for the others.
		main.getFunctionContainer().FacebookGetFriendList(r, again, "token", true);
		assertEquals(0, r.await(TaskId.FACEBOOK_GET_FRIEND_LIST));
		for (String[] row : again.GetSFriendListInfo())
			assertEquals(row[0].equals("300") ? "IsInvited" : "", row[5]);
	}

	@Test
	public void connectedFacebookListsFriendsAndSkipGoesToTheTabs() throws Exception {
		Main main = withFacebookUser(signedIn());
		friends();
		// Logs the Facebook manager in directly, so the invite screen starts with Facebook already
		// connected.
		main.getFacebookManager(null, null).login();
		shadowOf(Looper.getMainLooper()).idle();
		// After the camera-upload page: no extras.
		ActivityController<InviteFriendsActivity> c = Robolectric.buildActivity(InviteFriendsActivity.class,
				new Intent(main, InviteFriendsActivity.class)).setup();
		c.get().findViewById(R.id.button1).performClick();
		// The loading layout shows while friends are fetched; only then does
		// InviteFacebookActivity start.
		assertTrue(c.get().findViewById(R.id.loadingLayout).isShown());
		Intent i = nextStarted(c.get(), 20000);
		InviteFacebookActivity list = Robolectric.buildActivity(InviteFacebookActivity.class, i).setup().get();
		// Skip goes straight to the main window and finishes the list; fed back, its result
		// finishes the invite screen as well.
		list.findViewById(R.id.button1).performClick();
		assertEquals(MainWindowActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
		shadowOf(c.get()).receiveResult(i, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void facebookUserWithoutFriendsIsTold() throws Exception {
		withFacebookUser(signedIn());
		InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
		invite.findViewById(R.id.button1).performClick();
		invite.findViewById(R.id.button4).performClick();
		// FB_ID has no friends on the server here, so a toast appears; String.valueOf keeps the
		// check from failing while no toast text exists yet.
		until(() -> invite.getString(R.string.invite_empty_fd_list).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(invite.findViewById(R.id.addFriendLayout).isShown());
		assertFalse(invite.findViewById(R.id.loadingLayout).isShown());
	}
}
