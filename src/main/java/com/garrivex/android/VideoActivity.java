/*
 * Plays a file as a stream when its video status allows it, and otherwise shows a not-available
 * screen with a menu of file actions. onCreate asks mFunctionContainer for the video status, and
 * TaskComplete handles the outcome of that and of the share, favourite, rename and delete requests
 * by task type, moving to the UI thread first. The status stored in mStatus both picks between
 * playVideo and showNotAvailable and decides whether onCreateOptionsMenu shows a menu. Rename
 * hands its new name to TaskComplete through rename_file_name, delete hands over its dialog
 * through mProgressDialog, and download and open-with reuse mFileItem's cached path.
 */
package com.garrivex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.garrivex.android.core.CoreJni;
import com.garrivex.android.data.StreamingVideoObj;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends McActivity {
	private static final String TAG = "VideoActivity";
	
	private static final int ACTION_SAVE_TO_SDCARD = 1;
    private static final int ACTION_OPEN_WITH = 2;
    
    private Main main_obj;
	private Context mContext = this;
	/**
	 * Holds the name typed in the rename dialog until TaskComplete's RENAME case applies it to
	 * mFileItem on success.
	 */
	private String rename_file_name = "";

	private CoreJni mFunctionContainer;
	private FileListItem mFileItem;
	
	private VideoView mVideoView;
	private MediaController mMediaController;
	private ProgressBar mProgressBar;
	private ProgressDialog mProgressDialog;
	
	private TextView mFilenameText;
	
	// 0: available, 1: invalid input, 2: converting
	private int mStatus = 0;
	
	/**
	 * Starts as UNDEFINED so the first orientation that onConfigurationChanged receives always
	 * counts as a change.
	 */
	private int mLastOrientation = Configuration.ORIENTATION_UNDEFINED;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        

        main_obj = ((Main) getApplication());
        mFunctionContainer = main_obj.getFunctionContainer();
        
        Bundle bl = getIntent().getExtras();
        mFileItem = (FileListItem) bl.getParcelable("fileItem");
        
        // The StreamingVideoObj passed here is empty; TaskComplete's CHECK_VIDEO_STATUS case later
        // reads a StreamingVideoObj for the status and stream path, so nothing plays until that
        // case runs.
        mFunctionContainer.CheckVideoStatus(mContext, new StreamingVideoObj(), mFileItem.getId());
        
        // hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The fullscreen flag is set before the content view is inflated; showNotAvailable later
        // replaces this layout entirely.
        setContentView(R.layout.video_layout);
        
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		mVideoView = (VideoView) findViewById(R.id.videoView1);
        // Created here but only attached to the VideoView in playVideo, so no controls exist while
        // the status is unknown.
        mMediaController = new MediaController(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Hides the controller only when the orientation really changes, not on other
		// configuration changes.
		if(mLastOrientation != newConfig.orientation){
			mLastOrientation= newConfig.orientation;
			
			if(mMediaController != null) mMediaController.hide();
		}
		
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// A menu is inflated only for statuses other than VIDEO_AVAILABLE; returning false for a
		// playable video means no options menu is shown.
		if(mStatus != StreamingVideoObj.VIDEO_AVAILABLE) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.option_menu_no_preview, menu);
			
			return true;
		}
		
		return false;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.menu_share:
            getShareableLink();
            break;
        case R.id.menu_remove:
            deleteFiles();
            break;
        case R.id.menu_rename:
            renameFiles();
            break;
        case R.id.menu_favorites:
            markFavorites();
            break;
        case R.id.menu_download:
            downloadFiles(ACTION_SAVE_TO_SDCARD);
            break;
        case R.id.menu_open_with:
            downloadFiles(ACTION_OPEN_WITH);
            break;           
        default:
            // Unknown item ids fall through to McActivity, whose result is returned unchanged.
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }
	
	private void playVideo(String filepath) {
        // The stream path from the status result is parsed as a URI as is, so it must already be a
        // full URI string.
        mVideoView.setVideoURI(Uri.parse(filepath));
        mVideoView.setMediaController(mMediaController);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer arg0) {
				mProgressBar.setVisibility(View.GONE);
			}
		});
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The progress bar is hidden on failure too; returning false leaves the error to
				// VideoView's default handling.
				mProgressBar.setVisibility(View.GONE);
				return false;
			}
		});
        mVideoView.requestFocus();
        // Called right after setting the URI; VideoView waits for preparation before playback
        // really begins, and the prepared listener then removes the progress bar.
        mVideoView.start();
    }
	
	private void showNotAvailable() {
		// Swapping the layout discards the VideoView and progress bar found in onCreate; the file
		// name and images are looked up again from the new layout.
		setContentView(R.layout.video_not_available_layout);
		
		mFilenameText = (TextView) findViewById(R.id.textView1);
		ImageView unavailableImage = (ImageView) findViewById(R.id.imageView1);
		ImageView progressImage = (ImageView) findViewById(R.id.imageView2);
		
		mFilenameText.setText(mFileItem.getFileName());
		invalidateOptionsMenu(); // the menu made before the status came was empty
		// A processing status shows the progress image; any other unavailable status, including
		// invalid input, shows the unavailable image instead.
		if(mStatus == StreamingVideoObj.VIDEO_PROCCESSING) {
			progressImage.setVisibility(View.VISIBLE);
			unavailableImage.setVisibility(View.GONE);
		}
		else {
			if(mStatus == StreamingVideoObj.VIDEO_INPUT_INVALID) Log.e(TAG, "invalid video input");
			progressImage.setVisibility(View.GONE);
			unavailableImage.setVisibility(View.VISIBLE);
		}
	}
	
	public void TaskComplete(final int returnCode, final int taskType, final Object obj) {
        // Wrapped in runOnUiThread so every branch may touch views and dialogs whichever thread
        // reports the result.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (taskType) {
                case TaskId.GET_SHAREABLE_LINK: {
                    // A return code of 0 means success in every case below; other codes go to
                    // McToast, which receives the code along with the message.
                    if (returnCode == 0) {
                    		GetShareableLinkObj retObj = ((GetShareableLinkObj) obj);
                    		String strShareableLink = retObj.getShortenLink();
                    		
                            tempDisablePasscode();
                            
                            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, SHARING_LINK);
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, strShareableLink);
                           	// Sends the shortened link as plain text through a chooser restricted
                           	// by initShareLinkResolveInfos.
                           	showIntentShareOptions(mContext, sharingIntent, "Share Link", initShareLinkResolveInfos());                            
                    } else {
                        Log.w(mContext.toString(), "TaskeComplete: GetShareableLink: Fail case - returnCode["
                                + returnCode + "]");
                        McToast.makeText(returnCode, mContext, "Fail to get shareable link", 1000).show();
                    }
                    break;
                }
                case TaskId.MARK_FAVOURITE: {
                	if(returnCode == 0) {
                		Toast.makeText(mContext, mFileItem.getFileName() + " added to Favorite", 1000).show();
                	}
                	else {
                		McToast.makeText(returnCode, mContext, "Fail to mark favorites", 1000).show();
                	}
                	
                	break;
                }
                case TaskId.RENAME: {
                    if (returnCode == 0) {
                        // Uses the name saved when the dialog was confirmed, not the current
                        // dialog text.
                        mFileItem.setFileNme(rename_file_name);
                        // Keeps the directory part and swaps the last segment, so "/a/b/old.mp4"
                        // renamed to "new.mp4" becomes "/a/b/new.mp4"; a path without '/' gives
                        // lastIndexOf -1 and becomes just the new name.
                        mFileItem.setFilePath(mFileItem.getFilePath().substring(0, mFileItem.getFilePath().lastIndexOf('/') + 1) + rename_file_name);
                        
    					mFilenameText.setText(rename_file_name);
                        
                        Toast.makeText(mContext, "File Renamed", 1000).show();
                    } else {
                        McToast.makeText(returnCode, mContext, "Fail to rename file", 1000).show();
                    }
                    break;
                }
                case TaskId.DELETE_FILE: {
                    if (returnCode == 0) {
                    	// The dialog was created in deleteFiles just before DeleteItems, so it is
                    	// dismissed on both outcomes; on success the activity closes because its
                    	// file no longer exists.
                    	mProgressDialog.dismiss();
                    	finish();
                    }
                    else {
                    	mProgressDialog.dismiss();
                    	McToast.makeText(returnCode, mContext, "Fail to remove file", 1000).show();
                    }
                    
                    break;
                }
                case TaskId.CHECK_VIDEO_STATUS: {
                	if (returnCode == 0) {
						StreamingVideoObj source = (StreamingVideoObj) obj;
                		// The stored status also feeds onCreateOptionsMenu, which is why
                		// showNotAvailable invalidates the menu.
                		mStatus = source.getStatus();
                		
                		Log.d(TAG, "video status: " + mStatus);
                		if(mStatus == StreamingVideoObj.VIDEO_AVAILABLE) {
                			String path = source.getStreamPath();
                			Log.d(TAG, "video path: " + path);
                			playVideo(path);
                		}
                		else {
                			showNotAvailable();
                		}
                	}
                	else {
                		McToast.makeText(returnCode, mContext, "Fail to get video", 1000).show();
                	}
                	
                	break;
                }
                default: {
                    Log.w(mContext.toString(), "Unhandled Task complete: Task Type:" + taskType + ", Return Code: "
                            + returnCode);
                }
                }

            }
        });
    }
    
    private boolean deleteFiles() { 
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_remove)
                .setMessage(getString(R.string.dialog_msg_remove) + " " + mFileItem.getFileName() + "?")
                .setCancelable(false)
                .setPositiveButton(R.string.menu_remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d("GalleryActivity", "deleteFiles: " + mFileItem.getFileName());
                        
                        mProgressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.dialog_msg_removing), true);
                        
                        // The delete request gets a new empty FileListSource and a one-element
                        // array holding only the current file's path.
                        FileListSource folder_source = new FileListSource();
                        String[] filePaths = {mFileItem.getFilePath()};
                        
                        mFunctionContainer.DeleteItems(mContext, folder_source, filePaths);   
                    }
                })
                .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();

        return true;
    }
    
    /**
     * Shows a dialog to rename the current file.
     * 
     * @return always true
     */
    private boolean renameFiles() {
        final EditText editText = new EditText(this);

        editText.setSingleLine();

        // Captured so the confirm handler renames the file shown when the dialog opened.
        final FileListItem target_file = mFileItem;
        editText.setText(target_file.getFileName());
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_rename).setView(editText).setCancelable(false).setPositiveButton(
                R.string.menu_rename, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	try{
                    		// Stored before the request so TaskComplete can read the same name
                    		// when the rename result arrives.
                    		rename_file_name = editText.getText().toString();
                            mFunctionContainer.Rename(mContext, null, target_file.getId(), editText.getText()
                                    .toString());
                    	}catch(Exception e){
                    		Log.d("renameFile",e.getMessage()+"");
                    	}
                       

                    }
                }).setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }

        });
        Dialog dialog = builder.create();
        // Asks for the keyboard to open with the dialog so the prefilled name can be edited at
        // once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        
        // Looked up only after show(), because the AlertDialog's buttons are available once it has
        // been shown.
        final Button tmp_button = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        editText.addTextChangedListener(new TextWatcher(){
    		
    		public void afterTextChanged(Editable s) {
    			
    			// When McCommon.isPatternValid accepts the text, a tooltip error is shown for one
    			// second and the text is cleaned below.
    			if (McCommon.isPatternValid(s.toString())) {
    				editText.setError(McCommon.getMsgToolTip(getString(R.string.invalid_file_name)));
    				// A new Timer is made for each such edit; the error is cleared on the UI
    				// thread because TimerTask runs on the timer's own thread.
    				final Timer tmp = new Timer();
    				tmp.schedule(new TimerTask() {	
    					@Override
    					public void run() {
    						runOnUiThread(new Runnable() {
    							@Override
    							public void run() {
    								editText.setError(null);
    							}
    						});
    						tmp.cancel(); // its thread ends with its one task
    					}
    				}, 1000);
					// Strips \ / : * ? < > | and " from the name, so "clip?1.mp4" becomes
					// "clip1.mp4"; replacing the Editable calls this watcher again with the
					// cleaned text.
					s.replace(0, s.length(), s.toString().replaceAll("[\\\\/:*?<>|\"]", ""));
    			}
    			// The rename button is disabled whenever the field is empty, including when
    			// cleaning removed every character.
    			if (s.toString().length() == 0) {
    				tmp_button.setEnabled(false);
    			} else {
    				tmp_button.setEnabled(true);
    			}
    		}
    		
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    		
    		public void onTextChanged(CharSequence s, int start, int before, int count) {}
    	});

        return true;
    }
    
    private void downloadFiles(int action) {
        // The dialog covers both paths below; each path dismisses it before acting on the file.
        showProgressDialog(true, mFileItem.getId());

        // A true result means a download was queued and the callback will act later; false means
        // the file needs no download and is handled right away below.
        boolean bNeedDownload = main_obj.add_download_task(mFileItem, new ArrayList<FileListItem>(),
                new DownloadCompleteCallBack() {
                    @Override
                    public void TaskComplete(boolean isDownloadCompleted, FileListItem downloadedItem) {
                        // Dismissed before checking the outcome, so a failed download also clears
                        // the dialog and only logs.
                        dismissProgressDialog();
                        if (isDownloadCompleted) {
                            // Copies the downloaded cached path onto mFileItem, since SaveToSDCard
                            // and OpenWith both read it from there.
                            mFileItem.setCachedPath(downloadedItem.getCachedPath());
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Any action value other than ACTION_SAVE_TO_SDCARD opens the
                                    // file with another app.
                                    if (action == ACTION_SAVE_TO_SDCARD) SaveToSDCard();
                                    else OpenWith();
                                }
                            });
                        }
                        else {
                            Log.d("Download File", "File does not Download completely");
                        }
                    }
                });

        if (!bNeedDownload) {
            dismissProgressDialog();
            if (action == ACTION_SAVE_TO_SDCARD) SaveToSDCard();
            else OpenWith();
        }
    }
    
    private void SaveToSDCard() {
        String strFilename = mFileItem.getCachedPath();
        File curFile = new File(strFilename);

        /* Performing File Copy */
        Intent intentSaveSD = new Intent(this, SaveToSDCardActivity.class);

        // Passes the absolute cached path and the display name; the extra keys must match what
        // SaveToSDCardActivity reads.
        intentSaveSD.putExtra("EXPORT_FILE_PAHT", curFile.getAbsolutePath());
        intentSaveSD.putExtra("EXPORT_FILENAME", mFileItem.getFileName());
        startActivityForResult(intentSaveSD, 0);
    }
    
    private void OpenWith() {
        String strFilename = mFileItem.getCachedPath();
        File curFile = new File(strFilename);
        
        // Only an existing, readable cached file is offered to other apps; otherwise a toast shows
        // the missing path.
        if (curFile.exists() && curFile.canRead()) {
            Uri selectedUri = Uri.fromFile(curFile);
            String mimeType = McCommon.getMimeType(strFilename);
            tempDisablePasscode();
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_VIEW);
            // The MIME type is derived from the cached path through McCommon.getMimeType, and the
            // same URI is also put in EXTRA_STREAM.
            sharingIntent.setDataAndType(selectedUri, mimeType);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, selectedUri);
            showIntentShareOptions(mContext, sharingIntent, "Open with");
        }
        else Toast.makeText(this, "File not exist: " + strFilename, 1500).show();
    }
    
    private boolean markFavorites() {
        Log.d("fav", "is fav:" + mFileItem.getFavStatus());
        // Only files not yet marked as favourite send a request; the outcome is reported in
        // TaskComplete's MARK_FAVOURITE case.
        if (mFileItem.getFavStatus() == false)
            mFunctionContainer.MarkFavourite(mContext, new String(), new int[] { mFileItem.getId() });

        return true;
    }
    
    private void getShareableLink() {
        // Sends the file path, and the resulting link is shared from TaskComplete's
        // GET_SHAREABLE_LINK case.
        mFunctionContainer.GetShareableLink(this, new GetShareableLinkObj(), mFileItem.getFilePath());
    }

	@Override
	protected String getTag() {
		return TAG;
	}
}
