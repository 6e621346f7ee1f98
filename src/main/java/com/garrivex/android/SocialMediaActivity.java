/*
 * Shows the signed-in Facebook account name and offers a confirmed logout by driving a
 * FacebookManager obtained from mMainObj, whose results come back through
 * onSocialMediaTaskComplete. On create, user info is requested only when already logged in. A
 * successful fetch fills the name text, a not-authorized result starts a login, and a successful
 * login requests the user info again. The onResume, onDestroy and onActivityResult calls are
 * forwarded to the manager, and onResume re-binds this activity as its context and callback. A
 * completed logout finishes the activity.
 */
package com.garrivex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class SocialMediaActivity extends McActivity implements ISocialMediaCB {

	private static final String TAG = "SocialMediaActivity";

	public static final int REQ_CODE_SETTING_SOCIAL = 1;

	private FacebookManager mFacebookManager;
	private TextView accountText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.social_media_layout);

		accountText = (TextView) findViewById(R.id.textView3);
		Button logoutBtn = (Button) findViewById(R.id.button2);
		
		// The activity passes itself as the ISocialMediaCB, so each result the manager reports
		// arrives in onSocialMediaTaskComplete below.
		mFacebookManager = mMainObj.getFacebookManager(mContext, this);
		// When not logged in, no request is made here, so the account text keeps whatever the
		// layout gives it.
		if (mFacebookManager.isLogined()) {
			mFacebookManager.getUserInfo();
		}

		 logoutBtn.setOnClickListener(new Button.OnClickListener() {

             @Override
             public void onClick(View v) {
                 
                 AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	             // The dialog is not cancelable, so back or an outside tap cannot dismiss it and
	             // the user must pick one of the two buttons.
	             builder.setTitle(R.string.setting_fb_logout)
	                    .setMessage(R.string.setting_fb_logout_msg)
	                    .setCancelable(false)
	                    .setPositiveButton(R.string.setting_fb_logout_ok, new DialogInterface.OnClickListener() 
	                    {
	                        public void onClick(DialogInterface dialog, int id) 
	                        {
	                        	// The logout outcome is reported as TASK_LOGOUT to
	                        	// onSocialMediaTaskComplete; the log line below only shows
	                        	// isLogined as it stands right after logout returns.
	                        	mFacebookManager.logout();
	                            
	                            Log.d(TAG, "mFacebookManager.isLogined()=" + mFacebookManager.isLogined());
	                        }
	                    })
	                    .setNegativeButton(R.string.setting_unlink_cancel, new DialogInterface.OnClickListener() 
	                    {
	                        public void onClick(DialogInterface dialog, int id) 
	                        {
	                            dialog.cancel();
	                        }
	                    })
	                    .show();
            }  
         });

	}
	
	@Override
    protected void onResume() {
        super.onResume();

		// Each resume replaces the manager's weak context and callback references with this
		// activity.
		mFacebookManager.onResume(mContext, this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        mFacebookManager.onDestroy(mContext);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is forwarded unfiltered, and REQ_CODE_SETTING_SOCIAL is not checked here.
		mFacebookManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onSocialMediaTaskComplete(int taskType, int returnCode, String response, Object object) {
		Log.i(TAG, "onSocialMediaTaskComplete start; taskType=" + taskType + ", returnCode=" + returnCode);
		
		// Dispatches first on task type and then on return code; TASK_APP_REQUESTS and any other
		// type fall through to the unknown-task warning.
		if(taskType == SocialMediaManager.TASK_GET_USER_INFO) {
			if(returnCode == SocialMediaManager.TASK_RESULT_SUCCESS) {
				// Set account text.
				((Activity) mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The name is read when the runnable runs on the UI thread, which Android
						// requires for changing a view.
						accountText.setText(mFacebookManager.getSocialMediaUser().getName());
					}
				});
				
			} else if(returnCode == SocialMediaManager.TASK_RESULT_NOT_AUTH_ERROR) {
				// A user-info fetch refused for its sign-in leads to login. A successful login
				// requests the user info again, so the name still gets shown.
				Log.d(TAG, "onSocialMediaTaskComplete; call login");
				
				mFacebookManager.login();
			} else {
				Log.d(TAG, "onSocialMediaTaskComplete; returnCode=" + returnCode );
				Log.d(TAG, "onSocialMediaTaskComplete; SocialMediaManager.TASK_RESULT_NOT_AUTH_ERROR=" + SocialMediaManager.TASK_RESULT_NOT_AUTH_ERROR );
				((Activity) mContext).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mContext, R.string.facebook_get_name_fail, Toast.LENGTH_LONG).show();
					}
				});
			}
			
		} else if(taskType == SocialMediaManager.TASK_LOGIN) {
			// Login
			if(returnCode == SocialMediaManager.TASK_RESULT_SUCCESS) {
				mFacebookManager.getUserInfo();
			} else {
				Log.d(TAG, "onSocialMediaTaskComplete ; TASK_LOGIN fail");
				// Other login failures, such as TASK_RESULT_CANCEL, are only logged.
				if(returnCode == SocialMediaManager.TASK_RESULT_NETWORK_ERROR) {
					// Show network error.
					McCommon.showToast(mContext, "No network");
				}
			}
			
		} else if(taskType == SocialMediaManager.TASK_LOGOUT) {
			Intent it = McCommon.getFinishIntentWithExtraFinish(mContext, Activity.RESULT_OK, false);
			it.putExtra("isLoggedOut", true);
            // Any logout completion closes this screen, whatever its returnCode.
            finish();
            
		} else {
			Log.w(TAG, "onSocialMediaTaskComplete unknown task; taskType=" + taskType);
		}
	}
	
	@Override
	protected String getTag() {
        return TAG;
    }

}
