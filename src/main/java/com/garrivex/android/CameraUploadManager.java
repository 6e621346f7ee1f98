/*
 * Tracks the camera upload feature: it starts and stops the upload service, keeps the on,
 * data-mode and new-only settings in step with the native core, and holds a bit mask of reasons
 * the upload must wait. The service hands itself back through setCameraUploadService, which moves
 * the status from starting to started. resume, wakeUp and scanMedia reach the service only while
 * that reference is set. Pausing on the config bit stores an indexing-or-uploading marker in
 * shared preferences, and loadPref reads it back when the service starts, so a user pause outlives
 * a restart.
 */
package com.garrivex.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garrivex.android.Service.CameraUploadService;
import com.garrivex.android.core.CoreJni;

import java.util.Date;

public class CameraUploadManager {
	// bit indices of the upload setting
	public static final int BIT_DATA_WIFI = 1; // data mode or wifi mode
	public static final int BIT_ON_OFF = 0; // on or off
	/**
	 * Index of the new-only flag; setUploadState writes the three flags as bit values 1, 2 and 4,
	 * so a stored state of 5 means on, data mode off, new files only.
	 */
	public static final int BIT_NEW_ALL = 2;
	
	private CameraUploadService mCameraUploadService;
	/**
	 * Service lifecycle values; STOPPED is 0, so a fresh manager starts out stopped.
	 */
	public static final int CUS_STATUS_STOPPED = 0;
	public static final int CUS_STATUS_STARTED = 1;
	public static final int CUS_STATUS_STOPING = 2;
	public static final int CUS_STATUS_STARTING = 3;
	
	// camera upload service status (CUS_STATUS_*)
	private int mCameraUploadServiceStatus; 
	
	/**
	 * One flag per BIT_* index, filled from the core by updateUploadStateFromDb or written by
	 * setUploadState; all false until one of those runs.
	 */
	private boolean[] mUploadSetting = new boolean[3];
	
	private static final String LOG_TAG = "CameraUploadManager";
	/**
	 * Values written under the preference key by setWaitForCondition; 0 means no user pause is
	 * pending.
	 */
	private static final int SAVE_STATE_PAUSED_ON_INDEXING = 1;
	private static final int SAVE_STATE_PAUSED_ON_UPLOADING = 2;
	private static Main mMainObj;
	public static final int DONT_CARE = -2;
	/**
	 * NO_CHANGE passed to setStatus keeps the current status and only refreshes the UI.
	 */
	public static final int NO_CHANGE = -1;
	public static final int UPLOAD_STATUS_INDEXING = 1;
	public static final int UPLOAD_STATUS_UPLOADING = 2;
	public static final int UPLOAD_STATUS_FAIL = 3;
	public static final int UPLOAD_STATUS_LOW_BATTERY = 4;
	public static final int UPLOAD_STATUS_NO_NETWORK = 5;
	public static final int UPLOAD_STATUS_EXCEED_STORAGE = 6;
	public static final int UPLOAD_STATUS_DONE = 7;
	
	/**
	 * Wait reasons are OR-ed into mWaitState; the low five bits are timed waits, and
	 * WAIT_FOR_CONFIG_BITS (0x40) is the only bit that makes setWaitForCondition save a pause
	 * marker.
	 */
	public final static int WAIT_FOR_TIME_BITS = 0x1F;
	public final static int WAIT_FOR_TIME = 0x1;
	public final static int WAIT_FOR_TIME_RESUME_LOW_BATTERY = 0x2;
	public final static int WAIT_FOR_TIME_RESUME_NO_NETWORK = 0x4;
	public final static int WAIT_FOR_TIME_RESUME_LOGIN = 0x8;
	public final static int WAIT_FOR_TIME_RESUME_FAIL_UPLOAD = 0x10;
	
	/**
	 * isPaused tests against this mask; 0xEE covers bits 0x02, 0x04, 0x08, 0x20, 0x40 and 0x80.
	 */
	public final static int WAIT_FOR_RESUME_BITS = 0xEE;
	public final static int WAIT_FOR_RESUME_FREE_STORAGE = 0x20;
	public final static int WAIT_FOR_RESUME_FAIL_UPLOAD = 0x80;
	public final static int WAIT_FOR_RESUME_CONFIG_USER = 0x40;
	public final static int WAIT_FOR_CONFIG_BITS = 0x40;
	/**
	 * Outside every mask above, yet isNeedToWait still reports it because that test checks for any
	 * nonzero bit.
	 */
	public final static int WAIT_FOR_NEW_FILE_TASK_COMPLETE = 0x100;
	
