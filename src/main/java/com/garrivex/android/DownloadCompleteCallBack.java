package com.garrivex.android;

/**
 * Told on the main thread when a download or export ends; downloadedItem carries the local path
 * in getCachedPath().
 */
public interface DownloadCompleteCallBack {
	void TaskComplete(boolean isDownloadCompleted, FileListItem downloadedItem);
}
