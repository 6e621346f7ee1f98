package com.garrivex.android;

import android.content.Context;
import android.widget.Toast;

/**
 * A Toast for a failed core call: a network failure shows the network message, anything else the
 * caller's text.
 */
public class McToast {

	public static Toast makeText(int returnCode, Context context, CharSequence text, int duration) {
		// 14314 / 14316, of either sign: network connection errors
		if (Math.abs(returnCode) == 14314 || Math.abs(returnCode) == 14316)
			text = context.getText(R.string.invite_network_connection);
		return Toast.makeText(context, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}

	public static Toast makeText(int returnCode, Context context, int resId, int duration) {
		return makeText(returnCode, context, context.getText(resId), duration);
	}
}