	private int mWaitState;
	/**
	 * Mirror of the SAVE_STATE_* value last written to preferences, compared against so an
	 * unchanged value is not rewritten.
	 */
	private int mSavedState;
	private int mUploadStatus;
	private Object mLockObj1 = new Object();
	private CoreJni mFunctionContainer;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	/**
	 * Time of the last setIndexing call, read by isDelayUiUpdate.
	 */
	private long mShowIndexingTime;
	private int mNUploaded;
	private int mNImages;
	
	public CameraUploadManager(Main mainObj){
		Log.i(LOG_TAG, "CameraUploadManager create");
		mMainObj=mainObj;
		mFunctionContainer = mMainObj.getFunctionContainer();
		mPrefs = mMainObj.getPrefs();
		mEditor = mMainObj.getPrefsEdit();
		// The status field is still 0 (stopped) here, so clear resets fields without calling
		// stopService.
		clear();
	}

	public void scanMedia(boolean updateStatus){
		// No-op while upload is off or before the service has registered itself.
		if(isUploadOn() && mCameraUploadService != null){
			mCameraUploadService.scanMedia(updateStatus);
		}
	}
	
	public void userRestart(){
		// Clears only the user-config pause bit, which also drops the saved pause marker, then
		// wakes the service.
		resume(WAIT_FOR_CONFIG_BITS);
	}
	
	public void userRetry(){
		// Clears the failed-upload, user-config and no-network bits in one call so a retry is not
		// still blocked by any of them.
		resume(WAIT_FOR_RESUME_FAIL_UPLOAD | WAIT_FOR_CONFIG_BITS | WAIT_FOR_TIME_RESUME_NO_NETWORK);
	}
	
	public void userCancel(){
		// When idle, failed or done, the status is moved to indexing first, because
		// setWaitForCondition derives the saved marker from mUploadStatus and stores anything but
		// uploading as paused on indexing.
		if(mUploadStatus!=CameraUploadManager.UPLOAD_STATUS_INDEXING && 
				mUploadStatus!=CameraUploadManager.UPLOAD_STATUS_UPLOADING){
			setStatus(CameraUploadManager.UPLOAD_STATUS_INDEXING, false);
		}
		pause(WAIT_FOR_CONFIG_BITS);
	}
	public void onStartService(){
		loadPref();
	}
	
	public int getWaitState(){
		return mWaitState;
	}
	
	public void setStatus(int newUploadStatus, boolean updateUi){
		synchronized(mLockObj1){
			Log.d(LOG_TAG, "setStatus; newUploadStatus="+newUploadStatus+", updateUi="+updateUi);
			// Status and UI refresh are independent: NO_CHANGE with updateUi true only refreshes,
			// and the indexing time is stamped only when the UI is also updated.
			if(newUploadStatus != NO_CHANGE){
				mUploadStatus = newUploadStatus;
				if(mUploadStatus==UPLOAD_STATUS_INDEXING && updateUi){
					setIndexing();
				}
			}
			if(updateUi)
				updateUi();
		}
	}

	private void saveStatePref(){
		Log.i(LOG_TAG, "savePausePref; mSavedState="+mSavedState);
		mEditor.putInt("CameraUploadManager__state", mSavedState);
		// commit writes synchronously, so the marker is stored before the call returns.
		mEditor.commit();
	}
	private void loadPref(){
		int savedState = mPrefs.getInt("CameraUploadManager__state", 0);
		Log.d(LOG_TAG, "loadPref; savedState="+savedState);
		if(savedState == SAVE_STATE_PAUSED_ON_INDEXING){
			setStatus(UPLOAD_STATUS_INDEXING, false);
			// setStatus runs first so the next call computes the matching marker; mSavedState is 0
			// after clear, so the marker is written back once more.
			setWaitForCondition(WAIT_FOR_CONFIG_BITS);
		}
		else if(savedState == SAVE_STATE_PAUSED_ON_UPLOADING){
			setStatus(UPLOAD_STATUS_UPLOADING, false);
			setWaitForCondition(WAIT_FOR_CONFIG_BITS);
		}
	}
	
	// clear status and stop service
	public void clear(){
		// Only a starting or started service is stopped; afterwards the status is forced to
		// stopped whatever it was, and wait bits, marker and counters are reset without touching
		// preferences.
		if(mCameraUploadServiceStatus != CUS_STATUS_STOPING && mCameraUploadServiceStatus != CUS_STATUS_STOPPED){
			stop();
		}
		mCameraUploadServiceStatus = CUS_STATUS_STOPPED;
		mUploadStatus = UPLOAD_STATUS_DONE;
		mWaitState = 0;
		mSavedState = 0;
		mNImages = 0;
		mNUploaded = 0;
	}
	
	public void clearSharedPreferences(){
		Log.i(LOG_TAG, "clearSharedPreferences;");
		mEditor.putInt("CameraUploadManager__state", 0);	
		mEditor.commit();
	}
	
