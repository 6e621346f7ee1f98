package com.garrivex.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.garrivex.android.data.SharingListSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SharingActivity extends McActivity {
	private static final String TAG = "SharingActivity";

	public static final int SHARING_OWNER_ALL = 0;
	public static final int SHARING_PAGE_NUM = 1;
	public static final int SHARING_PER_PAGE = 10000;

	private static final int MODE_SHARE_FOLDERS = 1;
	private static final int MODE_SHAREABLE_LINKS = 2;

	private Button btn_share_folders;
	private Button btn_shareable_links;
	private LinearLayout mShareFolderLayout;
	private LinearLayout mShareableLinkLayout;
	private LinearLayout mLoadingLayout;
	private ShareFolderAdapter mShareFolderAdapter;
	private FileListAdapter mShareableLinkAdapter;
	private ListView mShareFolderListView;
	private ListView mShareableLinkListView;
	private ImageView mIvShareFolderEmptyView;
	private ImageView mIvShareableLinkEmptyView;

	private List<ShareFolderItem> mShareFolders;
	private List<FileListItem> mShareableLinks;

	private int mCurrentMode = MODE_SHARE_FOLDERS;
	/**
	 * One index serves both lists. It points into whichever list the last action touched, set by
	 * taps, quick actions and setSelectedItem.
	 */
	private int mSelectedItem = 0;
	private int mMultiSelectCount = 0;
	private boolean mbEnabledEditMode = false;
	private boolean mIsOpenFileFolder = false;
	/**
	 * Both flags start true so the first display shows the loading view until a list arrives.
	 */
	private boolean isLoadingShareFolder = true;
	private boolean isLoadingShareableLink = true;

	private static final int INTENT_MENU_SETTING = 1;

	@Override
	protected String getTag(){
		return TAG;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharing_layout);
		mShareFolderListView = (ListView) findViewById(R.id.listView2);
		mShareableLinkListView = (ListView) findViewById(R.id.listView3);
		btn_share_folders = (Button) findViewById(R.id.button1);
		btn_shareable_links = (Button) findViewById(R.id.button2);
		mShareFolderLayout = (LinearLayout) findViewById(R.id.shareFolder);
		mShareableLinkLayout = (LinearLayout) findViewById(R.id.shareableLink);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);

		mShareFolders = new ArrayList<ShareFolderItem>();
		mShareableLinks = new ArrayList<FileListItem>();

        View.OnClickListener quickActionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()){
					case R.string.sharing_folders_accept:
						GaController.trackEvent(GaController.CAT_SHARE,GaController.ACT_ACCPET);
						mFunctionContainer.AcceptSharingFolder(mContext, null,mShareFolders.get(mSelectedItem).getMountNsid());
						showProgressDialog(false);
						break;
					case R.string.sharing_folders_decline:
						GaController.trackEvent(GaController.CAT_SHARE,GaController.ACT_DECLINE);
						mFunctionContainer.DeclineSharingFolder(mContext, null,mShareFolders.get(mSelectedItem).getMountNsid());
						showProgressDialog(false);
						break;
					case R.string.sharing_links_share:
						// Link actions take the position from the adapter's quick-action
						// selection; invitation actions use mSelectedItem as already set.
						mSelectedItem=mShareableLinkAdapter.getQuickActionSelItem();
						if(mShareableLinks.get(mSelectedItem)!=null){
							// Share to the third party APP
							Intent shareable = new Intent(Intent.ACTION_SEND);
							shareable.setType("text/plain");
							shareable.putExtra(Intent.EXTRA_SUBJECT, SHARING_LINK);
							shareable.putExtra(Intent.EXTRA_TEXT, mShareableLinks.get(mSelectedItem).getShortenLink());
			        		showIntentShareOptions(mContext, shareable, "Share Link", initShareLinkResolveInfos());
							Log.d(TAG, "selected item id : "+mSelectedItem+", shorten link : "+mShareableLinks.get(mSelectedItem).getShortenLink());
						}else{
							Log.w(TAG, "unable to get shorten link, selected item id : "+mSelectedItem);
						}
						break;
					case R.string.sharing_links_remove_link:
						GaController.trackEvent(GaController.CAT_SHARE,GaController.ACT_REMOVE_LINK);
						mSelectedItem=mShareableLinkAdapter.getQuickActionSelItem();
						mFunctionContainer.DeleteShareableLink(mContext, null, mShareableLinks.get(mSelectedItem).getFsid());
						showProgressDialog(false);
						break;
				}

				QuickAction.dismiss();
			}
		};
        // 5: invitation actions, 6: shareable link actions
        QuickAction invitationQA = new QuickAction( mContext, quickActionListener, QuickAction.TYPE_SHARE_FOLDERS);
        QuickAction shareableLinkQA = new QuickAction( mContext, quickActionListener, QuickAction.TYPE_SHARE_LINKS);

		mShareFolderAdapter = new ShareFolderAdapter(mContext, mShareFolders, invitationQA) {
			@Override
			public void notifyDataSetChanged() {
				Log.d(TAG, "ShareFolderAdapter.notifyDataSetChanged");
				// Updates may arrive from a background thread. Off the main looper the call is
				// reposted to the UI thread, where this same override runs again and takes this
				// branch.
				if(Looper.myLooper()!=null && Looper.myLooper()==Looper.getMainLooper()){
					// Visibility is set from the loading flag first, so while isLoadingShareFolder
					// is true the loading layout stays up whatever the count.
					SharingActivity.this.setDisplayingView(isLoadingShareFolder, true, getCount()==0);
					super.notifyDataSetChanged();
				}else{
					runOnUiThread(new Runnable() {
		                public void run() {
		                	notifyDataSetChanged();
		                }
					});
				}
			}
		};
		mShareableLinkAdapter = new FileListAdapter(mContext, mShareableLinks,
							shareableLinkQA, shareableLinkQA, mMainObj.GetDownloadTask()) {

			@Override
			public void notifyDataSetChanged() {
				Log.d(TAG, "ShareableLinkAdapter.notifyDataSetChanged");
				if(Looper.myLooper()!=null && Looper.myLooper()==Looper.getMainLooper()){
					SharingActivity.this.setDisplayingView(isLoadingShareableLink, false, getCount()==0);
					super.notifyDataSetChanged();
				}else{
					runOnUiThread(new Runnable() {
		                public void run() {
		                	notifyDataSetChanged();
		                }
					});
				}
			}
		};

		mShareFolderListView.setAdapter(mShareFolderAdapter);
		mShareableLinkListView.setAdapter(mShareableLinkAdapter);

        switchMode(mCurrentMode);

        btn_share_folders.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				mCurrentMode = MODE_SHARE_FOLDERS;
				switchMode(mCurrentMode);
			}
		});
        btn_shareable_links.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				mCurrentMode =MODE_SHAREABLE_LINKS;
				switchMode(mCurrentMode);
			}
		});
        mShareFolderListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){ //event listener for item click
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			
    			ShareFolderItem currentFolder=mShareFolders.get(position);
    			// type 2: already shared folder
    			if(currentFolder.getType()==ShareFolderItem.TYPE_SHARE_FOLDER){
    				FileListActivity.setShareFolderPath(currentFolder.getFullPath());
    				mMainObj.setCurrentNsid(currentFolder.getNsid());
					// Requires this activity to be hosted inside MainWindowActivity; tab 0 then
					// shows the folder path set just above.
					MainWindowActivity parent_act = (MainWindowActivity)((Activity)mContext).getParent();
    				parent_act.switchTab(0);
				}
    		}
        });
        mShareableLinkListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){ //event listener for item click
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			mSelectedItem = position;
    			mIsOpenFileFolder=true;
    			mFunctionContainer.GetShareableLink(mContext, new GetShareableLinkObj(), mShareableLinks.get(mSelectedItem).getFsid());
				showProgressDialog(true);
    		}
        });
	}

	/**
	 * Loading overrides the other flags. Otherwise showShareFolder picks the tab, and
	 * showEmptyView swaps that tab's list for the empty image.
	 */
	public void setDisplayingView(boolean showLoading, boolean showShareFolder, boolean showEmptyView){
		Log.d(TAG, "setDisplayingView; showLoading="+showLoading+", showShareFolder="+
				showShareFolder+", showEmptyView="+showEmptyView);

		if(showLoading){
			mShareFolderLayout.setVisibility(View.GONE);
			mShareableLinkLayout.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);
		}else{
			mLoadingLayout.setVisibility(View.GONE);
			if(showShareFolder){
				mShareableLinkLayout.setVisibility(View.GONE);
				mShareFolderLayout.setVisibility(View.VISIBLE);
				if(showEmptyView){
					mShareFolderListView.setVisibility(View.GONE);
					showShareFolderEmptyView();
				}else{
					hideShareFolderEmptyView();
					mShareFolderListView.setVisibility(View.VISIBLE);
				}
			}else{
				mShareFolderLayout.setVisibility(View.GONE);
				mShareableLinkLayout.setVisibility(View.VISIBLE);
				if(showEmptyView){
					mShareableLinkListView.setVisibility(View.GONE);
					showShareableLinkEmptyView();
				}else{
					hideShareableLinkEmptyView();
					mShareableLinkListView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * The empty image is looked up and its bitmap loaded only on first show. Later calls just
	 * toggle visibility, and hiding before the first show does nothing.
	 */
	private void showShareFolderEmptyView(){
		if(mIvShareFolderEmptyView!=null){
			mIvShareFolderEmptyView.setVisibility(View.VISIBLE);
		}else{
			mIvShareFolderEmptyView = (ImageView)findViewById(R.id.imageView1);
			McCommon.setImageViewBitmapWithDynamicSampleSize(mContext, R.id.imageView1, R.drawable.sharing_no_share_folder_bg);
			mIvShareFolderEmptyView.setVisibility(View.VISIBLE);
		}
	}

	private void hideShareFolderEmptyView(){
		if(mIvShareFolderEmptyView!=null){
			mIvShareFolderEmptyView.setVisibility(View.GONE);
		}
	}

	private void showShareableLinkEmptyView(){
		if(mIvShareableLinkEmptyView!=null){
			mIvShareableLinkEmptyView.setVisibility(View.VISIBLE);
		}else{
			mIvShareableLinkEmptyView = (ImageView)findViewById(R.id.imageView2);
			McCommon.setImageViewBitmapWithDynamicSampleSize(mContext, R.id.imageView2, R.drawable.sharing_no_shareable_link_bg);
			mIvShareableLinkEmptyView.setVisibility(View.VISIBLE);
		}
	}

	private void hideShareableLinkEmptyView(){
		if(mIvShareableLinkEmptyView!=null){
			mIvShareableLinkEmptyView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each list is requested twice, once with the flag true and once false, so TaskComplete
		// gets two replies per list. A reply whose source is local only and has no rows does not
		// refresh the adapter, so it cannot swap the loading view for the empty image.
		mFunctionContainer.GetShareableList(mContext, new FileListSource(), true);
		mFunctionContainer.GetShareableList(mContext, new FileListSource(), false);
		mFunctionContainer.GetSharingList(mContext, new SharingListSource(), true);
		mFunctionContainer.GetSharingList(mContext, new SharingListSource(), false);

		if(mCurrentMode==MODE_SHARE_FOLDERS){
			isLoadingShareFolder = true;
			setDisplayingView(true, true, false);
		}
		if(mCurrentMode==MODE_SHAREABLE_LINKS){
			isLoadingShareableLink = true;
			setDisplayingView(true, false, false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only RESULT_OK results are forwarded, and the gallery's request code 0 is not handled.
		if (resultCode == RESULT_OK) {
			switch(requestCode) {
			case INTENT_MENU_SETTING:
				Main.onSettingActivityResult(mContext, resultCode, data);
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves edit mode first before closing the activity.
		if (mbEnabledEditMode){
			leaveEditMode();
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * Refreshing the adapter re-runs setDisplayingView for the chosen tab.
	 */
	private void switchMode(int mode){
		Log.d(TAG, "switchMode; mode="+mode);
		if(mode == MODE_SHARE_FOLDERS){
			GaController.trackView(GaController.PV_SHARE_FOLDERS);
			btn_share_folders.setSelected(true);
			btn_shareable_links.setSelected(false);
			mShareFolderAdapter.notifyDataSetChanged();
		}else {
			GaController.trackView(GaController.PV_SHAREABLE_LINKS);
			btn_share_folders.setSelected(false);
			btn_shareable_links.setSelected(true);
			mShareableLinkAdapter.notifyDataSetChanged();
		}
	}

	public void setSelectedItem(int position){
		mSelectedItem = position;
	}

	/**
	 * May be called off the UI thread, so all handling is posted there. List changes and view
	 * updates then stay on the main thread.
	 */
	public void TaskComplete(final int returnCode,final int taskType,final Object obj){
		Log.v(TAG, "TaskComplete; returnCode="+returnCode+", taskType="+taskType);
		runOnUiThread(new Runnable() {
            public void run() {
		        switch(taskType){
		        case TaskId.NAVIGATE_FOLDER: // file list of the parent folder loaded
			        if(returnCode == 0){ //No Errors
			    		FileListSource source = (FileListSource)obj;
			    		String[][] tmpSource = source.GetInfo();
			    		if(tmpSource.length!=0){
				    		for(String[] src:tmpSource){
				    			// Matches the selected link by path and rebuilds it from the
				    			// folder listing. The fsid and shortened link are carried over
				    			// from the old item because the listing rows do not hold them.
				    			if((mShareableLinks.get(mSelectedItem).getFilePath()).equals(src[1])){
				    				String strFsid = Long.toString(mShareableLinks.get(mSelectedItem).getFsid());
				    				String strShortenLink = mShareableLinks.get(mSelectedItem).getShortenLink();				    					
				    				FileListItem newElement = new FileListItem(mContext,src[0], src[1],src[2], src[3], src[4],src[5], src[6], src[7], src[8], src[9],true, strFsid,strShortenLink);
				    				mShareableLinks.set(mSelectedItem, newElement);
				    			}
				    		}
			    		}
						// Returns false when no download is needed, and the file is then opened
						// right away; otherwise the callback opens it. The callback reads
						// mSelectedItem when it runs, not when the download was queued.
						boolean bNeedDownload = mMainObj.add_download_task(mShareableLinks.get(mSelectedItem), (ArrayList<FileListItem>)mShareableLinks, new DownloadCompleteCallBack() {
							@Override
							public void TaskComplete(boolean isDownloadCompleted, FileListItem downloadedItem) {
								dismissProgressDialog();
								if(isDownloadCompleted){
									mShareableLinks.get(mSelectedItem).setCachedPath(downloadedItem.getCachedPath());
									openDownloadedFile(mShareableLinks.get(mSelectedItem));
								}else{
									Log.d(TAG, "File does not Download completely");
								}
							}
						});
						if(!bNeedDownload){
							dismissProgressDialog();
							openDownloadedFile(mShareableLinks.get(mSelectedItem));
						}
			        }else{
			        	McToast.makeText(returnCode, mContext, "Fail to get files list", 1000).show();
			        	dismissProgressDialog();
			        }
			    	break;
		        case TaskId.GET_SHAREABLE_LINK: // shareable link received
			        if(returnCode == 0){
			        	GetShareableLinkObj retObj = (GetShareableLinkObj)obj;
						String strShareableLink = retObj.getShortenLink();
			    		Log.d(TAG, "GetShareableLink: shareable_link[" + retObj.getShareableLink() + "]");
			    		Log.d(TAG, "GetShareableLink: shorten_link[" + retObj.getShortenLink() + "]");
						
		        		// Runs on every successful link reply, before any activity is started.
		        		tempDisablePasscode();
		        		// Set by a tap on a link, so the reply opens the item instead of sharing
		        		// it. The flag is cleared after the reply even if the mode has changed.
		        		if(mIsOpenFileFolder){				  
					   		if (mCurrentMode == MODE_SHAREABLE_LINKS) {	
					   			FileListItem currentLink=mShareableLinks.get(mSelectedItem);
					   			// Transfer fullpath info from Sharelink tab to myfile tab
					   			currentLink.setFilePath(retObj.getFullPath());
					    		// type 1: folder
					    		if(currentLink.getType()==FileListItem.TYPE_DIRECTORY){
									FileListActivity.setShareFolderPath(currentLink.getFilePath());    
							   		mMainObj.setCurrentNsid(currentLink.getNsid());
									MainWindowActivity parent_act = (MainWindowActivity)((Activity)mContext).getParent();
				    				parent_act.switchTab(0);
									dismissProgressDialog();
					    		}else{
					    			downloadFiles(mSelectedItem);
					    		}
					   		}
		        			mIsOpenFileFolder=false;
		        		}else{	        			
							// Share to the third party APP
							Intent shareable = new Intent(Intent.ACTION_SEND);
							shareable.setType("text/plain");
							shareable.putExtra(Intent.EXTRA_SUBJECT, SHARING_LINK);
							shareable.putExtra(Intent.EXTRA_TEXT, strShareableLink);
			        		showIntentShareOptions(mContext, shareable, "Share Link", initShareLinkResolveInfos());
		        		}
			        } else {
			           	Log.w(TAG, "TaskeComplete: GetShareableLink: Fail case - returnCode[" + returnCode + "]");
			        	McToast.makeText(returnCode, mContext, "Fail to get shareable link", 1000).show();
			        	dismissProgressDialog();
			        }
			        break;
		        case TaskId.DELETE_SHAREABLE_LINK: // shareable link deleted
		    		Log.d(TAG, "DeleteShareableLink: returnCode[" + returnCode + "]");
		    		// In edit mode each delete reply counts down, success or failure. The list is
		    		// reloaded and the dialog dismissed only when the last reply brings the count
		    		// to 0. Outside edit mode the count stays 0, so every reply does both.
		    		if (mbEnabledEditMode) mMultiSelectCount--;
		    		if (returnCode == 0){

		        		if (!mbEnabledEditMode || mMultiSelectCount == 0){
							mFunctionContainer.GetShareableList(mContext, new FileListSource(), false);
		        		}
		        	}else{
		        		McToast.makeText(returnCode, mContext, "Fail to delete shareable link", 1000).show();
		        		if (mbEnabledEditMode && mMultiSelectCount == 0){
							mFunctionContainer.GetShareableList(mContext, new FileListSource(), false);
		        		}
		        	}
		    		if(mMultiSelectCount == 0){
			        	if (mbEnabledEditMode) leaveEditMode();
			        	dismissProgressDialog();
		    		}
			        break;
		        case TaskId.GET_SHARING_LIST: // sharing list received
		        	boolean isEmptyViewFromLocal = false;
			        if (returnCode == 0){

			    		SharingListSource source = (SharingListSource)obj;
			    		// Rebuilt as: invitation header (type 3, with count), invitations (type
			    		// 1), shared header (type 4), shared folders (type 2).
			    		mShareFolders.clear();

			    		String[][] tmpSource = source.GetInviteInfo();
			    		if(tmpSource.length!=0){
				    		// 3: invitation group header, 1: invitation
				    		mShareFolders.add(new ShareFolderItem(ShareFolderItem.TYPE_INVITATION_SEPARATOR, tmpSource.length));
				    		for(String[] src:tmpSource){
				    			mShareFolders.add(new ShareFolderItem(ShareFolderItem.TYPE_INVITATION, src[0], src[1], src[2], src[3], src[4], src[5], "", "0", "0", "0", "0"));
			    			}
			    		}

			    		// check empty view
			    		if(source.isLocalOnly() &&
			    				(source.GetInviteInfo().length+source.GetSharedInfo().length)==0){
			    			// A local-only source with no invitations and no shared folders leaves
			    			// the adapter unrefreshed, though the list has already been cleared
			    			// above.
			    			isEmptyViewFromLocal = true;
			    		}

			    		tmpSource = source.GetSharedInfo();
			    		if(tmpSource.length!=0){
				    		// 4: shared group header, 2: shared folder
				    		mShareFolders.add(new ShareFolderItem(ShareFolderItem.TYPE_SHARE_FOLDER_SEPARATOR));
				    		for(String[] src:tmpSource){
				    			mShareFolders.add(new ShareFolderItem(ShareFolderItem.TYPE_SHARE_FOLDER, src[0],
				    					 "", "", "0", "0","0", src[1], src[2],src[3], src[4],src[5]));
				    		}
			    		}
			        }
			        else
			        	McToast.makeText(returnCode, mContext, R.string.error_get_sharing_list, Toast.LENGTH_SHORT).show();

			        // Cleared even on failure so the loading view does not stay up.
			        isLoadingShareFolder = false;
			        if (mCurrentMode == MODE_SHARE_FOLDERS && !isEmptyViewFromLocal) mShareFolderAdapter.notifyDataSetChanged();
					dismissProgressDialog();
			        break;
		        case TaskId.ACCEPT_SHARING: // invitation accepted
			        if (returnCode == 0){
						mFunctionContainer.GetSharingList(mContext, new SharingListSource(), false);
			        }
			        else
			        	McToast.makeText(returnCode, mContext, R.string.error_accept_invitation, Toast.LENGTH_SHORT).show();

			        dismissProgressDialog();
			        break;
		        case TaskId.DECLINE_SHARING: // invitation declined
			        if (returnCode == 0){

			    		// Drops the declined invitation at mSelectedItem, then relies on index 0
			    		// being the invitation header (type 3) that holds the count. Example:
			    		// header(2), inv, inv, header(4), shared; declining index 1 leaves
			    		// header(1), inv, header(4), shared. Declining the last invitation removes
			    		// the header too.
			    		mShareFolders.remove(mSelectedItem);

			    		int numOfInvitations = mShareFolders.get(0).getNumOfInvitations()-1;
			    		if(numOfInvitations==0){
			    			mShareFolders.remove(0);
			    		}else{
			    			mShareFolders.get(0).setNumOfInvitations(numOfInvitations);
			    		}

			    		mShareFolderAdapter.notifyDataSetChanged();
			        }
			        else
			        	McToast.makeText(returnCode, mContext, R.string.error_decline_invitation, Toast.LENGTH_SHORT).show();

			        dismissProgressDialog();
					break;
		        case TaskId.GET_SHAREABLE_LIST: // shareable link list received
		        	boolean isEmptyViewFromLocal2 = false;
			        if (returnCode == 0){

			    		FileListSource source = (FileListSource)obj;
			    		mShareableLinks.clear();

			    		// check empty view
			    		if(source.isLocalOnly() &&
			    				source.GetInfo().length==0){
			    			isEmptyViewFromLocal2 = true;
			    		}

			    		String[][] tmpSource = source.GetInfo();
			    		// The group header is added last, at index 0, so list-view positions map
			    		// straight onto mShareableLinks with the header at 0.
			    		if(tmpSource.length!=0){
				    		int lastFolderIndex = -1; 
						    // Folders (type 1) are inserted at the front in arrival order and
						    // files are appended. Example: rows F1, D1, F2, D2 become D1, D2, F1,
						    // F2, and then header, D1, D2, F1, F2.
						    for(String[] src:tmpSource){ 
						    	int listIndex;
						    	// Integer.parseInt throws NumberFormatException if src[4] is not a
						    	// whole number.
						    	int type=Integer.parseInt(src[4]);
							    // folders go first, files are appended
							    if(type==FileListItem.TYPE_DIRECTORY){
							    	lastFolderIndex++;
							    	listIndex = lastFolderIndex;
							    }
							    else{
									listIndex = mShareableLinks.size();
							    }	
				    			mShareableLinks.add(listIndex, new FileListItem(mContext,src[0], src[1],src[2], src[3], src[4],src[5], src[6], src[7], src[8], src[9],true, src[10],src[11]));
				    		}
				    		// 5: group header
				    		mShareableLinks.add(0, new FileListItem(FileListItem.TYPE_SEPARATOR));
			    		} 
			        }
			        else
			        	McToast.makeText(returnCode, mContext, R.string.error_get_shareable_link_list, Toast.LENGTH_SHORT).show();

			        // Cleared even on failure so the loading view does not stay up.
			        isLoadingShareableLink = false;
			        if (mCurrentMode == MODE_SHAREABLE_LINKS && !isEmptyViewFromLocal2) mShareableLinkAdapter.notifyDataSetChanged();
					dismissProgressDialog();
			        break;
		        default:
		        	Log.w(TAG, "Unhandled Task complete: Task Type:"+taskType+", Return Code: "+returnCode);
		        	if(returnCode<0){
						McToast.makeText(returnCode, mContext, "Action fail", 1000).show();
	        		}
		            break;
		        }
            }
        });
	}

	private void removeShareableLinks(Set<Integer>nSetFilesPos){
		if (!nSetFilesPos.isEmpty()){
			showProgressDialog(false);
			// The count is set before any delete is sent, so case 25 counts down from the full
			// batch. An empty set sends nothing and shows no dialog.
			mMultiSelectCount = nSetFilesPos.size();
			int[] mntmpFilesPos=McCommon.convertSetIntegerToInt(nSetFilesPos);
			for (int tmppos : mntmpFilesPos) {
				// Positions index mShareableLinks, which holds the group header at 0.
				mFunctionContainer.DeleteShareableLink(mContext, null, mShareableLinks.get(tmppos).getFsid());
			}
		}
	}

	private void runEditMode(){
		if(!mbEnabledEditMode){
			startEditMode();
		} else {
			leaveEditMode();
		}
	}

	private void startEditMode(){
		Log.d(TAG, "startEditMode");
		
		mbEnabledEditMode = true;
		mShareableLinkAdapter.setEditMode(mbEnabledEditMode);
		mShareableLinkAdapter.notifyDataSetChanged();
	}

	private void leaveEditMode(){
		Log.d(TAG, "leaveEditMode");

		mbEnabledEditMode = false;
		mShareableLinkAdapter.setEditMode(mbEnabledEditMode);
		mShareableLinkAdapter.clearSelFilesPos();
		mShareableLinkAdapter.notifyDataSetChanged();
	}

	private void openDownloadedFile(FileListItem item){
		File tmpf = new File(item.getCachedPath());
		Uri tmpselectedUri = Uri.fromFile(tmpf);
		String tmpmimeType = McCommon.getMimeType(item.getCachedPath());
		Log.d(TAG, "tmpNoDLmimeType: " + tmpmimeType);
		// Text files open in the in-app editor instead of an outside viewer.
		if(tmpmimeType.startsWith("text/")){
			Intent intentTextEd = new Intent(mContext, TextEditActivity.class);
			TextEditItem curTextEditItem = new TextEditItem(item);
			intentTextEd.putExtra("CUR_ITEM", curTextEditItem);
			intentTextEd.putExtra("MODE", TextEditActivity.ACT_TYPE_EDIT_FILE);
			startActivity(intentTextEd);

		}else{
			Intent intent = new Intent();
			intent.putExtra("filepath", item.getCachedPath());
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(tmpselectedUri, tmpmimeType);
			try {
				tempDisablePasscode();
				startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, "openDownloadedFile Error occurs when viewing the file: " + e.getMessage());
				Intent noPreviewIntent = new Intent(mContext, NoPreviewActivity.class);
				noPreviewIntent.putExtra("fileItem", item);
				startActivity(noPreviewIntent);
			}
		}
	}

	private void downloadFiles(int position){
		FileListItem currentFile=mShareableLinks.get(position);
		dismissProgressDialog();
		String tmpmimeType = McCommon.getMimeType(currentFile.getFilePath());
	
		if(tmpmimeType==null){
			Intent noPreviewIntent = new Intent(mContext, NoPreviewActivity.class);
			noPreviewIntent.putExtra("fileItem", mShareableLinks.get(position));
			startActivity(noPreviewIntent);
		} else if(tmpmimeType.startsWith("image/")){
			// The gallery gets the whole link list, header included, along with the tapped
			// position.
			Intent viewImageIntent = new Intent(mContext, SharingGalleryActivity.class);
			viewImageIntent.putParcelableArrayListExtra("imageList", (ArrayList<FileListItem>) mShareableLinks);
			viewImageIntent.putExtra("clickedFileId", position);
			startActivityForResult(viewImageIntent, 0);
		} else if(mShareableLinks.get(position).getCachedPath().equals("")){
			String strFilePath = mShareableLinks.get(position).getFilePath();
			// Example: "/dir/a.txt" gives "/dir", and "/a.txt" gives "", which becomes "/".
			String strParentFolder = strFilePath.substring(0, strFilePath.lastIndexOf("/"));
			if(strParentFolder.equals("")) strParentFolder += "/";
			int iNsid = mShareableLinks.get(position).getNsid();
			int sortingByFileName = 0;
			mFunctionContainer.GetFileList(this, new FileListSource(), iNsid, strParentFolder, sortingByFileName);
			showProgressDialog(true);
		} else{
			openDownloadedFile(mShareableLinks.get(position));
		}
	}

	/*
	 * Sets up the option menu(Tool Bar UI)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu_share_folders, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The menu is rebuilt on every show because it depends on the mode and on edit mode.
		menu.clear();

		if(mCurrentMode==MODE_SHARE_FOLDERS){
			inflater.inflate(R.menu.option_menu_share_folders, menu);
		}else{
			if(mbEnabledEditMode){
				inflater.inflate(R.menu.option_menu_shareable_links_edit, menu);
			}else{
				inflater.inflate(R.menu.option_menu_shareable_links, menu);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.menu_remove:
			removeShareableLinks(mShareableLinkAdapter.getSelFilesPos());
			break;
		case R.id.menu_edit:
			runEditMode();
			break;
		case R.id.menu_refresh:
			if(mCurrentMode==MODE_SHARE_FOLDERS)
				mFunctionContainer.GetSharingList(mContext, new SharingListSource(), false);
			else
				mFunctionContainer.GetShareableList(mContext, new FileListSource(), false);
			break;
		case R.id.menu_settings:
			Intent intentSetting = new Intent(this, SettingActivity.class);
			startActivityForResult(intentSetting, INTENT_MENU_SETTING);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return  ret;
	}
}
