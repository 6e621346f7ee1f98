/*
 * Declares the Java side of a JNI bridge: every method is native, so this class holds no fields
 * and runs no Java code, and each call is handed by the JVM to a native implementation bound by
 * JNI name or registration. All methods are instance methods, so callers need a CoreJni object,
 * and the native side receives it as its jobject argument. Many operations take a responder and a
 * responderParam typed only as Object, so the compiler checks nothing about what is passed there.
 * Renaming a method or changing its parameter types breaks that binding, and the first call then
 * fails with UnsatisfiedLinkError.
 */
package com.garrivex.android.core;

public class CoreJni 
{	
	/**
	 * Init and Test return a plain int status; the Java side declares no constants for what those
	 * codes mean.
	 */
	public native int Init();
	public native int Test();
	
	// ILogger
	public native void InitLogger(String libPath, int logLevelInt);
 	/**
 	 * Log takes its level as a raw int, the same int form InitLogger takes, so both must use one
 	 * level scale.
 	 */
 	public native void Log(int logLevelInt, String msg);
 	
 	// IHttpClient
 	public native void SetUDID(String udid);
 	/**
 	 * These setters only push device and app identity strings into native code; they return
 	 * nothing, so a failure cannot be seen from Java.
 	 */
 	public native void SetAppVersion(String appVersionString);
 	public native void SetDeviceName(String deviceNameString);
 	public native void SetDeviceAndroidId(String deviceAndroidIdString);
 	public native void SetDeviceMacAddr(String deviceMacAddrString);
 	public native void SetDeviceManufacturer(String deviceMf);
 	public native void SetOSVersion(String osVersionString);
 	public native void SetUserAgent(String userAgentString);
 	public native String GetGAID();
 	public native void GetNotification(Object responder, Object responderParam);
 	
 	// IJSonApi
 	public native int SetConnectivity(boolean isWifi);
 	public native int Login(Object responder, Object responderParam, String email, String password);
	public native int Unlink(); 	
	public native String GetUserName();
	public native String GetPassword();
	public native void IsDeleteFiles(boolean isDelete);
	
	/**
	 * SignUp is overloaded, so under JNI naming each overload's native symbol carries the encoded
	 * argument signature; adding or removing a parameter needs the native side changed to match.
	 */
	public native int SignUp(Object responder, Object responderParam, 
			String email, String password, String fullName, String invite);
	public native int SignUp(Object responder, Object responderParam, 
			String email, String password, String fullName, String invite, int type, String param1, String param2);
	public native void UpdateFile(Object responder, Object responderParam, int fileid);	
	public native void NewFile(Object responder, Object responderParam, 
										String hash, String name, String type);	
	public native void CheckVideoStatus(Object responder, Object responderParam, int fileid);
	public native void RetryUpload(int fileid);																		
	public native void DeletePreloadItems(int count);														
	/**
	 * Overloaded on the key: a long file id here, a String path in the next declaration; Java
	 * picks one by the static type at the call site.
	 */
	public native void GetShareableLink(Object responder, Object responderParam, long fileid);
	public native void GetShareableLink(Object responder, Object responderParam, String path);
	public native void Search(Object responder, Object responderParam, 
			String folderPath, int fileCategory, int sortBy, boolean isASC);
	/**
	 * MarkFavourite and UnmarkFavourite take a batch of int ids in one call, unlike the single-id
	 * methods around them.
	 */
	public native void MarkFavourite(Object responder, Object responderParam, int fileid[]);
	public native void UnmarkFavourite(Object responder, Object responderParam, int fileid[]);
	public native void SyncFavouriteList(Object responder, Object responderParam, 
													int sortType, boolean isASC);
	/**
	 * Same overload pattern: a long sharing id or a String hash.
	 */
	public native void DeleteShareableLink(Object responder, Object responderParam, long sharingid);
	public native void DeleteShareableLink(Object responder, Object responderParam, String hash);
	public native void DeclineSharingFolder(Object responder, Object responderParam, long sharingid);
	public native void AcceptSharingFolder(Object responder, Object responderParam, long sharingid);
	/**
	 * The final modifiers here only forbid reassignment in Java and have no effect on the native
	 * binding.
	 */
	public native void GetSharingList(final Object listener, final Object param, boolean isAsc);
	public native void ProccessDataPatch(Object responder, Object responderParam, String userMetaType);
	public native void SendOpenUdid(Object responder, Object responderParam);
	// Facebook: link account, get friend list and invite friends
	public native void FacebookLink(Object responder, Object responderParam, String userId, String token);
	public native void FacebookGetFriendList(Object responder, Object responderParam, String token, boolean bReload);
	public native void FacebookInviteFriend(Object responder, Object responderParam, String token, int[] listIDs);


	public native void GetShareableList(Object responder, Object responderParam, boolean isAsc);
	public native String GetFullName();

	public native void SetDocPath(String docPath);
 
