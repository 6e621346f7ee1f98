/*
 * Receives upload state changes, keeps a flag for whether any upload has completed since the last
 * clear, and forwards each change to an optional interface callback. On a completed upload, when a
 * Main object has been set, it asks CoreJni for pending uploads and posts a notification with the
 * remaining count or a completion message. SetInterfaceCallBack and OnTaskStateChanged are both
 * synchronized on this object, so the listener cannot be swapped while a change is being
 * dispatched.
 */
package com.garrivex.android;

import android.content.Context;

import com.garrivex.android.core.CoreJni;

public class UploadCallBack {
	private final static String LOG_TAG = "Main";
    private UploadInterfaceCallBack mInterfaceCallBack;
   	private boolean mHasSuccessUpload = false;
    private Main mMainObj;
    private CoreJni mFunctionContainer;
    private Context mContext;

	public UploadCallBack(Context context, CoreJni tMainFunContainer) {
		mFunctionContainer = tMainFunContainer;
		mContext = context;
	}

	public synchronized void SetInterfaceCallBack(UploadInterfaceCallBack u) {
		this.mInterfaceCallBack = u;
	}
	
	public boolean hasSuccessUpload() {
		return mHasSuccessUpload;
	}
	
	public void clear() {
		mHasSuccessUpload = false;
	}

	public void setMainObj(Main obj) {
		mMainObj = obj;
	}
	
	private int getPendingUploadCount() {
		FileListSource tmp_source = new FileListSource();
		mFunctionContainer.RetrieveUploadFiles(tmp_source, 2);
		String[][] tmp_array = tmp_source.GetInfo();
		// A null info array counts as zero pending files.
		return tmp_array != null ? tmp_array.length : 0;
	}

	public synchronized void OnTaskStateChanged(int uploadState, Object targetFile) {
		String[] tmp_str = (String[]) targetFile;

		// States are single-bit values (1, 2, 4, 8 and 16); any other value, including a
		// combination of bits, falls to default.
		switch (uploadState) {

		default:
			Log.d(LOG_TAG, "upload listener callback unknown");
			break;

		case 1: // error
			Log.d(LOG_TAG, "upload listener callback error");
			break;

		case 2: // pending
			Log.d(LOG_TAG, "upload listener callback pending");
			break;

		case 4: // uploading
			Log.d(LOG_TAG, "upload listener callback uploading");
			break;

		case 8: // complete
			Log.d(LOG_TAG, "upload listener callback complete");
			mHasSuccessUpload = true;
			if (mMainObj != null)
			{
				int uploadCount = getPendingUploadCount(); 
				if (uploadCount > 0)
				{
					// E.g. 3 pending files give the text "3 file(s) remaining".
					GCMIntentService.generateNotification(mContext, 1, new StringBuilder(String.valueOf(uploadCount)).append(" file(s) remaining").toString());
				}
				else
				{
					GCMIntentService.generateNotification(mContext, 1, "Upload Completed");
				}
			}
			break;

		case 16: // storage full
			Log.d(LOG_TAG, "upload listener callback storage full");
			break;
		}

		// Forwarded for every state, including unknown ones, after the local handling above.
		if (mInterfaceCallBack != null) {
			mInterfaceCallBack.OnTaskStateChanged(uploadState, tmp_str);
		}
	}
}
