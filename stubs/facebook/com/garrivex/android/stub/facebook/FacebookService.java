/*
 * Stand-in for the Facebook SDK and Graph services the app signs in with (login, "me", app
 * requests, install ping, profile pictures), which cannot be had here. It signs in one user per
 * device, the one named by "user_id" (made at the first sign-in), and keeps its state in its own
 * SharedPreferences file "facebook_stand_in". Who is whose friend is Facebook's graph as the cloud
 * service's stand-in keeps it (POST /api/facebook/user there).
 */
package com.garrivex.android.stub.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Random;
import java.util.UUID;

public class FacebookService {
	private static final String PREFS_NAME = "facebook_stand_in";
	/**
	 * Tokens last 60 days, as long-lived Facebook tokens do.
	 */
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
	private static final int PICTURE_SIZE = 50;

	private final SharedPreferences mPrefs;
	private final String mAppId;

	public FacebookService(Context context, String appId) {
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mAppId = appId;
	}

	/**
	 * Signs in this device's user (made on first use) with the given permissions and returns a
	 * new access token, valid until getExpires().
	 */
	public String authorize(String[] permissions) {
		String userId = mPrefs.getString("user_id", "");
		if (userId.length() == 0) {
			userId = String.valueOf(100000000000000L + (new Random().nextLong() >>> 1) % 900000000000000L);
		}
		String token = "EAA" + UUID.randomUUID().toString().replace("-", "");
		StringBuilder granted = new StringBuilder();
		for (String permission : permissions) {
			granted.append(granted.length() == 0 ? "" : ",").append(permission);
		}
		mPrefs.edit()
				.putString("user_id", userId)
				.putString("token", token)
				.putLong("expires", System.currentTimeMillis() + TOKEN_LIFETIME_MS)
				.putString("permissions", granted.toString())
				.commit();
		return token;
	}

	public long getExpires() {
		return mPrefs.getLong("expires", 0);
	}

	/**
	 * Graph "me": {id, name, email} of the signed-in user, or null when the token is not the
	 * current one or has expired.
	 */
	public String[] me(String token) {
		if (!isValid(token)) {
			return null;
		}
		String userId = mPrefs.getString("user_id", "");
		return new String[] { userId, "Facebook User " + userId.substring(userId.length() - 4),
				"fb" + userId + "@facebook.example" };
	}

	/**
	 * App request dialog: records a request sent to the user id in "to" and returns its id, or
	 * null when the token is not valid. Requests are kept as "request_<id>" = "to\ttitle\tmessage".
	 */
	public String appRequest(String token, String title, String message, String to) {
		if (!isValid(token)) {
			return null;
		}
		String requestId = String.valueOf(System.currentTimeMillis());
		mPrefs.edit().putString("request_" + requestId, to + "\t" + title + "\t" + message).commit();
		return requestId;
	}

	/**
	 * Install ping for the app id, recorded once per install as "install_<app id>" = time (ms).
	 */
	public void publishInstall() {
		if (!mPrefs.contains("install_" + mAppId)) {
			mPrefs.edit().putLong("install_" + mAppId, System.currentTimeMillis()).commit();
		}
	}

	/**
	 * Ends the session of the token; other tokens are left alone.
	 */
	public void logout(String token) {
		if (token.equals(mPrefs.getString("token", ""))) {
			mPrefs.edit().remove("token").remove("expires").commit();
		}
	}

	/**
	 * Profile picture of a user: a square in a colour made from the user id.
	 */
	public static Bitmap getProfilePicture(String userId) {
		int hash = userId.hashCode();
		Bitmap picture = Bitmap.createBitmap(PICTURE_SIZE, PICTURE_SIZE, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f)));
		return picture;
	}

	private boolean isValid(String token) {
		return token.length() > 0 && token.equals(mPrefs.getString("token", ""))
				&& System.currentTimeMillis() < getExpires();
	}
}
