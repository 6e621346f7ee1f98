/*
 * Hosts the app's four main tabs, each running its own activity, after a login check. If the user
 * is neither logged in nor set for auto-login, onCreate hands off to the mandatory login flow and
 * builds nothing, so tabHost stays null. The onResume and onDestroy methods treat that null as
 * meaning no tabs exist. A requested tab arrives as the "displayTab" intent extra and is only
 * recorded on the shared Main object; onResume later reads it back as an index and switches to it.
 * Account info is refreshed through the core object, and results come back through TaskComplete.
 */
package com.garrivex.android;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garrivex.android.core.CoreJni;

public class MainWindowActivity extends TabActivity {

	private static final String TAG="MainWindowActivity";
	private Context mContext = this;

	private TabHost tabHost;
	private LayoutInflater mInflater;
	private Intent intent;
	private TextView mFolderNameText;
	private ImageView mTopLogoImage;
	private Main mMainObj;
	private CoreJni mFunctionContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "MainWindowActivity onCreate");
		super.onCreate(savedInstanceState);

		// Registers this instance under TAG; onDestroy removes the same key, so TAG must not
		// change between the two calls.
		Main.addMonitoringRef(TAG, this);

		mMainObj = (Main)this.getApplication();
		mFunctionContainer = mMainObj.getFunctionContainer();

		// On this branch no content view is set and tabHost is never assigned, which is why later
		// lifecycle methods check it for null.
		if (!mMainObj.isLogined() && !mMainObj.enableAutoLogin()) {			
			McCommon.mandatoryLogin(mContext);
		}
		else {
			this.setContentView(R.layout.tab_layout);
	
			// This only records the wanted tab; the actual switch happens in onResume, which runs
			// after onCreate.
			if (getIntent().hasExtra("displayTab")) {
				mMainObj.setCurrentDisplayTab(getIntent().getStringExtra("displayTab"));
			}
	
			mInflater = LayoutInflater.from(this);
			tabHost = getTabHost();
	
			// Call order fixes the tab indexes 0 to 3 used by switchTab. Each tab id is its label
			// text, which the change listener compares against.
			addTab(R.string.tab_garrivex, R.drawable.tab_icon_garrivex, FileListActivity.class);
			addTab(R.string.tab_upload, R.drawable.tab_icon_upload, UploadActivity.class);
			addTab(R.string.tab_favorites, R.drawable.tab_icon_fav, FavoritesActivity.class);
			addTab(R.string.tab_sharing, R.drawable.tab_icon_share, SharingActivity.class);
	
			mFolderNameText = (TextView)this.findViewById(R.id.folderName);
			mTopLogoImage = (ImageView)this.findViewById(R.id.topLogo);
	
			// Requests fresh account info at startup, passing this activity and a new space object
			// from Main.
			mFunctionContainer.UpdateAccInfo(this, mMainObj.createJniSpaceObject());
	
	        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
	            public void onTabChanged(String tabId) {
	            	if (tabId.equals(getString(R.string.tab_upload))) {
	            		Log.i(TAG, "onTabChanged; tab_upload");
	            		// Refreshes again only when storage was seen as full and a request can
	            		// succeed, that is, logged in and online.
	            		if (mMainObj.isStorageFullDetected() && mMainObj.isLogined() && mMainObj.isOnline()) { // the storage is full, retrieve the latest account info
	            			mFunctionContainer.UpdateAccInfo(MainWindowActivity.this, mMainObj.createJniSpaceObject());
	            		}
	            	}
	            	// Leaving the file-list tab restores the logo header and clears the sharing
	            	// root path held by FileListActivity.
	            	if (!tabId.equals(getString(R.string.tab_garrivex))) {
	            		setFolderName("");
	            		FileListActivity.clearSharingRootFolderPath();
	            	}
	            }
	        });
		}
	}
	
	/**
	 * The activity can be reused with a new intent. setIntent makes getIntent return the new one,
	 * and the following onResume applies its tab.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
        if (getIntent().hasExtra("displayTab")) {
        	mMainObj.setCurrentDisplayTab(getIntent().getStringExtra("displayTab"));
        }
	}
	
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		
		if (tabHost != null) {
			// A negative index means no tab was requested, so the current tab is left as is.
			int tabIdx = mMainObj.getCurrentDisplayTabIndex();
			if (tabIdx >= 0) {
				switchTab(tabIdx);
			}
		}
	}
	
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
	}
	
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		
		// The tabs exist only if onCreate took the logged-in branch.
		if (tabHost != null) {
			tabHost.clearDisappearingChildren();
			tabHost.removeAllViews();
			tabHost.removeAllViewsInLayout();
			tabHost.clearAllTabs();
			tabHost = null;
		}

		Main.deleteMonitoringRef(TAG);
	}

	/**
	 * Reuses the intent field on every call. Each TabSpec keeps the Intent it was given, so later
	 * calls do not affect earlier tabs.
	 */
	private void addTab(int labelId, int drawableId, Class<?> classType) {
		String label = getString(labelId);
		intent = new Intent(this, classType);
		View tabIndicator = mInflater.inflate(R.layout.tab_indicator, getTabWidget(), false);

		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		title.setText(label);
		icon.setImageResource(drawableId);

		TabHost.TabSpec tabSpec = tabHost.newTabSpec(label).setIndicator(tabIndicator).setContent(intent);
		tabHost.addTab(tabSpec);
	}
	
	public void switchTab(int tab) {
		tabHost.setCurrentTab(tab);
    }
	
	/**
	 * An empty name, which the tab listener passes, shows the logo instead of the folder text. Any
	 * other value hides the logo and shows the name.
	 */
	public void setFolderName(String folderName) {
		if (folderName == "") {
			mTopLogoImage.setVisibility(View.VISIBLE);
			mFolderNameText.setVisibility(View.GONE);
		}
		else {
			mTopLogoImage.setVisibility(View.GONE);
			mFolderNameText.setVisibility(View.VISIBLE);
			mFolderNameText.setText(folderName);
		}
	}
	
    /**
     * Dispatches completed core tasks by type. Only account-info retrieval is forwarded to Main;
     * other types are just logged.
     */
    public void TaskComplete(int status, int taskType, Object resultObj) {
		Log.d(TAG, "TaskComplete; returnCode=" + status + ", taskType=" + taskType);
    
    	switch (taskType) {
    		case TaskId.RETRIEVE_ACC_INFO:
    			mMainObj.onRetrieveAcctInfoTaskComplete(status, resultObj);
    			break;
    		default:
    			Log.w(TAG, "Unhandled Task complete: Task Type: " + taskType + ", Return Code: " + status);
    	}
    }
}
