package com.garrivex.android;

/**
 * Export events: 1 an export started downloading, 2 it finished.
 */
interface DownloadInterfaceCallBack {
	void EventComplete(int event, FileListItem item);
}
