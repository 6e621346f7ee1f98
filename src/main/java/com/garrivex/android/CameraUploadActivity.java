/*
 * Takes the user through a three-page setup for camera uploads: welcome, selection and options.
 * switchView hides all pages, shows the one requested, records it in mPage and tracks a page view.
 * updateSelection switches between uploading all photos and only new ones, and swaps the
 * description text and checkbox images to match. Start saves the upload state with that choice,
 * starts the manager and opens the main window on its upload tab. Cancel turns uploads off and
 * goes either to the main window or to invite friends, depending on the onlyCameraUpload extra.
 */
package com.garrivex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CameraUploadActivity extends McActivity {
	final private static String TAG = "CameraUploadActivity";
	final private static int PAGE_START = 1;
	final private static int PAGE_SELECTION = 2;
	final private static int PAGE_OPTIONS = 3;
	
	private LinearLayout mFirstPage;
	private LinearLayout mSecondpage;
	private LinearLayout mThirdPage;
	private TextView mDescriptionText;
	private TextView mSelectionText;
	private ImageView mAllCheckBox;
	private ImageView mNewCheckBox;
	
	private CameraUploadManager mCameraUploadManager;
	
	private int mPage = PAGE_START;
	private boolean mIsUploadNew = false;
	private boolean onlyCameraUpload;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "CameraUploadActivity new" );
		super.onCreate(savedInstanceState);
		
		// Recorded on every creation, before the user makes any choice.
		mFunctionContainer.SetCameraUploadPageShown(true);
		
		setContentView(R.layout.camera_upload_layout);
		
		mFirstPage = (LinearLayout) findViewById(R.id.linearLayout1);
		mSecondpage = (LinearLayout) findViewById(R.id.linearLayout2);
		mThirdPage = (LinearLayout) findViewById(R.id.linearLayout3);
		
		mDescriptionText = (TextView) findViewById(R.id.textView8);
		mSelectionText = (TextView) findViewById(R.id.textView5);
		mAllCheckBox = (ImageView) findViewById(R.id.imageView4);
		mNewCheckBox = (ImageView) findViewById(R.id.imageView5);
		
		Button nextButton = (Button) findViewById(R.id.button1);
		Button cancelButton = (Button) findViewById(R.id.button2);
		Button startButton = (Button) findViewById(R.id.button3);
		Button selectButton = (Button) findViewById(R.id.button4);
		Button backButton = (Button) findViewById(R.id.button5);
		Button allButton = (Button) findViewById(R.id.button6);
		Button newButton = (Button) findViewById(R.id.button7);
		
		mCameraUploadManager = mMainObj.getCameraUploadManager();
		// When the extra is missing it reads false, so the welcome page is shown first. When true,
		// the welcome page is skipped.
		onlyCameraUpload = getIntent().getBooleanExtra("onlyCameraUpload", false);
		if (onlyCameraUpload)
		   switchView(PAGE_SELECTION);
		else 
			switchView(PAGE_START);
		// The selection always starts as "all photos", until the user picks "new".
		updateSelection(false);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				GaController.trackEvent(GaController.CAT_CAMERA_UPLOAD, GaController.ACT_CU_WELCOME_STRAT);

				switchView(PAGE_SELECTION);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				GaController.trackEvent(GaController.CAT_CAMERA_UPLOAD, GaController.ACT_CU_CANCEL);

				// Set upload state off if cancel
				mCameraUploadManager.setUploadState(false, false, false);
				// The onlyCameraUpload flag decides where Cancel leads.
				if (onlyCameraUpload)
				   startActivity(new Intent(getBaseContext(), MainWindowActivity.class));
				else
				   startActivity(new Intent(getBaseContext(), InviteFriendsActivity.class));
				
				finish();
			}
		});
		
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				GaController.trackEvent(GaController.CAT_CAMERA_UPLOAD, GaController.ACT_CU_STRAT);

				// Passes the current all/new choice as the last argument. The state is set before
				// the upload is started.
				mCameraUploadManager.setUploadState(true, false, mIsUploadNew);
				mCameraUploadManager.start();
				Intent intent = new Intent(getBaseContext(), MainWindowActivity.class);
				intent.putExtra("displayTab", "tabUpload");
				startActivity(intent);
				// Finishing removes the setup screens, so back from the main window does not
				// return here.
				finish();
			}
		});
		
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				switchView(PAGE_OPTIONS);
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				switchView(PAGE_SELECTION);
			}
		});
		
		allButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateSelection(false);
			}
		});
		
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateSelection(true);
			}
		});
	}	
	
	@Override
	public void onBackPressed() {
		// From the options page, back returns to selection. From the welcome or selection page,
		// back leaves the activity.
		if (mPage == PAGE_OPTIONS)
			switchView(PAGE_SELECTION);
		else
			super.onBackPressed();
	}
	
	private void switchView(final int page)	{
		mPage = page;
		
		mFirstPage.setVisibility(View.GONE);
		mSecondpage.setVisibility(View.GONE);
		mThirdPage.setVisibility(View.GONE);
		
		// Each page has its own tracked view. A value other than these three leaves all pages
		// hidden.
		switch (mPage) {
		case PAGE_START:
			GaController.trackView(GaController.PV_CU_WELCOME);
			mFirstPage.setVisibility(View.VISIBLE);
			break;
		case PAGE_SELECTION:
			GaController.trackView(GaController.PV_CU_CAMERA_UPLOADS);
			mSecondpage.setVisibility(View.VISIBLE);
			break;
		case PAGE_OPTIONS:
			GaController.trackView(GaController.PV_CU_SETTING);
			mThirdPage.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * False selects "all photos" and true selects "new only". The flag is read later by the Start
	 * button.
	 */
	private void updateSelection(final boolean isUploadNew) {
		mIsUploadNew = isUploadNew;
		
		if (mIsUploadNew) {
			mDescriptionText.setText(R.string.camera_upload_new_detail);
			mSelectionText.setText(R.string.camera_upload_new);
			mAllCheckBox.setImageResource(R.drawable.file_checkbox);
			mNewCheckBox.setImageResource(R.drawable.file_checkbox_checked);
		} else {
			mDescriptionText.setText(R.string.camera_upload_all_detail);
			mSelectionText.setText(R.string.camera_upload_all);
			mAllCheckBox.setImageResource(R.drawable.file_checkbox_checked);
			mNewCheckBox.setImageResource(R.drawable.file_checkbox);
		}
	}

	@Override
	protected String getTag() {
		return TAG;
	}
}
