/*
 * Shows a splash image and then sends the user to the next screen. In Login, when the core's
 * IsKeepLogin returns 0 and a stored user name exists, the stored name and password go to
 * LoginActivity with an auto-login flag. Otherwise the application's refreshAndSendOpenUdid is
 * called and WelcomeActivity opens after 300 ms. Either way this activity finishes, and it is
 * registered with Main's monitoring under TAG while it exists.
 */
package com.garrivex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrivex.android.core.CoreJni;

import java.util.Timer;
import java.util.TimerTask;

public class GarriVexActivity extends Activity {

	private CoreJni mFunctionContainer;
	private Context mContext = this;
	private static final String TAG = "GarriVexActivity";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Main.addMonitoringRef(TAG, this);

        setContentView(R.layout.garrivex_initialize);
        // The core is fetched from the application before Login, because Login reads the
        // keep-login flag and credentials from it.
        mFunctionContainer = ((Main)getApplication()).getFunctionContainer();
        
        Login();
        McCommon.setImageViewBitmapWithDynamicSampleSize(mContext, R.id.imageView1, R.drawable.splash_bg);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	Main.deleteMonitoringRef(TAG);
    }

    public void Login() {

        final Intent intent = new Intent();
        // Both conditions must hold: a 0 from IsKeepLogin with an empty user name falls through to
        // the welcome path.
        if (mFunctionContainer.IsKeepLogin() == 0 && mFunctionContainer.GetUserName().length() > 0) {
            intent.putExtra("login_auto",true);
            intent.putExtra("login_email", mFunctionContainer.GetUserName());
            intent.putExtra("login_password", mFunctionContainer.GetPassword());
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            // Finishing removes this splash screen from the back stack, so Back from the login
            // screen does not return here.
            finish();
        } else {
        	((Main)GarriVexActivity.this.getApplication()).refreshAndSendOpenUdid();
        	
            // run() executes on the Timer's thread 300 ms after scheduling, then ends that thread.
            // The reused intent carries no extras on this path.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                	intent.setClass(mContext, WelcomeActivity.class);
                    startActivity(intent);
                    finish();
                    timer.cancel();
                }
            }, 300);
        }
        
        return;
    }
    
}
