/*
 * Runs camera-roll uploads as an Android service with one worker thread: each pass of execute
 * checks login, the upload setting, battery and network, then calls scanMedia, which queries the
 * media store for DCIM images and videos newer than a millisecond watermark and adds them to a
 * queue sorted by timestamp. The worker asks the native CoreJni object to upload the head of the
 * queue and then blocks in waitForTrigger. TaskComplete receives the upload result, removes the
 * item on success, stores its timestamp as the saved upload time and calls wakeUp, which signals
 * the shared lock condition. Media-store observers also call wakeUp. onStartCommand starts the
 * thread once, and onDestroy detaches the service from the CameraUploadManager before it
 * interrupts the thread.
 */
package com.garrivex.android.Service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;

import com.garrivex.android.BroadcastReceiver.PowerConnectionReceiver;
import com.garrivex.android.CameraUploadManager;
import com.garrivex.android.CameraUploadObject;
import com.garrivex.android.FileListSource;
import com.garrivex.android.Log;
import com.garrivex.android.Main;
import com.garrivex.android.McCommon;
import com.garrivex.android.TaskId;
import com.garrivex.android.core.CoreJni;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CameraUploadService extends Service {
	private static final String TAG = "CameraUploadService";
	
	/**
	 * Upper bound in milliseconds for each await in waitForTrigger, so the worker checks its
	 * conditions again at least once a minute even without a signal.
	 */
	private static long WAITING_TIME = 60000;
	private Context mContext = this;
	private Comparator<CameraUploadObject> mTaskComparator;
	/**
	 * Static, and set again in each onCreate from Main.getMainObj(), or from the Application
	 * object when that returns null.
	 */
	private static Main mMainObj;
	private CoreJni mFunctionContainer;
	private CameraUploadManager mCameraUploadManager;
	/**
	 * Kept in ascending timestamp order, so index 0 is always the next file to upload; only one
	 * upload is in flight at a time, and TaskComplete removes index 0 when it succeeds.
	 */
	private ArrayList<CameraUploadObject> mUploadStatusQueue = new ArrayList<CameraUploadObject>();
	/**
	 * Cleared before the first CreateFolder call, so each service instance requests the folder at
	 * most once, even if creation fails.
	 */
	private boolean isNeedCreateCameraUploadFolder = true;
	private Thread mThread;
	private ArrayList<ContentObserver> mContentObservers = new ArrayList<ContentObserver>();
	/**
	 * Records the upload-new-only mode the queue was built under; scanMedia rebuilds the queue
	 * when the manager's setting no longer matches, and TaskComplete uses it to choose which saved
	 * time to advance.
	 */
	boolean mIsUploadNewOnlyInQueue = false;
	
	/**
	 * Long.MIN_VALUE marks the server device id as not yet fetched; getServerDeviceId caches the
	 * result here.
	 */
	private long mDeviceId = Long.MIN_VALUE;
	
	/**
	 * Watermark in milliseconds: only media modified strictly after it is queued; it is raised to
	 * the newest queued timestamp or to the saved upload time, whichever is later.
	 */
	long mLastModifiedInQueueTimeMs = 0;
	
	long mLastQueryTime = 0;//time stamp in ms for the last query for the content provider 
	
	/**
	 * Used only to park the worker in waitForTrigger and wake it from wakeUp; the upload queue is
	 * guarded separately by its own monitor in scanMedia.
	 */
	final Lock mLock = new ReentrantLock();
	final Condition mLockCondition = mLock.newCondition();
	
	/**
	 * The worker loop checks mThread only at the top of each pass, so nulling it in onDestroy ends
	 * the loop after the current pass; a wait that onDestroy ends also ends it. A return here also
	 * ends it.
	 */
	private void execute() {
		Log.d(TAG,"execute start");
		while (mThread != null) {
			Log.d(TAG,"execute; loop;");
			
			// The manager decides from the wait condition set near the end of the previous pass,
			// such as low battery, no network, an upload in flight or an empty queue.
			if(mCameraUploadManager.isNeedToWait()) {
				waitForTrigger();
			}
			// Woken by onDestroy, which first lets the manager go of this service: the rest of the
			// pass would change the manager's state, which a service started again already uses.
			if(mCameraUploadManager.getCameraUploadService() != this) {
				break;
			}
			// login either starts auto-login and sets a login wait for the next pass, or clears
			// the manager state.
			if(!mMainObj.isLogined()) {
				login();
				continue;
			}
			
			if(this.isNeedCreateCameraUploadFolder) {
				this.isNeedCreateCameraUploadFolder = false;
				mFunctionContainer.CreateFolder(this, new FileListSource(), 0, "/", "Camera Uploads", 1);
			}
			if(!mCameraUploadManager.isUploadOn()) {
				Log.d(TAG, "execute; camera upload is off");
				mCameraUploadManager.clear();
				return;
			}
			else if(isPauseDueToBattery()) {
				mCameraUploadManager.setWaitForCondition(CameraUploadManager.WAIT_FOR_TIME_RESUME_LOW_BATTERY);
				mCameraUploadManager.setStatus(CameraUploadManager.UPLOAD_STATUS_LOW_BATTERY, true);
				continue;
			}
			else if(mCameraUploadManager.isDataMode() == false && getIsWifiConnected() == false) {
				Log.d(TAG, "execute; wifi is off");
				mCameraUploadManager.setWaitForCondition(CameraUploadManager.WAIT_FOR_TIME_RESUME_NO_NETWORK);
				mCameraUploadManager.setStatus(CameraUploadManager.UPLOAD_STATUS_NO_NETWORK, true);
				continue;
			}
			Log.d(TAG, "execute; isUploadNewOnly="+mCameraUploadManager.isUploadNewOnly());
			// May return without querying when the previous scan was less than 5 s ago; the
			// existing queue is then used as is.
			scanMedia(true);
			if(!mCameraUploadManager.isPaused()) {
				// Nothing left to upload: both counters are reset and the worker waits for the
				// timer or a media-store change.
				if(mUploadStatusQueue.size() == 0) {
					mCameraUploadManager.setNImages(0);
					mCameraUploadManager.setNUploaded(0);
					mCameraUploadManager.setWaitForCondition(CameraUploadManager.WAIT_FOR_TIME);
					mCameraUploadManager.setStatus(CameraUploadManager.UPLOAD_STATUS_DONE, true);
					continue;
				}
				CameraUploadObject image = mUploadStatusQueue.get(0);
				Log.i(TAG, "execute; call NewCameraUploadFile; getName="+image.getName());
				
			
				// Set before the native call so that the next pass blocks until TaskComplete wakes
				// it with the same index.
				mCameraUploadManager.setWaitForCondition(CameraUploadManager.WAIT_FOR_NEW_FILE_TASK_COMPLETE);
				// Set before the call, so that a result that comes at once is not overwritten.
				mCameraUploadManager.setStatus(CameraUploadManager.UPLOAD_STATUS_UPLOADING, true);
				// The timestamp is passed in seconds (ms / 1000), and the target folder matches
				// the one created above; the device id is fetched once and then cached.
				mFunctionContainer.NewCameraUploadFile(this, new String(), image.getPath(), "/Camera Uploads", image.getNameByTimestamp(), getServerDeviceId(), image.getTimestamp()/1000);
			}
		}
		
		Log.i(TAG, "execute end;");
	}
	
    /**
     * Callback for tasks started with this service as the listener; only NEW_FILE results change
     * state, and every NEW_FILE path ends in a wakeUp of the upload wait.
     */
    public void TaskComplete(int returnCode, int taskType, Object obj) {
    	Log.d(TAG, "TaskComplete: returnCode="+String.valueOf(returnCode)+", taskType="+ String.valueOf(taskType));
		
        switch (taskType) {    	
    	case TaskId.NEW_FILE:
    		int errorCode = returnCode;
        	// A non-negative code is success: the head is the file just sent, so it is removed,
        	// counted, and its timestamp saved so later scans start after it.
        	if(returnCode>=0) {
        		// The queue can be empty here when scanMedia cleared it after a mode change during
        		// the upload; the worker is still woken so it doesn't sit out the full wait.
        		if(mUploadStatusQueue.size() == 0) {
	    			Log.w(TAG, "TaskComplete; NEW_FILE rtc=0; mUploadStatusQueue.size() == 0; ignored");
	    			wakeUp(CameraUploadManager.WAIT_FOR_NEW_FILE_TASK_COMPLETE);
    				return;
    			}
	    		CameraUploadObject image = mUploadStatusQueue.remove(0);
	    		mCameraUploadManager.setNUploaded(mCameraUploadManager.getNUploaded() + 1);
	        	
	        	mCameraUploadManager.updateUi();
	        	
	        	// Uses the mode the queue was built under, not the current setting, so the time is
	        	// stored for the list the file came from.
	        	if(mIsUploadNewOnlyInQueue)
	        		mFunctionContainer.SetCameraUploadTimeForNew(image.getTimestamp());
	        	else
	        		mFunctionContainer.SetCameraUploadTimeForAll(image.getTimestamp());
        	}
        	else if(errorCode == -15204) {
        		Log.d(TAG, "TaskComplete: UPLOAD_STATUS_EXCEED_STORAGE");
        		mCameraUploadManager.setWaitForCondition(CameraUploadManager.WAIT_FOR_RESUME_FREE_STORAGE);
        		mMainObj.setStorageFullDetected(true); // more space (Main's account info) resumes 32
        		mCameraUploadManager.setStatus(CameraUploadManager.UPLOAD_STATUS_EXCEED_STORAGE, true);
        	}
        	else if(Math.abs(errorCode) == 15417
        			|| Math.abs(errorCode) == 14314
        			|| Math.abs(errorCode) == 14316) {
        		Log.d(TAG, "TaskComplete: WAIT_FOR_TIME_RESUME_FAIL_UPLOAD");
        		mCameraUploadManager.setWaitForCondition(CameraUploadManager.WAIT_FOR_TIME_RESUME_FAIL_UPLOAD);
        		mCameraUploadManager.setStatus(CameraUploadManager.UPLOAD_STATUS_FAIL, true);
        	}
        	else {
        		Log.d(TAG, "TaskComplete: UPLOAD_STATUS_FAIL");
        		mCameraUploadManager.setWaitForCondition(CameraUploadManager.WAIT_FOR_RESUME_FAIL_UPLOAD);
	        	mCameraUploadManager.setStatus(CameraUploadManager.UPLOAD_STATUS_FAIL, true);
        	}
        	wakeUp(CameraUploadManager.WAIT_FOR_NEW_FILE_TASK_COMPLETE);
            break;
                    	
        case TaskId.CREATE_FOLDER:
        	Log.v(TAG, "TaskComplete: Create camera uploads folder complete");
            break;
        default:
        	Log.w(TAG, "TaskComplete: Unhandled Task Complete");
            break;
        }
    }
    
    private void getMediaFromCameraRollToQueue(boolean uploadNewOnly) {
		Log.i(TAG, "getMediaFromCameraRollToQueue "+new Date(mLastModifiedInQueueTimeMs).toLocaleString());
		
    	// Matched anywhere in the file path through LIKE, so any path containing /DCIM/ qualifies.
    	final String cameraRollFolderPath = "/"+Environment.DIRECTORY_DCIM+"/"; 
    	final String[] imageProjection = { MediaStore.Images.Media.DATA,
    										MediaStore.Images.Media.DISPLAY_NAME,  
    										MediaStore.Images.Media.DATE_MODIFIED, 
    										MediaStore.Images.Media.MIME_TYPE
    	};
    	final String[] videoProjection = { MediaStore.Video.Media.DATA,
    										MediaStore.Video.Media.DISPLAY_NAME,  
    										MediaStore.Video.Media.DATE_MODIFIED, 
    										MediaStore.Video.Media.MIME_TYPE
    	};
    	// DATE_MODIFIED holds seconds, so the millisecond watermark is divided by 1000; e.g. a
    	// watermark of 12345 ms selects rows with date_modified > 12, and
    	// isValidOrFixedModifiedDate then checks each row against the full millisecond value.
    	final String imageWhere = MediaStore.Images.Media.DATA + " like '%" + cameraRollFolderPath + "%'" + " and " + MediaStore.Images.Media.DATE_MODIFIED + " > "+ mLastModifiedInQueueTimeMs/1000;
    	final String videoWhere = MediaStore.Video.Media.DATA + " like '%" + cameraRollFolderPath + "%'" + " and " + MediaStore.Video.Media.DATE_MODIFIED + " > "+ mLastModifiedInQueueTimeMs/1000;

    	// Each of the four queries is sorted by itself, but the merged cursor simply chains them,
    	// so the queue is sorted again after the loop.
    	final Cursor mCursorInternalImage =
    		 mContext.getContentResolver().query(
    				 		MediaStore.Images.Media.INTERNAL_CONTENT_URI,
    				 		imageProjection,
    				 		imageWhere,
    				 		null,
    				 		"date_modified ASC");
    	
    	final Cursor mCursorInternalVideo =
					mContext.getContentResolver().query(
							MediaStore.Video.Media.INTERNAL_CONTENT_URI,
							videoProjection,
							videoWhere,
							null,
							"date_modified ASC");
    	
		final Cursor mCursorExternalImage =
    			mContext.getContentResolver().query(
    					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    							imageProjection,
    							imageWhere,
    							null,
    							"date_modified ASC");
    	
		final Cursor mCursorExternalVideo =
					mContext.getContentResolver().query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							videoProjection,
							videoWhere,
							null,
							"date_modified ASC");
	
    	final Cursor mergeCursor = new MergeCursor(new Cursor[]{mCursorExternalImage, mCursorExternalVideo, mCursorInternalImage, mCursorInternalVideo});
    	if (mergeCursor.moveToFirst()) {
    		int nNewMediaObj = 0;
    		// The Images and Video column constants name the same media-store columns, so one set
    		// of indices serves rows from all four cursors.
    		final int displayNameColumnIndex = mergeCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
    		final int dataColumnIndex = mergeCursor.getColumnIndex(MediaStore.Images.Media.DATA);
    		final int dateModifiedColumnIndex = mergeCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
    		final int mimeTypeColumnIndex = mergeCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
    		
    		do {
    			CameraUploadObject element = new CameraUploadObject(mergeCursor.getString(displayNameColumnIndex),
    					mergeCursor.getString(dataColumnIndex),
    					mergeCursor.getString(dateModifiedColumnIndex),
    					mergeCursor.getString(mimeTypeColumnIndex));
    			// In a do-while, continue jumps to the moveToNext condition, so a row with no name
    			// is skipped without stopping the scan.
    			if(element.getName() == null) {
					Log.w(TAG, "getMediaFromCameraRollToQueue; error detected; file name is null since file is editing; path="+mergeCursor.getString(dataColumnIndex));
    				continue;
    			}
    			else if(isValidOrFixedModifiedDate(element, mLastModifiedInQueueTimeMs))
    			{
    				nNewMediaObj++;
        			mUploadStatusQueue.add(element);
        			if(element.getName() == null) {
    					Log.e(TAG, "getMediaFromCameraRollToQueue; error detected; file name is null since file is editing; path="+mergeCursor.getString(dataColumnIndex));
        			}
        			
    			}
    			
    		}while (mergeCursor.moveToNext() == true);
    		// The sort covers the whole queue, old and new entries, and the watermark becomes the
    		// newest queued timestamp, so the next scan only picks newer files.
    		if(nNewMediaObj>0) {
    			Collections.sort(mUploadStatusQueue, getTaskComparator());
    			mCameraUploadManager.setNImages(mCameraUploadManager.getNImages()+nNewMediaObj);
    			mLastModifiedInQueueTimeMs = mUploadStatusQueue.get(mUploadStatusQueue.size()-1).getTimestamp();
    		}
    	}
    	mergeCursor.close();
    	if(mCursorExternalImage != null)
    		mCursorExternalImage.close();
    	if(mCursorExternalVideo != null)
    		mCursorExternalVideo.close();
    	if(mCursorInternalImage != null)
    		mCursorInternalImage.close();
    	if(mCursorInternalVideo != null)
    		mCursorInternalVideo.close();
    }
    
    /* When the media store's modified date is outside the valid range,
     * fall back to the file's own modified date if that one is valid.
     */
    public boolean isValidOrFixedModifiedDate(CameraUploadObject cuo, long validTimeStamp)
    {
    	// Valid range is (validTimeStamp, now]: e.g. with a watermark of 1000 and now 5000, a
    	// store date of 9000 is rejected, and a file date of 3000 is accepted and replaces it; a
    	// date equal to the watermark is rejected, so the last uploaded file is not queued again.
    	long now = System.currentTimeMillis(); 
    	if(validTimeStamp < cuo.getTimestamp() && cuo.getTimestamp() <= System.currentTimeMillis())
    		return true;
    	else
		{
			long fileModifiedDate = McCommon.getModifiedDate(cuo.getPath());
			if(validTimeStamp < fileModifiedDate && fileModifiedDate <= now)
			{
				cuo.setTimestamp(fileModifiedDate);
				return true;
			}
			else
				return false;
		}
    }
    
    /**
     * Clears the given condition bits in the manager; when that changes nothing and the index
     * carries no time bits, no signal is sent, while an index with time bits always signals.
     */
    public void wakeUp(int waitConditionIndex)
    {
	    Log.i(TAG, "wakeUp start; waitConditionIndex="+waitConditionIndex);
	    if(mCameraUploadManager.setWaitForCondition(waitConditionIndex, false) == false && (waitConditionIndex&CameraUploadManager.WAIT_FOR_TIME_BITS) == 0)
    		Log.i(TAG, "wakeUp; ignore since status has no changed.");
    	else
    	{
    		mLock.lock();
    		try {
    			// If the worker is not yet waiting, the signal is lost, but waitForTrigger checks
    			// isNeedToWait under this lock, so a condition cleared here keeps it from
    			// blocking.
    			mLockCondition.signal();
    		} finally {
    			mLock.unlock();
    		}
    	}
    }
    /**
     * Passes all time bits, so this form always signals.
     */
    public void wakeUp()
    {
    	wakeUp(CameraUploadManager.WAIT_FOR_TIME_BITS);
    }
    
    public void scanMedia(boolean updateStatus)
    {
    	synchronized (mUploadStatusQueue) {
    		// A changed upload-new-only setting resets the queue, counters, watermark and scan
    		// time, and setting mLastQueryTime to 0 also bypasses the 5 s throttle below.
    		if(mIsUploadNewOnlyInQueue != mCameraUploadManager.isUploadNewOnly()) {
        		Log.d(TAG, "isUploadNewOnly setting changed");
        		mIsUploadNewOnlyInQueue = mCameraUploadManager.isUploadNewOnly();
        		mLastModifiedInQueueTimeMs = 0;
        		
    			mUploadStatusQueue.clear();
    			mCameraUploadManager.setNImages(0);
    			mCameraUploadManager.setNUploaded(0);
    			mLastQueryTime = 0;
            }
    		Log.i(TAG, "scanMedia start; mLastQueryTime="+new Date(mLastQueryTime).toLocaleString());
    		// Throttle: with a last query at 10000 ms, a call at 14000 returns early and a call at
    		// 15001 scans.
    		if(mLastQueryTime + 5000 >= System.currentTimeMillis()) {
    			//ignore since scan media did within 5000ms ago.
    			Log.i(TAG, "scanMedia; ignore since scan media did within 5000ms ago");
    			return;
    		}
    		mLastQueryTime = System.currentTimeMillis();
    		
    		long lastUploadSuccessTimeMs;
    		if(mCameraUploadManager.isUploadNewOnly()) 
    			lastUploadSuccessTimeMs = mFunctionContainer.GetCameraUploadTimeForNew();
    		else
    			lastUploadSuccessTimeMs = mFunctionContainer.GetCameraUploadTimeForAll();
    		
    		// The saved time only raises the watermark, never lowers it, so files already queued
    		// are not queued a second time.
    		if(lastUploadSuccessTimeMs > mLastModifiedInQueueTimeMs) {
    			mLastModifiedInQueueTimeMs = lastUploadSuccessTimeMs;
    		}
    		// The second argument is true only when the queue is empty.
    		if(updateStatus)
    	 		mCameraUploadManager.setStatus(CameraUploadManager.UPLOAD_STATUS_INDEXING, mUploadStatusQueue.size() == 0);
    		getMediaFromCameraRollToQueue(mCameraUploadManager.isUploadNewOnly());
    		Log.i(TAG, "execute ; mUploadStatusQueue size: "+mUploadStatusQueue.size());
		}
    }
    
    /**
     * Clears the low five condition bits before each wait. Waits wake on a signal or after 60 s,
     * and happen only while waiting is still needed, which also absorbs spurious wakeups (and a
     * task that completed before the lock was taken is not waited for). An interrupt
     * from onDestroy ends the wait, and the caller then ends its loop.
     */
    public void waitForTrigger() {
    	mLock.lock();
    	try {
	    	while(mCameraUploadManager.isNeedToWait())
	    	{
	    		mCameraUploadManager.setWaitForCondition(CameraUploadManager.WAIT_FOR_TIME_BITS, false);
	    		mLockCondition.await(WAITING_TIME, TimeUnit.MILLISECONDS);
	    	}
    	}
    	catch (InterruptedException e) {
			e.printStackTrace();
		}
    	finally {
    		mLock.unlock();
    	}
    	Log.d(TAG, "waitForTrigger end");
    }
    
    private Comparator<CameraUploadObject> getTaskComparator() {
    	if (mTaskComparator != null) {
            return mTaskComparator;
        } else {
        	// Created once and reused; it compares the long timestamps directly rather than
        	// subtracting them, because a subtraction cast to int could overflow. Collections.sort
        	// is stable, so equal timestamps keep their query order.
        	mTaskComparator = new Comparator<CameraUploadObject>() {
                @Override
                public int compare(CameraUploadObject arg0, CameraUploadObject arg1) {
                	return (arg0.getTimestamp() == arg1.getTimestamp()) ? 0 : (arg0.getTimestamp() > arg1.getTimestamp()) ? 1 : -1;
                }
            };
            return mTaskComparator;
        }
    }

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate start");
		
		super.onCreate();
		
		mMainObj = Main.getMainObj();
		if(mMainObj == null) {
			mMainObj = (Main) getApplication();
		}
        mFunctionContainer = mMainObj.getFunctionContainer();
        mCameraUploadManager = mMainObj.getCameraUploadManager();
        // Registers the service with the manager; execute compares against this value to tell
        // whether the instance is still current.
        mCameraUploadManager.setCameraUploadService(this);
	}
	
	private void login() {
		if(mMainObj.enableAutoLogin()) {
			mMainObj.autoLogin();
            mCameraUploadManager.setWaitForCondition(CameraUploadManager.WAIT_FOR_TIME_RESUME_LOGIN);
		}
		else {
    		Log.i(TAG, "onCreate; stop service since mMainObj.autoLogin() fail");
    		mCameraUploadManager.clear();
    	}
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	@Override
	public int onStartCommand(Intent i,
            int flags,
            int startId) {
		
		Log.d(TAG, "onStartCommand;");
		// Only the first start of an instance registers observers and starts the worker; later
		// start commands only return the superclass result.
		if(mThread == null) {
			mCameraUploadManager.onStartService();
			registerContentObserver();

			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					execute();
				}
			});
			mThread.start();
		}
		
		return super.onStartCommand(i, flags, startId);
	}
	
	private void registerContentObserver() {
		// Service callbacks run on the main thread, so each Handler and its onChange calls use the
		// main looper; each change wakes the worker, and scanMedia's 5 s throttle limits scanning
		// during bursts.
		registerContentObserver(
				MediaStore.Images.Media.INTERNAL_CONTENT_URI, true,
				new ContentObserver(new Handler()) {
					public void onChange(boolean selfChange) {
						wakeUp(CameraUploadManager.WAIT_FOR_TIME);
						Log.v(TAG, "Images.Media.INTERNAL_CONTENT_URI");
						super.onChange(selfChange);
					}
				});

		registerContentObserver(
				MediaStore.Video.Media.INTERNAL_CONTENT_URI, true,
				new ContentObserver(new Handler()) {
					public void onChange(boolean selfChange) {
						wakeUp(CameraUploadManager.WAIT_FOR_TIME);
						Log.v(TAG, "Video.Media.INTERNAL_CONTENT_URI");
						super.onChange(selfChange);
					}
				});

		registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
				new ContentObserver(new Handler()) {
					public void onChange(boolean selfChange) {
						wakeUp(CameraUploadManager.WAIT_FOR_TIME);
						Log.v(TAG, "Images.Media.EXTERNAL_CONTENT_URI");
						super.onChange(selfChange);
					}
				});

		registerContentObserver(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
				new ContentObserver(new Handler()) {
					public void onChange(boolean selfChange) {
						wakeUp(CameraUploadManager.WAIT_FOR_TIME);
						Log.v(TAG, "Video.Media.EXTERNAL_CONTENT_URI ");
						super.onChange(selfChange);
					}
				});
	}
	/** Registers the observer and keeps it, so onDestroy can unregister it. */
	private void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
		mContentObservers.add(observer);
		getContentResolver().registerContentObserver(uri, notifyForDescendants, observer);
	}
	private int getBatteryLevel() {
		return PowerConnectionReceiver.getBatteryLevel();
	}
	
	private boolean getIsBatteryCharging() {
		return PowerConnectionReceiver.isCharging();
	}
	/**
	 * Pauses below 10% only when not charging; e.g. 5% unplugged pauses, 5% charging doesn't, and
	 * a level of 0 or less is logged as unreasonable and doesn't pause.
	 */
	private boolean isPauseDueToBattery() {
		int batteryLevel = getBatteryLevel();
		if (batteryLevel < 10 && getIsBatteryCharging() == false) {
			Log.d(TAG, "execute; battery level is low; getBatteryLevel=" + batteryLevel);
			if(batteryLevel > 0)
				return true;
			else
				Log.e(TAG, "execute; detected unreasonable batteryLevel; batteryLevel=" + batteryLevel);
		}
		return false;
	}
	private boolean getIsWifiConnected() {
		return McCommon.isWifiConnected(mContext);
	}
	private long getServerDeviceId() {
		Log.v(TAG, "getDeviceId start;");
		if(mDeviceId != Long.MIN_VALUE)
			return mDeviceId;
		String android_id;
		
		// Prefer the hardware serial number, fall back to the Android ID
		try {
		// SystemProperties is reached through reflection; get is static, so the receiver passed to
		// invoke is ignored, and any failure falls back to ANDROID_ID.
		final Class<?> systemProperties = Class.forName("android.os.SystemProperties");

		final Method method = systemProperties.getMethod("get", String.class);

		
			android_id = (String)method.invoke(systemProperties, "ro.serialno");
		} catch (Exception e) {
			android_id = Settings.Secure.getString(mContext.getContentResolver(),
	                Settings.Secure.ANDROID_ID); 
			
		}if (android_id == null || android_id.equals("")) {
			android_id = Settings.Secure.getString(mContext.getContentResolver(),
		                Settings.Secure.ANDROID_ID); 
		}
		
		// The local id is mapped to the server's device id by the native object, and the result is
		// cached for later calls.
		mDeviceId = mFunctionContainer.GetServerDeviceID(android_id);
		return mDeviceId;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy start");
        
		// Detached first so that a worker woken by the interrupt sees it is no longer the
		// manager's service and leaves its loop without touching state.
		mCameraUploadManager.setCameraUploadService(null);
		
		if(mThread != null) {
			// Interrupting ends a pending await in waitForTrigger; nulling mThread ends the loop
			// at the top of its next pass.
			mThread.interrupt();
			mThread = null;
		}
		for (ContentObserver observer : mContentObservers) {
			getContentResolver().unregisterContentObserver(observer);
		}
		mContentObservers.clear();
		super.onDestroy();
		Main.deleteMonitoringRef(TAG);
	}
}
