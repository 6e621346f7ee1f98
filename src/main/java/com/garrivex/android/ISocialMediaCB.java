package com.garrivex.android;

interface ISocialMediaCB {

	/**
	 * Receives a social media task's return code, task type, error code and result.
	 */
	public void onSocialMediaTaskComplete(int returnCode, int taskType, String errCode, Object obj);

}
