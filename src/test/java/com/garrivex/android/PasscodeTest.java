/*
 * Drives the passcode lock end to end under Robolectric. set() opens Settings and types a code
 * twice on the keypad, and comeBack() pauses Settings past the one-second threshold so that the
 * lock screen is started. The tests then type codes and check the screen label, the latest toast
 * and the passcode stored in the core. next() reads the intent an activity started, records a
 * pause time on the application and builds that screen. The settings field is shared state:
 * settings() fills it, and comeBack() and the first test reuse it, so set() must run before
 * comeBack().
 */
package com.garrivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.garrivex.android.core.CoreJni;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowToast;

/** The passcode lock, set and changed from Settings, asked when the app comes back. */
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of StartTest: one class loader may hold the core
public class PasscodeTest extends AppTest {
	/**
	 * Indexed by digit: type() clicks KEYS[c - '0'], so '7' clicks btn_7; any non-digit character
	 * falls outside 0–9 and throws ArrayIndexOutOfBoundsException.
	 */
	static final int[] KEYS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6,
			R.id.btn_7, R.id.btn_8, R.id.btn_9};

	/**
	 * Controller of the Settings screen last opened by settings(), kept so that comeBack() can
	 * drive its lifecycle and later steps can click its buttons.
	 */
	ActivityController<SettingActivity> settings;

	/** Settings opened as the Files tab's menu does (request code 1). */
	SettingActivity settings() {
		Activity filesTab = Robolectric.setupActivity(Activity.class);
		filesTab.startActivityForResult(new Intent(filesTab, SettingActivity.class), 1);
		// The intent is taken back from the starter's shadow rather than built fresh, so
		// SettingActivity is set up from exactly what the starter sent.
		settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(filesTab).getNextStartedActivity()).setup();
		return settings.get();
	}

	/** The screen that activity started, opened (the starter paused, as it would be). */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Robolectric returns null when nothing was started, so the next line then fails with a
		// NullPointerException rather than an assertion message.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		((Main) from.getApplication()).setLastOnPauseTime(System.currentTimeMillis());
		// setup() takes the new screen through create, start and resume before it is returned.
		return Robolectric.buildActivity(type, i).setup().get();
	}

	static void type(PasscodeActivity p, String code) {
		for (char c : code.toCharArray())
			p.findViewById(KEYS[c - '0']).performClick();
	}

	static void says(PasscodeActivity p, int title) {
		// The label is compared with the resolved resource string, not with a literal.
		assertEquals(p.getString(title), ((TextView) p.findViewById(R.id.label)).getText().toString());
	}

	static void toast(Activity a, int text) {
		// Only the latest toast is read, so this must follow the action whose message is expected,
		// and an earlier toast is not seen.
		assertEquals(a.getString(text), ShadowToast.getTextOfLatestToast().toString());
	}

	/** Turns the passcode on from Settings: typed twice. */
	PasscodeActivity set(String code) {
		settings().findViewById(R.id.btn_passcode).performClick();
		PasscodeActivity set = next(settings.get(), PasscodeActivity.class);
		type(set, code);
		// After the first entry the screen asks again, and the second entry must match for the
		// code to be stored, which the first test checks with HasPasscode.
		says(set, R.string.passcode_re_enter_pass);
		type(set, code);
		return set;
	}

	/** Settings leaves for more than a second and comes back: the lock is asked for. */
	PasscodeActivity comeBack() throws Exception {
		settings.pause().stop();
		// 1100 ms leaves a margin over the one second the javadoc names.
		Thread.sleep(1100); // McActivity measures the pause on the real clock
		settings.restart().start().resume();
		PasscodeActivity lock = next(settings.get(), PasscodeActivity.class);
		// A missing extra reads as 0, so a lock that was not opened in validate mode fails here.
		assertEquals(PasscodeActivity.ACTION_VALIDATE, lock.getIntent().getIntExtra("action", 0));
		return lock;
	}

	@Test
	public void passcodeIsSetAskedOnReturnChangedAndRemoved() throws Exception {
		// The core handle is kept so that the stored passcode can be checked directly, without the
		// screens.
		CoreJni core = signedIn().getFunctionContainer();
		PasscodeActivity set = set("1234");
		assertTrue(set.isFinishing());
		toast(set, R.string.passcode_set);
		assertTrue(core.HasPasscode());

		PasscodeActivity lock = comeBack();
		type(lock, "4321");
		toast(lock, R.string.passcode_wrong_pass);
		// A wrong code keeps the lock open; the right code below finishes it.
		assertFalse(lock.isFinishing());
		type(lock, "1234");
		assertTrue(lock.isFinishing());

		// With a passcode on, the same Settings button opens PasscodeSettingActivity instead of
		// the keypad.
		settings.get().findViewById(R.id.btn_passcode).performClick();
		PasscodeSettingActivity passcodeSettings = next(settings.get(), PasscodeSettingActivity.class);
		passcodeSettings.findViewById(R.id.btn_passcode_change).performClick();
		PasscodeActivity change = next(passcodeSettings, PasscodeActivity.class);
		// A change takes three entries in order (old code, new code, new code again), and each
		// label check confirms that the screen moved on to the next step.
		says(change, R.string.passcode_enter_old_pass);
		type(change, "1234");
		says(change, R.string.passcode_enter_new_pass);
		type(change, "5678");
		says(change, R.string.passcode_re_enter_pass);
		type(change, "5678");
		assertTrue(change.isFinishing());
		// Together, the two checks show that the new code replaced the old one rather than being
		// added beside it.
		assertTrue(core.CheckPasscode("5678"));
		assertFalse(core.CheckPasscode("1234"));

		passcodeSettings.findViewById(R.id.btn_passcode_on_off).performClick();
		// Turning the lock off asks for the current code once.
		PasscodeActivity off = next(passcodeSettings, PasscodeActivity.class);
		type(off, "5678");
		toast(off, R.string.passcode_off);
		assertFalse(core.HasPasscode());
		// The lock's result is delivered to the settings screen by hand, which makes
		// PasscodeSettingActivity finish.
		shadowOf(passcodeSettings).receiveResult(off.getIntent(), shadowOf(off).getResultCode(), shadowOf(off).getResultIntent());
		assertTrue(passcodeSettings.isFinishing());
	}

	@Test
	public void tenWrongPasscodesUnlink() throws Exception {
		Main main = signedIn();
		set("1234");
		PasscodeActivity lock = comeBack();
		// i runs from 1 to 9: the first eight wrong entries show the plain message and the ninth
		// warns of the last attempt, and the tenth, below, unlinks.
		for (int i = 1; i < 10; i++) {
			type(lock, "0000");
			toast(lock, i < 9 ? R.string.passcode_wrong_pass : R.string.passcode_last_attempt_msg);
		}
		assertFalse(lock.isFinishing());
		type(lock, "0000");
		toast(lock, R.string.passcode_unlink_msg);
		assertTrue(lock.isFinishing());
		Intent welcome = shadowOf(lock).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		int alone = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK; // the account's screens under it go
		assertEquals(alone, welcome.getFlags() & alone);
		// Unlinking empties the user name, drops the passcode and signs the app out.
		assertEquals("", main.getFunctionContainer().GetUserName());
		assertFalse(main.getFunctionContainer().HasPasscode());
		assertFalse(main.isLogined());
	}
}
