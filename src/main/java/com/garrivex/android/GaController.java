/*
 * Defines the page-view paths, event categories, actions and labels sent to Google Analytics, and
 * sends views and events through one shared static Tracker. init must run first, because every
 * later call reads the tracker it stores. trackView catches and logs any exception, while
 * trackEvent passes tracker failures on to the caller. The shorter trackEvent overloads fill in
 * defaults and call the four-argument form.
 */
package com.garrivex.android;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

public class GaController 
{
	private static final String TAG = "GaController";
	
	/**
	 * Shared by every tracking call. It is null until init runs, and a later init call replaces
	 * it.
	 */
	private static Tracker mTracker;
	
	/**
	 * Every page-view path is this prefix plus an optional section and a page name, so
	 * PV_TUTORIAL_1 becomes "/Android/Tutorial/Page-1".
	 */
	private static final String PAGE_VIEW_PREFIX = "/Android/";
	private final static String PV_TUTORIAL = "Tutorial/";
	private final static String PV_CAMERA_UPLOAD = "Camera-Upload/";
	
	//	Page View
	public static final String PV_TUTORIAL_1		= PAGE_VIEW_PREFIX + PV_TUTORIAL + "Page-1";
	public static final String PV_TUTORIAL_2		= PAGE_VIEW_PREFIX + PV_TUTORIAL + "Page-2";
	public static final String PV_TUTORIAL_3		= PAGE_VIEW_PREFIX + PV_TUTORIAL + "Page-3";
	public static final String PV_TUTORIAL_4		= PAGE_VIEW_PREFIX + PV_TUTORIAL + "Page-4";
	public static final String PV_TUTORIAL_5		= PAGE_VIEW_PREFIX + PV_TUTORIAL + "Page-5";
	
	public static final String PV_HOME				= PAGE_VIEW_PREFIX + "Home Screen";
	public static final String PV_FAVORITES			= PAGE_VIEW_PREFIX + "Favorites";
	public static final String PV_SETTINGS			= PAGE_VIEW_PREFIX + "Settings";
	public static final String PV_FILELIST			= PAGE_VIEW_PREFIX + "FileList";
	public static final String PV_SHAREABLE_LINKS	= PAGE_VIEW_PREFIX + "Share/Shareable-link";
	public static final String PV_SHARE_FOLDERS		= PAGE_VIEW_PREFIX + "Share/Share-folder";
	public static final String PV_UPLOAD			= PAGE_VIEW_PREFIX + "Upload";
	public static final String PV_GRID_VIEW			= PAGE_VIEW_PREFIX + "GridView";
	public static final String PV_SIGNUP			= PAGE_VIEW_PREFIX + "Signup";
	
	//	Camera Upload
	public static final String PV_CU_CAMERA_UPLOADS	= PAGE_VIEW_PREFIX + PV_CAMERA_UPLOAD + "Camera-Uploads";
	public static final String PV_CU_WELCOME		= PAGE_VIEW_PREFIX + PV_CAMERA_UPLOAD + "Welcome";
	public static final String PV_CU_SETTING		= PAGE_VIEW_PREFIX + PV_CAMERA_UPLOAD + "Settings";

	//  Category
	public static final String CAT_FILELIST			= "FileList";
	public static final String CAT_GALLERY			= "Gallery";
	public static final String CAT_INDEX			= "Index";
	public static final String CAT_SETTINGS			= "Settings";
	public static final String CAT_SHARE			= "Share";
	public static final String CAT_UPLOAD			= "Upload";
	/**
	 * Joins to "Camera-Upload", the same text as the camera upload page section but with no
	 * trailing slash.
	 */
	public static final String CAT_CAMERA_UPLOAD	= "Camera" + "-Upload";

	//	Action
	public static final String ACT_DOWNLOAD			= "Download";
	public static final String ACT_REFER_FRIEND		= "Refer a Friend";
	public static final String ACT_GET_MORE_SPACE	= "Get More Space";
	public static final String ACT_OPEN_WITH		= "Open With";
	public static final String ACT_SHOW_TUTORIAL	= "Show Tutorial";
	public static final String ACT_OTHER_FILES		= "Other Files";
	public static final String ACT_EMAIL_SUPPORT	= "Email Support";
	public static final String ACT_PHOTOS			= "Photos";
	public static final String ACT_CAMERA			= "Camera";
	public static final String ACT_NEW_TEXT			= "New Text";
	public static final String ACT_UNLINK_ACCOUNT	= "Unlink Account";
	public static final String ACT_SHARE_LINK		= "Share Link";
	public static final String ACT_ADD_FAV			= "Add Favorites";
	public static final String ACT_REMOVE_FAV		= "Remove Favorites";
	public static final String ACT_CREATE_ACCOUNT	= "Create Account";
	public static final String ACT_LOGIN			= "Login";
	public static final String ACT_LIBRARY			= "Library";
	public static final String ACT_START_EDIT		= "Start Edit";
	public static final String ACT_ACCPET			= "Accept";
	public static final String ACT_DECLINE			= "Decline";
	public static final String ACT_PASSCODE_ON		= "On passcode";			// Turn On Passcode
	public static final String ACT_PASSCODE_OFF		= "Remove passcode";		// Remove Passcode
	public static final String ACT_PASSCODE_EDIT	= "Edit passcode";			// Edit Passcode
	public static final String ACT_CU_STRAT			= "Start";
	public static final String ACT_CU_UPLOAD_START	= "Upload-Start";
	public static final String ACT_CU_CANCEL		= "Cancel";
	public static final String ACT_CU_WELCOME_STRAT	= "Welcome-Start";
	public static final String ACT_REMOVE_LINK		= "Remove Link";
	
	//	Label
	public static final String 	LABEL_EDIT			= "Edit";
	public static final String 	LABEL_FILE_ACTION	= "File Action";

	// Init
	public static void init(Context context, String gaUA)
	{
		Log.d(TAG, "init; trackingId=" + gaUA);
		
		// getInstance returns the library's shared instance, and getTracker gives the tracker for
		// the given tracking id.
		GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
		mTracker = ga.getTracker(gaUA);
	}

	public static Tracker getTracker()
	{
		return mTracker;
	}
	
	public static void trackView(String screen)
	{
		try
		{
			Log.d(TAG, "trackView - " + screen);
			// Any exception here, including one from a tracker that was never set, is logged and
			// not rethrown, so screen tracking never interrupts the caller.
			mTracker.trackView(screen);
		}
		catch (Exception exp)
		{
			Log.e(TAG, "trackView error; " + exp.getMessage());
		}
	}
	
	
	public static void trackEvent(String category, String action, String label, Long value)
	{
		Log.d(TAG, "trackEvent; category=" + category + ", action=" + action + ", label=" + label + ", value=" + value);
		// There is no try block here, so an exception from the tracker, or a null tracker before
		// init, reaches the caller.
		mTracker.trackEvent(category, action, label, value);
	}

	public static void trackEvent(String category, String action, String label)
	{
		// Sets the value to 0, so trackEvent(CAT_SHARE, ACT_SHARE_LINK, LABEL_EDIT) reports value
		// 0.
		trackEvent(category, action, label, 0L);
	}

	public static void trackEvent(String category, String action)
	{
		// Sets the label to an empty string, then the value to 0 through the three-argument
		// overload.
		trackEvent(category, action, "");
	}
}
