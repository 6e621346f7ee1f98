/*
 * Callback that receives an upload task's new state and its result status strings.
 */
package com.garrivex.android;

interface UploadInterfaceCallBack {
	public void OnTaskStateChanged(int pCurrentState, String[] result_status);
}
