/*
 * Declares integer ids for the program's tasks, from file transfers, favourites and sharing to
 * login and Facebook actions. UNKNOWN is -1 and the rest are distinct values from 0 to 41, with 5
 * and 7 not assigned.
 */
package com.garrivex.android;

/**
 * As static final int constants set from literals, these are inlined into the classes that use
 * them at compile time, so a changed value reaches only the classes that are recompiled.
 */
public class TaskId {
	public final static int UNKNOWN = -1;

	public final static int DOWNLOAD_FILE	= 0;
	public final static int NAVIGATE_FOLDER	= 1;
	public final static int UPLOAD_FILE = 2;

	public final static int DELETE_FILE	= 3;
	public final static int MARK_FAVOURITE	= 4;
	

	/**
	 * SocialMediaManager.TASK_LOGIN is 1, not 6; the two id sets overlap in value, so an id from
	 * one must not be compared against the other.
	 */
	public final static int LOGIN = 6;

	public final static int UNLINK = 8;
	public final static int SYNC_FAVOURITE = 9;
	
	
    public final static int RETRIEVE_ACC_INFO = 10;
    public final static int SEARCH_FILE = 11;
    public final static int CREATE_FOLDER = 12;
    
    public final static int UNMARK_FAVOURITE = 13;
    
    public final static int SIGN_UP = 14;
    public final static int UPDATE_FILE = 15;
    public final static int VALIDATE_PENDDING_TRANSACTIONS = 16;
    public final static int VALIDATE_TRANSACTION = 17;

    public final static int GET_PRODUCT_ID = 18;
    public final static int SEND_PIXEL = 19;
    
    
    public final static int NEW_FILE = 20;
    public final static int EDIT_FILE = 21;
    public final static int MOVE = 22;
    public final static int RENAME = 23;
    public final static int GET_SHAREABLE_LINK = 24;
	public final static int DELETE_SHAREABLE_LINK = 25;
    public final static int GET_SHARING_LIST = 26;
    public final static int ACCEPT_SHARING = 27;
    public final static int DECLINE_SHARING = 28;
    public final static int GET_SHAREABLE_LIST = 29;
    public final static int UPLOAD_MULTIPLE_FILES = 30;
    public final static int REMOVE_RECENT_UPLOAD  = 31;
    public final static int DATA_PATCH  = 32;
    public final static int GET_PRIVATE_NS_ID	= 33;
    
    public final static int SYNC_SINGLE_FILE	= 34;
    public final static int GET_NOTIFICATION = 35;
    
    public final static int PRELOAD_IMAGE = 36;
    /**
     * These Facebook ids are separate from SocialMediaManager's TASK_* values, which use 1 to 4
     * for other meanings.
     */
    public final static int FACEBOOK_LINK		= 37;
    public final static int FACEBOOK_GET_FRIEND_LIST	= 38;
    public final static int FACEBOOK_INVITE_FRIEND		= 39;
    public final static int CHECK_VIDEO_STATUS		= 40;
    public final static int SEND_OPENUDID = 41;
}
