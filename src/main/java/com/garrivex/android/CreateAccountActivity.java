/*
 * Sign-up screen: the create button or the keyboard's done action validates the four fields, then
 * opens a confirmation dialog whose register button shows a progress dialog and passes the details
 * to the core's SignUp with this activity as callback. The core reports back through TaskComplete,
 * which moves to the UI thread; success tells the main object and finishes with a result intent,
 * while failure hides the dialog and shows a toast. A separate social-login activity can be
 * launched for a result, and when it asks to finish, this screen finishes too.
 */
package com.garrivex.android;

import android.app.Dialog;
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
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CreateAccountActivity extends McActivity {
	private static final String TAG = "CreateAccountActivity";
	
	private RelativeLayout facebookLayout;
	private EditText user_firstname;
	private EditText user_lastname;
	private EditText user_email;
	private EditText user_password;
	private Button createAcc_button;
	/**
	 * Built once in onCreate and reused: failures hide it rather than dismiss it, and onDestroy
	 * dismisses it.
	 */
	private Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account);
		
		facebookLayout = (RelativeLayout) findViewById(R.id.facebookLayout);
		
	    // hide facebookLayout when the root layout shrinks
	    final View activityRootView = findViewById(R.id.relativeLayout1);
	    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	            // This runs on every layout pass, so the Facebook row returns once the height gap
	            // drops to 100 dp or less. The gap also holds the status and title bars.
	            int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
	            if (heightDiff > 100 * getResources().getDisplayMetrics().density) { // if more than 100 dp, its probably a keyboard...
	                facebookLayout.setVisibility(View.GONE);
	            }else {
	            	facebookLayout.setVisibility(View.VISIBLE);
	            }
	         }
	    });
		
		
		
		user_firstname = (EditText) findViewById(R.id.firstname);
		user_lastname = (EditText) findViewById(R.id.lastname);
		user_email = (EditText) findViewById(R.id.email);
		user_password = (EditText) findViewById(R.id.password);
		
		// Gives the masked field the default font while keeping its characters hidden.
		user_password.setTypeface(Typeface.DEFAULT);
		user_password.setTransformationMethod(new PasswordTransformationMethod());
		
		// The dialog's buttons get their listeners in showConfirmDialog, each time it is shown.
		dialog = new Dialog(CreateAccountActivity.this, R.style.theme_dialog);
		dialog.getWindow();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.create_account_confirm);
		
		createAcc_button = (Button) findViewById(R.id.createAcc_button);
		createAcc_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (localValidation()) {
					showConfirmDialog(v);
				}
			}
		});
		
		user_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;
	            // handled stays false in every case, so the default handling of the done action
	            // still runs after validation.
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	            	if (localValidation()) {
						showConfirmDialog(v);
					}
	                handled = false;
	            }
	            return handled;
	        }
	    });
		
		Button btnFacebook = (Button) findViewById(R.id.btnFacebook);
		btnFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, FacebookLoginActivity.class);
				startActivityForResult(i, 1);
			}
		});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		GaController.trackView( GaController.PV_SIGNUP );
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The request code is not checked; any RESULT_OK reply with a true finish extra closes
            // this screen.
            if (resultCode == RESULT_OK) {
                    if (data.getBooleanExtra("finish", false)) {
                            finish(LoginActivity.LOGIN_MODE_SOCIAL_MEDIA);
                    }
            }
    }

    @Override
    protected void onDestroy() {
    	// Dismissing here keeps the dialog's window from leaking when the activity is destroyed.
    	dialog.dismiss();
    	super.onDestroy();
	}
    
    public void finish(int loginMode) {
		// The result carries the finish flag from McCommon plus the login mode, recording which of
		// the two paths closed this screen.
		Intent intent = McCommon.getFinishIntentWithExtraFinish(mContext, RESULT_OK, true);
		intent.putExtra("loginMode", loginMode);
		setResult(RESULT_OK, intent);
		// Calls the framework finish directly; this overload takes an int and does not replace the
		// no-argument finish.
		super.finish();
	}
    
    private void showConfirmDialog(View v) {
    	// Each show sets the listeners again, replacing the previous ones, so repeated shows do
    	// not stack handlers.
    	Button view_terms = (Button) dialog.findViewById(R.id.btn_view_tnc);
		Button register = (Button) dialog.findViewById(R.id.btn_confirm_register);
    	
		view_terms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadTerms();
			}
		});
		
		register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The progress dialog stays up until TaskComplete receives the SIGN_UP result.
				showProgressDialog(false);
				registerAccount();
			}
		});
		
		dialog.show();
    }
    
    private void registerAccount() {
		// The display name is first and last name joined by one space; this activity is passed for
		// both of the first two arguments.
		mFunctionContainer.SignUp(this, this, user_email.getText().toString(), user_password.getText().toString(),
        		user_firstname.getText().toString() + " " + user_lastname.getText().toString(), "");
	}
    
    private void loadTerms() {
		Intent url_screen = new Intent(this, UrlActivity.class);
		url_screen.putExtra("url", "https://m.cloudservice.example/toc");
		startActivity(url_screen);
	}
    
    private boolean localValidation() {
    	// Every check runs even after a failure, so all invalid fields show their errors at once.
    	boolean result = true;
    	
    	if (user_firstname.getText().length() == 0) {
        	String estring = getString(R.string.createAcc_firstlast_validate);
            // The error text is colored red over its full length.
            ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
        	SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
        	ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
        	
        	user_firstname.setError(ssbuilder);
        	result = false;
        }
    	if (user_lastname.getText().length() == 0) {
        	String estring = getString(R.string.createAcc_firstlast_validate);
            ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
        	SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
        	ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
        	
        	user_lastname.setError(ssbuilder);
        	result = false;
        }
    	if (user_email.getText().length() == 0	|| !McCommon.emailValidation(user_email.getText().toString())) {
        	String estring = getString(R.string.createAcc_email_validate);
            ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
        	SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
        	ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
        	
        	user_email.setError(ssbuilder);
        	result = false;
        }
    	// Length 6 to 20 inclusive passes; e.g. 5 or 21 characters fail.
    	if (user_password.getText().length()< 6	|| user_password.getText().length() > 20) {
        	String estring = getString(R.string.createAcc_password_validate);
            ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
        	SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
        	ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
        	
        	user_password.setError(ssbuilder);
        	result = false;
        }
    	
		return result;
    	
    }
    
  //TaskComplete implementation
  	public void TaskComplete(final int returnCode, final int taskType, final Object obj) {    		
  		Log.v(TAG, "TaskComplete start; taskType=" +String.valueOf(taskType) + ", returnCode="
		+ String.valueOf(returnCode));
  		
  		// All view work is posted to the UI thread, so this callback may be invoked from any
  		// thread.
  		runOnUiThread(new Runnable () {
  			    			
  			@Override
  			public void run() {
  				// Check the task (sign up)
  				if (taskType == TaskId.SIGN_UP) {
  					dismissProgressDialog();
  					// 0 is success; the main object is notified before this screen closes.
  					if(0 == returnCode){
  						mMainObj.onLoginSuccess();

  						finish(LoginActivity.LOGIN_MODE_SIGNUP);
  					}
  					else if (-15301 == returnCode) {
  						// The -15301 branch and the generic branch differ only in their message;
  						// both hide the confirmation dialog so the form fields can be edited and
  						// submitted again.
  						dialog.hide();
  						McToast.makeText(returnCode, mContext,
  								"Signup failed. Email is already registered.", Toast.LENGTH_SHORT).show();
  					}
  					else {
  						dialog.hide();
  						McToast.makeText(returnCode, mContext,
  								"Create Account Failed", Toast.LENGTH_SHORT).show();
  					}
  				}
  			}
  		});		
  	}

	@Override
	protected String getTag() {
		return TAG;
	}
    
}
