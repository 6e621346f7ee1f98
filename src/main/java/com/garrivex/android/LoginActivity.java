/*
 * Runs the sign-in screen. It reads an e-mail, password and auto-login flag from the launching
 * intent, then either shows a splash layout and sends the stored credentials after a delay, or
 * builds the login form. Submitting the form, by button or by the keyboard's done action, copies
 * the fields into mUserMail and mPassword, checks them locally, shows a blocking progress dialog
 * and calls CoreJni.Login with this activity. TaskComplete, the callback for that request,
 * forwards the result to Main and either finishes with RESULT_OK or shows an error. mLoginMode is
 * the shared state that decides whether the dialog is used and whether a failed auto login falls
 * back to the form.
 */
package com.garrivex.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivex.android.core.CoreJni;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity {
	
	private static final String TAG = "LoginActivity";
	private Main mMainObj;
	private CoreJni mFunctionContainer;
	private String mUserMail;
	private String mPassword;
	
	/**
	 * Holds the activity itself so that anonymous listeners and runnables, where this means the
	 * inner object, can still pass a Context.
	 */
	private Context mContext = this;
	
	private ProgressDialog mProgressDialogWithoutButton;
	
	/**
	 * Values for mLoginMode and for the loginMode extra that finish(int) puts in the result
	 * intent.
	 */
	public static final int LOGIN_MODE_MANUAL = 1;
	public static final int LOGIN_MODE_AUTO = 2;
	public static final int LOGIN_MODE_SIGNUP = 3;
	public static final int LOGIN_MODE_SOCIAL_MEDIA = 4;
	
	/**
	 * Only onCreate switches this to auto mode, and only a failed auto login in TaskComplete
	 * switches it back.
	 */
	private int mLoginMode = LOGIN_MODE_MANUAL;
	
	private EditText etUserEmail;
	private EditText etUserPassword;
	private RelativeLayout facebookLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered under TAG and removed under the same TAG in onDestroy.
		Main.addMonitoringRef(TAG, this);
		
		mMainObj = (Main)getApplication();
		mFunctionContainer = mMainObj.getFunctionContainer();
		
		Intent thisIntent = getIntent();
		mUserMail = thisIntent.getStringExtra("login_email");
		mPassword = thisIntent.getStringExtra("login_password");

		
		boolean is_auto_login = thisIntent.getBooleanExtra("login_auto", false);
		if (is_auto_login == true) {
			mLoginMode = LOGIN_MODE_AUTO;
			setContentView(R.layout.garrivex_initialize);
			
			McCommon.setImageViewBitmapWithDynamicSampleSize(mContext,R.id.imageView1, R.drawable.splash_bg);
			
			//서버를 통한 로그인 함수
			Timer timer_serverLogin = new Timer();
			// Runs serverLogin on the timer's own thread after 2000 ms; in auto mode serverLogin
			// skips the progress dialog, so no view is touched from that thread.
			timer_serverLogin.schedule(new TimerTask() {
				@Override
				public void run() {
					serverLogin();
				}
			}, 2000); 
			
		}else{
			manualLogin();
		}
		
		
		//facebook login
		Button btnFacebook = (Button)findViewById(R.id.btnFacebook);
		// findViewById returns null when the current layout has no view with this id, so the
		// listener is attached only when the chosen layout contains the button.
		if(btnFacebook != null){
			btnFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					Log.d(TAG, "btnFacebook onClick");
					Intent i = new Intent(mContext,FacebookLoginActivity.class);
					// The result arrives in onActivityResult, which does not check the request
					// code.
					startActivityForResult(i, 1);
				}
			});
		}
		
	}
	
	
    /**
     * Also used by TaskComplete as the fallback after a failed auto login; it replaces the content
     * view and rebuilds all form state, prefilling the fields from mUserMail and mPassword.
     */
    private void manualLogin(){
		
		setContentView(R.layout.login);
	    facebookLayout = (RelativeLayout)findViewById(R.id.facebookLayout);
		final View activityRootView = findViewById(R.id.RelativeLayout1);
		// Compares the root view height with this layout's height; a gap over 100 dp is taken
		// as the soft keyboard being open. E.g. root 1920 and layout 1100 give 820, so the
		// Facebook area is hidden.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int heightDiff = activityRootView.getRootView()
								.getHeight() - activityRootView.getHeight();
					
						if (heightDiff > 100 * getResources().getDisplayMetrics().density) { // if more than 100 dp, its probably a keyboard...
							facebookLayout.setVisibility(View.GONE);
		
						} else {
						
								facebookLayout.setVisibility(View.VISIBLE);
							
						}
					}
				});

		  
		etUserEmail = (EditText)findViewById(R.id.email);
		etUserPassword = (EditText)findViewById(R.id.password);
		
		etUserPassword.setTypeface(Typeface.DEFAULT);
		etUserPassword.setTransformationMethod(new PasswordTransformationMethod());
		       			
		Button login_button = (Button) findViewById(R.id.login_button);
		
		// Neither back nor an outside touch can close the dialog, so it stays up until
		// TaskComplete dismisses it.
		mProgressDialogWithoutButton = new ProgressDialog(this);
		mProgressDialogWithoutButton.setCancelable(false);
		mProgressDialogWithoutButton.setCanceledOnTouchOutside(false);
		mProgressDialogWithoutButton.setMessage(getString(R.string.dialog_msg_loading));
		
		login_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// serverLogin sends these fields rather than reading the EditTexts, so they must
				// be copied before validating.
				mUserMail = etUserEmail.getText().toString();
				mPassword = etUserPassword.getText().toString();
				if (localValidation()) {
					serverLogin();
				}
			}
		});
		etUserPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() { 
			@Override 
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Hides the keyboard before the same validate-then-login path the button uses.
					InputMethodManager inputManager =(InputMethodManager)LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					mUserMail = etUserEmail.getText().toString();
					mPassword = etUserPassword.getText().toString();
					if (localValidation()) {
						serverLogin();
					}
				}
				// Returning false leaves the event unconsumed, so the editor's default handling
				// for the action still runs.
				return false;
			}
		});
		
		etUserEmail.setText(mUserMail);
		etUserPassword.setText(mPassword);
    }
    
	@Override
    protected void onDestroy() {
    	super.onDestroy();   	
    	
    	Main.deleteMonitoringRef(TAG);
    }


	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only an OK result whose finish extra is true closes this screen, reporting social media
		// mode to the caller.
		if (resultCode == RESULT_OK ) {
			if (data.getBooleanExtra("finish", false)==true) {
				finish(LOGIN_MODE_SOCIAL_MEDIA);//Main activity Finish
			}
		}
	}
	
	//계정에 대한 유효성 체크
	private boolean localValidation()
	{
		// Checks both fields and marks every invalid one, so both errors can show at once;
		// change_focus keeps focus on the email field when both fail. E.g. an empty email with a
		// 4-character password sets two errors, focuses the email and returns false.
		boolean result = true;
		int ecolor = Color.RED;
		String estring;
		boolean change_focus = false;

		
		if(etUserEmail.getText().length()==0 || !McCommon.emailValidation(etUserEmail.getText().toString())){
			estring = getString(R.string.login_email_validate);
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
			ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
			etUserEmail.setError(ssbuilder);
			etUserEmail.requestFocus();				
			change_focus = true;
			result = false;
		}
		
		// Accepts 6 to 20 characters inclusive: lengths 5 and 21 fail, while 6 and 20 pass.
		if(etUserPassword.getText().length()<6 || etUserPassword.getText().length()>20){
			estring = getString(R.string.login_password_validate);
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(ecolor);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
			ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
			etUserPassword.setError(ssbuilder);
			Log.d("change focus", String.valueOf(change_focus));
			
			if( !change_focus ){
				etUserPassword.requestFocus();
			}
			result = false;						
		}
		
		return result;
	}

	//로그인 함수 호출
	private void serverLogin()
	{
		// The dialog is shown only outside auto mode, matching the dismiss condition in
		// TaskComplete.
		if (mLoginMode != LOGIN_MODE_AUTO) {
			showProgressDialog();
		}
		mFunctionContainer.Login(this, null, mUserMail, mPassword);
	}
	
