/*
 * Runs the settings screen, which reads account, passcode, keep-login and camera-upload state from
 * the shared main object and function container when created and writes user changes back through
 * those objects. The camera-upload checkboxes only record the chosen state while the screen is
 * open; onDestroy compares that state with the upload service and starts, stops or resumes it.
 * Facebook login status comes from the Facebook manager and reaches the screen through onResume,
 * onActivityResult and the social-media callback. Account space is refreshed on each resume when
 * logged in and online, and the result comes back through TaskComplete. Unlinking clears login,
 * Facebook, upload and preference state, then finishes with a result flag for the caller.
 */
package com.garrivex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class SettingActivity extends McActivity implements ISocialMediaCB {
	
	private static final String TAG = "SettingActivity";
	/**
	 * Stays empty if the package lookup in onCreate fails, so the version label and the support
	 * email then show an empty version.
	 */
	private String mPackageVersionName = "";
	
	/**
	 * These two are plain images swapped between the checked and unchecked drawables, not real
	 * checkboxes, so their state lives in mIsKeepLogin and the passcode check.
	 */
	private ImageView chk_keepLogin;
	private ImageView chk_passcodeLock;
	private CheckBox chk_cameraUpload;
	private CheckBox chk_cellularData;
	private CheckBox chk_existingPhotos;
	private TextView mTvSpaceUsed;
	private TextView mTvFbEmail;
	private CameraUploadManager mCameraUploadManager;
	private FacebookManager mFacebookManager;
	private Button btn_cameraUpload, btn_cellularData, btn_existingPhotos;
	/**
	 * Upload settings as read when the screen opened; onDestroy compares mIsUploadNewOnly with the
	 * manager's current value to decide whether to resume uploads.
	 */
	private boolean mIsUploadOnOrg, mIsDataMode, mIsUploadNewOnly;
	private boolean mIsKeepLogin = true;
	private static final int RES_ID_CHKBOX = R.drawable.file_checkbox;
	private static final int RES_ID_CHKBOX_CHECKED = R.drawable.file_checkbox_checked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		Button btn_get_space = (Button) findViewById(R.id.button1);
		Button btn_unlink = (Button) findViewById(R.id.btn_unlink);
		Button btn_keepLogin = (Button) findViewById(R.id.button2);
		Button btn_passcode = (Button) findViewById(R.id.btn_passcode);
		Button btn_refer_fd = (Button) findViewById(R.id.button7);
		Button btn_support = (Button) findViewById(R.id.button8);
		Button btn_fd_list = (Button) findViewById(R.id.button3);
		Button btn_facebook = (Button) findViewById(R.id.button10);
		Button btn_version = (Button) findViewById(R.id.button9);
		btn_cameraUpload = (Button) findViewById(R.id.button11);
		btn_cellularData = (Button) findViewById(R.id.button12);
		btn_existingPhotos = (Button) findViewById(R.id.button13);
		chk_cameraUpload = (CheckBox) findViewById(R.id.checkBox1);
		chk_cellularData = (CheckBox) findViewById(R.id.checkBox2);
		chk_existingPhotos = (CheckBox) findViewById(R.id.checkBox3);
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		TextView tv_userEmail = (TextView) findViewById(R.id.tv_userEmail);
	
		chk_keepLogin = (ImageView) findViewById(R.id.keepLogin);
		chk_passcodeLock = (ImageView) findViewById(R.id.passcodeLock);
		mTvSpaceUsed = (TextView) findViewById(R.id.tv_spaceUsed);
		mTvFbEmail = (TextView) findViewById(R.id.textView19);
		
		Log.d(TAG, "keep login " + mFunctionContainer.IsKeepLogin());
		// A return of 0 from IsKeepLogin means keep-login is on; any other value shows the box
		// unchecked.
		mIsKeepLogin = (mFunctionContainer.IsKeepLogin() == 0);
		if (mIsKeepLogin) {
			chk_keepLogin.setImageResource(RES_ID_CHKBOX_CHECKED);
		} else {
			chk_keepLogin.setImageResource(RES_ID_CHKBOX);
		}

		// Read once here and captured by the support-email listener below, so the email shows the
		// user name as it was when the screen opened.
		String userEmail = mFunctionContainer.GetUserName();

		// /current version name
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			mPackageVersionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		// Both managers come from the shared main object, and this activity is passed as the
		// callback for Facebook task results, which arrive in onSocialMediaTaskComplete.
		mCameraUploadManager = mMainObj.getCameraUploadManager();
		mFacebookManager = mMainObj.getFacebookManager(mContext, this);
		
		// listerners
		btn_get_space.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GaController.trackEvent(GaController.CAT_SETTINGS, GaController.ACT_GET_MORE_SPACE);
				mFunctionContainer.SendPixel(this, null, 602);
				getMoreSpace();
			}

			public void TaskComplete(int returnCode, int taskType, Object obj) {
			}
		});

		btn_unlink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SettingActivity.this);
				builder.setTitle(R.string.setting_btn_unlink)
						.setMessage(R.string.setting_unlink_confirm)
						.setCancelable(false)
						.setPositiveButton(R.string.setting_unlink_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										GaController.trackEvent(GaController.CAT_SETTINGS, GaController.ACT_UNLINK_ACCOUNT);
										// The order matters: account and Facebook sessions end
										// first, then uploads are switched off and stored
										// preferences and main-object state are wiped, and only
										// then does the activity finish with the unlink flag.
										mFunctionContainer.Unlink();
										mFacebookManager.logout();
										mCameraUploadManager.setUploadState(false, false, false);
										clearSharedPreferences();
										mMainObj.clear();
										finishWithUnlinkSignal();
									}
								})
						.setNegativeButton(R.string.setting_unlink_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								}).show();

			}
		});
		
		btn_passcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With a passcode already set, the passcode settings screen opens; otherwise the
				// creation flow starts. The checkbox image itself is refreshed in onResume when
				// either screen returns.
				if (mFunctionContainer.HasPasscode()) {
					Intent intent = new Intent(getBaseContext(),
							PasscodeSettingActivity.class);
					startActivityForResult(intent, PasscodeSettingActivity.REQ_CODE_SETTING_PASSCODE);
				} else {
					GaController.trackEvent(GaController.CAT_SETTINGS, GaController.ACT_PASSCODE_ON);
					Intent intent = new Intent(getBaseContext(),
							PasscodeActivity.class);
					intent.putExtra("action", PasscodeActivity.ACTION_CREATE); // turn on
					startActivityForResult(intent, PasscodeActivity.REQ_CODE_CREATE);
				}
			}
		});

		btn_refer_fd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GaController.trackEvent(GaController.CAT_SETTINGS, GaController.ACT_REFER_FRIEND);
				
				String strSubject = mFunctionContainer.GetFullName() + " "
						+ getString(R.string.refer_email_subject);
				String strContent = getString(R.string.refer_email_content)
						+ mFunctionContainer.GetReferralLink();
				
				// The subject starts with the user's full name and the body ends with the referral
				// link.
				sendEmail(getString(R.string.setting_txt_referFriend) ,strSubject, strContent);
			}
		});
		
		btn_support.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GaController.trackEvent(GaController.CAT_SETTINGS, GaController.ACT_EMAIL_SUPPORT);
				
				Log.d("Email Support", "copy MC.log to external storage");
				// The current log is copied to external storage before the email is built, so the
				// file returned by getEmailSupportFile can be attached.
				String strLogFilePath = mMainObj.getInternalStoragePath() + "/Documents/files/MC.log";
				mMainObj.getExternalStorageObj().CopyFileToExternal(strLogFilePath, "log/MC.log", true);
				
				String msg = "";
				msg += getString(R.string.email_account_email) + " "
						+ userEmail + "\r\n";
				msg += getString(R.string.email_app_version) + " "
						+ mPackageVersionName + "\r\n";
				msg += getString(R.string.email_device) + " "
						+ android.os.Build.MODEL + "\r\n";
				msg += getString(R.string.email_os_version) + " "
						+ android.os.Build.VERSION.RELEASE + "\r\n";

				sendEmail(getString(R.string.setting_txt_emailSupport),
						getString(R.string.email_support_subject), msg,
						getString(R.string.email_support_receiver),
						getEmailSupportFile());
			}
		});

		btn_fd_list.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getBaseContext(),
						InviteFriendsActivity.class);
				intent.putExtra("isFromSetting", true);
				startActivity(intent);
			}
		});

		tv_version.setText(mPackageVersionName);
		tv_userEmail.setText(userEmail);
		
		btn_keepLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// set FunctionCointainer object
				mIsKeepLogin = !mIsKeepLogin;
				mFunctionContainer.SetIsKeepLogin(mIsKeepLogin);
				
				if (mIsKeepLogin) {
					chk_keepLogin.setImageResource(RES_ID_CHKBOX_CHECKED);
				} else {
					chk_keepLogin.setImageResource(RES_ID_CHKBOX);
				}
			}
		});
		
		btn_facebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// With a stored token the social-media screen opens; without one a login starts,
				// and its result arrives in onSocialMediaTaskComplete.
				if (mFacebookManager.hasToken()) {
					Intent social_intent = new Intent(mContext, SocialMediaActivity.class);
					startActivityForResult(social_intent, SocialMediaActivity.REQ_CODE_SETTING_SOCIAL);
				} else {
					mFacebookManager.login(true);
				}
			}
		});

		// holding the version button for at least 10 seconds exports logs
		btn_version.setOnTouchListener(new View.OnTouchListener() {
			// Time of the last ACTION_DOWN, kept per listener so a hold spans the down and up
			// events.
			private long timestart = 0;
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch (e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					this.timestart = System.currentTimeMillis();
					break;
				case MotionEvent.ACTION_UP:
					long now = System.currentTimeMillis();
					// For example, a press at 1000 ms released at 12500 ms gives 11500, which is
					// at least 10000, so the logs are exported; a shorter hold does nothing.
					if ((now - this.timestart) >= 10 * 1000)
						exportLogs();
					break;
				}
				// Returning false leaves the touch unconsumed, so normal button handling still
				// runs.
				return false;
			}
		});

		mIsUploadOnOrg = mCameraUploadManager.isUploadOn();
		mIsDataMode = mCameraUploadManager.isDataMode();
		mIsUploadNewOnly = mCameraUploadManager.isUploadNewOnly();

		// The boxes are filled before any change listener is attached, so loading the stored state
		// does not call setUploadState. The existing-photos box is the inverse of upload-new-only.
		chk_cameraUpload.setChecked(mIsUploadOnOrg);
		chk_cellularData.setChecked(mIsDataMode);
		chk_existingPhotos.setChecked(!mIsUploadNewOnly);
		// Hides or shows the cellular and existing-photos options to match the loaded
		// camera-upload state.
		showCameraUploadOptions();
	
		final View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each row button toggles its own checkbox; toggling also fires the checked-change
				// listener set below, which applies the same state again.
				if (v == btn_cameraUpload) {
					chk_cameraUpload.toggle();
					showCameraUploadOptions();

				} else if (v == btn_cellularData) {
					chk_cellularData.toggle();

				} else if (v == btn_existingPhotos) {
					chk_existingPhotos.toggle();
				}
				
				// The full state of all three boxes is passed each time, with the existing-photos
				// box inverted into upload-new-only.
				mCameraUploadManager.setUploadState(
						chk_cameraUpload.isChecked(),
						chk_cellularData.isChecked(),
						!chk_existingPhotos.isChecked());
				
			}
		};
		btn_cameraUpload.setOnClickListener(clickListener);
		btn_cellularData.setOnClickListener(clickListener);
		btn_existingPhotos.setOnClickListener(clickListener);
		
		final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only the camera-upload box changes which options are visible; the other two
				// boxes just update the stored state.
				if (buttonView == chk_cameraUpload) {
					showCameraUploadOptions();
				}
				
				// if chk_cameraUpload off, stop
				// else, on
				mCameraUploadManager.setUploadState(
						chk_cameraUpload.isChecked(),
						chk_cellularData.isChecked(),
						!chk_existingPhotos.isChecked());
			}
		};
		chk_cameraUpload.setOnCheckedChangeListener(checkedChangeListener);
		chk_cellularData.setOnCheckedChangeListener(checkedChangeListener);
		chk_existingPhotos.setOnCheckedChangeListener(checkedChangeListener);
	}

	/**
	 * The cellular and existing-photos rows are shown only while camera upload is checked; GONE
	 * also removes their space from the layout.
	 */
	private void showCameraUploadOptions() {
		if (chk_cameraUpload.isChecked()) {
			btn_cellularData.setVisibility(View.VISIBLE);
			btn_existingPhotos.setVisibility(View.VISIBLE);
			chk_cellularData.setVisibility(View.VISIBLE);
			chk_existingPhotos.setVisibility(View.VISIBLE);
		} else {
			btn_cellularData.setVisibility(View.GONE);
			btn_existingPhotos.setVisibility(View.GONE);
			chk_cellularData.setVisibility(View.GONE);
			chk_existingPhotos.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		
		// Facebook state is rechecked on every resume, so a login or logout done on another screen
		// shows up here.
		mFacebookManager.onResume(mContext, this);
		setFacebookConnectedOnUiThread(mFacebookManager.hasToken());
		
		// The account-space request passes this activity as listener; its result comes back
		// through TaskComplete, which updates the space label.
		if (mMainObj.isLogined() && mMainObj.isOnline()) {
			mFunctionContainer.UpdateAccInfo(this,
					mMainObj.createJniSpaceObject());			
		}
		
		GaController.trackView(GaController.PV_SETTINGS);
		
		// Rechecked on each resume so the image matches after the passcode screens return.
		if (mFunctionContainer.HasPasscode()) {
			chk_passcodeLock.setImageResource(RES_ID_CHKBOX_CHECKED);
		} else {
			chk_passcodeLock.setImageResource(RES_ID_CHKBOX);
		}
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		
		mFacebookManager.onDestroy(mContext);
		
		// Case one: uploads are on but the service is not running, so it is started.
		if (mCameraUploadManager.isUploadOn() && !mCameraUploadManager.isRunning()) {
			Log.v(TAG, "onDestroy; start camera upload service");
			mCameraUploadManager.start();
			
		} else if (!mCameraUploadManager.isUploadOn() && mCameraUploadManager.isRunning()) {
			Log.v(TAG, "onDestroy; stop camera upload service");
			mCameraUploadManager.clear();
			mCameraUploadManager.clearSharedPreferences();
			
		} else if (mCameraUploadManager.isUploadOn() && (mCameraUploadManager.isUploadNewOnly() != mIsUploadNewOnly)) {
			Log.v(TAG, "onDestroy; isUploadNewOnly changed; isUploadNewOnly=" 
					+ mCameraUploadManager.isUploadNewOnly());
			mCameraUploadManager.resumeAll();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook manager first, so its login flow can finish even for
        // request codes this screen does not handle.
        mFacebookManager.onActivityResult(requestCode, resultCode, data);

        // Only OK results are handled; a canceled result changes nothing here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 ) {
            	// When the child screen reports finish, this screen finishes too with an OK result
            	// and a finish extra.
            	if (data.getBooleanExtra("finish", false)) {
            		McCommon.finishWithExtraFinish(mContext, RESULT_OK, true);
            	}
            } else {
            	// Any other OK result, such as from the social-media screen, is checked for a
            	// logout so the Facebook label returns to the login text.
            	if (data.getBooleanExtra("isLoggedOut", false)) { 
            		mTvFbEmail.setText(R.string.setting_txt_facebook_login); 
            		Log.d(TAG, "mFacebookManager.isLogined()=" + mFacebookManager.isLogined());
            	}
            }
    	}
    }
	
	public void TaskComplete(int returnCode, int taskType, Object obj) {
		Log.v(TAG, "TaskComplete; returnCode=" + returnCode + ", taskType=" + taskType);
		// Only the account-info task is handled; other task types are only logged. The main object
		// is updated first, whatever the return code, so a later read sees the result.
		if (taskType == TaskId.RETRIEVE_ACC_INFO) { // update space infos;
			mMainObj.onRetrieveAcctInfoTaskComplete(returnCode, obj);
			
			// The label is refreshed only on a return code of 0.
			if (returnCode == 0) {
				updateSpaceInfo();
			}
		}
	}
	
	private void updateSpaceInfo() {
		// Posted to the UI thread because the task result may not arrive on it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AccountSpaceObject accountSpaceObject =  mMainObj.getAccountSpaceObject();
				// If no account data is stored yet, the label keeps its previous text.
				if (accountSpaceObject == null) {
					Log.i(TAG, "updateSpace; accountSpaceObject is null");
					return;
				}
				
				Log.d("Space", accountSpaceObject.getSharedSpace() + " " + accountSpaceObject.getNormalSpace() + " " + accountSpaceObject.getTotalSpace());
				// Sizes are multiplied by 1024 as long values before formatting, so large totals
				// do not overflow int arithmetic.
				String used_space = McCommon.getFormattedFileSize(accountSpaceObject.getUsedSpace() * 1024L);
				mTvSpaceUsed.setText(used_space + " of " + 
								McCommon.getFormattedFileSize(accountSpaceObject.getTotalSpace() * 1024L));

				// The used-space text turns red while the account is over its limit and uses the
				// normal text color otherwise.
				if (accountSpaceObject.isExcceedLimit()) {
					mTvSpaceUsed.setTextColor(Color.RED);
				} else {
					mTvSpaceUsed.setTextColor(getResources().getColor(R.color.login_text_welcome_color));
				}				
			}
		});
	}
	
	private void getMoreSpace() {
		Intent url_screen = new Intent(getBaseContext(), UrlActivity.class);
		url_screen.putExtra("url", mFunctionContainer.GetPaymentURL());
		// Passes the payment URL along with an MCJs flag set to true for UrlActivity.
		url_screen.putExtra("MCJs", true);
		startActivity(url_screen);
	}
	
	private void finishWithUnlinkSignal() {
		Intent intent = new Intent();
		// The caller reads this isUnlink extra on the OK result to learn the account was unlinked.
		intent.putExtra("isUnlink", true);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void exportLogs() {
		Log.d(TAG, "ExportLogs");
		ExternalStorage external = mMainObj.getExternalStorageObj();
		String subDir = "/garrivex/Log";
		
		// The folder is created under the app's external files directory, so info.txt can be
		// written into it below.
		File folder = new File(getExternalFilesDir(null).getPath() + subDir);
		if (!folder.exists())
			folder.mkdirs();
		String folderPath = folder.getPath();
		
		Log.d(TAG, "DB Paths: " + mMainObj.getInternalStoragePath() + "/Documents/MC.db");
		Log.d(TAG, "DB External Paths: " + folderPath + "/MC.db");
		// The database and both log files are copied with the same sub-path, each call given true
		// as its last argument.
		external.CopyFileToExternal(mMainObj.getInternalStoragePath() + "/Documents/MC.db", subDir + "/MC.db", true);
		
		Log.d(TAG, "log Paths: " + mMainObj.getInternalStoragePath() + "/Documents/files/MC.log");
		Log.d(TAG, "log External Paths: " + folderPath + "/MC.log");
		external.CopyFileToExternal(mMainObj.getInternalStoragePath() + "/Documents/files/MC.log", subDir + "/MC.log", true);
		external.CopyFileToExternal(mMainObj.getInternalStoragePath() + "/Documents/files/lc.log", subDir + "/lc.log", true);
		
		// write info.txt
		try {
			File infoFile = new File(folderPath + "/info.txt");
			FileWriter infoWriter = new FileWriter(infoFile);
			BufferedWriter out = new BufferedWriter(infoWriter);

			String strPackageVersion = "";
			int nPackageRevision = 0;
			// If the package lookup fails, the file still gets written with an empty version and a
			// revision of 0.
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(mMainObj.getPackageName(), 0);
				strPackageVersion = pInfo.versionName;
				nPackageRevision = pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException ex) {
				Log.e(TAG, "PackageInfo: " + ex.getMessage());
			}
			
			out.write("Date Created: " + new Date() + "\n");
			out.write("====================================================\n");
			out.write("Package Version: " + strPackageVersion + "\n");
			out.write("Package Revision: " + nPackageRevision + "\n");
			out.write("---------------------------------------------------\n");
			out.write("Android OS: " + android.os.Build.VERSION.RELEASE + "\n");
			out.write("Manufacturer: " + android.os.Build.MANUFACTURER + "\n");
			out.write("Device Model: " + android.os.Build.MODEL + "\n");
			out.write("====================================================\n");
			out.close();
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "WriteInfoFile: " + ex.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "WriteInfoFile: " + e.getMessage());
		}

		Log.d(TAG, "Done.");
	}
	
	/**
	 * Wraps the label change in runOnUiThread so it can be called from callbacks that may run on
	 * any thread.
	 */
	public void setFacebookConnectedOnUiThread(final boolean isConnected) {
	
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (isConnected) {
					mTvFbEmail.setText(R.string.setting_txt_facebook_connected);
				} else {
					mTvFbEmail.setText(R.string.setting_txt_facebook_login);
				}				
			}			
		});
	}

	@Override
	public void onSocialMediaTaskComplete(int taskType, final int returnCode,
			String response, Object obj) {
		Log.i(TAG, "onSocialMediaTaskComplete start; taskType=" 
				+ String.valueOf(taskType) + ", returnCode=" + String.valueOf(returnCode));
		
		// Only login and logout change the label; a failed login shows a toast just for a network
		// error and otherwise only logs.
		if (taskType == SocialMediaManager.TASK_GET_USER_INFO) {
			// nothing to do for this task type
		} else if (taskType == SocialMediaManager.TASK_LOGIN) {
			if (returnCode == SocialMediaManager.TASK_RESULT_SUCCESS) {
				// completed
				Log.d(TAG, "onSocialMediaTaskComplete; TASK_LOGIN success");
				setFacebookConnectedOnUiThread(true);
			} else {
				Log.d(TAG, "onSocialMediaTaskComplete ; TASK_LOGIN fail");
				if (returnCode == SocialMediaManager.TASK_RESULT_NETWORK_ERROR) {		
					McCommon.showToast(mContext, "No network");
				}
			}
		} else if (taskType == SocialMediaManager.TASK_LOGOUT) {
			setFacebookConnectedOnUiThread(false);
			Log.d(TAG, "onSocialMediaTaskComplete; TASK_LOGOUT; " + obj);
		} else {
			Log.w(TAG, "onSocialMediaTaskComplete; unknown task; ");
		}
	}
	
	/* clear the default shared preferences */
	public void clearSharedPreferences() {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.clear();
		editor.commit();
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}	
}