 	// IUploadTaskManager 	
	public native double GetUploadProgress(long progressId);
	public native void StopTask(long progressId);
 	public native void StartUploadTaskManager();
 	public native int UpdateAccInfo(Object responder, Object responderParam);
	public native void SetDBPath(String dbPath);
	public native long GetServerDeviceID(String appName);
	/**
	 * Java passes the passcode as a String and gets back only boolean answers from HasPasscode and
	 * CheckPasscode.
	 */
	public native void RemovePasscode();
	public native boolean HasPasscode(); 
	public native boolean CheckPasscode(String passcode);
	public native void SetPasscode(String passcode);

	public native int GetCameraUploadState();
	public native void SetCameraUploadState(int state);
	public native boolean HasCameraUploadPageShown();
	public native void SetCameraUploadPageShown(boolean isFirstShown);
	/**
	 * Camera upload times are long millisecond values kept as three separate pairs: for all, for
	 * new, and from the server.
	 */
	public native void SetCameraUploadTimeForAll(long milisecs);
	public native long GetCameraUploadTimeForAll();
	public native void SetCameraUploadTimeForNew(long milisecs);
	public native long GetCameraUploadTimeForNew();
	public native void SetCameraUploadTimeFromServer(long milisecs);
	public native long GetCameraUploadTimeFromServe();	
	public native void UpdateImageListPaths(int ID, int ID2);
										
	// Upload				
	public native long UploadFile(Object responder, Object responderParam, String localPath, String cloudPath);  
	public native void UploadResume();
	public native double UploadGetProgress();
 	public native void NewCameraUploadFile(Object responder, Object responderParam, 
 														String localPath, String cloudPath, String hash, long filesize, long timestamp);	 
 	/**
 	 * ispicture is an int flag rather than a boolean.
 	 */
 	public native void AddUploadFiles(String[] fileList, String localPath, int ispicture);
 	/**
 	 * GetFileList has three overloads, each adding one boolean (isUseWS, then cleanUp) to the
 	 * previous one, and each needs its own signature-encoded native symbol.
 	 */
 	public native int GetFileList(Object responder, Object responderParam, 
											int sortType, String path, int cameraUp);
 	public native int GetFileList(Object responder, Object responderParam, 
 			int sortType, String path, int cameraUp, boolean isUseWS);
 	public native int GetFileList(Object responder, Object responderParam, 
			int sortType, String path, int cameraUp, boolean isUseWS, boolean cleanUp);
 	public native void SetRegID(String regId);
 	public native String GetGCMSenderId();
 	
 	public native void CancelUpload(int cancelType, int fileCategory);
 	public native String GetCachedPath(int fileCategory);															
	public native int ClearTrash();
																 	
	// Fileutil				
	public native int CreateFolder(Object responder, Object responderParam, 
		int parentid, String path, String folderName);															
	public native int CreateFolder(Object responder, Object responderParam, 
		int parentid, String path, String folderName, int orgnId);	
	public native void Move(Object responder, Object responderParam,
			String fileTitle[], int []fileId, String newPath, int orgnId); 
	public native void Rename(Object responder, Object responderParam, int fileId, String name);
	public native void RemoveRecentUploadFiles(Object responder, Object responderParam,
													int fileCategory, boolean isRentRemoved);
 	/**
 	 * DeleteItems takes ids as a String array, unlike the int ids of Rename and the download
 	 * methods, so callers must convert.
 	 */
 	public native int DeleteItems(Object responder, Object responderParam, String fileId[]); 
 	public native double GetDownloadProgress(long progressId);
 	public native long DownloadFiles(Object responder, Object responderParam, int fileId);
 	
 	public native long DownloadImage(Object responder, Object responderParam, 
												int fileId, String hash , int isFullImage, int width, int height);
 	public native long DownloadImageGrid(Object responder, Object responderParam, int fileId);											
 	public native long DownloadIcon(Object responder, Object responderParam, int fileId);
 	public native void EditFile(Object responder, Object responderParam, 
 										String localPath, int rotation, int color);
	public native void RetrieveUploadFiles(Object responder, int recent);
	public native String GetIconPath(int id);
	public native String GetImageGridPath(int id);
	public native void CompactThumbnail();
	
	public native void SetPreloadImageList(int files[], int sizeInit);
	public native void RetryPreloadImageDownload(int id);
	public native void SetPreloadImageListener(Object responder, Object responderParam);
	public native String GetPreloadImageCachedPath(int index);
	public native void SetPreloadImageCurrentIndex(int index);

	
	public native void SetDownloadPath(String path);
	
	public native String GetDialState(String URLPath);
   	public native long GetCacheSize();
   	
   	public native void SetUploadTaskListener(Object responder, Object responderParam);
   	
   	public native String GetPaymentURL();
   	public native String GetReferralLink();

   	/**
   	 * SetIsKeepLogin takes a boolean but IsKeepLogin returns an int, so callers must map the int
   	 * back to a flag themselves.
   	 */
   	public native void SetIsKeepLogin(boolean isKeepLogin);
   	public native int  IsKeepLogin(); 	

   	public native void SendPixel(Object responder, Object responderParam, int queryType);
   	
    
}
