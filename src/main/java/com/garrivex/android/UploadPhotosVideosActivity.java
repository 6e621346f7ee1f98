/*
 * Shows a grid of every image and video in the device media store, lets the user select items by
 * tapping them, and queues the selected file paths for upload to a server folder chosen in a
 * dialog. ImageAdapter joins four MediaStore cursors into one position range: internal images,
 * then external images, internal videos and external videos, each sorted newest-modified first.
 * The DATA path that getItem returns is the key in set_file_selected, the tag on each cell and the
 * value sent to the uploader. Each cell's touch listener and the select-all checkbox change that
 * shared set, and getView redraws every cell's overlay from it. The folder dialog sets
 * uploadDirPath and upload_dir_nsid, which the upload button reads, and onDestroy closes the
 * cursors.
 */
package com.garrivex.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivex.android.util.ImageCache;
import com.garrivex.android.util.ImageFetcher;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class UploadPhotosVideosActivity extends McActivity {
	private static final String TAG = "UploadPhotosVideosActivity";
	
	/**
	 * Name of the disk-cache subdirectory passed to ImageCacheParams for thumbnails.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * Size the thumbnail fetcher starts with; setItemHeight replaces it with the real cell height
	 * once the grid is measured.
	 */
	private static final int THUMBNAIL_SIZE = 96;
	private static final int COLUMN_COUNT = 4;
	
	private static final String DEFAULT_UPLOAD_DIR_NAME = "Mobile Uploads";
	
	//don't put it in onCreate to prevent initialization when onCreate() is called the second time
	private static boolean mCalledCreateMobileUploadsFolder = false;

	/**
	 * Indexes into ImageAdapter.mMediaCursors, which also fix the grid order: every position in a
	 * lower slot comes before any position in a higher slot.
	 */
	public static final int INTERNAL_IMAGE = 0;
	public static final int EXTERNAL_IMAGE = 1;
	public static final int INTERNAL_VIDEO = 2;
	public static final int EXTERNAL_VIDEO = 3;
	private static final int MEDIA_TYPE_COUNT = 4;
	
	// Adapter
	private ImageAdapter mAdapter; // The main adapter that fills the grid
	private ImageFetcher mImageFetcher; // The helper to load thumbnails

	private GridView mGridView;

	private CheckBox cb_select_all;
	private Dialog dialog;
	
	/**
	 * Holds the DATA file paths of the selected items; being a set, a path selected twice is
	 * stored once.
	 */
	private Set<String> set_file_selected;
	
	private Handler mHandler = new Handler();
	
	/**
	 * Starts as a compile-time constant, so it is the same interned String as the expression
	 * createMobileUploadsFolder compares it with by reference.
	 */
	private String uploadDirPath = "/" + DEFAULT_UPLOAD_DIR_NAME;
	private int upload_dir_nsid = 0;

	// Spacing subtracted from the column width when sizing thumbnails
	private int mImageThumbSpacing = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate ");
		super.onCreate(savedInstanceState);
		// The fetcher, both adapters and the dialog below all use this context, so it is set
		// before any of them are built.
		mContext = this;
		setContentView(R.layout.upload_photos_videos);
		
		// Asks the media scanner to scan external storage so it can pick up new files for the
		// MediaStore queries made by the adapter below. (Media-mounted is the system's own
		// broadcast, which an app may not send.)
		Intent refresh = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		refresh.setData(Uri.fromFile(new File (Environment
				.getExternalStorageDirectory().getPath())));
		sendBroadcast(refresh);
		
		set_file_selected = new HashSet<String>();
		
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		Button btn_upload = (Button) findViewById(R.id.btn_upload);
		Button btn_server_loc = (Button) findViewById(R.id.btn_server_loc);
		TextView tv_targetDir = (TextView) findViewById(R.id.tv_targetDir);
		
		cb_select_all = (CheckBox) findViewById(R.id.cb_select_all);
		
		//init Image Fetcher
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
				mContext, IMAGE_CACHE_DIR);
		// Passes 0.10f as the memory-cache size fraction; the disk cache is opened when the cache
		// is created rather than later.
		cacheParams.setMemCacheSizePercent(mContext, 0.10f);
		cacheParams.initDiskCacheOnCreate = true;
		mImageFetcher = new ImageFetcher(mContext, THUMBNAIL_SIZE,
				THUMBNAIL_SIZE);
		mImageFetcher.setImageCache(new ImageCache(cacheParams));
			
		// The first item height is the screen width divided into four columns, e.g. 1080 px gives
		// 270; the layout listener below replaces it with the measured grid width.
		mAdapter = new ImageAdapter(mContext);
		mAdapter.setNumColumns(COLUMN_COUNT);
		mAdapter.setItemHeight(mContext.getResources()
				.getDisplayMetrics().widthPixels
				/ COLUMN_COUNT);
		
		
		mGridView = (GridView) findViewById(R.id.gridView1);
		
		mGridView.setAdapter(mAdapter);
		mGridView.setNumColumns(COLUMN_COUNT);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			/**
			 * Pauses image loading while flinging and resumes it otherwise.
			 */
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				// Thumbnail decoding stops during a fling so cells that only flash past are not
				// loaded, and resumes for idle or touch scrolling.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

		});
		
		// This listener is used to get the final width of the GridView and then
		// calculate the width of each column. The column width is used to set
		// the height of each view so we get square thumbnails.
		mGridView
				.getViewTreeObserver()
				.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								// Before the first measure the width is 0, which would give a
								// height of -2. With a width of 1080 the height is 1080 / 4 - 2 =
								// 268. The listener is never removed, and setItemHeight ignores an
								// unchanged height, so repeated layout passes do not keep
								// refreshing the adapter.
								if (mGridView.getWidth() > 0) {
									int columnWidth = (mGridView.getWidth() / COLUMN_COUNT)
											- mImageThumbSpacing;

									mAdapter.setItemHeight(columnWidth);
								}
							}
						});
		
		cb_select_all.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {			
				
				// SelectAllDraw dismisses this progress dialog at its end, so each branch below
				// closes it after the repaint.
				showProgressDialog(false);
				// A zero-distance smooth scroll stops any fling before the grid is reset to the
				// top and repainted.
				mGridView.smoothScrollBy(0,0);
				mGridView.scrollTo(0, 0);
		        
				if(cb_select_all.isChecked()){
					// add all images to the list
					for (int i = 0; i < mAdapter.getCount(); i++) {
						String path = (String) mAdapter.getItem(i);
						if (path != null) {
							set_file_selected.add(path);
						}
					}
					// Repaints the visible cells now and again 300 ms later, once the scroll reset
					// has settled; cells bound later take their state from the set in getView.
					SelectAllDraw(true);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							SelectAllDraw(true);
						}
					}, 300);
				} else {
					// if the check box is not checked, remove all images in the list.
					set_file_selected.clear();
					// Only the delayed repaint runs here, so the dialog stays up until it
					// finishes.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							SelectAllDraw(false);	
						}
					}, 300);
				}	
				
			}
		});
		
		// cancel button 
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// upload button
		btn_upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing selected the button simply closes the screen.
				if(!set_file_selected.isEmpty()){
					
					Iterator<String> upload_itr = set_file_selected.iterator();
					// The array follows the HashSet's iteration order, not the order of the grid.
					String[] tmp_file_string = new String[set_file_selected.size()];

					int i = 0;
					while(upload_itr.hasNext()){
						tmp_file_string[i] = upload_itr.next();
						i++;
					}

					Log.d(TAG, "btn_upload onClick; uploadDirPath=" + uploadDirPath + ", upload_dir_nsid=" + upload_dir_nsid);
					
					// Runs before the files are queued so the default folder creation is requested
					// ahead of the upload.
					createMobileUploadsFolder();
					
					mFunctionContainer.AddUploadFiles(tmp_file_string, uploadDirPath, upload_dir_nsid);
				}
				
				finish();
			}
		});
		
		// for the "select file location" dialog
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog's layout and adapter are built once and reused; the buttons below only show
        // and hide the dialog, so the browsed folder remains when it is reopened.
        View layout = inflater.inflate(R.layout.upload_server_loc_dialog, null, true);
        
        Button dialog_btn_cancel = (Button) layout.findViewById(R.id.btn_cancel); 
        Button dialog_btn_set_dir = (Button) layout.findViewById(R.id.btn_set_dir); 
        ImageButton dialog_btn_new_folder = (ImageButton) layout.findViewById(R.id.btn_new_folder);
        ListView dialog_listview = (ListView) layout.findViewById(R.id.listView1); 
        final TextView tv_cur_dir = (TextView) layout.findViewById(R.id.tv_cur_dir); 
        final UploadServerListAdapter dialogAdapter = new UploadServerListAdapter(this, mFunctionContainer);
        
        dialog_listview.setAdapter(dialogAdapter);
        
        // for controlling 'back' button
        dialog = new Dialog(UploadPhotosVideosActivity.this, R.style.theme_dialog){
        	@Override
        	public void onBackPressed(){
        		if (dialogAdapter.CurDirRoot()){
        			super.onBackPressed();
        		} else {
        			dialogAdapter.MoveToParent();
        			tv_cur_dir.setText(dialogAdapter.GetCurDirName());
        		}
        	}
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        
        //ensure the layout size is changed along with the window. The actual layout part is defined in layout
        WindowManager.LayoutParams layoutParam = new WindowManager.LayoutParams();  
		// Copies the window's current attributes first so that only the width and height change,
		// making the dialog fill the screen.
		layoutParam.copyFrom(dialog.getWindow().getAttributes());
		layoutParam.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		layoutParam.height = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		dialog.getWindow().setAttributes(layoutParam);

        dialog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    			// Each row's item is a folder path as a String array, and RefreshData moves the
    			// listing into it.
    			String[] dest_path = (String[]) dialogAdapter.getItem(position);				    		
    			dialogAdapter.RefreshData(dest_path);

    			tv_cur_dir.setText(dialogAdapter.GetCurDirName());
    		}
        });
        
        dialog_btn_cancel.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(final View arg0) {
    			dialog.hide();
    		}
        });
        
        dialog_btn_set_dir.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(final View arg0) {
    			// The choice is stored only in these fields; it takes effect when the upload
    			// button hands them to AddUploadFiles.
    			uploadDirPath = dialogAdapter.GetCurDir();
    			upload_dir_nsid = dialogAdapter.GetCurDirNsid();
    			Log.d(TAG, "dialog_btn_set_dir onClick; uploadDirPath=" + uploadDirPath + ", upload_dir_nsid=" + upload_dir_nsid);
    			
    			tv_targetDir.setText(dialogAdapter.GetCurDirName());
    			dialog.hide();
    		}
        });
        
        btn_server_loc.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(final View arg0) {
    			dialog.show();
    		}
        });
        
        dialog_btn_new_folder.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(final View arg0) {
    			// The new folder is created inside the folder the dialog is showing, identified by
    			// both its nsid and its path.
    			dialogAdapter.createNewFolder(
    					dialogAdapter.GetCurDirNsid(), 
    					dialogAdapter.GetCurDir());
    	    	}
    	    });

	}
	
	/**
	 * Changes only the cells the grid currently holds as children, because off-screen cells get
	 * their state from set_file_selected when getView binds them. Each child must contain both
	 * overlay views. The method ends by dismissing the progress dialog.
	 */
	private void SelectAllDraw(boolean draw)
	{
		ImageView overlay;
		ImageView overlay_tick;
		
		int count = mGridView.getChildCount();
		
		for (int i=0; i<count; i++)
		{
			overlay = (ImageView) mGridView.getChildAt(i).findViewById(R.id.image_overlay);
			overlay_tick = (ImageView) mGridView.getChildAt(i).findViewById(R.id.image_overlay_tick);
			
			if (draw)
			{
				overlay.setImageResource(R.drawable.thumbnail_overlay);
				overlay_tick.setVisibility(View.VISIBLE);
			}
			else
			{
				overlay.setImageDrawable(null);
				overlay_tick.setVisibility(View.INVISIBLE);
			}

		
		}

		dismissProgressDialog();
	}
	
    @Override
    public void onDestroy()
    {
        // The dialog is only hidden during use, so it is dismissed here with the activity.
        dialog.dismiss();
        for (Cursor cursor : mAdapter.mMediaCursors) {
        	if (cursor != null) {
        		// Each close takes the same cursor lock that getItem and getView hold for reads,
        		// so a close cannot fall between a move and its read.
        		synchronized (cursor) {
        			cursor.close();
        		}
        	}
        }
    	super.onDestroy();
    }
    
    private void createMobileUploadsFolder() {
    	
    	// The flag is static, so the request is made at most once per process even when the
    	// activity is created again.
    	if (!mCalledCreateMobileUploadsFolder) {
    		
    		mCalledCreateMobileUploadsFolder = true;
    		
    		// This holds only while the field keeps its initial value, that is, when no folder has
    		// been set from the dialog.
    		if (uploadDirPath == "/" + DEFAULT_UPLOAD_DIR_NAME) {
    			mFunctionContainer.CreateFolder(
    					this, 
    					new FileListSource(),
    					0,
    					"/",
    					DEFAULT_UPLOAD_DIR_NAME,
    					1);
    		}
    	}
    }
    	
	/**
	 * Callback for finished tasks. Only folder creation is expected here, and it is just logged;
	 * any other task type is logged as a warning.
	 */
	public void TaskComplete(int returnCode, int taskType, Object obj) {

		Log.d(TAG, "TaskComplete; returnCode=" + returnCode + ", taskType=" + taskType);
		switch (taskType) {

		case TaskId.CREATE_FOLDER:
		{
			Log.d(TAG, "TaskComplete; create mobile upload folder");
		    break;
		}

		default:

			Log.w(
					TAG,
					"Unhandled Task complete: " + "Task Type:" + taskType
							+ ", Return Code: " + returnCode);
		}
	}
	
    @Override
    protected String getTag() {
    	return TAG;
    }
    
	/**
	 * Maps one flat grid position onto one of four cursors and a row within that cursor.
	 */
	private class ImageAdapter extends BaseAdapter {

		private static final int VIEW_TYPE_COUNT = 2;
		private final Context mContext;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		/**
		 * Used when a cell is first inflated; setItemHeight replaces it with params of the current
		 * height.
		 */
		private AbsListView.LayoutParams mImageViewLayoutParams2;
		private LayoutInflater mInflater;
		
		private Cursor[] mMediaCursors;
		/**
		 * DATA, the file path, is the column read as each item; the video projection also adds
		 * DURATION for the overlay label.
		 */
		private String[] image_projection = {
				MediaStore.Images.Media.BUCKET_ID, 
				MediaStore.Images.Media._ID, 
				MediaStore.Images.Media.TITLE, 
				MediaStore.Images.Media.MIME_TYPE, 
				MediaStore.Images.Media.DATA
				};
		private String[] video_projection = {
				MediaStore.Video.Media.BUCKET_ID, 
				MediaStore.Video.Media._ID, 
				MediaStore.Video.Media.TITLE, 
				MediaStore.Video.Media.MIME_TYPE, 
				MediaStore.Video.Media.DATA, 
				MediaStore.Video.Media.DURATION
				};

		
		public ImageAdapter(Context context) {
			super();
			mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mImageViewLayoutParams2 = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
			
			// All four queries run in the constructor, in onCreate. A query may return null, and
			// every helper below skips null slots.
			mMediaCursors = new Cursor[MEDIA_TYPE_COUNT];
			
			mMediaCursors[INTERNAL_IMAGE] = mContext.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, 
					image_projection,
		            null,
		            null,
		            MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			mMediaCursors[EXTERNAL_IMAGE] = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					image_projection,
		            null,
		            null,
		            MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		  
			mMediaCursors[INTERNAL_VIDEO] = mContext.getContentResolver().query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, 
					video_projection,
		            null,
		            null,
		            MediaStore.Video.Media.DATE_MODIFIED + " DESC");
			mMediaCursors[EXTERNAL_VIDEO] = mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					video_projection,
		            null,
		            null,
		            MediaStore.Video.Media.DATE_MODIFIED + " DESC");
			
		}

		/**
		 * Subtracts each cursor's count until the position fits. With counts 5, 10, 0 and 3,
		 * position 12 becomes 7, which is below 10, so the result is EXTERNAL_IMAGE. Position 16
		 * passes through 11 and 1 and lands in EXTERNAL_VIDEO. Positions at or past the total
		 * return -1.
		 */
		private int getMediaType(int position) {
			int position_for_type = position; 
			int media_type;
			
			for (media_type = 0; media_type < MEDIA_TYPE_COUNT; ++media_type) {
				if (mMediaCursors[media_type] == null) {
					continue;
				}
				if (position_for_type < mMediaCursors[media_type].getCount()) {
					return media_type;
				}
				else {
					position_for_type = position_for_type - mMediaCursors[media_type].getCount();
				}
			}

			return -1;
		}

		/**
		 * Returns null for positions past the end, where getMediaType gives -1.
		 */
		private Cursor getCursorByPosition(int position) {
			int media_type = getMediaType(position);
			
			if (media_type < 0 || media_type >= MEDIA_TYPE_COUNT) {
				return null;
			}
			
			return mMediaCursors[media_type];
		}
		
		/**
		 * Walks the cursors exactly as getMediaType does but returns the offset left over: 7 for
		 * position 12 and 1 for position 16 in that example. The two walks must stay in step.
		 */
		private int getIndexByPosition(int position) {
			int position_for_type = position; 
			int media_type;
			
			for (media_type = 0; media_type < MEDIA_TYPE_COUNT; ++media_type) {
				if (mMediaCursors[media_type] == null) {
					continue;
				}
				if (position_for_type < mMediaCursors[media_type].getCount()) {
					return position_for_type;
				}
				else {
					position_for_type = position_for_type - mMediaCursors[media_type].getCount();
				}
			}
			
			return -1;
		}
		
		/**
		 * Null cursors add nothing, so with every query failed the grid is empty.
		 */
		@Override
		public int getCount() {
			int count = 0;
			
			for (int index = 0; index < MEDIA_TYPE_COUNT; ++index) {
				if (mMediaCursors[index] != null) {
					count += mMediaCursors[index].getCount();
				}
			}
			
			return count;
		}
		
		@Override
		public Object getItem(int position) {
			String media_uri = null;

			try {
				
				// A position past the end gives -1 here, so the array access below throws and the
				// catch returns null.
				int media_type = getMediaType(position);
				int real_position = getIndexByPosition(position);
				String column_name;
				
				Cursor cursor = mMediaCursors[media_type];

				switch (media_type) {
				
				case INTERNAL_IMAGE:
				case EXTERNAL_IMAGE:
				default: {
					column_name = MediaStore.Images.Media.DATA;
					break;
				}
				case INTERNAL_VIDEO:
				case EXTERNAL_VIDEO: {
					column_name = MediaStore.Video.Media.DATA;
					break;
				}
				}
				
				// The move and the read happen under the cursor's lock so no other holder of that
				// lock can reposition the cursor between them.
				synchronized(cursor) {
					cursor.moveToPosition(real_position);
					media_uri = cursor.getString(cursor
							.getColumnIndexOrThrow(column_name));
				}

			} catch (Exception e) {
				Log.e(TAG, "getItem error; position=" + position
						+ ", Exception=" + e.getMessage());
			}

			return media_uri;
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions and are not stable across changes to the data.
			return position;
		}
        
		@Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			View result = null;
			boolean is_video_grid_item = false;

			try {

				int media_type = getMediaType(position);
				int real_position = getIndexByPosition(position);
				Cursor cursor = getCursorByPosition(position);

				// The path read for this position drives the tag, the thumbnail request, the
				// selection state and the touch listener.
				final String data = (String) getItem(position);

				switch (media_type) {
				
				case INTERNAL_VIDEO:
				case EXTERNAL_VIDEO:
					is_video_grid_item = true;
					break;
				case INTERNAL_IMAGE:
				case EXTERNAL_IMAGE:
				default: { // invalid media type
					is_video_grid_item = false;
					break;
				}

				}

				// Recycled cells keep their old layout params; only a newly inflated cell gets the
				// current ones.
				if (convertView == null) { // if it's not recycled,
											// initialize some attributes
					convertView = mInflater.inflate(
							R.layout.upload_photos_videos_cell, null);
					convertView.setLayoutParams(mImageViewLayoutParams2);
				}

				convertView.setTag(data);

				// get the views
				ImageView ivBase = (ImageView) convertView
						.findViewById(R.id.image_base);
				ImageView ivOverlay = (ImageView) convertView
						.findViewById(R.id.image_overlay);
				
				ImageView ivOverlayTick = (ImageView) convertView
						.findViewById(R.id.image_overlay_tick);

				TextView tv_video = (TextView) convertView
						.findViewById(R.id.tv_video);
				
				// The fetcher receives the path together with the cursor, media type and row
				// offset, so it can find the media itself.
				mImageFetcher.loadImage(
						ImageFetcher.newDataObject(data, mContext
								.getContentResolver(),
								cursor, media_type, real_position),
						ivBase);

				// A new listener is attached at every bind so that a recycled cell acts on the
				// path of the item it now shows.
				convertView.setOnTouchListener(newOnTouchListener(
						convertView, 
						ivBase, 
						ivOverlay, 
						ivOverlayTick, 
						data));
				
				// Show the selection state
				if(set_file_selected.contains(data)){
					ivOverlay.setImageResource(R.drawable.thumbnail_overlay);
					ivOverlayTick.setVisibility(View.VISIBLE);
					} else {
						ivOverlay.setImageDrawable(null);
						ivOverlayTick.setVisibility(View.INVISIBLE);
					}
				
				if (is_video_grid_item) {
					String sVideoDuration;
					
					try {
						int nDuration;
						double dDuration;

						// DURATION is read as a string of milliseconds and rounded up to whole
						// seconds. For example, 61500 ms becomes 61.5, then 62, shown as 1:02, and
						// 3725 s shows as 62:05 because there are no hours. A null or non-numeric
						// value throws and shows -:-.
						synchronized (cursor) {
							cursor.moveToPosition(real_position);
							dDuration = Double.parseDouble(cursor
									.getString(cursor
											.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION))) / 1000;
						}
						
						nDuration = (int) Math.ceil(dDuration);
						sVideoDuration = nDuration / 60 + ":"
								+ String.format("%02d", nDuration % 60);
					}
					catch (Exception e) {
						sVideoDuration = "-:-";
					}

					tv_video.setVisibility(View.VISIBLE);
					tv_video.setText(sVideoDuration);
					tv_video.setGravity(Gravity.CENTER);
					
				} else { // Normal grid item
					tv_video.setVisibility(View.GONE);
				}
				
				result = convertView;

			} catch (Exception e) {
				Log.e(TAG, "getItem error; position=" + position
						+ ", Exception=" + e.getMessage(), true);
			}

			return result;
		}
		
		/**
		 * Treats DOWN followed by UP as a tap only if no move of 30 px or more and no other action
		 * came in between. DOWN shows the overlay at once as press feedback. Returning true
		 * consumes every event, so the listener keeps receiving the rest of the gesture.
		 */
		private View.OnTouchListener newOnTouchListener(
				final View convertView,
				final ImageView ivBase, 
				final ImageView ivOverlay,
				final ImageView ivOverlayTick,
				final String data) {
			
			return new View.OnTouchListener() {
				private boolean waiting_for_up = false;
				private float down_x = -1;
				private float down_y = -1;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						ivOverlay
								.setImageResource(R.drawable.thumbnail_overlay);
						down_x = event.getX();
						down_y = event.getY();
						waiting_for_up = true;

					} else if (event.getAction() == MotionEvent.ACTION_UP) {

						if (waiting_for_up) {

							if (set_file_selected.contains(data)) {

								set_file_selected.remove(data);
								Log.d(TAG, "item remove; path=" + data);									
								
								// Remove check pattern
								ivOverlay.setImageDrawable(null);
								ivOverlayTick.setVisibility(View.GONE);
								
								// Any removal makes the set smaller than the item count, which
								// unchecks select-all.
								if (set_file_selected.size() != mAdapter
										.getCount()) {
									cb_select_all.setChecked(false);
								}

							} else {
								set_file_selected.add(data);
								Log.d(TAG, "item add; path=" + data);	
								
								// Add check pattern
								ivOverlay.setImageResource(R.drawable.thumbnail_overlay);
								ivOverlayTick.setVisibility(View.VISIBLE);
								
								// The box turns on once the selection has grown to the item count,
								// for example after every item has been tapped.
								if (set_file_selected.size() == mAdapter
										.getCount()) {
									cb_select_all.setChecked(true);
								}
							}

						} else {

							// The gesture was not a tap, so the press overlay is cleared unless
							// the item is selected.
							if (!set_file_selected.contains(data)) {
								// Remove mask
								ivOverlay.setImageDrawable(null);
							}
						}

						waiting_for_up = false;
						down_x = -1;
						down_y = -1;

					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

						if (!set_file_selected.contains(data)) {
							// Remove mask
							ivOverlay.setImageDrawable(null);
						}
						waiting_for_up = false;
						down_x = -1;
						down_y = -1;

					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

						// A value of -1 means no press is pending, so a press recorded at exactly
						// x or y of 0 is also never cancelled by movement. A press at (100,100)
						// moved to (125,110) still counts as a tap, while a move to (140,100)
						// cancels it.
						if (down_x > 0 && down_y > 0) {

							if (Math.abs(down_x - event.getX()) < 30
									&& Math.abs(down_y - event.getY()) < 30) {
								// User is actually just jittering his finger in
								// place
							} else {
								waiting_for_up = false;
								down_x = -1;
								down_y = -1;
							}
						}
					} else { // some other event
						// Any other action, such as a second pointer, cancels the pending tap but
						// leaves the overlay until UP or CANCEL.
						waiting_for_up = false;
						down_x = -1;
						down_y = -1;
					}
					return true;
				}
			};
		}

		/**
		 * Sets the item height. Useful for when we know the column width so the
		 * height can be set to match.
		 */
		public void setItemHeight(int height) {
			// The global layout listener calls this on every layout pass; returning early keeps
			// notifyDataSetChanged from starting yet another layout.
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams2 = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, mItemHeight);
			// Thumbnails are then decoded at the cell height rather than the starting size.
			mImageFetcher.setImageSize(height);
			notifyDataSetChanged();
		}

		/**
		 * Only stored here; the grid's own column count is set separately in onCreate.
		 */
		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}
	}
	
}
