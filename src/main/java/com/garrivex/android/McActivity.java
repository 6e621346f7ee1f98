/*
 * Base activity that gives app screens a passcode lock, progress dialogs, email sending and an
 * app-picker share dialog. onCreate caches the Main application object, its core object, the
 * clipboard and the support log path, and fills the static share-target list once per process.
 * onPause stores the pause time on Main, which all subclasses share. onResume measures the time
 * since any screen last paused and, if a passcode exists, opens PasscodeActivity once that time
 * exceeds the allowed gap. Dialog show and dismiss calls can come from any thread, since they
 * re-post themselves to the UI thread.
 */
package com.garrivex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.garrivex.android.core.CoreJni;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class McActivity extends Activity {
	private static final String TAG = "McActivity";
	/**
	 * A share intent whose subject equals SHARING_LINK gets an extra Copy Link entry in
	 * showIntentShareOptions.
	 */
	public static final String COPY_LINK="Copy Link";
	public static final String SHARING_LINK="Sharing Link"; 

	/**
	 * Copy Link is always inserted first, so its dialog position is 0.
	 */
	public static final int COPY_LINK_IDX=0;

	protected static final int INTENT_PASSCODE_LOCK=10;
	/**
	 * The allowed gap between onPause and onResume before the passcode is asked again. The longer
	 * gap applies only after tempDisablePasscode.
	 */
	private static final int SWITCH_ACTIVITY_TIME = 1 * 1000; // 1 seconds
	private static final int VIEW_FILE_TIME = 5 * 60 * 1000; // 5 minutes
    private static final int EMAIL_SUPPORT_SEND_TIME = 10 * 60 * 1000; // 10 minutes

	/**
	 * Static, so all subclasses share one query result for the process.
	 */
	protected static List<ResolveInfo> shareLinkResolveInfos = null;
    ClipboardManager clipboard;
	protected Main mMainObj;
	protected CoreJni mFunctionContainer;
	protected Context mContext = this;
	private boolean mIsSwitchToOtherApp = false;
	private ProgressDialog mProgressDialogWithButton;
	private ProgressDialog mProgressDialogWithoutButton;
    private File mEmailSupportFile;
    /**
     * -1 means no file. Set by the two-argument showProgressDialog and passed to
     * remove_Download_Task when the cancel button is pressed.
     */
    private int mSelectedFileId = -1;

    /**
     * Key for the monitoring registration; it must return the same value in onCreate and
     * onDestroy.
     */
    protected abstract String getTag();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Main.addMonitoringRef(getTag(), this);
		mMainObj = (Main)this.getApplication();
		mFunctionContainer = mMainObj.getFunctionContainer();
        clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        
        // initial the file path for the email support of app logs
        mEmailSupportFile = new File(this.getExternalFilesDir(null), "/log/MC.log");
        
		// Only the first activity created in the process runs the package query.
		if(shareLinkResolveInfos == null) {
			shareLinkResolveInfos = initShareLinkResolveInfos();
		}
	}
	
	private void initProgressDialogWithoutButtonIfNull() {
		if (mProgressDialogWithoutButton == null) {
			mProgressDialogWithoutButton = new ProgressDialog(this);
	        // The dialog cannot be cancelled by the user, so only dismissProgressDialog closes it.
	        mProgressDialogWithoutButton.setCancelable(false);
	        mProgressDialogWithoutButton.setCanceledOnTouchOutside(false);
	        mProgressDialogWithoutButton.setMessage(getString(R.string.dialog_msg_loading));
		}
	}

	private void initProgressDialogWithButtonIfNull() {
		if (mProgressDialogWithButton == null) {
			mProgressDialogWithButton = new ProgressDialog(this);
			mProgressDialogWithButton.setCancelable(false);
			mProgressDialogWithButton.setCanceledOnTouchOutside(false);
			mProgressDialogWithButton.setMessage(getString(R.string.dialog_msg_loading));

			// Cancel drops the download task for the stored file id, then resets the id so a later
			// cancel cannot target the same file.
			mProgressDialogWithButton.setButton(getString(R.string.alert_dialog_btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mMainObj.remove_Download_Task(mSelectedFileId);
					mSelectedFileId = -1;
					dialog.dismiss();
				} 
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		long currentTime = System.currentTimeMillis();
		// The pause time comes from Main, so moving between two of these screens counts as a short
		// pause. Returning within 1000 ms prompts nothing.
		long pausedTime = currentTime - mMainObj.getLastOnPauseTime();
		if(mFunctionContainer.HasPasscode()) {
			Log.d(TAG, "onResume; currentTime=" + currentTime + ", pausedTime=" + pausedTime);
			int activityTime = SWITCH_ACTIVITY_TIME;
			// The longer allowance is one-shot. Clearing the flag here means the next resume uses
			// 1 second again.
			if (mIsSwitchToOtherApp) {
				activityTime = VIEW_FILE_TIME;
				mIsSwitchToOtherApp = false;
			}				
			// Example: after tempDisablePasscode, coming back at 240000 ms (4 minutes) is within
			// 300000 and skips the lock; coming back at 6 minutes shows the passcode screen.
			if(pausedTime > activityTime) {

				Intent passcodeIntent = new Intent(this, PasscodeActivity.class);
				passcodeIntent.putExtra("action", PasscodeActivity.ACTION_VALIDATE); // unlock
				startActivityForResult(passcodeIntent, INTENT_PASSCODE_LOCK);
			}
		}
		
        // clean the email support file while the file is already created ten minutes ago
        if (mEmailSupportFile.exists()) {
            // Example: a log written 11 minutes ago is 660000 ms old, over 600000, so it is
            // deleted.
            if (currentTime - mEmailSupportFile.lastModified() > EMAIL_SUPPORT_SEND_TIME) {
                mEmailSupportFile.delete();
            }
        }		
	}

	@Override
	protected void onPause() {
		super.onPause();

		long currentTime = System.currentTimeMillis();
		// Read by onResume of whichever screen comes back next.
		mMainObj.setLastOnPauseTime(currentTime);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Main.deleteMonitoringRef(getTag());
	}

	/**
	 * Call before leaving for another app so the return gets the 5-minute allowance.
	 */
	protected void tempDisablePasscode() {
		mIsSwitchToOtherApp = true;
	}
	
    protected void showProgressDialog(final boolean isEnableCancelButton) {
        try {
            // Dialogs must be shown on the main thread. From any other thread the call re-posts
            // itself with runOnUiThread, and the repeated call then takes this branch.
            if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
        		if (isEnableCancelButton) {
	        		initProgressDialogWithButtonIfNull();
	        		mProgressDialogWithButton.show();
	        	}
	        	else {
		   			initProgressDialogWithoutButtonIfNull();
		            mProgressDialogWithoutButton.show();
	        	}
            }
            else {
            	this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	showProgressDialog(isEnableCancelButton);
                    }
                });
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "showProgressDialog IllegalArgumentException; " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "showProgressDialog Exception; " + e.getMessage());
        }
    }   

    /**
     * The id is stored before showing, so the cancel button acts on this file.
     */
    protected void showProgressDialog(boolean isEnableCancelButton, int fileId) {
    	mSelectedFileId = fileId;
    	showProgressDialog(isEnableCancelButton);
    }
     
    protected void dismissProgressDialog() {
        try {
            if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
                // Closes both dialogs, because the caller does not say which one is showing.
                if (mProgressDialogWithButton != null) {
                    mProgressDialogWithButton.dismiss();
                }
                if (mProgressDialogWithoutButton != null) {
                    mProgressDialogWithoutButton.dismiss();
                }
            }
            else {
            	this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	dismissProgressDialog();
                    }
                });
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "dismissProgressDialog IllegalArgumentException; " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "dismissProgressDialog Exception; " + e.getMessage());
        }
    }
    
    protected File getEmailSupportFile() {
    	return mEmailSupportFile;
    }
    
    protected void sendEmail(String title, String subject, String body, String to, File attach) {
        Intent mailIntent = new Intent(Intent.ACTION_SEND);
        mailIntent.setType("vnd.android.cursor.dir/email");
        mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        
        // A recipient is added only when one is given and non-empty. A file is attached only if it
        // exists on disk.
        if (to != null && !to.equals("")) {
        	mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        }
        if (attach != null && attach.exists()) {
        	mailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attach));
        }
        
        // Sending mail leaves the app, so the passcode allowance is widened to 5 minutes for the
        // return.
        tempDisablePasscode();
        startActivity(Intent.createChooser(mailIntent, title));    	
    }
    
    protected void sendEmail(String title, String subject, String body) {
    	sendEmail(title, subject, body, null, null);
    }
    
    protected void sendEmail(String title, String subject, String body, String to) {
    	sendEmail(title, subject, body, to, null);
    }
	
	protected List<ResolveInfo> initShareLinkResolveInfos(){
		// Fills the static list only when it is empty; later calls return the cached list without
		// querying.
		if (shareLinkResolveInfos == null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, SHARING_LINK);
			shareLinkResolveInfos = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
		}
		return shareLinkResolveInfos;
	}

	protected void showIntentShareOptions(final Context context, final Intent intent, String dialogTitle){
		// Queries the handlers for this exact intent instead of using the cached share list.
		List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		showIntentShareOptions(context, intent, dialogTitle, resolveInfo);
	}
	
	protected void showIntentShareOptions(final Context context, final Intent intent, String dialogTitle, List<ResolveInfo> resolveInfo){
		final List<Intent> shareIntentsList = new ArrayList<Intent>();
		List<OptionSelectAdapter.OptionItem> OptionItemList = new ArrayList<OptionSelectAdapter.OptionItem>();
		PackageManager packageManager = getPackageManager();
        // For a sharing link, the unchanged intent takes position 0 beside the Copy Link item,
        // keeping both lists in step. In that case an empty handler list still shows a dialog,
        // with Copy Link alone.
        if (SHARING_LINK.equals(intent.getStringExtra(Intent.EXTRA_SUBJECT))) {
            shareIntentsList.add(new Intent(intent));
            OptionItemList.add(new OptionSelectAdapter.OptionItem(COPY_LINK, getResources().getDrawable(R.drawable.icon_copylink)));
        }
        else if (resolveInfo.isEmpty()) {
            Toast.makeText(context, R.string.intent_share_no_app_available,
                    Toast.LENGTH_LONG).show();
            return;
        }

		for (ResolveInfo  info:resolveInfo) {
			ActivityInfo activity = info.activityInfo;

			String packageName = activity.packageName;
            // Skips this app's own package. The item is built before either list grows, so a
            // failed label or icon lookup adds to neither list and indexes stay aligned.
            if (packageName != null && !packageName.equals(mMainObj.getMcPackageName())) {
				try{
					Log.d(TAG,"in list packageName: " + packageName);
					Intent packageIntent = new Intent(intent);
					packageIntent.setComponent(new ComponentName(packageName, activity.name));
					OptionItemList.add(new OptionSelectAdapter.OptionItem(packageManager.getApplicationLabel(activity.applicationInfo).toString(),packageManager.getApplicationIcon(packageName)));
					shareIntentsList.add(packageIntent);
				}catch(Exception e){
					Log.e(TAG, "fail to setPackage");
				}
			}
		}

		OptionSelectAdapter optionSelectAdapter = new OptionSelectAdapter(context, OptionItemList);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(dialogTitle);
		builder.setAdapter(optionSelectAdapter, new DialogInterface.OnClickListener() {  
	        public void onClick(DialogInterface dialog, int item) {
	        	Intent intent = shareIntentsList.get(item);
	        	// Dialog positions match shareIntentsList. Position 0 of a sharing-link list
	        	// copies the link text to the clipboard instead of starting an activity.
	        	if (SHARING_LINK.equals(intent.getStringExtra(Intent.EXTRA_SUBJECT))&& item == COPY_LINK_IDX) {
	        		String copyUri = intent.getStringExtra(Intent.EXTRA_TEXT);
	        		clipboard.setText(copyUri);
	        		Toast.makeText(context, R.string.sharing_shareable_links_copied,
	        				Toast.LENGTH_LONG).show();
	        	}
	        	else {
	        		// Starts the intent aimed at the chosen package and activity.
	        		startActivity(intent);
	        	}
	        }

		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
