/*
 * Shows a swipeable gallery of the image files from a preloaded file list, with a menu row to
 * share a link, rename, remove, favourite, download or open the current image.
 * extractImagesFromFileList narrows the list to images and sends their ids to mFunctionContainer,
 * which downloads them. Results come back through TaskComplete, which updates the matching
 * FileListItem and the adapter on the UI thread. A single delayed worker thread,
 * thread_current_image, is shared by selection changes and download retries, so each new request
 * interrupts the pending one. Deleted ids pile up in mDeletedIdList and go back to the caller when
 * Back is pressed.
 */
package com.garrivex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class FileListGalleryActivity extends GalleryActivity {
    private static final String TAG = "FileListGalleryActivity";
    
    /**
     * Full list handed over by Main; mImageList holds only the image entries that pass the filter
     * in extractImagesFromFileList.
     */
    protected ArrayList<FileListItem> mFileList;
    /**
     * Ids of items removed on the server while this screen is open, in removal order; returned to
     * the caller in onBackPressed.
     */
    protected ArrayList<Integer> mDeletedIdList = new ArrayList<Integer>();
    private LinearLayout mImageOptionMenu;
    
    /**
     * A selection must stay put this long before its image is requested, and a failed download of
     * the selected image waits RELOAD_IMAGE_DELAY before one retry.
     */
    private static final int LOAD_IMAGE_DELAY = 500;    // milliseconds
    private static final int RELOAD_IMAGE_DELAY = 2000; // milliseconds
    /**
     * The one pending delayed job; starting a new one always interrupts the old one first, so at
     * most one delayed load or retry is running.
     */
    private Thread thread_current_image;
    /**
     * Static, so it is shared by every instance; it is true only between onResume and onPause, and
     * delayed jobs are started only while it is true.
     */
    private static boolean IN_ACTIVITY = false;
    
    private static final int INTENT_DOWNLOAD_DEST = 2;
    
    /**
     * Name typed in the rename dialog, kept until the RENAME result arrives so TaskComplete can
     * apply it to the selected item.
     */
    private String rename_file_name  = "";
    /**
     * Static choice from the resolution dialog: 0 for "Original", 1 for "Low Resolution"; it
     * starts at 0 and keeps its last value for non-image files, which skip the dialog.
     */
    private static int downloadImageQuality;
    
    /**
     * Optional "type" extra, default 0, passed unchanged to SetPreloadImageList.
     */
    private int activityType = 0;
    
    @Override
    protected String getTag() {
        return TAG;
    }
    
    /**
     * mFileList, clickedFileId and activityType are all read by extractImagesFromFileList, so they
     * are set before the superclass setup runs. The launching intent must carry extras, and a
     * missing "clickedFileId" reads as 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mFileList = new ArrayList<FileListItem>();        
        Bundle bundle = getIntent().getExtras();
        clickedFileId = bundle.getInt("clickedFileId");
        
        // The preloaded list replaces the empty list built two lines above, so the list is shared
        // with Main rather than built here.
        this.mFileList = (ArrayList<FileListItem>) Main.getmPreloadImageList();
        
        if(getIntent().hasExtra("type"))
        	activityType = bundle.getInt("type");
        
        super.onCreate(savedInstanceState);

        // Image options menu //////////////
        mImageOptionMenu = (LinearLayout) findViewById(R.id.imageOptionMenu);
        // Every handler below acts on the inherited selectedItem, the gallery position shown at
        // the moment of the tap.
        mImageOptionMenu.setVisibility(View.VISIBLE);
        
        TextView menu_share = (TextView) findViewById(R.id.menu_share);
        TextView menu_rename = (TextView) findViewById(R.id.menu_rename);
        TextView menu_remove = (TextView) findViewById(R.id.menu_remove);
        TextView menu_favorites = (TextView) findViewById(R.id.menu_favorites);
        TextView menu_download = (TextView) findViewById(R.id.menu_download);
        TextView menu_open_with = (TextView) findViewById(R.id.menu_open_with);
        
        // The progress dialog opened here is dismissed in TaskComplete when the GET_SHAREABLE_LINK
        // result arrives, success or failure.
        menu_share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GaController.trackEvent(GaController.CAT_GALLERY, GaController.ACT_SHARE_LINK);
                showProgressDialog(false);
                getShareableLink(selectedItem);
            }
        });
        
        menu_rename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                renameFiles(selectedItem);
            }
        });
        
        menu_remove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteFiles(selectedItem);
            }
        });
        
        menu_favorites.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GaController.trackEvent(GaController.CAT_GALLERY, GaController.ACT_ADD_FAV);
                markFavorites(selectedItem);
            }
        });
        
        menu_download.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GaController.trackEvent(GaController.CAT_GALLERY, GaController.ACT_DOWNLOAD);
                // The download first asks for a resolution if needed, then a destination; the
                // export itself is queued in onActivityResult.
                saveToSDCardSelectDest(selectedItem);
            }
        });
        
        menu_open_with.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GaController.trackEvent(GaController.CAT_GALLERY, GaController.ACT_OPEN_WITH);
                OpenWith(selectedItem);
            }
        });

    }

    /**
     * The option menu lays out as a row in landscape and as a column in portrait, re-checked each
     * time the screen returns.
     */
    protected void onResume() {
        super.onResume();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mImageOptionMenu.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            mImageOptionMenu.setOrientation(LinearLayout.VERTICAL);
        }
        // Set after super.onResume, so from here on selection changes may start their delayed
        // loads.
        IN_ACTIVITY = true;
    }

    public void onBackPressed() {
        Log.v(TAG, "onBackPressed start");
        Intent result_intent = new Intent();
        result_intent.putExtra("needRefresh", true);
        // Sent on every Back press, even when nothing was deleted, in which case the list is
        // empty.
        result_intent.putExtra("deletedId", mDeletedIdList);
        this.setResult(RESULT_OK, result_intent);
        super.onBackPressed();
    }

    @SuppressWarnings("deprecation")
    protected void onPause() {
        Log.d(TAG, "onPause start");

        // Stops a load or retry still sleeping, so no download is requested for a screen that is
        // no longer visible.
        if (thread_current_image != null && thread_current_image.isAlive()) {
            Log.d("threading", "stop");
            thread_current_image.interrupt();
        }
         
        IN_ACTIVITY = false;
        super.onPause();
    }

    /**
     * Rebuilds mImageList from mFileList and maps the clicked entry to its gallery position.
     * Example: mFileList = [doc, img A, img B] with clickedFileId 2 gives mImageList = [A, B] and
     * selectedItem 1. If the clicked entry is not an image, or is marked deleted, selectedItem is
     * left unchanged.
     */
    protected void extractImagesFromFileList() {
        Iterator<FileListItem> imageFileIterator = mFileList.iterator();
        // The ids go to the container in mImageList order: it is then asked by list position.
        Set<Integer> imageListId = new LinkedHashSet<Integer>();        
        mImageList.clear();
        
        while (imageFileIterator.hasNext()) {
        	FileListItem element = imageFileIterator.next();
            String mimeType = McCommon.getMimeType(element.getFileName());
            // Entries with no known MIME type are skipped as well as non-images and entries
            // flagged deleted.
            if (mimeType != null && mimeType.startsWith("image/") && !element.isIsDeleted()) {
                	
                // Compared by reference, so only the exact object at clickedFileId matches, not an
                // equal copy.
                if (element == mFileList.get(clickedFileId)) {
                    selectedItem = mImageList.size();
                }

                mImageList.add(element);
                imageListId.add(element.getId());
            }
        }

        // A duplicate id is stored once by the set, so two entries with the same id would give an
        // array one shorter than mImageList.
        mFunctionContainer.SetPreloadImageList(McCommon.convertSetIntegerToInt(imageListId), activityType);
        mFunctionContainer.SetPreloadImageListener(this, new String());
    }

    /**
     * Waits before loading the image at nPosition, so a fast run of swipes requests only the last
     * one. Example: swiping through three images 200 ms apart interrupts the first two sleeps, and
     * only the third position is loaded, 500 ms after its swipe.
     */
    protected void onItemSelectedAction(final int nPosition) {
        Log.d(TAG, "onItemSelectedAction.run; ");
        // An interrupt during the sleep raises InterruptedException, which ends the old job
        // quietly.
        if ( thread_current_image != null && thread_current_image.isAlive()) {
            Log.d(TAG, "onItemSelectedAction.interrupt; ");
            thread_current_image.interrupt();
        }
        
        thread_current_image = new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d(TAG, "onItemSelectedAction.run; ");
                    // Thread.interrupted also clears the flag; it catches an interrupt that lands
                    // after the sleep has ended.
                    Thread.sleep(LOAD_IMAGE_DELAY);
                    if (!Thread.interrupted()) {
                        Log.d(TAG, "onItemSelectedAction.run; set index; nPosition="+nPosition);
                        
                        // The folder is prepared before the container is told the new current
                        // index.
                        mMainObj.CreateDownloadFolder(mImageList.get(nPosition));
                        mFunctionContainer.SetPreloadImageCurrentIndex(nPosition);
                    }
                } catch (InterruptedException e) {
                }
            }
        });
        // A job built while paused is never started, so that selection is not loaded until the
        // next one.
        if(IN_ACTIVITY) {
            thread_current_image.start();
        }
    }

    /**
     * Called with the result of each container request; all work is posted to the UI thread
     * because it touches views, dialogs and the adapter. For downloads obj is the server file
     * path; for shareable links it is a GetShareableLinkObj.
     */
    @SuppressWarnings("deprecation")
    public void TaskComplete(final int returnCode, final int taskType, final Object obj) {
        Log.v(TAG, "TaskComplete start" + "; returnCode=" + returnCode + ", taskType=" + taskType);
        runOnUiThread(new Runnable() {
            public void run() {

                switch (taskType) {
                    case TaskId.DOWNLOAD_FILE:
                        if (returnCode == 0) {
                            // Finds the first image whose path equals obj; the same index i is
                            // used to ask the container for the cached path, which relies on the
                            // container holding ids in mImageList order.
                            for (int i = 0; i < mImageList.size(); i++) {
                                if (mImageList.get(i).getFilePath().equals(obj)) {
                                    FileListItem downloadedItem = mImageList.get(i); 
                                	// A null cached path means the download reported success but
                                	// left no file, which is handled as a failure below.
                                	downloadedItem.setCachedPath(mFunctionContainer.GetPreloadImageCachedPath(i));
                                    
                                    Log.d(TAG, "TaskComplete: PreloadImage: Success, cached path: " + mImageList.get(i).getCachedPath()
                                            + ", i=" + i + ", selectedItem=" + selectedItem);
                                    Log.d(TAG, "TaskComplete: PreloadImage: " + 
                                    		downloadedItem.getId() + "," + 
                                    		downloadedItem.getFileName() + "," +
                                    		downloadedItem.getFileSize() + "," +
                                    		downloadedItem.getFsid() + "," +
                                    		downloadedItem.getCachedPath());
                                                                        
                                    // Only the selected image triggers a redraw on success; other
                                    // images load quietly in the background.
                                    if (downloadedItem.getCachedPath() == null) {
                                        loadImageFailed(returnCode, selectedItem, obj);
                                        Log.d(TAG, "FAIL IMG, i=" + i + " selectedItem=" + selectedItem + " cached path:"
                                                + mImageList.get(i).getCachedPath());
                                    } else if (i == selectedItem) {
                                        mAdapter.notifyDataSetChanged();
                                    } 
                                    break;
                                }
                            }
                        } else if (returnCode == -16404) {
                            // For these two return codes there is no retry, and only a failure of
                            // the selected image is reported.
                            if (mImageList.get(selectedItem).getFilePath().equals(obj)) {
                                loadImageFailed(returnCode, selectedItem, obj);
                            }
                        } else if (returnCode == -16417) {
                            if (mImageList.get(selectedItem).getFilePath().equals(obj)) {
                                loadImageFailed(returnCode, selectedItem, obj);
                            }
                        } else {
                            // Any other failure of the selected image schedules one retry of that
                            // position after RELOAD_IMAGE_DELAY; failures of other images are not
                            // retried.
                            if (((String) obj).equals(mImageList.get(selectedItem).getFilePath())) {
                                // retry the download after a delay
                                if (thread_current_image != null && thread_current_image.isAlive()) {
                                    thread_current_image.interrupt();
                                }
                                 
                                // The retry runs on the shared worker, so a swipe before it fires
                                // interrupts it and loads the new selection instead.
                                thread_current_image = new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            Thread.sleep(RELOAD_IMAGE_DELAY);
                                            if (!Thread.interrupted()) {
                                                
                                                // selectedItem is read when the retry fires, not
                                                // when it is scheduled.
                                                mMainObj.CreateDownloadFolder(mImageList.get(selectedItem));
                                                mFunctionContainer.RetryPreloadImageDownload(selectedItem);
                                            }
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                });
                                if(IN_ACTIVITY) {
                                    thread_current_image.start();
                                }
                            }
                            Log.w(mContext.toString(), "TaskComplete: PreloadImage: Fail case - returnCode[" + returnCode
                                    + "]");
                            // The selected image is marked failed right away, even while its retry
                            // is pending; a later success replaces the cached path.
                            if (mImageList.get(selectedItem).getFilePath().equals(obj)) {
                                loadImageFailed(returnCode, selectedItem, obj);
                            }
                        }
                        break;
                    case TaskId.DELETE_FILE:
                        // Closes the dialog opened in deleteFiles, on success and on failure.
                        progressDialog.dismiss();
                        if (returnCode == 0) {
                            // success
                        	// The id must be read before remove, because the index then points at
                        	// the next item.
                        	mFunctionContainer.DeletePreloadItems(selectedItem);
                            mDeletedIdList.add(mImageList.get(selectedItem).getId());
                            // The item removed is the one selected when the result arrives, which
                            // need not be the one confirmed in deleteFiles.
                            mImageList.remove(selectedItem);
                            
                            if(mImageList.isEmpty())
                            	onBackPressed();
                            	
                            mAdapter.notifyDataSetChanged();
                            // After removal the next image moves into selectedItem. Example: with
                            // 5 images and position 2 removed, the old position 3 is loaded and
                            // labelled "3 of 4". If the last image was removed, selectedItem
                            // equals the new size and the labels are left unchanged.
                            if(selectedItem != mImageList.size()){
                		        onItemSelectedAction(selectedItem);
                		        tvImageName.setText(mImageList.get(selectedItem).getFileName());
                		        tvImagePosition.setText((selectedItem + 1) + " of " + mImageList.size());
                            }
                        } else {
                            // failed
                            McToast.makeText(returnCode, mContext, "Fail to remove file", 1000).show();
                        }
                        break;
                    case TaskId.MARK_FAVOURITE:
                        if (returnCode == 0) {
                        	
                            // The toast names the item selected when the reply arrives.
                            Toast.makeText(mContext, mImageList.get(selectedItem).getFileName() + " added to Favorite", Toast.LENGTH_SHORT).show();
                        } else {
                        	 McToast.makeText(returnCode, mContext, "Fail to mark favorites", 1000).show();
                        }
                        break;
                    case TaskId.RENAME:
                        // Renames the selected item locally once the server agrees, so the list
                        // and title match without a reload.
                        if (returnCode == 0) {
                            // success
                            mImageList.get(selectedItem).setFileNme(rename_file_name);
                            String oldPath = mImageList.get(selectedItem).getFilePath();
                            // Keeps the folder part and swaps the last segment: "/pics/old.jpg"
                            // renamed to "new.jpg" becomes "/pics/new.jpg". With no slash,
                            // lastIndexOf gives -1 and the path becomes just the new name.
                            mImageList.get(selectedItem).setFilePath(oldPath.substring(0, oldPath.lastIndexOf('/') + 1) + rename_file_name);
                            mAdapter.notifyDataSetChanged();
                            tvImageName.setText(rename_file_name);
                            Toast.makeText(mContext, "File Renamed", Toast.LENGTH_SHORT).show();
                        } else {
                            // failed
                            McToast.makeText(returnCode, mContext, "Fail to rename file", 1000).show();
                        }
                        break;
                    case TaskId.GET_SHAREABLE_LINK:
                        dismissProgressDialog();
                        if (returnCode == 0) {
                            // success
                        	GetShareableLinkObj retObj = (GetShareableLinkObj) obj;
                        	// The short link is sent as plain text through the share chooser, with
                        	// SHARING_LINK as subject.
                        	String strShareableLink = retObj.getShortenLink();
                        	
                        	// Called before the chooser opens, as OpenWith also does.
                        	tempDisablePasscode();
                        	Intent shareable = new Intent(Intent.ACTION_SEND);
                    		shareable.setType("text/plain");
                    		shareable.putExtra(Intent.EXTRA_SUBJECT, SHARING_LINK);
                    		shareable.putExtra(Intent.EXTRA_TEXT, strShareableLink);
                    		showIntentShareOptions(mContext, shareable, "Share Link", initShareLinkResolveInfos());
                                                                            
                        } else {
                            // failed
                        	Log.w(TAG, "TaskeComplete: GetShareableLink: Fail case - returnCode[" + returnCode + "]"); 
                        	McToast.makeText(returnCode, mContext, "Fail to get shareable link", 1000).show();
                        }                          
                        break;
                    default:
                        Log.w(TAG, "Unhandled Task complete: " + "Task Type:" + taskType + ", " + "Return Code: "
                                + returnCode);
                        break;
                }

            }

        });

    }

    /**
     * Asks for confirmation in a dialog that Back cannot dismiss, then sends the single file path
     * to DeleteItems. The list is changed only later, when TaskComplete gets a DELETE_FILE result;
     * the method always returns true.
     */
    private boolean deleteFiles(final int pos) {
        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_remove)
                .setMessage(new StringBuilder().append(getString(R.string.dialog_msg_remove)).append(" ")
                		.append(mImageList.get(pos).getFileName()).append("?").toString())
                .setCancelable(false).setPositiveButton(R.string.menu_remove, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d("GalleryActivity", "deleteFiles: " + mImageList.get(pos).getFileName());
                        // Dismissed in TaskComplete's type 3, whatever the result.
                        progressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.dialog_msg_removing), true);
                        // DeleteItems takes an array of paths; here it always holds one.
                        String[] filePaths = new String[1];
                        filePaths[0] = mImageList.get(pos).getFilePath();
                        
                        mFunctionContainer.DeleteItems(mContext, new FileListSource(), filePaths);
                    }
                }).setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        confirmDialog.show();

        return true;
    }

    /**
     * Opens a dialog prefilled with the current name and sends the edited name to Rename by file
     * id. Input is filtered as typed, and the Rename button is disabled while the field is empty.
     * Exceptions thrown by Rename are logged and dropped, so no result may follow.
     */
    private boolean renameFiles(final int pos) {
        final EditText editText = new EditText(this);
        editText.setSingleLine();
        final FileListItem target_file = mImageList.get(pos);
        editText.setText(target_file.getFileName());

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_rename).setView(editText).setCancelable(false)
                .setPositiveButton(R.string.menu_rename, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // Saved first so TaskComplete can apply it when the RENAME result
                            // arrives.
                            rename_file_name = editText.getText().toString();
                            
                            mFunctionContainer.Rename(mContext, null, target_file.getId(), editText.getText().toString());
                        } catch (Exception e) {
                            Log.d("renameFile", "" + e.getMessage());
                        }

                    }
                }).setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        Dialog d = builder.create();
        // Shows the keyboard as soon as the dialog opens.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        d.show();

        // Fetched after show, since AlertDialog creates its buttons while it is being shown.
        final Button tmp_button = ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // When McCommon.isPatternValid accepts the text, an error tip shows for one second
                // and the characters backslash, slash, colon, star, question mark, angle brackets,
                // bar and double quote are stripped.
                if (McCommon.isPatternValid(s.toString())) {
                    // A new one-shot Timer is made for each such edit, each on its own background
                    // thread.
                    final Timer tmp = new Timer();
                    editText.setError(McCommon.getMsgToolTip(getString(R.string.invalid_file_name)));
                    tmp.schedule(new TimerTask() { @Override
                    public void run() {
                    tmp.cancel(); // its thread ends after this run
                    // setError must run on the UI thread, while the TimerTask runs on the Timer's
                    // thread.
                    FileListGalleryActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            editText.setError(null);
                        }
                    });
                    } }, 1000);                 
                    // Replacing the text inside afterTextChanged calls this watcher again with the
                    // stripped text.
                    s.replace(0, s.length(), s.toString().replaceAll("[\\\\/:*?<>|\"]", ""));
                }

                // Checked after stripping, so a name made only of stripped characters leaves the
                // button disabled.
                if (s.toString().length() == 0) {
                    tmp_button.setEnabled(false);
                } else {
                    tmp_button.setEnabled(true);
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });

        return true;
    }
    
    /**
     * Marks the image whose path equals obj as failed with no cached path. A toast and redraw
     * follow only when that path is also the selected image's. The size check skips everything
     * when selectedItem is past the end, as it can be after the last image is removed.
     */
    private void loadImageFailed(int returnCode, int selectedItem, Object obj){
    	if(selectedItem < mImageList.size()){
	        // The parameter selectedItem hides the field of the same name, so the caller's value
	        // is used throughout.
	        for (int i=0; i<mImageList.size(); ++i) {
	            FileListItem item = mImageList.get(i);
	            if (mImageList.get(i).getFilePath().equals(obj)) {
	                
	                item.setCachedPath(null);
	                item.setLoadFailed(true);
	                break;
	            }
	        }
	        FileListItem item = mImageList.get(selectedItem);
	        if (item.getFilePath().equals(obj)) {
	            item.setCachedPath(null);
	            item.setLoadFailed(true);
	            McToast.makeText(returnCode, mContext, "Fail to load image", 1000).show();
	            mAdapter.notifyDataSetChanged();
	        }
    	}
    }

    /**
     * Adds no items; returning true still lets the menu key reach onPrepareOptionsMenu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Each time the menu is about to open, the image info overlay is toggled instead.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {

        toggleImageInfo();
        return true;
    }

    /**
     * Needs a downloaded copy: a null file name or cached path gives "File not exist", an empty
     * cached path gives "File is not ready". Images then ask for a resolution and other files go
     * straight to the destination picker.
     */
    private void saveToSDCardSelectDest(int pos) {

        String strFilename = mImageList.get(pos).getFileName();
        String strFilePath = mImageList.get(pos).getCachedPath();
        Log.d("result", strFilename);

        if (strFilename != null && strFilePath != null) {

            if (strFilePath.equals("")) {
                Toast.makeText(this, "File is not ready : " + strFilename, Toast.LENGTH_SHORT).show();
            } else {
                String mimeType = McCommon.getMimeType(strFilename);
                if (mimeType != null && mimeType.startsWith("image/")) {
                    // The chosen index becomes downloadImageQuality: 0 for "Original", 1 for "Low
                    // Resolution".
                    final CharSequence[] items = { "Original", "Low Resolution" };

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Select Resolution");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which) {
                                case 0:
                                    downloadImageQuality = 0;
                                    ExportSelectDest(strFilename, strFilePath);
                                    break;
                                case 1:
                                    downloadImageQuality = 1;
                                    ExportSelectDest(strFilename, strFilePath);
                                    break;
                                default:
                                    break;

                            }

                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    // Non-image files do not set downloadImageQuality, so they use its last value.
                    ExportSelectDest(strFilename, strFilePath);
                }

            }
        } else {
            Toast.makeText(this, "File not exist: " + strFilename, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens SaveToSDCardActivity with the cached local path and name; its result comes back to
     * onActivityResult under INTENT_DOWNLOAD_DEST.
     */
    private void ExportSelectDest(String strFilename, String strFilePath) {
        Intent intentSaveSD = new Intent(mContext, SaveToSDCardActivity.class);
        intentSaveSD.putExtra("EXPORT_FILE_PAHT", strFilePath);
        intentSaveSD.putExtra("EXPORT_FILENAME", strFilename);
        intentSaveSD.putExtra("isImageFile", true);
        intentSaveSD.putExtra("isCopyFile", false); // the chosen path comes back; the export honours the quality
        startActivityForResult(intentSaveSD, INTENT_DOWNLOAD_DEST);
    }

    /**
     * Offers the cached local copy to other apps through a send intent with the file's MIME type.
     */
    private void OpenWith(int pos) {
        String strFilename = "";
        
        try {            
            // A null cached path makes the File constructor throw NullPointerException, which the
            // catch below turns into a log line and an error toast.
            strFilename = mImageList.get(pos).getCachedPath(); // file path
            File curFile = new File(strFilename);

            // A file that is missing or unreadable gives a toast instead of the chooser.
            if (curFile.exists() && curFile.canRead()) {

                Uri selectedUri = Uri.fromFile(curFile);
                String mimeType = McCommon.getMimeType(strFilename);
          
                tempDisablePasscode();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType(mimeType);                
                sharingIntent.putExtra(Intent.EXTRA_STREAM, selectedUri);            
                
                showIntentShareOptions(mContext, sharingIntent, "Open with");
    
            } else {
            	Toast.makeText(this, "File not exist: " + strFilename, Toast.LENGTH_SHORT).show();                
            }
        }
        catch(NullPointerException e) {
            String msg;
            if(strFilename == null) {
                msg = "strFilename is null";
            }
            else {
                msg = "strFilename is not null, strFilename=" + strFilename;
            }
            Log.e(TAG, "OpenWith unexpected error; " + msg + "; " + e.getMessage());
            Toast.makeText(mContext, R.string.error_operaion, Toast.LENGTH_SHORT).show();            
        }
    }

    /**
     * Sends a request only when the item is not already a favourite; otherwise nothing happens and
     * no message appears. Always returns true.
     */
    private boolean markFavorites(int pos) {

        Log.d("fav", "start mark favorite with:" + String.valueOf(pos));

        FileListItem this_file_item = mImageList.get(pos);

        Log.d("fav", "is fav:" + String.valueOf(this_file_item.getFavStatus()));
        
        if(!this_file_item.getFavStatus()) {        	
        	mFunctionContainer.MarkFavourite(mContext, new String(), new int[]{this_file_item.getId()});
        }        
        
        return true;

    }
    
    /**
     * Reads the path of the selected item; the pos argument is not used. The answer arrives in
     * TaskComplete as GET_SHAREABLE_LINK.
     */
    private void getShareableLink(int pos) {
    	mFunctionContainer.GetShareableLink(this, new GetShareableLinkObj(), mImageList.get(selectedItem).getFilePath());
    }
    
    /**
     * Only RESULT_OK results are handled; any other result, including a cancelled destination
     * picker, is dropped without reaching the superclass.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // save to SD-card
                case INTENT_DOWNLOAD_DEST:
                    // Queues the export of the image selected now, to the chosen folder and with
                    // the quality picked earlier; a missing "download_dest" queues nothing.
                    if (data.getStringExtra("download_dest") != null) {
                        FileListItem downloadFile = mImageList.get(selectedItem);

                        mMainObj.add_export_task(downloadFile, data.getStringExtra("download_dest"), downloadImageQuality, null);
                    }
                    break;
                default:
                    // Other request codes go to GalleryActivity.
                    super.onActivityResult(requestCode, resultCode, data);
            }

        }

    }

}
