/*
 * Starts the native core when the process starts and then serves as the process-wide hub, reached
 * through getMainObj. onCreate deploys assets, builds and configures the core from package and
 * device details, and blocks until the core's data-patch task reports back through TaskComplete.
 * It then wires up push registration, the download and upload helpers, preferences and camera
 * upload, and finally tries auto-login. Core task results come back through TaskComplete, which
 * updates login state, camera upload state and account-space state. Connectivity changes passed to
 * updateConnectivityStatus reach the core and can trigger auto-login.
 */
package com.garrivex.android;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;
import com.garrivex.android.BroadcastReceiver.PowerConnectionReceiver;
import com.garrivex.android.core.CoreJni;
import com.garrivex.android.util.StorageOptions;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY",
resNotifTickerText = R.string.crash_notif_ticker_text, resNotifTitle = R.string.crash_notif_title, resNotifText = R.string.crash_notif_text, resDialogText = R.string.crash_dialog_text, resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, mode = ReportingInteractionMode.NOTIFICATION)
public class Main extends Application {

	static {
		// Runs once when the class is loaded, so the native library is in place before onCreate
		// constructs the core.
		System.loadLibrary("TmpCore");
	}

	@Override
	public void onCreate() {
		// Set first so that getMainObj returns this instance to anything that runs during the rest
		// of onCreate.
		self = this;
		mstrMcPackageName = getPackageName();

		// Raise log level for debuggable builds
		try {
			// Only the debuggable flag is read; any lookup failure is swallowed and the default
			// log level stays.
			ApplicationInfo appInfo = getPackageManager().getPackageInfo(mstrMcPackageName, PackageManager.GET_CONFIGURATIONS).applicationInfo;
			int appFlag = appInfo.flags;
			if ((appFlag & ApplicationInfo.FLAG_DEBUGGABLE) != 0) { // Debug build
				Log.setLogLevel(android.util.Log.VERBOSE);
			}
		} catch (Exception e) {
		}
		// Initialize ACRA Crash
		ACRA.init(this);
		// ACRA is initialised before this call and before all setup below, so failures in the
		// later steps can still be reported.
		super.onCreate();

		AssetController myAsset = new AssetController(getAssets(), mstrMcPackageName);
		myAsset.deployToData();

		createFunctionContainer();
		// The logger needs the core, so createFunctionContainer must run before this line.
		String strLogPath = getInternalStoragePath() + "/Documents/files/lc.log";
		Log.initLogger(mFunctionContainer, strLogPath);
		Log.i(TAG, "onCreate start");

		// Check connectivity at starting app
		updateConnectivityStatus();

		// onCreate passes itself as the callback and sleeps on dataPatchSync until TaskComplete
		// gets TaskId.DATA_PATCH and calls notify on the same object. Both sides must hold the
		// monitor. The GA id, sender id and user name read below therefore come from the core
		// after the patch task. An interrupt logs the trace and lets startup continue.
		synchronized (dataPatchSync) {// Wait for data-patch task complete
			try {
				mFunctionContainer.ProccessDataPatch(this, new String(), mPackageVersion);
				dataPatchSync.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		GaController.init(getApplicationContext(), mFunctionContainer.GetGAID());
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		// With no stored id the app registers with the sender id taken from the core; otherwise
		// the stored id is handed to the core.
		if (regId.equals("")) {
			// Automatically registers application on startup.
			GCMRegistrar.register(this, mFunctionContainer.GetGCMSenderId());
		} else {
			mFunctionContainer.SetRegID(regId);
		}
		// Attaches the core's user name to crash reports only when it is non-empty.
		if (!mFunctionContainer.GetUserName().equals("")) {
			ErrorReporter.getInstance().putCustomData("UserID", mFunctionContainer.GetUserName());
		}

		// The download task, external storage wrapper and intent action all share the same
		// external files directory.
		download_task = new DownloadTask(getBaseContext(), mFunctionContainer, this.getExternalFilesDir(null), this);
		mExternalStorage = new ExternalStorage(this.getExternalFilesDir(null));
		mMcAction = new McIntentAction(this.getExternalFilesDir(null));

		Log.d(TAG, "getExternalStorage=" + McCommon.getExternalStorage());

		// Computed once here; getStoragePaths returns this cached list.
		mStoragePaths = StorageOptions.determineStorageOptions();
		for (int i = 0; i < mStoragePaths.size(); i++)
			Log.d(TAG, "mStoragePath=" + mStoragePaths.get(i));

		mFunctionContainer.StartUploadTaskManager();
		mFunctionContainer.IsDeleteFiles(false);
		// The upload callback gets a back-reference to this object and is then registered with the
		// core as its upload task listener.
		mUploadCalBack = new UploadCallBack(getBaseContext(), mFunctionContainer);
		mUploadCalBack.setMainObj(this);
		mFunctionContainer.SetUploadTaskListener(mUploadCalBack, new String());
		registerReceiver(new PowerConnectionReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// A single editor is created and shared: refreshAndSendOpenUdid and getPrefsEdit callers
		// all add to it, and any commit writes every pending edit.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mPrefs.edit();

		mCameraUploadManager = new CameraUploadManager(this);
		// mIsOnline starts true, so if the device is already online, updateConnectivityStatus sees
		// no change and never reaches onOnline. This explicit call covers that case; it comes
		// last, since the login's reply needs mPrefs and mCameraUploadManager.
		checkLoginStatus();
		// Starts the periodic cleanup thread only after the core and upload pieces exist, because
		// the thread calls into the core.
		startClearJniThread();
		new NotificationNews(mFunctionContainer, (NotificationManager) getSystemService(NOTIFICATION_SERVICE), this).Start();

		Log.d(TAG, "onCreate end");
	}

	public List<String> getStoragePaths() {
		return mStoragePaths;
	}

	public boolean enableAutoLogin() {
		// True only when IsKeepLogin returns 0 and a user name is stored. For example, a return
		// value of 1 gives false whatever the user name is.
		return (mFunctionContainer.IsKeepLogin() == 0 && mFunctionContainer.GetUserName().length() > 0);
	}

	/**
	 * Reached from onCreate and from onOnline; auto-login needs all three: not logged in, online,
	 * and enableAutoLogin true.
	 */
	private void checkLoginStatus() {
		Log.d(TAG, "checkLoginStatus");

		// check if need auto-login
		if (!isLogined() && mIsOnline && enableAutoLogin())
			autoLogin();
	}

	/**
	 * Credentials are read back from the core, and this instance is passed to Login; the outcome
	 * is handled in TaskComplete under TaskId.LOGIN.
	 */
	public void autoLogin() {
		Log.d(TAG, "autoLogin");
		String strUserName = mFunctionContainer.GetUserName();
		String strPassword = mFunctionContainer.GetPassword();
		mFunctionContainer.Login(this, null, strUserName, strPassword);
	}

	private void onOnline() {
		checkLoginStatus();
	}

	public boolean isOnline() {
		return mIsOnline;
	}

	/**
	 * Acts only on a change. Starting from true, a false result tells the core it is offline. A
	 * later true tells it it is online and runs checkLoginStatus. Repeated equal results do
	 * nothing.
	 */
	public void updateConnectivityStatus() {
		boolean isOnline = McCommon.isOnline(this);
		if (mIsOnline != isOnline) {
			mIsOnline = isOnline;
			Log.d(TAG, "updateConnectivityStatus; SetConnectivity; isOnline=" + isOnline);
			mFunctionContainer.SetConnectivity(isOnline);
			if (isOnline)
				onOnline();
		}
	}

	/**
	 * Returns the shared FacebookManager, creating it on first use and binding it to the given
	 * context and callback on every call.
	 */
	public FacebookManager getFacebookManager(Context c, ISocialMediaCB callback) {
		// Lazily created once; every call rebinds the context and callback, so the most recent
		// caller's pair is the one in effect.
		if (mFacebookManager == null)
			mFacebookManager = new FacebookManager(this);
		mFacebookManager.setContext(c, callback);
		return mFacebookManager;
	}

	/**
	 * Null until onCreate has run.
	 */
	public static Main getMainObj() {
		return (self);
	}

	// put 'current' openUdid in prefs
	public void refreshAndSendOpenUdid() {
		Log.d(TAG, "refreshAndSendOpenUdid");
		// The id goes to the core and is sent out through SendOpenUdid, then stored under
		// "Main__openUdid" so that onLoginSuccess can compare against it later.
		String openUdid = McCommon.getDeviceID(this);
		mFunctionContainer.SetUDID(openUdid);
		mFunctionContainer.SendOpenUdid(this, null);
		mPrefs.edit();
		mEditor.putString("Main__openUdid", openUdid);
		mEditor.commit();
	}

	/**
	 * Cached in mOpenUdid; fetched again while the cache is null or empty, which includes the
	 * first call because the field starts empty.
	 */
	private String getOpenUdid() {
		if (mOpenUdid == null || mOpenUdid.equals(""))
			mOpenUdid = McCommon.getDeviceID(this);
		return mOpenUdid;
	}

	// ///////////////
	// For Debug
	// ///////////////
	private static Map<Object, String> refMonitoringList = new WeakHashMap<Object, String>();

	/**
	 * The current date is appended to the tag. Adding the same object again replaces its earlier
	 * tag. Because the map is a WeakHashMap, entries disappear once their object is garbage
	 * collected, so the list shows only objects still alive.
	 */
	public static void addMonitoringRef(String tag, Object object) {
		tag = new String(tag) + "_" + new Date().toString();
		Log.d(TAG, "addMonitoringRef; tag=" + tag);
		synchronized (refMonitoringList) {
			if (refMonitoringList.containsKey(object)) {
				Log.d(TAG, "addMonitoringRef; object exist in list; " + refMonitoringList.get(object) + " is replaced by " + tag);
				refMonitoringList.remove(object);
			}
			refMonitoringList.put(object, tag);
		}

	}

	public static void deleteMonitoringRef(String tag) {
		Log.d(TAG, "deleteMonitoringRef; tag=" + tag);
	}

	/**
	 * Loops every 10 seconds: clears the core's trash, requests GC, logs the surviving monitored
	 * references and calls the core's Test. It exits only when interrupted, and no reference to
	 * the thread is kept here.
	 */
	private void startClearJniThread() {
		Runnable runner = new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						Thread.sleep(10000);

						mFunctionContainer.ClearTrash();
						System.gc();

						// debug use start
						Log.d(TAG, " ");
						Log.d(TAG, "active refMonitoringList; count=" + refMonitoringList.size());
						// Locks the same map as addMonitoringRef, because WeakHashMap is not
						// synchronized and iterating while another thread adds an entry would
						// fail.
						synchronized (refMonitoringList) {
							Iterator<Map.Entry<Object, String>> iter = refMonitoringList.entrySet().iterator();
							while (iter.hasNext()) {
								Map.Entry<Object, String> entry = iter.next();
								Log.d(TAG, "refMonitoring=" + entry.getValue().toString());
							}
						}
						mFunctionContainer.Test();
						// debug use end
					}
				} catch (InterruptedException e) {
					return; // This thread dies if interrupted.
				}
			}
		};
		Thread t = new Thread(runner);
		t.start();
	}

	// Getter and Setter
	public SharedPreferences.Editor getPrefsEdit() {
		return mEditor;
	}

	public SharedPreferences getPrefs() {
		return mPrefs;
	}

	/**
	 * Version name and code stay at their initial empty values if the package lookup fails. The
	 * MAC address falls back to empty when it is null or the lookup throws. Both version fields
	 * must be set before getUserAgent is called below.
	 */
	private void createFunctionContainer() {

		String deviceModel = Build.MODEL;

		try {
			mPackageVersion = getPackageManager().getPackageInfo(mstrMcPackageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			mPackageVersionCode = "" + getPackageManager().getPackageInfo(mstrMcPackageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String macAddr = "";
		try {
			WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			macAddr = wifiInf.getMacAddress();
			if (macAddr == null)
				macAddr = "";

		} catch (Exception e) {
			e.printStackTrace();
		}

		String android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		// Stored in a static field, so the core is shared by every user of Main.
		mFunctionContainer = new CoreJni();

		// Set up info for utility function
		mFunctionContainer.SetDBPath(getInternalStoragePath() + "/Documents/");
		mFunctionContainer.SetDocPath(getInternalStoragePath() + "/Documents/");
		mFunctionContainer.SetAppVersion(mPackageVersion);
		mFunctionContainer.SetUserAgent(getUserAgent());

		mFunctionContainer.SetDeviceName(deviceModel);
		mFunctionContainer.SetDeviceMacAddr(macAddr);
		mFunctionContainer.SetDeviceManufacturer(Build.MANUFACTURER);
		mFunctionContainer.SetDeviceAndroidId(android_id);
		mFunctionContainer.SetOSVersion(Build.VERSION.RELEASE);

		// Init runs only after the paths, version, user agent and device details are set; the UDID
		// is supplied afterwards.
		mFunctionContainer.Init();

		// Pass device id to the core
		String device_id = McCommon.getDeviceID(this);
		mFunctionContainer.SetUDID(device_id);
	}

	/**
	 * Sets the core's download path once; later calls do nothing. If the external files directory
	 * is unavailable, the NullPointerException is logged, the path stays null, and the next
	 * getFunctionContainer call tries again.
	 */
	public void updateJniDownloadPath() {
		try {
			if (mJniDownloadPath == null) {

				mJniDownloadPath = getExternalFilesDir(null).getPath() + "/";
				mFunctionContainer.SetDownloadPath(mJniDownloadPath);
			}
		} catch (NullPointerException e) {
			Log.w(TAG, "updateJniDownloadPath error; ");
		}

	}

	/**
	 * Makes sure the download path has been pushed to the core before handing the core out.
	 */
	public CoreJni getFunctionContainer() {
		if (mJniDownloadPath == null)
			updateJniDownloadPath();
		return (mFunctionContainer);
	}

	public void setFacebookManager(FacebookManager FacebookManager) {
		mFacebookManager = FacebookManager;
	}

	/**
	 * onRetrieveAcctInfoTaskComplete casts its obj argument to JniSpaceObject, so that argument
	 * must be an instance created here; the return type is Object because the class is private.
	 */
	public Object createJniSpaceObject() {
		return new JniSpaceObject();
	}

	public AccountSpaceObject getAccountSpaceObject() {
		return this.mAccountSpaceObject;
	}

	/**
	 * Acts only on RESULT_OK with the isUnlink extra set. It opens WelcomeActivity and finishes
	 * the caller, so context must be an Activity.
	 */
	public static void onSettingActivityResult(Context context, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (data.getBooleanExtra("isUnlink", false)) {
				Activity act = (Activity) context;
				Intent intent = new Intent(context, WelcomeActivity.class);
				act.startActivity(intent);
				act.finish();
			}
		}

	}

	/**
	 * Dispatches core task results by type. DATA_PATCH wakes the thread waiting in onCreate,
	 * account-info and login results go to their handlers, and unknown types are only logged.
	 */
	public void TaskComplete(int returnCode, int taskType, Object obj) {
		Log.v(TAG, "TaskComplete; returnCode=" + returnCode + ", taskType=" + taskType);
		if (taskType == TaskId.DATA_PATCH) {
			synchronized (dataPatchSync) {
				dataPatchSync.notify();
			}
		} else if (taskType == TaskId.RETRIEVE_ACC_INFO) {
			onRetrieveAcctInfoTaskComplete(returnCode, obj);
		} else if (taskType == TaskId.SEND_OPENUDID)// handled elsewhere; not reported as unhandled
		{
		} else if (taskType == TaskId.LOGIN) {
			onLoginTaskComplete(returnCode, obj);
		} else {
			Log.w(TAG, "Unhandled Task complete: Task Type:" + taskType + ", Return Code: " + returnCode);
		}
	}

	public void onLoginTaskComplete(int returnCode, Object obj) {
		Log.v(TAG, "onLoginTaskComplete; returnCode=" + returnCode);

		if (returnCode == 0)
			onLoginSuccess();
		else {
			// Math.abs makes each listed code match with either sign; for example, both -14314 and
			// 14314 keep the camera upload state, while any other non-zero code clears it.
			if (Math.abs(returnCode) == 14314 || Math.abs(returnCode) == 14316)// keep camera upload state
			{
			} else {
				mCameraUploadManager.clear();
			}
		}
	}

	/**
	 * After the upload state is reloaded from the database, upload starts when it is on and not
	 * running, resumes when it is on and running, and is left alone when it is off. The id stored
	 * in preferences is then compared with the current one and re-sent when they differ, for
	 * example when nothing has been stored yet.
	 */
	public void onLoginSuccess() {
		setIsLogined(true);
		mCameraUploadManager.updateUploadStateFromDb();

		// resume upload task
		if (mCameraUploadManager.isUploadOn() && mCameraUploadManager.isRunning() == false)
			mCameraUploadManager.start();
		else if (mCameraUploadManager.isUploadOn() && mCameraUploadManager.isRunning() == true)
			mCameraUploadManager.resume(CameraUploadManager.WAIT_FOR_TIME_RESUME_LOGIN);

		// check openUdid
		String openUdidFromPrefs = mPrefs.getString("Main__openUdid", "");
		String openUdid = getOpenUdid();
		if (openUdidFromPrefs.equals(openUdid) == false) {
			Log.d(TAG, "onLoginSuccess; openUdid changed; openUdidFromPrefs=" + openUdidFromPrefs + ", openUdid=" + openUdid);
			refreshAndSendOpenUdid();
		}
	}

	/**
	 * isStorageFullDetected reads the previous account object, so it must be read before
	 * mAccountSpaceObject is replaced. Going from not full to over the limit makes camera upload
	 * wait for free storage. Going from full to under the limit resumes it and refreshes the
	 * upload screen. An unchanged state only updates the flag.
	 */
	public void onRetrieveAcctInfoTaskComplete(int returnCode, Object obj) {
		if (returnCode == 0) {
			boolean isStoregeFullDetectedCur = isStorageFullDetected();
			JniSpaceObject JniObj = (JniSpaceObject) obj;
			mAccountSpaceObject = new AccountSpaceObject(JniObj.lSharedSpace, JniObj.lNormalSpace, JniObj.lTotalSpace);
			setStorageFullDetected(mAccountSpaceObject.isExcceedLimit());

			if (!isStoregeFullDetectedCur && mAccountSpaceObject.isExcceedLimit()) {
				mCameraUploadManager.setWaitForCondition(CameraUploadManager.WAIT_FOR_RESUME_FREE_STORAGE);
				mCameraUploadManager.setStatus(CameraUploadManager.UPLOAD_STATUS_EXCEED_STORAGE, true);
			}
			else if (isStoregeFullDetectedCur && !mAccountSpaceObject.isExcceedLimit()) {
				mCameraUploadManager.resume(CameraUploadManager.WAIT_FOR_RESUME_FREE_STORAGE);
				notifyUploadActivityDataSetChanged();
			}
			Log.v(TAG, "onRetrieveAcctInfoTaskComplete; isExcceedLimit=" + mAccountSpaceObject.isExcceedLimit());

		}
	}

	public DownloadTask GetDownloadTask() {
		return download_task;
	}

	public McIntentAction getMcAction() {
		return mMcAction;
	}

	public void setIsLogined(boolean isLogined) {
		mIsLogined = isLogined;
	}

	public boolean isLogined() {
		return (mIsLogined);
	}

	public String getMcPackageName() {
		return mstrMcPackageName;
	}

	/**
	 * The database, document and log paths set in onCreate and createFunctionContainer all derive
	 * from this fixed prefix plus the package name.
	 */
	public String getInternalStoragePath() {
		return "/data/data/" + mstrMcPackageName;
	}

	public ExternalStorage getExternalStorageObj() {
		return mExternalStorage;
	}

	public boolean hasSuccessUpload() {
		return mUploadCalBack.hasSuccessUpload();
	}

	public void SetUploadInterfaceCallback(UploadInterfaceCallBack m) {
		mUploadCalBack.SetInterfaceCallBack(m);
	}

	public boolean add_download_task(FileListItem selectedfile, ArrayList<FileListItem> FileList, DownloadCompleteCallBack DlCompleted) {
		return (download_task.addDownloadTask(selectedfile, FileList, DlCompleted));
	}

	public void add_export_task(FileListItem selectedfile, String exportDest, int Quality, DownloadCompleteCallBack DlCompleted) {
		download_task.addExportTask(selectedfile, exportDest, Quality, DlCompleted);
	}

	public double get_download_progress(int FileId) {
		return (download_task.getDownloadProgress(FileId));
	}

	public double get_download_progress(String Filepath) {
		return (download_task.getDownloadProgress(Filepath));
	}

	public void remove_Download_Task(int FileId) {
		download_task.removeDownloadTask(FileId);
	}

	public void remove_Download_Task(String Filepath) {
		download_task.removeDownloadTask(Filepath);
	}

	public File CreateDownloadFolder(FileListItem FileList) {
		return download_task.CreateDownloadFolder(FileList);
	}

	/**
	 * Public mutable fields that are filled in externally; onRetrieveAcctInfoTaskComplete passes
	 * them to AccountSpaceObject in the order shared, normal, total.
	 */
	private class JniSpaceObject {
		public JniSpaceObject() {
			lSharedSpace = 0;
			lNormalSpace = 0;
			lTotalSpace = 0;
		}

		public long lSharedSpace = 0;
		public long lNormalSpace = 0;
		public long lTotalSpace = 0;

	}

	public long getLastOnPauseTime() {
		return mLastOnPauseTime;
	}

	public void setLastOnPauseTime(long lastOnPauseTime) {
		this.mLastOnPauseTime = lastOnPauseTime;
	}

	public void setCurrentNsid(int updatedNsid) {
		this.miCurrentNsid = updatedNsid;
	}

	public int getCurrentNsid() {
		return (miCurrentNsid);
	}

	public String getFbAppId() {
		return (FB_APP_ID);
	}

	public String[] getFbPermissions() {
		return (FB_PERMISSIONS);
	}

	public void setCurrentDisplayTab(String mCurrentDisplayTab) {
		this.mCurrentDisplayTab = mCurrentDisplayTab;
	}

	/**
	 * Returns the index once, then resets the tab: "tabSharing" gives 3, "tabUpload" gives 1, and
	 * anything else, including null, gives -1. An immediate second call gives -1.
	 */
	public int getCurrentDisplayTabIndex() {
		int tabIndex = -1;
		if (mCurrentDisplayTab != null)
			if (mCurrentDisplayTab.equals("tabSharing"))
				tabIndex = 3;
			else if (mCurrentDisplayTab.equals("tabUpload"))
				tabIndex = 1;
		mCurrentDisplayTab = "";
		return tabIndex;
	}

	/**
	 * Resets the upload callback, camera upload manager and login flag together.
	 */
	public void clear() {
		mUploadCalBack.clear();
		mCameraUploadManager.clear();

		setIsLogined(false);
	}

	public boolean isStorageFull() {
		AccountSpaceObject accountSpaceObject = getAccountSpaceObject();
		// False until account info has been retrieved at least once.
		return accountSpaceObject == null ? false : accountSpaceObject.isExcceedLimit();
	}

	public long getLastUpdateAccInfoTs() {
		return mAccountSpaceObject == null ? 0 : mAccountSpaceObject.getCreateObjTs();
	}

	public boolean isStorageFullDetected() {
		// True if either the stored flag is set or the latest account info exceeds its limit.
		return mIsStorageFullDetected || isStorageFull();
	}

	public void setStorageFullDetected(boolean isStorageFullDetected) {
		this.mIsStorageFullDetected = isStorageFullDetected;
	}

	public void notifyUploadActivityDataSetChanged() {
		// The activity is held weakly so that Main does not keep it alive; nothing happens if it
		// was never set or has been collected.
		if (mWeakUploadActivity != null) {
			UploadActivity activity = mWeakUploadActivity.get();
			if (activity != null)
				activity.notifyDataSetChanged();
		}
	}

	public void notifyUploadActivityCameraUploadDataSetChanged() {
		if (mWeakUploadActivity != null) {
			UploadActivity activity = mWeakUploadActivity.get();
			if (activity != null)
				activity.notifyCameraUploadDataSetChanged();
		}
	}

	public void setUploadActivity(UploadActivity uploadActivity) {
		mWeakUploadActivity = new WeakReference<UploadActivity>(uploadActivity);
	}

	public CameraUploadManager getCameraUploadManager() {
		return mCameraUploadManager;
	}

	public void setmCameraUploadManager(CameraUploadManager CameraUploadManager) {
		this.mCameraUploadManager = CameraUploadManager;
	}

	public String getUserAgent() {
		// For example, versionName 2.0 and versionCode 15 give "GarriVex Android/2.0.15 ("
		// followed by the http.agent property and ")".
		return "GarriVex Android/" + mPackageVersion + "." + mPackageVersionCode + " (" + System.getProperty("http.agent") + ")";
	}

	public static List<FileListItem> getmPreloadImageList() {
		return mPreloadImageList;
	}

	public static void setmPreloadImageList(List<FileListItem> mPreloadImageList) {
		Main.mPreloadImageList = mPreloadImageList;
	}

	private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String[] FB_PERMISSIONS = new String[] { "user_photos", "publish_stream", "offline_access", "email" };
	private static final String TAG = "Main";
	private static List<FileListItem> mPreloadImageList = new ArrayList<FileListItem>();

	private long mLastOnPauseTime = 0;
	private boolean mIsLogined = false;
	private int miCurrentNsid = 0;

	private String mCurrentDisplayTab = "";
	private boolean mIsStorageFullDetected = false;
	/**
	 * Static handle returned by getMainObj.
	 */
	private static Main self;
	private FacebookManager mFacebookManager;
	private DownloadTask download_task;
	private String mstrMcPackageName;
	private ExternalStorage mExternalStorage;
	private McIntentAction mMcAction;
	private UploadCallBack mUploadCalBack;
	private static CoreJni mFunctionContainer;

	/**
	 * Stays null until updateJniDownloadPath succeeds, which is how getFunctionContainer knows to
	 * retry.
	 */
	private String mJniDownloadPath;
	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;
	private String mPackageVersion = "";
	private String mPackageVersionCode = "";
	private String mOpenUdid = "";
	private boolean mIsOnline = true;
	private List<String> mStoragePaths = new ArrayList<String>();
	private WeakReference<UploadActivity> mWeakUploadActivity;
	private CameraUploadManager mCameraUploadManager;
	private AccountSpaceObject mAccountSpaceObject;
	/**
	 * Monitor shared by onCreate's wait and TaskComplete's notify for the data-patch task.
	 */
	private String dataPatchSync = "";
}
