package com.garrivex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * This activity contains mainly the UI layout and logics for passcode setting module.
 * User should enter this setting screen to access the four different actions, includes creating, validating, editing and removing passcode. 
 *
 */
public class PasscodeSettingActivity extends McActivity {
	
	private static final String TAG = "PasscodeSettingActivity";
	private Button btn_passcode_on_off;
	private Button btn_passcode_change;
	private boolean isPasscodeOn = false;
	
	//request codes
	public static final int REQ_CODE_SETTING_PASSCODE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_setting_layout);
		
		// Setting up the View Element's style
		McCommon.setImageViewBitmapWithDynamicSampleSize(mContext,
				R.id.imageView2, R.drawable.passcode_edit_bg);
		
		btn_passcode_on_off = (Button) findViewById(R.id.btn_passcode_on_off);
		btn_passcode_change = (Button) findViewById(R.id.btn_passcode_change);
		
		// The state is read again in onResume, so the buttons follow what PasscodeActivity just
		// did.
		isPasscodeOn = mFunctionContainer.HasPasscode();
		updateButton();
		
		btn_passcode_on_off.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//user wishes to turn the passcode on or off
				int action;
				if (isPasscodeOn) { // switch off the passcode
					GaController.trackEvent(GaController.CAT_SETTINGS, GaController.ACT_PASSCODE_OFF);
					action = PasscodeActivity.ACTION_REMOVE;
				} else {
					GaController.trackEvent(GaController.CAT_SETTINGS, GaController.ACT_PASSCODE_ON);
					action = PasscodeActivity.ACTION_CREATE;
				}
				Intent intent = new Intent(getBaseContext(), PasscodeActivity.class);
				intent.putExtra("action", action);
				// The action doubles as the request code. onActivityResult ignores requestCode and
				// reads only the extras.
				startActivityForResult(intent, action);
			}
		});
		
		btn_passcode_change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//user wishes to change his current passcode
				GaController.trackEvent(GaController.CAT_SETTINGS, GaController.ACT_PASSCODE_EDIT);
				int action = PasscodeActivity.ACTION_CHANGE;
				Intent intent = new Intent(getBaseContext(), PasscodeActivity.class);
				intent.putExtra("action", action);
				startActivityForResult(intent, action);
			}
		});	
	}
	
	private void updateButton() {
		//modify buttons according to user's passcode setting
		if (isPasscodeOn) {
			btn_passcode_on_off.setText(R.string.passcode_setting_txt_turn_off);
			btn_passcode_change.setVisibility(Button.VISIBLE);
		} else {
			btn_passcode_on_off.setText(R.string.passcode_setting_txt_turn_on);
			// this won't affect the layout, since the view still takes up its space;
			btn_passcode_change.setVisibility(Button.INVISIBLE);
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		isPasscodeOn = mFunctionContainer.HasPasscode();
		updateButton();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PasscodeActivity sets RESULT_OK only after unlink or removal, and always with an Intent.
		// Create, change and back return no result, so data is non-null here.
		if (resultCode == RESULT_OK) {
			if (data.getBooleanExtra("finish", false)) {
				// Logout case, finish all activities
				Intent result_intent = new Intent();
				result_intent.putExtra("finish", true);
				setResult(RESULT_OK, result_intent);
				finish();
			}
			// After removal the change button would be stale, so this screen closes instead of
			// refreshing.
			if (data.getBooleanExtra("backToSetting", false)) {
				//case on removing a passcode, finish the current activity to avoid unexpected results
				finish();
			}
		}
	}

	@Override
	protected String getTag() {
		return TAG;
	}

}
