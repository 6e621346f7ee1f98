package com.garrivex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garrivex.android.core.CoreJni;

/**
 * Signs in with Facebook, then into the cloud account of that Facebook user (created on first
 * use). On success it returns RESULT_OK with finish=true, and Main is logged in.
 */
public class FacebookLoginActivity extends Activity implements ISocialMediaCB {
	private static final String TAG = "FacebookLoginActivity";

	private Main mMainObj;
	private CoreJni mFunctionContainer;
	private FacebookManager mFacebookManager;
	private Context mContext = this;

	private LinearLayout mLoginLayout;
	private LinearLayout mLoadingLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_login_layout);

		mMainObj = (Main) getApplication();
		mFunctionContainer = mMainObj.getFunctionContainer();
		mFacebookManager = mMainObj.getFacebookManager(mContext, this);

		mLoginLayout = (LinearLayout) findViewById(R.id.llLogin);
		mLoadingLayout = (LinearLayout) findViewById(R.id.llLoading);
		Button loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});

		// The user already chose Facebook on the previous screen, so sign-in starts at once; the
		// button is there to try again.
		signIn();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFacebookManager.onResume(mContext, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mFacebookManager.onDestroy(mContext);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFacebookManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A valid Facebook session goes straight to the user info, otherwise Facebook login comes
	 * first.
	 */
	private void signIn() {
		showLoading(true);
		if (mFacebookManager.isLogined()) {
			mFacebookManager.getUserInfo();
		} else {
			mFacebookManager.login();
		}
	}

	private void showLoading(boolean isLoading) {
		mLoadingLayout.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		mLoginLayout.setVisibility(isLoading ? View.GONE : View.VISIBLE);
	}

	/**
	 * Runs on the UI thread. Login leads to the user info, and the user info to the cloud
	 * sign-in, whose result comes to TaskComplete as task 14.
	 */
	@Override
	public void onSocialMediaTaskComplete(int taskType, int returnCode, String response, Object obj) {
		Log.i(TAG, "onSocialMediaTaskComplete; taskType=" + taskType + ", returnCode=" + returnCode);

		if (taskType == SocialMediaManager.TASK_LOGIN) {
			if (returnCode == SocialMediaManager.TASK_RESULT_SUCCESS) {
				mFacebookManager.getUserInfo();
			} else {
				showLoading(false);
				if (returnCode == SocialMediaManager.TASK_RESULT_NETWORK_ERROR) {
					McCommon.showToast(mContext, "No network");
				}
			}
		} else if (taskType == SocialMediaManager.TASK_GET_USER_INFO) {
			if (returnCode == SocialMediaManager.TASK_RESULT_SUCCESS) {
				SocialMediaUser user = mFacebookManager.getSocialMediaUser();
				mFunctionContainer.SignUp(this, new String(), user.getEmail(), "", user.getName(), "",
						SocialMediaManager.TYPE_FACEBOOK, user.getId(), mFacebookManager.getAccesstoken());
			} else if (returnCode == SocialMediaManager.TASK_RESULT_NOT_AUTH_ERROR) {
				// The stored session was refused, so sign in to Facebook again.
				mFacebookManager.login();
			} else {
				showLoading(false);
				McCommon.showToast(mContext, "Fail to get Facebook account");
			}
		}
	}

	/**
	 * Core result of the Facebook sign-in (task 14); may arrive off the UI thread.
	 */
	public void TaskComplete(final int returnCode, final int taskType, final Object obj) {
		Log.d(TAG, "TaskComplete; returnCode=" + returnCode + ", taskType=" + taskType);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (taskType == TaskId.SIGN_UP) {
					if (returnCode == 0) {
						mMainObj.onLoginSuccess();
						Intent intent = McCommon.getFinishIntentWithExtraFinish(mContext, RESULT_OK, true);
						setResult(RESULT_OK, intent);
						finish();
					} else {
						showLoading(false);
						McToast.makeText(returnCode, mContext, "Facebook login failed", Toast.LENGTH_SHORT).show();
					}
				} else {
					Log.w(TAG, "Unhandled Task complete: Task Type:" + taskType + ", Return Code: " + returnCode);
				}
			}
		});
	}
}
