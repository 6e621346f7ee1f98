package com.garrivex.android.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrivex.android.Log;
import com.garrivex.android.Main;
import com.garrivex.android.Service.CameraUploadService;

/*
 * This class handles various broadcast events from system.
 */

public class McBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "McReceiver";
    
    //action string for starting the camera upload service
    public static final String BC_ACTION_START_CAMERA_UPLOAD = "com.garrivex.android.CameraUploadService.START";
    //action string for stopping the camera upload service
    public static final String BC_ACTION_STOP_CAMERA_UPLOAD = "com.garrivex.android.CameraUploadService.STOP";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(LOG_TAG, "onReceive start; intentAction=" + intent.getAction());
        String action = intent.getAction();
        // Both boot completion and the explicit start action start the service. If it is already
        // running, startService only delivers another start command to it.
        if( action.equals(BC_ACTION_START_CAMERA_UPLOAD) || action.equals(android.content.Intent.ACTION_BOOT_COMPLETED) ) {
        	//starts the camera upload service
            Intent startCameraIntent = new Intent(context, CameraUploadService.class);
            context.startService(startCameraIntent);
        } else if( action.equals(BC_ACTION_STOP_CAMERA_UPLOAD) ) {
        	//stops the camera upload service
            Intent stopCameraIntent = new Intent(context, CameraUploadService.class);
            context.stopService(stopCameraIntent);
        } else if( action.equals(android.content.Intent.ACTION_MEDIA_MOUNTED) ) {
        	// For the case of sd removed and inserted
        	Main mainObj = Main.getMainObj();
        	if( mainObj != null )
        		mainObj.updateJniDownloadPath();
        }
    }
}