	public void updateUi(boolean updateCameraUploadCellOnly){
		if(updateCameraUploadCellOnly)
			mMainObj.notifyUploadActivityCameraUploadDataSetChanged();
		else
			mMainObj.notifyUploadActivityDataSetChanged();
	}
	
	public void updateUi(){
		updateUi(true);
	}
	public void setIndexing(){
		mShowIndexingTime = System.currentTimeMillis();
	}
	
	
	public int getUploadStatus(){
		return mUploadStatus;
	}

	public int getNImages() {
		return mNImages;
	}

	public void setNImages(int nImages) {
		this.mNImages = nImages;
	}

	public int getNUploaded() {
		return mNUploaded;
	}

	public void setNUploaded(int nUploaded) {
		this.mNUploaded = nUploaded;
	}
	
	public CameraUploadService getCameraUploadService(){
		return mCameraUploadService;
	}
	
	public boolean isDelayUiUpdate(){
		// True for 1500 ms after setIndexing; e.g. stamped at t=10,000 ms, it returns true until
		// t=11,499 and false from t=11,500.
		return (mShowIndexingTime + 1500L)>System.currentTimeMillis();
	}
	
	public void pause(int pauseWaitState){
		setWaitForCondition(pauseWaitState);
	}
	
	public boolean isPaused(){	
		// A timed bit such as WAIT_FOR_TIME (0x1) alone does not count as paused, while 0x4 does
		// because it lies inside 0xEE.
		return (mWaitState & WAIT_FOR_RESUME_BITS) != 0;
	}
	
	// return true if the wait state changed; the service's thread, the core's and the UI's all change it
	public synchronized boolean setWaitForCondition(int waitState, boolean value){
		int curWaitState = mWaitState;
		int newSavedState = 0;
		if(value)
			mWaitState |= waitState;
		else
			mWaitState-= (mWaitState & waitState);
		
		// The marker depends only on the config bit and on the upload status at this moment; with
		// that bit clear it falls back to 0.
		if((mWaitState & WAIT_FOR_CONFIG_BITS) != 0){
			if(mUploadStatus == CameraUploadManager.UPLOAD_STATUS_UPLOADING){
				newSavedState = SAVE_STATE_PAUSED_ON_UPLOADING;
			}
			else{
				newSavedState = SAVE_STATE_PAUSED_ON_INDEXING;
			}
		}
		if(mSavedState != newSavedState){
			mSavedState = newSavedState;
			saveStatePref();
		}
		Log.i(LOG_TAG, "setWaitForCondition start; curWaitState="+curWaitState+", mWaitState="+mWaitState+", waitState="+waitState+", value="+value+", mSavedState="+mSavedState);
	
		// e.g. clearing a bit that is not set leaves the mask as it was and returns false.
		return (curWaitState != mWaitState);
	
	}
	
	public boolean setWaitForCondition(int waitState){
		return setWaitForCondition(waitState, true);
	}
	
	public boolean isNeedToWait(){
		Log.i(LOG_TAG, "isNeedToWait mWaitState="+mWaitState);
		
		return mWaitState!=0;
	}
	
	public void resume(int resumeWaitState){
		setWaitForCondition(resumeWaitState, false);
		
		if(mCameraUploadService != null)
			mCameraUploadService.wakeUp();
	}
	
	public void resumeAll(){
		// 65535 covers every defined bit, so all wait reasons are cleared in one call.
		setWaitForCondition(65535, false);
		
		if(mCameraUploadService != null)
			mCameraUploadService.wakeUp();
	}
	
	public void start(){
		Log.d(LOG_TAG, "start; CUS_STATUS_STARTING");
		if(!isRunning()){
			// clear here sees a stopped or stopping status, so it only resets counters and wait
			// bits before the start request.
			clear();
			// The status stays STARTING until the service hands itself to setCameraUploadService.
			mCameraUploadServiceStatus = CUS_STATUS_STARTING;
			Context context = mMainObj.getApplicationContext();
			Intent i = new Intent(context, CameraUploadService.class);
			context.startService(i);
		}
	}
	
	public boolean isRunning(){
		return mCameraUploadServiceStatus == CUS_STATUS_STARTING || mCameraUploadServiceStatus == CUS_STATUS_STARTED;
	}
	private void stop(){
		Log.d(LOG_TAG, "stop");
		if(mCameraUploadServiceStatus == CUS_STATUS_STOPING || mCameraUploadServiceStatus == CUS_STATUS_STOPPED){
			return;
		}
		Log.d(LOG_TAG, "CUS_STATUS_STOPING");
		mCameraUploadServiceStatus = CUS_STATUS_STOPING;
		// Dropping the reference first makes wakeUp, scanMedia and resume no-ops while the service
		// shuts down.
		mCameraUploadService = null;
		Context context = mMainObj.getApplicationContext();
		Intent i = new Intent(context, CameraUploadService.class);
		context.stopService(i);
		// Also erases the saved pause marker, so a stopped upload does not come back paused at the
		// next start.
		clearSharedPreferences();
	}
	
