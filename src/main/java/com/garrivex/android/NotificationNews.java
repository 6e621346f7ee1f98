/*
 * Polls the core for notification messages on one background thread and posts each as a status-bar
 * notification. Start creates the thread once, and each loop asks the core with this object as the
 * callback, then waits on news_thread's monitor for up to 10 s. TaskComplete takes the poll
 * interval from the reply's first element, queues the remaining messages and wakes the waiting
 * thread. TaskComplete synchronizes on news_thread, so Start must run first. The thread posts
 * queued messages 3 s apart, sleeps for the interval in seconds, and stops once the interval is
 * negative.
 */
package com.garrivex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garrivex.android.core.CoreJni;

import java.util.concurrent.LinkedBlockingQueue;

public class NotificationNews {

	/**
	 * Notification ids cycle through this many slots, so a newer message replaces the one posted
	 * three messages earlier.
	 */
	private static final int TOTAL_MSG_COUNT = 3;
	private static final int DELAY_SERVER_DEFAULT = 300;
	private static final int DELAY_INDIVIDUAL_MESSAGE_DEFAULT = 3000;
	
	/**
	 * Seconds between polls, from the first element of the core's reply. 0 means the 300 s
	 * default, and a negative value ends the polling thread.
	 */
	private int DELAY_SERVER_INTERVAL;
	private static final int MSG_START_ID = 3;
	
	private int icon = R.drawable.status_bar_icon;
		
	private CoreJni mFunctionContainer;
	private NotificationManager mNotify;
	private Context mContext;
	private LinkedBlockingQueue<String> msg_queue;
	private Thread news_thread;
	private NotificationNews notification_obj = this;
	private int cur_id = 0;
	
	public NotificationNews(CoreJni mFunctionContainer,
							NotificationManager m, Context c) {
		this.mFunctionContainer = mFunctionContainer;
		this.mNotify = m;
		this.mContext = c;
		msg_queue = new LinkedBlockingQueue<String>();
		DELAY_SERVER_INTERVAL = DELAY_SERVER_DEFAULT;
	}
	
	public void TaskComplete(final int returnCode,
			final int taskType, final Object obj) {
		
		if (returnCode == 0) {
			switch (taskType) {
            case TaskId.GET_NOTIFICATION:
            	String[] rtn_obj = (String[]) obj;
            	int size = rtn_obj.length;
            	if(size > 0) {
            		// For example, a reply {"60", "a", "b"} sets a 60 s interval and queues "a"
            		// then "b". A non-numeric first element makes Integer.valueOf throw
            		// NumberFormatException.
            		DELAY_SERVER_INTERVAL = Integer.valueOf(rtn_obj[0]);
            		Log.d("NotificationNews","TaskComplete; DELAY_SERVER_INTERVAL=" + DELAY_SERVER_INTERVAL + ", size=" + size);
            		for(int i = 1; i < size; i++) {
            			Log.d("NotificationNews", "TaskComplete; rtn_obj=" + rtn_obj[i]);
            			msg_queue.offer(rtn_obj[i]);
					}
            	}
            	break;
			}
		}
		// Runs on failure and for other task types too, so the waiting thread always wakes without
		// waiting the full 10 s.
		synchronized (news_thread) {
			news_thread.notify();
		} 
		
	}
	
	public void Start() {
		if(news_thread == null) {
			news_thread = new Thread(new NotificationNewsRunner());
			news_thread.start();
		}
	}
	
	private class NotificationNewsRunner implements Runnable {
		
		public void run() {
			

			while(DELAY_SERVER_INTERVAL >= 0) {
				
				mFunctionContainer.GetNotification(notification_obj, notification_obj);

				synchronized (news_thread) {
					try {
						// The wait is bounded, so a missing callback stalls the loop for at most
						// 10 s.
						news_thread.wait(10000L);
					} catch (InterruptedException e) {
						
					} 
				}
				
				while(!msg_queue.isEmpty()) {
		    		String msg = msg_queue.poll();
		    		
		    		CharSequence tickerText = "Notification";
		    		long when = System.currentTimeMillis();
		    		
		    		CharSequence contentTitle = "Notification";
		    		CharSequence contentText = msg;
		    		
		    		Notification notification = new Notification(icon, tickerText, when);
		    		
		    		Intent notificationIntent = new Intent(mContext, MainWindowActivity.class);	
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		    	    notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
		
		    	    // cur_id goes 1, 2, 0, 1 and so on, so ids 4, 5, 3, 4 are used and at most
		    	    // three notifications from here are shown at once.
		    	    cur_id = (cur_id+1)%TOTAL_MSG_COUNT;
		    	    mNotify.notify(MSG_START_ID+cur_id, notification);

					// The 3 s gap applies only between messages, not after the last one.
					if(!msg_queue.isEmpty())
					{
						try {
							Thread.sleep(DELAY_INDIVIDUAL_MESSAGE_DEFAULT);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				if(DELAY_SERVER_INTERVAL < 0) {
					break;
				}
				try {
					int delay_time = DELAY_SERVER_INTERVAL;
					
					// An interval of 0 is treated as 300 s rather than polling again at once.
					if(DELAY_SERVER_INTERVAL == 0) {
						delay_time = DELAY_SERVER_DEFAULT;
					}
					
					// The interval is in seconds: the 300 default becomes 300000 ms.
					Thread.sleep(delay_time*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				
			} 
			

		}
	}

	
}
