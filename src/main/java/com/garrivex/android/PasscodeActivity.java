package com.garrivex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivex.android.core.CoreJni;

/**
 * This activity contains mainly the UI layout and logics for passcode module.
 * there are four different actions, includes creating, validating, editing and remove passcode. 
 * Passcode entered here is ensured valid (only contains numeric characters and well formatted).
 *
 */
public class PasscodeActivity extends Activity {
	private static final String TAG = "PasscodeActivity";
	private CoreJni mFunctionContainer;
	private Main mMainObj;//Log out
	private int mAction;
	private Toast mToast;
	private TextView mTitle;
	private TableRow tableRow;
	private EditText firstDigit;
	private EditText secondDigit;
	private EditText thirdDigit;
	private EditText fourthDigit;
	private String firstInputPasscode = "";
	private boolean isReEnter = false;//whether user already input 4 digits
	private boolean isVerified = false;//for case of entering edit. This flag is to make sure we verify passcode before let user insert new one.
	private int incorrectCount = 0;//num of incorrect entires
	/**
	 * Must equal the number of digit boxes in the focus chain, because the combined input is
	 * compared with this length before re-entry is asked for.
	 */
	private static final int PASSCODE_LENGTH = 4;
	/**
	 * With 10, wrong entries 1 to 8 show the plain warning, the 9th shows the last-attempt message
	 * and the 10th unlinks.
	 */
	private static final int MAX_ATTEMPT = 10;
	private boolean mHasHomePressed = false;
	
	// request codes
	public static final int REQ_CODE_CREATE = 1;