	public void wakeUp(){
		if(mCameraUploadService != null)
			mCameraUploadService.wakeUp();
	}
	
	public void wakeUp(int waitConditionIndex) {
		if ( null != mCameraUploadService) {
			mCameraUploadService.wakeUp(waitConditionIndex);
		}
	}

	public int getCameraUploadServiceStatus(){
		return mCameraUploadServiceStatus;
	}
	
	public void setCameraUploadService(CameraUploadService cameraUploadService){
		// A null argument is how the service reports it has gone, which ends a STOPING phase.
		if(cameraUploadService == null){
			Log.d(LOG_TAG, "CUS_STATUS_STOPPED");
			mCameraUploadServiceStatus = CUS_STATUS_STOPPED;
		}
		else{
			Log.d(LOG_TAG, "CUS_STATUS_STARTED");
			mCameraUploadServiceStatus = CUS_STATUS_STARTED;
		}
		mCameraUploadService = cameraUploadService;
	}
	
	public void updateUploadStateFromDb(){
		int state = mFunctionContainer.GetCameraUploadState();
		// Each flag is the bit at its index; e.g. state 6 gives on=false, data=true,
		// new-only=true.
		mUploadSetting[BIT_ON_OFF] = (( (state>>BIT_ON_OFF) & 1) == 1); 
		mUploadSetting[BIT_DATA_WIFI] = (( (state>>BIT_DATA_WIFI) & 1) == 1); 
		mUploadSetting[BIT_NEW_ALL] = (( (state>>BIT_NEW_ALL) & 1) == 1); 
		Log.d(LOG_TAG, "GetUploadState, BIT_ON="+mUploadSetting[BIT_ON_OFF]+" BIT_DATA="+mUploadSetting[BIT_DATA_WIFI] + " BIT_NEW="+mUploadSetting[BIT_NEW_ALL]);
	}
	
	public void setUploadState(boolean isUploadOn, boolean isDataMode, boolean isUploadNewOnly){
		setUploadState(isUploadOn, isDataMode, isUploadNewOnly, isUploadNewOnly);
	}
	
	public void setUploadState(boolean isUploadOn, boolean isDataMode, boolean isUploadNewOnly, boolean updateCameraUploadTimeForNew){
		Log.d(LOG_TAG, "setUploadState start; isUploadOn="+isUploadOn+", isDataMode="+isDataMode+", isUploadNewOnly="+isUploadNewOnly+", updateCameraUploadTimeForNew="+updateCameraUploadTimeForNew);
		int result;
		if(isUploadOn){
			result = 1;
		}
		else{
			result = 0;
		}
		if(isDataMode){
			result |= 2;
		}
		else{
			result &= (~2);
		}
		if(isUploadNewOnly){
			result |= 4;
		}
		else{
			result &= (~4);
		}
		
		// A change in the new-only choice stamps the current time in the core; this must run
		// before the cached flag is overwritten so the comparison reads the old value.
		if(mUploadSetting[BIT_NEW_ALL] != isUploadNewOnly){
			Log.d(LOG_TAG, "SetUploadState; updateCameraUploadTimeForNew");
			mFunctionContainer.SetCameraUploadTimeForNew((new Date()).getTime());
		}
		mUploadSetting[BIT_ON_OFF] = isUploadOn;
		mUploadSetting[BIT_DATA_WIFI] = isDataMode;
		mUploadSetting[BIT_NEW_ALL] = isUploadNewOnly;
		Log.d(LOG_TAG, "SetUploadState with result["+result+"]");
		mFunctionContainer.SetCameraUploadState(result);
	}

	public boolean isUploadOn() {
		return mUploadSetting[BIT_ON_OFF];
	}
	
	public void setUploadOn(boolean isUploadOn) {
		setUploadState(isUploadOn, mUploadSetting[BIT_DATA_WIFI], mUploadSetting[BIT_NEW_ALL], false);
	}

	public boolean isDataMode() {
		return mUploadSetting[BIT_DATA_WIFI];
	}

	public void setDataMode(boolean isDataMode) {
		setUploadState(mUploadSetting[BIT_ON_OFF], isDataMode, mUploadSetting[BIT_NEW_ALL], false);
	}

	public boolean isUploadNewOnly() {
		return mUploadSetting[BIT_NEW_ALL];
	}

	public void setUploadNewOnly(boolean isUploadNewOnly) {
		setUploadState(mUploadSetting[BIT_ON_OFF], mUploadSetting[BIT_DATA_WIFI], isUploadNewOnly, isUploadNewOnly() ^ isUploadNewOnly);
	}
	
}
