package com.garrivex.android;

/**
 * The signed-in social network user, as the network's "me" call describes it.
 */
public class SocialMediaUser {
	private String mId;
	private String mName;
	private String mEmail;

	public SocialMediaUser(String id, String name, String email) {
		mId = id;
		mName = name;
		mEmail = email;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getEmail() {
		return mEmail;
	}
}
