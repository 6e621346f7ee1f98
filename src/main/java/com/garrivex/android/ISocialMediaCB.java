package com.garrivex.android;

interface ISocialMediaCB {

	/**
	 * Receives a social media task's type, return code, response and result.
	 */
	public void onSocialMediaTaskComplete(int taskType, int returnCode, String response, Object obj);

}
