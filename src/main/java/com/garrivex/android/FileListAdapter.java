/*
 * Binds a list of FileListItem rows into Android list views, drawing separators, messages, folders
 * and files, and showing each file's download state and progress from a DownloadTask. The
 * constructor reads the export list from the task and builds a callback that is active only after
 * SetInterfaceCallback; its events update the current download path and ask the activity, held
 * weakly through SetActivity, to redraw on the UI thread. getView reads that shared state together
 * with the edit-mode flag and the position-keyed selection set. While the current item's progress
 * is below 100, it starts a RefreshView thread that redraws a second later, so redraws repeat
 * until the download ends. The "more" and check-box clicks record the tapped position or change
 * the selection and toggle the activity's favourite button.
 */
package com.garrivex.android;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileListAdapter extends ArrayAdapter<Object> {
    private QuickAction folderQA;
    private QuickAction fileQA;
    /**
     * Paths of files queued or downloading, as returned by the task; getView and the "more" click
     * test rows against it with exact contains, so it must be filled before the first bind.
     */
    public ArrayList<String> mFiles_downloading;
    private boolean mbEnableEditMode = false;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds positions rather than items; getSelFilesPos returns this same set, so callers see
     * later changes made by clicks and binds.
     */
    private Set<Integer> mnSelFilesPosSet;
    private List<FileListItem> files;
    /**
     * Path of the item whose progress bar is shown; an empty string means none, and getView
     * compares against it case-insensitively.
     */
    private String current_downloading_path = "";
    private DownloadTask mDownloadTask;
    /**
     * Position of the row whose "more" button was last tapped, read back through
     * getQuickActionSelItem.
     */
    private int mQuickActionSelItem;
    private DownloadInterfaceCallBack interface_callback;
    /**
     * Starts with a null referent, so get() yields null and every activity call is skipped until
     * SetActivity runs; the weak reference does not keep the activity alive.
     */
    private WeakReference<FileListActivity> mWeakParentActivity = new WeakReference<FileListActivity>(null);
    private static final String TAG = "FileListAdapter";
    /**
     * Last polling thread started by getView, kept so a later bind can interrupt it and leave only
     * one refresh pending.
     */
    private Thread thread_download = null;

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }

    public FileListAdapter(Context context, List objects, QuickAction folderQuickAction, QuickAction fileQuickAction, DownloadTask downloadTask) {
        super(context, R.layout.file_list_item, objects);
        mContext = context;
        
        mnSelFilesPosSet = new HashSet<Integer>();
        mInflater = LayoutInflater.from(mContext);
        
        // The adapter keeps the caller's list itself, so files.get(position) and the ArrayAdapter
        // read the same data.
        files = objects;
        mDownloadTask = downloadTask;
        folderQA = folderQuickAction;
        fileQA = fileQuickAction;
        
        // Must run before any getView, which calls contains on mFiles_downloading.
        RefreshExportList();
        // Built here but inactive until SetInterfaceCallback hands it to the task; synchronized on
        // the callback so events from different threads don't interleave their writes to
        // current_downloading_path.
        interface_callback = new DownloadInterfaceCallBack() {
            @Override
            public synchronized void EventComplete(int event, final FileListItem openItem) {
            	
                // 1: download started, 2: download finished
                if (event == 1) {
                    current_downloading_path = openItem.getFilePath();
                    Log.d("FileListAdapter",current_downloading_path);
                    Log.d("FileListAdapter",mFiles_downloading.toString());
                } else if (event == 2) {
                	current_downloading_path = "";
                }
                
                
                // Events may arrive off the UI thread, and notifyDataSetChanged must run on it, so
                // the redraw is posted through the activity; every event, not only 1 or 2,
                // triggers it.
                FileListActivity activity = mWeakParentActivity.get();
                if (activity != null)
                	activity.runOnUiThread(new Runnable() {
	                   
                   @Override
                   public void run() {
                       notifyDataSetChanged();
                   }
               });
            }
        };
    }
    
    public void RefreshExportList() {
        mFiles_downloading = mDownloadTask.GetExportList();
    }
    
    /**
     * Otherwise the path changes only through callback events 1 and 2, so this resynchronises it
     * from the task.
     */
    public void RefreshCurrentDownloadingPath() {
    	current_downloading_path = mDownloadTask.GetDownloadingPath();
    }
    
    public Set<Integer> getSelFilesPos() {
    	return mnSelFilesPosSet;
    }
    
    public void clearSelFilesPos() {
    	mnSelFilesPosSet.clear();
    }
    
    public void setEditMode(boolean bEnable) {
    	mbEnableEditMode = bEnable;
    }
    
    public int getQuickActionSelItem() {
    	return mQuickActionSelItem;
    }
    
    public void SetInterfaceCallback() {
        mDownloadTask.SetInterfaceCallback(interface_callback);
    }

    /**
     * While cleared, download events no longer update the current path or trigger redraws.
     */
    public void ResetInterfaceCallback() {
        mDownloadTask.SetInterfaceCallback(null);
    }
    
    public void SetActivity(FileListActivity activity) {
    	mWeakParentActivity = new WeakReference<FileListActivity>(activity);
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        
        final FileListItem currentFile = files.get(position);
        
        //Type is SEPARATOR
        if (currentFile.getType() == FileListItem.TYPE_SEPARATOR) {
    		ShareFolderAdapter.SeparatorView separatorView;
    		// A recycled view may carry a FileListView tag from a file row, so it is reused only
    		// when its tag matches; otherwise a fresh separator layout is inflated.
    		if (vi == null || !(vi.getTag() instanceof ShareFolderAdapter.SeparatorView)) {
	            LayoutInflater vi_sep = LayoutInflater.from(this.getContext());
	            vi = vi_sep.inflate(R.layout.sharing_separator_layout, null);
		
	            separatorView = new ShareFolderAdapter.SeparatorView();
	            separatorView.separatorName = (TextView) vi.findViewById(R.id.textView1);
	            separatorView.numOfInvitations = (TextView) vi.findViewById(R.id.textView3);
	            vi.setTag(separatorView);
	        } else {
	        	separatorView = (ShareFolderAdapter.SeparatorView) vi.getTag();
	        }
		    	
	        separatorView.separatorName.setText(R.string.sharing_shareable_links);
	        separatorView.numOfInvitations.setVisibility(View.GONE);
        }
        else { // Other than separator type
        	FileListView fileListView;
  
        	if (vi == null || !(vi.getTag() instanceof FileListView)) {
	            LayoutInflater vi_sis = LayoutInflater.from(this.getContext());

	            vi = vi_sis.inflate(R.layout.file_list_item, null);
        	
	            fileListView = new FileListView();
	            
	            fileListView.fileSelect = (CheckBox) vi.findViewById(R.id.fileSelect);
	            fileListView.fileName = (TextView) vi.findViewById(R.id.filename);
	            fileListView.fileInfo = (TextView) vi.findViewById(R.id.fileinfo);
	            fileListView.fileIcon = (ImageView) vi.findViewById(R.id.fileicon);
	            fileListView.more = (ImageView) vi.findViewById(R.id.btn_more);
	            fileListView.overlay_fav = (ImageView) vi.findViewById(R.id.overlay_fav);
	            fileListView.overlay_dim = (LinearLayout) vi.findViewById(R.id.overlay_dim);
	            fileListView.progress_layout = (LinearLayout) vi.findViewById(R.id.progress_layout);
	            fileListView.progressbar = (ProgressBar)vi. findViewById(R.id.pb_progress);
	            fileListView.progresstext = (TextView) vi.findViewById(R.id.tv_progress);
	            
	            fileListView.linearLayout1 = (LinearLayout) vi.findViewById(R.id.linearLayout1);
	            // Saves the layout's original right margin at inflation, because message rows set
	            // it to zero and other rows restore it from here.
	            fileListView.textRightMargin = ((ViewGroup.MarginLayoutParams) fileListView.linearLayout1.getLayoutParams()).rightMargin;
	            vi.setTag(fileListView);
        	} else {
        		fileListView = (FileListView)vi.getTag();
        	}
            
            fileListView.fileName.setText(currentFile.getDisplayname());
            
		    if( currentFile.getType() == FileListItem.TYPE_MESSAGE) {
	
	            fileListView.linearLayout1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	            fileListView.fileIcon.setVisibility(View.GONE);
	            ViewGroup.MarginLayoutParams params_fileName = (ViewGroup.MarginLayoutParams) fileListView.linearLayout1.getLayoutParams();
	            params_fileName.rightMargin = 0;
		    }
		    else {
		    	// Recycled views keep the type-4 gravity, hidden icon and zero margin, so all are reset here.
		    	fileListView.linearLayout1.setGravity(Gravity.NO_GRAVITY);
		    	((ViewGroup.MarginLayoutParams) fileListView.linearLayout1.getLayoutParams()).rightMargin = fileListView.textRightMargin;
	            fileListView.fileIcon.setVisibility(View.VISIBLE);
		    }
	        
            
	        if (mbEnableEditMode) {
	        	fileListView.fileSelect.setVisibility(View.VISIBLE);
	        	fileListView.more.setEnabled(false);
	        	
	        	// Item types 3 and 4 show neither icon nor check box
	            if (currentFile.getType() == FileListItem.TYPE_GO_UP || currentFile.getType() == FileListItem.TYPE_MESSAGE) {
	            	fileListView.fileSelect.setVisibility(View.GONE);
	            	fileListView.fileIcon.setVisibility(View.INVISIBLE);
	            }
	            
	        	if (mnSelFilesPosSet.contains(position)) // this item is selected
	        		fileListView.fileSelect.setChecked(true);
	        	else
	        		fileListView.fileSelect.setChecked(false);
	        }
	        else {
	        	fileListView.fileSelect.setVisibility(View.GONE);
	        	// Outside edit mode every bind empties the selection, so leaving edit mode drops
	        	// all checked positions as soon as any row is drawn.
	        	clearSelFilesPos();
	        	fileListView.more.setEnabled(true);

	        }
	        
            if (currentFile.getType() == FileListItem.TYPE_FILE) {
                fileListView.fileInfo.setVisibility(View.VISIBLE);
                fileListView.fileInfo.setText(currentFile.getFormattedLastModifiedTime() + ", " + currentFile.getFileSize());
            } else {
                fileListView.fileInfo.setVisibility(View.GONE);
            }

            
            if (currentFile.getIsShareFolder()) {
                fileListView.fileIcon.setImageResource(R.drawable.icon_folder_share);
            } else {     		
            	if (currentFile.getIsIconExist())
            		fileListView.fileIcon.setImageURI(Uri.parse(currentFile.getIconPath()));
            	else
            		fileListView.fileIcon.setImageResource(currentFile.getFileIcon());
            }
            
            // Item types 3 and 4 don't get a "more" button
            if( currentFile.getType() == FileListItem.TYPE_MESSAGE || currentFile.getType() == FileListItem.TYPE_GO_UP)
            	fileListView.more.setVisibility(View.INVISIBLE);
            else
            	fileListView.more.setVisibility(View.VISIBLE);

            // The favourite overlay takes precedence over the shareable-link one when both apply.
            if (currentFile.getFavStatus() ||currentFile.getHasShareableLink()){
                if (currentFile.getFavStatus()) {
                    fileListView.overlay_fav.setVisibility(View.VISIBLE);
                    fileListView.overlay_fav.setImageResource(R.drawable.icon_fav4);  
                } else {
                    fileListView.overlay_fav.setVisibility(View.VISIBLE);
                    fileListView.overlay_fav.setImageResource(R.drawable.icon_link); 
                }
            } else {
                fileListView.overlay_fav.setVisibility(View.GONE);
            }

            // Rows in the download list are dimmed and their "more" button is disabled; any
            // favourite or link overlay is replaced by the download icon.
            if (mFiles_downloading.contains(currentFile.getFilePath())) {
                vi.setFocusable(true);
                fileListView.overlay_dim.setVisibility(View.VISIBLE);
                fileListView.overlay_fav.setVisibility(View.VISIBLE);
                fileListView.more.setEnabled(false);

                fileListView.overlay_fav.setImageResource(R.drawable.icon_overlay_download);
                if (currentFile.getFilePath().equalsIgnoreCase(current_downloading_path))
                {
                	fileListView.progress_layout.setVisibility(View.VISIBLE);
                	fileListView.fileInfo.setVisibility(View.GONE);
                	// The progress is truncated to an int, e.g. 42.7 becomes 42, shown as "42%"
                	// with a bar value of 42.
                	int progress = (int) mDownloadTask.getDownloadProgress(currentFile.getFilePath());
                	
                    fileListView.progresstext.setText(progress + "%");
                    fileListView.progressbar.setProgress(progress);
                    // Below 100, a RefreshView redraws one second later, which rebinds this row
                    // and starts the next thread, polling about once a second; interrupting the
                    // old thread keeps only the newest one pending.
                    if (progress < 100) {
                    	/* Code to Update the File View */
                    	
                    	if (thread_download != null && thread_download.isAlive())
                    		thread_download.interrupt();
                    	
	                   	thread_download = new Thread(new RefreshView());
	                	thread_download.start();
	                  
                    } else {
                    	
                    	thread_download=null;
                    }
                }
                else  {
                	fileListView.progress_layout.setVisibility(View.GONE);
                	// Other rows in the download list are waiting, so their info text replaces
                	// date and size and no progress is shown.
                	fileListView.fileInfo.setText("Queuing for Download");
                	
                }

            } 
            else {
            	// Resets the dim overlay, progress and focus that a recycled view may carry from a
            	// downloading row.
            	fileListView.progress_layout.setVisibility(View.GONE);
            	fileListView.overlay_dim.setVisibility(View.INVISIBLE);
            	vi.setFocusable(false);
            	vi.clearFocus();
            }
            
            fileListView.more.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v) {
                    // Taps are ignored while the row's file is in the download list; directories
                    // open folderQA and every other type opens fileQA.
                    if (!mFiles_downloading.contains(currentFile.getFilePath())) {
                        mQuickActionSelItem = position;
                        if (currentFile.getType() == FileListItem.TYPE_DIRECTORY) {
                            folderQA.show(v);
                        } else {
                            fileQA.show(v);
                        }
                    }
                }
            });
            
            fileListView.fileSelect.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		// Removal rescans the remaining positions, and the favourite button shows only
            		// if none is a directory, so an emptied set shows it. Example: with {2, 5}
            		// where 5 is a directory, unchecking 2 leaves {5} and hides the button.
            		if (mnSelFilesPosSet.contains(position)) { // this item is selected
            			mnSelFilesPosSet.remove(position);
        	    		Log.d(TAG, "OnClick remove: position" + position);
        	    		boolean bSelFavIcon = true;
        	    		FileListActivity activity = mWeakParentActivity.get();
        	    		if (activity != null) {
        	    			// Check if any selected files are folders
        	    			for (int fileposition:mnSelFilesPosSet) {
        		    			FileListItem fileListItem = files.get(fileposition);
        		    			if (fileListItem.getType() == FileListItem.TYPE_DIRECTORY) {
        		    				bSelFavIcon = false;
        		    				break;			    			
        		    			}
        		    		}
    	    			
        	    			if (bSelFavIcon) {   	    			
        	    				activity.showFavouriteButton();
        	    			}
        	    			else {    	    			
        	    				activity.hideFavouriteButton();
        	    			}
        	    		}
            		}
            		else {
            			// Adding a directory hides the button; adding any other type leaves its
            			// state unchanged.
            			mnSelFilesPosSet.add(position);
        	    		Log.d(TAG, "OnClick add: position" + position);
        	    		FileListItem fileListItem = files.get(position);
        	    		if (fileListItem.getType() == FileListItem.TYPE_DIRECTORY) { 
        	    			FileListActivity activity = mWeakParentActivity.get();
        	    			if (activity != null)
        	    				activity.hideFavouriteButton();
        	    		}
    	    		}
            	}
            });
        }
        
        return vi;
    }
    
    

    /**
     * Row holder stored as the view's tag so recycled rows skip findViewById; textRightMargin
     * keeps the inflated margin for restoring.
     */
    protected static class FileListView {
        protected TextView  fileName, fileInfo;
        protected ImageView fileIcon, more, overlay_fav;
        protected LinearLayout overlay_dim, progress_layout, linearLayout1;
        protected int textRightMargin;
        protected CheckBox fileSelect;
        protected ProgressBar progressbar;
        protected TextView progresstext;
    }
    
    /**
     * Waits a second, then posts a redraw. An interrupt during the sleep ends the thread through
     * the catch, and Thread.interrupted catches one that arrives just after the sleep, also
     * clearing the flag.
     */
    class RefreshView implements Runnable{
   	 public void run() {
        try {
   			Thread.sleep(1000);
   		} catch (InterruptedException e) {
   			e.printStackTrace();
   			return;
   		}
        
        if(!Thread.interrupted()){

        	FileListActivity activity = mWeakParentActivity.get();
        	// Skipped when the activity was never set or has been collected.
        	if (activity != null)
	        	activity.runOnUiThread(new Runnable() {
	                      @Override
	                      public void run() {
	                          notifyDataSetChanged();
	                      }
	                  });
        }
       
   }
   }
}
