/*
 * Holds two string tables, shared folders and pending invitations, plus a local-only flag; each
 * table is rows of strings whose columns are named by its own index constants.
 */
package com.garrivex.android.data;

public class SharingListSource {

	public static final int SHARED_INDEX_FOLDERNAME = 0;
	public static final int SHARED_INDEX_FULLPATH = 1;
	public static final int SHARED_INDEX_SPACE = 2;
	public static final int SHARED_INDEX_MODIFY_TS = 3;
	public static final int SHARED_INDEX_NSID = 4;
	public static final int SHARED_INDEX_TYPE = 5;
	
	/**
	 * Invite columns reuse positions 0 to 5, so SHARED_ and INVITE_ constants must each index only
	 * their own table.
	 */
	public static final int INVITE_INDEX_FOLDERNAME = 0;
	public static final int INVITE_INDEX_INVITER_NAME = 1;
	public static final int INVITE_INDEX_MESSAGE = 2;
	public static final int INVITE_INDEX_SHARING_ID = 3;
	public static final int INVITE_INDEX_NSID = 4;
	public static final int INVITE_INDEX_TIMESTAMP = 5;
	
	/**
	 * Both lists stay null until set.
	 */
	private String[][] sharedList = null;
	private String[][] inviteList = null;
	private boolean isLocalOnly = false;

	public void SetSharedInfo(String[][] info) {
		sharedList = info;
	}

	public String[][] GetSharedInfo() {
		return sharedList;
	}

	public void SetInviteInfo(String[][] info) {
		inviteList = info;
	}

	public String[][] GetInviteInfo() {
		return inviteList;
	}
	
	public boolean isLocalOnly() {
		return isLocalOnly;
	}

	public void SetLocalOnly(boolean isLocalOnly) {
		this.isLocalOnly = isLocalOnly;
	}
}
