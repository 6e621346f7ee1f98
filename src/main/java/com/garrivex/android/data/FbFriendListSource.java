/*
 * Holds a Facebook friend table as rows of strings, with the FB_FRIEND_INDEX constants naming
 * column positions 0 to 6.
 */
package com.garrivex.android.data;

public class FbFriendListSource {
	
	public static final int FB_FRIEND_INDEX_FBID = 0;
	public static final int FB_FRIEND_INDEX_MCID = 1;
	public static final int FB_FRIEND_INDEX_NAME = 2;
	public static final int FB_FRIEND_INDEX_AVATARURL = 3;
	public static final int FB_FRIEND_INDEX_TYPE = 4;
	public static final int FB_FRIEND_INDEX_ISINVITED = 5;
	public static final int FB_FRIEND_INDEX_ID = 6;

	
	private String[][] fbFriendList = null;

	/**
	 * Stores the caller's array reference itself, so later changes to it show through.
	 */
	public void SetFriendListInfo(String[][] info ) {
		fbFriendList = info;
	}

	public String[][] GetSFriendListInfo() {
		return fbFriendList;
	}
}