/*******************************************************************************
 * 함수 명  : finish(int loginMode)
 * 입력값    : loginMode :: LOGIN_MODE_MANUAL / LOGIN_MODE_AUTO / LOGIN_MODE_SIGNUP / LOGIN_MODE_SOCIAL_MEDIA
 * 리턴값    : 없음
 * 기 능  : 현재 액티비티 종료
 *******************************************************************************/
	public void finish(int loginMode) {
		// Builds the result intent through McCommon with the finish extra set, then adds the mode;
		// setResult must come before super.finish for the caller to receive it.
		Intent intent = McCommon.getFinishIntentWithExtraFinish(mContext, Activity.RESULT_OK, true);
		intent.putExtra("loginMode", loginMode);
		setResult(RESULT_OK,intent);
		
		super.finish();
	}
/*******************************************************************************
 * 함수 명  : void TaskComplete(int returnCode, int taskType, Object obj)
 * 입력값    :
 * 		returnCode :: 서비스 코드
 * 		taskType :: 서버 통신 요청 종류
 * 		obj :: 파라미터
 * 리턴값    :
 * 기 능  : login 요청에 대한 결과 값을 받는 callback function (Activity)
 *******************************************************************************/
	public void TaskComplete(final int returnCode, final int taskType, final Object obj)
	{

		// The result may arrive on any thread, so all view and dialog work below is posted to the
		// UI thread.
		Log.d(TAG, "TaskComplete; returnCode=" + returnCode + ", taskType=" + taskType);

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Dismissed under the same condition serverLogin used to show it.
					if (mLoginMode != LOGIN_MODE_AUTO) {
						dismissProgressDialog();
					}
					switch (taskType) {
					case TaskId.LOGIN:
						//Main으로 로그인 결과값 전달
						mMainObj.onLoginTaskComplete(returnCode, obj);
						// Main has already been given the result, whatever its value. On success
						// the mode reported is always LOGIN_MODE_MANUAL; an auto login has no caller
						// waiting for the result, so it opens the first screen itself.
						if (returnCode == 0) {
							Log.d(TAG, "success");
							
							mMainObj.setIsLogined(true);
							if (mLoginMode == LOGIN_MODE_AUTO) startActivity(McCommon.getLoginedIntent(mMainObj, mContext, mLoginMode));
							
							finish(LoginActivity.LOGIN_MODE_MANUAL);//Main activity Finish
							
						}
						else{
							// 14314 / 14316 : network connection errors
							if(java.lang.Math.abs(returnCode)==14314 || 
									java.lang.Math.abs(returnCode)==14316){
								// Network errors only show a toast; mode and layout are left
								// unchanged, so an auto login stays on the splash layout.
								Log.d(TAG, "TaskComplete LOGIN; network connection failed");
								String estring = getString(R.string.invite_network_connection);
								McToast.makeText(returnCode, mContext, estring, 1000).show();
							}
							else {
								Log.d(TAG, "fail");
								// The form must be built first, otherwise etUserPassword would not
								// exist for the error set below; switching the mode also makes
								// later attempts use the progress dialog.
								if (mLoginMode == LOGIN_MODE_AUTO) {
									mLoginMode = LOGIN_MODE_MANUAL;
									manualLogin();
								}
								String estring = getString(R.string.login_account_validate);
								ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
								SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
								ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
								etUserPassword.setError(ssbuilder);
								etUserPassword.requestFocus();
							}	
						}
						break;
					// Other task types are only logged and change no state.
					default:
						Log.w(TAG, "Unhandled Task complete: Task Type:" + taskType + ", Return Code: " + returnCode);
						break;
					}
				}
			});


	}
	
	//progress bar를 show 하는 함수
	protected void showProgressDialog() {
		mProgressDialogWithoutButton.show();
	}

	//progress bar를 dismiss 하는 함수
	protected void dismissProgressDialog() {
		// If dismissing throws IllegalArgumentException, it is caught here so the callback
		// finishes; the user sees a generic error toast instead.
		try{
			mProgressDialogWithoutButton.dismiss();
		}
		catch (IllegalArgumentException e){
			Log.e(TAG, "dismissProgressDialog unexpected error; " + e.getMessage());
			Toast.makeText(mContext, R.string.error_operaion, Toast.LENGTH_SHORT).show();
		}
	
	}
}
