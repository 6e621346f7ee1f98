/*
 * Receives push-messaging callbacks from the Google GCM library: a new registration id is handed
 * to the core through SetRegID, and each incoming message becomes a notification that opens
 * MainWindowActivity. Unregistration and errors are only logged. generateNotification is static,
 * so other code can post the same kind of notification under its own id.
 */
package com.garrivex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.garrivex.android.core.CoreJni;

public class GCMIntentService extends GCMBaseIntentService
{
    private static final String LOG_TAG = "GCMIntentService";
    
    // The service is made after Main.onCreate, so the core can give the sender id that Main
    // registered with; the library registers again with it when a registration fails.
    public GCMIntentService() {
        super(Main.getMainObj().getFunctionContainer().GetGCMSenderId());
    }

    protected GCMIntentService(String senderId) {
        super(senderId);
        Log.d(LOG_TAG, "constructor // senderId: " + senderId);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.d(LOG_TAG, "onRegistered // regId: " + regId);
        
        // The application object is cast to Main, so this service relies on Main being the app's
        // Application class.
        CoreJni mFunctionContainer = ((Main)getApplication()).getFunctionContainer();
        mFunctionContainer.SetRegID(regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d(LOG_TAG, "onUnregistered // regId: " + regId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d(LOG_TAG, "onMessage // intent: " + intent.getExtras().toString());
        // Reads the "alert" text and the optional "display" tab name from the extras; every push
        // uses notification id 0, so each one replaces the last.
        String msg = intent.getStringExtra("alert");
        String display = intent.getStringExtra("display");
        generateNotification( context, 0, msg, display);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(LOG_TAG, "onError // errorId: " + errorId);
    }
    
    public static void generateNotification(Context context, int id, String message) {
        generateNotification(context, id, message, null);
    }
    
    public static void generateNotification(Context context, int id, String message, String displayTab) {
        String title = context.getString(R.string.app_name);
        int icon = R.drawable.status_bar_icon;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        Intent notificationIntent = new Intent(context, MainWindowActivity.class);
        if (displayTab != null) {
            notificationIntent.putExtra("displayTab", displayTab);
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainWindowActivity instead of stacking a
        // new one, delivering the intent to it.
        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each new notification overwrite the
        // pending intent's extras, so the newest displayTab wins.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, title, message, intent);
        // Dismissed automatically when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Clears any notification already shown under this id before posting the new one.
        notificationManager.cancel( id);
        notificationManager.notify(id, notification);
    }
}