	// Types of Actions
	static final int ACTION_CREATE = REQ_CODE_CREATE;
	/**
	 * The settings screen passes these values both as the "action" extra and as the request code.
	 */
	static final int ACTION_VALIDATE = 2;
	static final int ACTION_REMOVE = 3;
	static final int ACTION_CHANGE = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_layout);
		Main.addMonitoringRef(TAG, this);		
		mFunctionContainer = ((Main) getApplication()).getFunctionContainer();
		mMainObj = (Main) getApplication();
		// An intent without extras throws here. A missing "action" reads as 0, and then even a
		// correct passcode matches none of the success branches.
		mAction = this.getIntent().getExtras().getInt("action");
		Log.d(TAG, "action: " + mAction);

		// prepare member variables;
		mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		mTitle = (TextView) findViewById(R.id.label);
		tableRow = (TableRow) findViewById(R.id.editBox);
		firstDigit = (EditText) findViewById(R.id.firstDig);
		secondDigit = (EditText) findViewById(R.id.secondDig);
		thirdDigit = (EditText) findViewById(R.id.thirdDig);
		fourthDigit = (EditText) findViewById(R.id.fourthDig);

		// clear a digit box whenever it gains focus
		View.OnFocusChangeListener l = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, final boolean hasFocus) {
				if (hasFocus) {
					((EditText) v).setText("");
				}
			}
		};
		firstDigit.setOnFocusChangeListener(l);
		secondDigit.setOnFocusChangeListener(l);
		thirdDigit.setOnFocusChangeListener(l);
		fourthDigit.setOnFocusChangeListener(l);

		// This chain sets the digit order. getInputPasscode and resetEditBox walk the boxes
		// through it with focusSearch(FOCUS_RIGHT).
		firstDigit.setNextFocusRightId(R.id.secondDig);
		secondDigit.setNextFocusRightId(R.id.thirdDig);
		thirdDigit.setNextFocusRightId(R.id.fourthDig);
		fourthDigit.setNextFocusRightId(View.NO_ID);

		if (mAction == ACTION_CHANGE) {
			mTitle.setText(R.string.passcode_enter_old_pass);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing without finishing means the screen went to the background. From then on back is
		// blocked for every action except create.
		if (!isFinishing()) {
			mHasHomePressed = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Main.deleteMonitoringRef(TAG);
	}
	
	@Override
	public void onBackPressed() {
		// Instead of leaving, this opens the home screen and keeps this activity in place.
		if (mAction == ACTION_VALIDATE || (mHasHomePressed == true && mAction != ACTION_CREATE)) {
			// Don't allow user to go back
			Intent setIntent = new Intent(Intent.ACTION_MAIN);
			setIntent.addCategory(Intent.CATEGORY_HOME);
			setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(setIntent);
		} else {
			// Otherwise leave normally
			onFinishActivity();
			super.onBackPressed();
		}
	}

	/**
	 * Records when the user left. It is called on back and on a successful finish, but not on
	 * unlink.
	 */
	private void onFinishActivity() {
		((Main) getApplication()).setLastOnPauseTime(System.currentTimeMillis());
	}

	private void showToast(int txt) {
		mToast.setText(txt);
		mToast.show();
	}

	/**
	 * Maps a keypad button id to a one-digit string. The back button clears the previous box
	 * instead and leaves the string empty, so nothing is written.
	 */
	public void addToPasscode(View view) {
		// called when buttons '1'-'9','0' and back is pressed

		String passcodeDigit = "";
		switch (view.getId()) {
		case R.id.btn_1:
			passcodeDigit += 1;
			break;
		case R.id.btn_2:
			passcodeDigit += 2;
			break;
		case R.id.btn_3:
			passcodeDigit += 3;
			break;
		case R.id.btn_4:
			passcodeDigit += 4;
			break;
		case R.id.btn_5:
			passcodeDigit += 5;
			break;
		case R.id.btn_6:
			passcodeDigit += 6;
			break;
		case R.id.btn_7:
			passcodeDigit += 7;
			break;
		case R.id.btn_8:
			passcodeDigit += 8;
			break;
		case R.id.btn_9:
			passcodeDigit += 9;
			break;
		case R.id.btn_0:
			passcodeDigit += 0;
			break;
		case R.id.btn_back:
			backEditBox();
			break;
		default:
			// should never reach here
			Toast.makeText(this, "Problem Happen T.T", Toast.LENGTH_SHORT).show();
			break;
		}
		if (passcodeDigit != "")
			changeEditBox(passcodeDigit);

	}

	/**
	 * Writes the digit into the focused box and moves right. Nothing happens if no box has focus.
	 */
	private void changeEditBox(String passcodeDigit) {
		// called when keypad is pressed
		EditText curDigit = (EditText) tableRow.getFocusedChild();
		if (curDigit != null) {
			// update current EditText
			curDigit.setText(passcodeDigit);
			// search for the nextDigit digit
			EditText nextDigit = (EditText) curDigit.focusSearch(View.FOCUS_RIGHT);
			if (nextDigit != null) {
				// move focus to the next EditText
				nextDigit.requestFocus();
			} else if ((mAction == ACTION_CREATE && !isReEnter) || (mAction == ACTION_CHANGE && isVerified && !isReEnter)) {
				firstInputPasscode = getInputPasscode();
				Log.d(TAG, "firstInputPasscode: " + firstInputPasscode);
				// A box can still be empty if focus skipped it, so a short result restarts the
				// entry.
				if (firstInputPasscode.length() == PASSCODE_LENGTH) {
					// reach the end, so ask user to re-insert the passcode
					isReEnter = true;
					mTitle.setText(R.string.passcode_re_enter_pass);
					resetEditBox();
				}
				else{
					firstInputPasscode = "";
					// incomplete passcode, start over from the first digit
					firstDigit.requestFocus();
				}
			} else {
				// reach the end, check the matching result of two set of passcodes 
				checkPasscode();
			}
		}
	}

	/**
	 * An empty box adds nothing, so the result can be shorter than PASSCODE_LENGTH.
	 */
	private String getInputPasscode() {
		// combine 4 EditTexts as one
		String result = "";
		EditText digit = firstDigit;
		while (digit != null) {
			result += digit.getText();
			digit = (EditText) digit.focusSearch(View.FOCUS_RIGHT);
		}
		return result;
	}

	private void checkPasscode() {
		String inputPasscode = getInputPasscode();

		// This is the second entry of create or change, compared with the first. All other cases
		// check against the stored passcode.
		if (mAction == ACTION_CREATE || (mAction == ACTION_CHANGE && isVerified)) {
			if (inputPasscode.equals(firstInputPasscode)) {
				if(mAction == ACTION_CHANGE){
					// do remove old passcode
					Log.d(TAG, "remove old passcode...");
					// In change the old passcode is removed before the new one is set.
					mFunctionContainer.RemovePasscode();
				}
				// store the passcode
				mFunctionContainer.SetPasscode(inputPasscode);
				showToast(R.string.passcode_set);
				Log.d(TAG, "save passcode... end activity");
				finishActivity(false);
			} else {
				showToast(R.string.passcode_new_pass_not_match);
				// reset all the layout so user can retry;
				isReEnter = false;
				mTitle.setText(R.string.passcode_enter_pass);
				resetEditBox();
			}

		} else {
			// Validate, remove and the first step of change all share incorrectCount. It lives
			// only as long as this activity instance.
			if (mFunctionContainer.CheckPasscode(inputPasscode)) {
				//correct input
				if (mAction == ACTION_REMOVE) {
					mFunctionContainer.RemovePasscode();
					showToast(R.string.passcode_off);
					Log.d(TAG, "remove passcode... end activity");
					finishActivity(false);
				} else if (mAction == ACTION_CHANGE) {
					// The next full entry now goes through the new-passcode path in changeEditBox.
					isVerified = true;
					mTitle.setText(R.string.passcode_enter_new_pass);
					resetEditBox();
				} else if (mAction == ACTION_VALIDATE) {
					finishActivity(false);
				}
			} else {
				// wrong passcode input
				incorrectCount++;
				Log.d(TAG, "incorrect count: " + incorrectCount);
				if (incorrectCount < MAX_ATTEMPT - 1) {
					showToast(R.string.passcode_wrong_pass);
				} else if (incorrectCount == MAX_ATTEMPT - 1) {
					showToast(R.string.passcode_last_attempt_msg);
				} else {
					showToast(R.string.passcode_unlink_msg);
					// Unlinking finishes with isUnlink true, which also removes the passcode and
					// clears Main.
					mFunctionContainer.Unlink();
					finishActivity(true);
				}
				// user failed to input passcode
				// let user re-enter passcode without exiting the activity
				resetEditBox();
			}
		}
	}

	private void backEditBox() {
		// clear the previous digit and move focus back to it
		EditText curDigit = (EditText) tableRow.getFocusedChild();
		EditText lastDigit = (EditText) curDigit.focusSearch(View.FOCUS_LEFT);
		if (lastDigit != null) {
			lastDigit.setText("");
			lastDigit.requestFocus();
		}
	}

	private void resetEditBox() {
		EditText digit = firstDigit;
		while (digit != null) {
			digit.setText("");
			digit = (EditText) digit.focusSearch(View.FOCUS_RIGHT);
		}
		firstDigit.requestFocus();
	}

	/**
	 * With isUnlink, this opens WelcomeActivity in place of every screen of the task and returns
	 * "finish". Otherwise it records the leave time, and remove returns "backToSetting".
	 */
	private void finishActivity(boolean isUnlink) {
		// This is where user success in storing / turning off the passcode or exceeded
		// retry limit.
		if (isUnlink) {
			Intent Welcome_intent = new Intent(this, WelcomeActivity.class);
			Welcome_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(Welcome_intent);
			Intent result_intent = new Intent();
			result_intent.putExtra("finish", true);
			setResult(RESULT_OK, result_intent);
			mFunctionContainer.RemovePasscode();
			mMainObj.clear();
		} else {
			onFinishActivity();
			if (mAction == ACTION_REMOVE) {
				Intent result_intent = new Intent();
				result_intent.putExtra("backToSetting", true);
				setResult(RESULT_OK, result_intent);
			}
		}
		finish();
	}
}
