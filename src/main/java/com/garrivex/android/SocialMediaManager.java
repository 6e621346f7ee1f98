/*
 * Base for social network managers, holding preferences from the Main object and weak references
 * to the current Context and result callback. Subclasses report to that callback using the TASK_*
 * task ids and TASK_RESULT_* codes declared here. setContext, also reached through onResume, must
 * run before getContext or getISocialMediaCB, since only it assigns the references those methods
 * read.
 */
package com.garrivex.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

public abstract class SocialMediaManager {
	private static final String TAG = "SocialMediaManager";
	
	protected SharedPreferences mPrefs;
    protected SharedPreferences.Editor mEditor;
	/**
	 * Static, so each constructor call replaces it for every manager instance.
	 */
	protected static Main mMainObj;

	protected SocialMediaUser mSocialMediaUser;

	public static final int TYPE_NO = 0;
	public final static int TYPE_FACEBOOK = 1;
	public final static int TYPE_TWITTER = 2;
	
	protected int mRetryOnErrorCnt = 0;

	// From SocialMediaManager to Activity
	public static final int TASK_LOGIN = 1;
	public static final int TASK_LOGOUT = 2;
	public static final int TASK_GET_USER_INFO = 3;
	public static final int TASK_APP_REQUESTS = 4;

	// Facebook Call back reason
	public final static int TASK_RESULT_CANCEL = -1;
	/**
	 * Success is 0, warning is 1 and cancel is -1, while errors are negative and grouped by
	 * hundreds, -101 to -104 and -201 to -203.
	 */
	public final static int TASK_RESULT_SUCCESS = 0;
	public final static int TASK_RESULT_WARNING = 1;
	public final static int TASK_RESULT_ERROR = -101;
	public final static int TASK_RESULT_NOT_AUTH_ERROR = -103;
	public final static int TASK_RESULT_DIALOG_ERROR = -102;
	public final static int TASK_RESULT_NETWORK_ERROR = -104;
	public final static int TASK_RESULT_IO_EXCEPTION = -201;
	public final static int TASK_RESULT_FILE_NOT_FOUND_EXCEPTION = -202; 
	public final static int TASK_RESULT_MALFORMED_URL_EXCEPTION = -203;
	
	// Weak references to avoid leaking the context
    private WeakReference<Context> mWeakContext;
    private WeakReference<ISocialMediaCB> mWeakISocialMediaCB;
    

	public SocialMediaManager(Main mainObj) {
		Log.v(TAG, "SocialMediaManager create");
		mMainObj = mainObj;
		mPrefs = mMainObj.getPrefs();
        mEditor = mMainObj.getPrefsEdit();
	}
	
	public void setContext(Context c, ISocialMediaCB cb) {
        // Weak references let the context and callback be garbage collected while this manager
        // outlives them; each call replaces both.
        mWeakContext = new WeakReference<Context>(c);
        mWeakISocialMediaCB = new WeakReference<ISocialMediaCB>(cb);
    }
	
	protected void onResume(Context c, ISocialMediaCB cb) {
        setContext(c, cb);
    }
	
	protected Context getContext() {
	    Context c = mWeakContext.get();
	    
	    // A null means the referenced object was collected; it is still returned after logging, so
	    // callers must check for null.
	    if(c == null) {
	        Log.e(TAG, "getContext error; mWeakContext.get() is null");
	    }
	    return c;
	}
	

    protected ISocialMediaCB getISocialMediaCB() {
        ISocialMediaCB m = mWeakISocialMediaCB.get();
        
        // Same rule as getContext: a collected callback yields null, which the caller must handle.
        if(m == null) {
            Log.e(TAG, "getISocialMediaCB error; mWeakISocialMediaCB.get() is null");
        }
        return m;
    }
}
