package com.garrivex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garrivex.android.stub.facebook.FacebookService;

/**
 * Facebook sign-in, user info and app requests for the current screen. The access token and its
 * expiry are kept in Main's preferences. Every result reaches the bound ISocialMediaCB later, on
 * the UI thread, as (task type, return code, response, object).
 */
public class FacebookManager extends SocialMediaManager {
	private static final String TAG = "FacebookManager";

	private static final String PREF_TOKEN = "FacebookManager__token";
	private static final String PREF_EXPIRES = "FacebookManager__expires";

	private FacebookService mFacebook;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public FacebookManager(Main mainObj) {
		super(mainObj);
		mFacebook = new FacebookService(mainObj, mainObj.getFbAppId());
	}

	/**
	 * Tells Facebook the app was installed; Facebook records it once per install.
	 */
	public void publishInstall() {
		mFacebook.publishInstall();
	}

	/**
	 * Drops the screen's context and callback, unless another screen has bound itself since.
	 */
	public void onDestroy(Context c) {
		if (getContext() == c) {
			setContext(null, null);
		}
	}

	/**
	 * Sign-in here completes without an authorization screen, so no result comes back for it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG, "onActivityResult; requestCode=" + requestCode + ", resultCode=" + resultCode);
	}

	public boolean hasToken() {
		return getAccesstoken().length() > 0;
	}

	/**
	 * True while a token is stored and has not expired.
	 */
	public boolean isLogined() {
		return hasToken() && mPrefs.getLong(PREF_EXPIRES, 0) > System.currentTimeMillis();
	}

	public void login() {
		login(true);
	}

	/**
	 * Reports TASK_LOGIN: success at once with a valid session, otherwise after signing in with
	 * the app's permissions. Without allowLoginUI only a valid session succeeds, anything else is
	 * TASK_RESULT_CANCEL.
	 */
	public void login(boolean allowLoginUI) {
		if (isLogined()) {
			postResult(TASK_LOGIN, TASK_RESULT_SUCCESS, null);
		} else if (!allowLoginUI) {
			postResult(TASK_LOGIN, TASK_RESULT_CANCEL, null);
		} else if (!mMainObj.isOnline()) {
			postResult(TASK_LOGIN, TASK_RESULT_NETWORK_ERROR, null);
		} else {
			String token = mFacebook.authorize(mMainObj.getFbPermissions());
			mEditor.putString(PREF_TOKEN, token);
			mEditor.putLong(PREF_EXPIRES, mFacebook.getExpires());
			mEditor.commit();
			postResult(TASK_LOGIN, TASK_RESULT_SUCCESS, null);
		}
	}

	/**
	 * Forgets the token and user, then reports TASK_LOGOUT.
	 */
	public void logout() {
		mFacebook.logout(getAccesstoken());
		clearToken();
		mSocialMediaUser = null;
		postResult(TASK_LOGOUT, TASK_RESULT_SUCCESS, null);
	}

	/**
	 * A token Facebook refuses is dropped, so the next login signs in again.
	 */
	private void clearToken() {
		mEditor.remove(PREF_TOKEN);
		mEditor.remove(PREF_EXPIRES);
		mEditor.commit();
	}

	/**
	 * Asks Facebook for "me" and keeps it as the SocialMediaUser. Reports TASK_GET_USER_INFO:
	 * TASK_RESULT_NOT_AUTH_ERROR when the token is missing, expired or refused.
	 */
	public void getUserInfo() {
		if (!isLogined()) {
			postResult(TASK_GET_USER_INFO, TASK_RESULT_NOT_AUTH_ERROR, null);
			return;
		}
		if (!mMainObj.isOnline()) {
			postResult(TASK_GET_USER_INFO, TASK_RESULT_NETWORK_ERROR, null);
			return;
		}
		String[] me = mFacebook.me(getAccesstoken());
		if (me == null) {
			clearToken();
			postResult(TASK_GET_USER_INFO, TASK_RESULT_NOT_AUTH_ERROR, null);
		} else {
			mSocialMediaUser = new SocialMediaUser(me[0], me[1], me[2]);
			postResult(TASK_GET_USER_INFO, TASK_RESULT_SUCCESS, null);
		}
	}

	public SocialMediaUser getSocialMediaUser() {
		return mSocialMediaUser;
	}

	/**
	 * The stored access token, "" when there is none.
	 */
	public String getAccesstoken() {
		return mPrefs.getString(PREF_TOKEN, "");
	}

	/**
	 * Sends an app request with the bundle's "title", "message" and "to" (a Facebook user id).
	 * Reports TASK_APP_REQUESTS with the request id as response.
	 */
	public void appRequests(Bundle params) {
		if (!mMainObj.isOnline()) {
			postResult(TASK_APP_REQUESTS, TASK_RESULT_NETWORK_ERROR, null);
			return;
		}
		String requestId = mFacebook.appRequest(getAccesstoken(), params.getString("title"),
				params.getString("message"), params.getString("to"));
		if (requestId == null) {
			clearToken();
			postResult(TASK_APP_REQUESTS, TASK_RESULT_NOT_AUTH_ERROR, null);
		} else {
			postResult(TASK_APP_REQUESTS, TASK_RESULT_SUCCESS, requestId);
		}
	}

	/**
	 * Posted, so no result arrives inside the call that asked for it. The callback bound when the
	 * result is delivered gets it.
	 */
	private void postResult(final int taskType, final int returnCode, final String response) {
		Log.d(TAG, "postResult; taskType=" + taskType + ", returnCode=" + returnCode);
		mHandler.post(new Runnable() {
			public void run() {
				ISocialMediaCB cb = getISocialMediaCB();
				if (cb != null) {
					cb.onSocialMediaTaskComplete(taskType, returnCode, response, null);
				}
			}
		});
	}
}
