package com.garrivex.android.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/*
 * Broadcast receiver to receive the power connection and battery level event/updates
 */

public class PowerConnectionReceiver extends BroadcastReceiver {
	public static final int BATTERY_LEVEL_THRESHOLD = 10; // 10%
	/**
	 * These are static so the last reading outlives the receiver instance. They stay at 0 and
	 * false until the first broadcast arrives.
	 */
	private static int mPercentage = 0;
	private static boolean mIsCharging = false;
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // Get the power charging status
    	int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Only CHARGING counts; a FULL or discharging status reads as not charging.
        mIsCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;

        // Get battery level as a percentage
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer percent, truncated. For example, level 50 on scale 200 gives 25.
        mPercentage = level * 100 / scale;
    }
    
    /**
     * Gets the current battery level from the stored mPercentage member
     * @return current battery level
     */
    public static int getBatteryLevel() {
    	return mPercentage;
    }
    
    /**
     * Gets the current power charging state from the stored mIsCharging member
     * @return true if battery is being charged or false
     */
    public static boolean isCharging() {
    	return mIsCharging;
    }
}
