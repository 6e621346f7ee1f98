/*
 * Shows the upload queue as one list: an optional status cell at the top, then pending, failed and
 * recent sections, plus an empty view with a camera upload banner when the list has no rows.
 * UploadAdapter rebuilds its three lists from four status queries in refreshData. After that, the
 * adapter's callback keeps the lists current by applying single-file state changes on the UI
 * thread. A background ProgressBarRunner thread polls upload progress about once a second into
 * whichever progress bar getView last bound. The user acts through popups: quick actions on a row,
 * multi-select options menu items, and the camera cell's button. Each action cancels or retries
 * uploads and then triggers a redraw.
 */
package com.garrivex.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Registers itself with mMainObj in onCreate and clears that in onDestroy. Between onResume and
 * onPause the adapter's callback is registered, so upload state changes reach the list only while
 * the activity is in the foreground.
 */
public class UploadActivity extends McActivity {
	private static final String TAG = "UploadActivity";
	private CameraUploadManager mCameraUploadManager;

	private ListView mLvUpload;
	private LinearLayout lv_button_bar;
	private UploadAdapter mUploadAdapter;
	/**
	 * Progress bar of the uploading cell that getView bound most recently. It is shared between
	 * the UI thread and the runner thread; the UI thread sets it in getView and clears it on pause
	 * or when an upload ends, and the runner updates it only while it is non-null.
	 */
	private volatile ProgressBar target_progress_bar = null;

	/**
	 * Upload ids ticked in multi-select mode: pending rows go into list_cancel and failed rows
	 * into list_retry. Both are cleared on resume, on every refreshData and after each remove,
	 * retry or done menu action, so a selection lasts only one edit session.
	 */
	private ArrayList<Integer> list_cancel = new ArrayList<Integer>();
	private ArrayList<Integer> list_retry = new ArrayList<Integer>();

	/**
	 * Bound to the looper of the thread that constructs the activity; updateCameraCell uses it to
	 * post a delayed redraw.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Set by the runner right before it checks for a bar. getView clears it when it binds a bar
	 * and wakes the runner. It is volatile because getView reads it before taking the runner's
	 * lock.
	 */
	private volatile boolean progress_bar_waiting = false;
	/**
	 * Decides whether detail rows show selection checkboxes and which options menu
	 * onPrepareOptionsMenu inflates.
	 */
	private boolean mMultiSelectMode = false;
	private Button btn_photos_videos;
	private Button btn_others;
	/**
	 * Only stored and returned by its two accessors.
	 */
	private int SelectedItem = -1;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult acts on ARC_SETTING alone
	 * and hands every other code to the superclass.
	 */
	private static final int ARC_UPLOAD_FROM_CAMERA = 1;
	private static final int ARC_UPLOAD_FROM_VIDEO = 2;
	private static final int ARC_UPLOAD_OTHERS = 3;
	private static final int ARC_SETTING = 4;

	private View.OnClickListener listenerSelectPhoto;

	private View.OnClickListener listenerSelectOthers;
	/**
	 * Mirrors the camera upload manager's on state. It is read in onResume and set to true by
	 * either banner dialog button. While true, the recent section and its header show even when
	 * empty, and the camera cell outranks the full, error and success cells.
	 */
	private boolean mIsCameraUploadOn = false;
	/**
	 * Inflated on the first showEmptyView call and kept for later calls.
	 */
	private View mEmptyView;
	/**
	 * Last view bound as the camera cell; notifyCameraUploadDataSetChanged does nothing until
	 * updateCameraCell has set it.
	 */
	private View mCameraStatusCellView;

	/** quickaction handler */
	private QuickAction cancelQA;
	/**
	 * Both popups share one listener, which tells the chosen action by the item's view id. Before
	 * showing either popup, a row's more button stores that row's ids in selected_uploadId and
	 * selected_nsId, and the listener then acts on those ids.
	 */
	private QuickAction retryQA;
	private int selected_uploadId;
	private int selected_nsId;

	/**
	 * Wires the views, listeners and quick actions, then creates the adapter, whose constructor
	 * starts the progress runner thread. Only after that does it start a media scan and register
	 * the activity with mMainObj. The adapter must exist before onResume, which registers its
	 * callback and refreshes it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate start");

		mCameraUploadManager = mMainObj.getCameraUploadManager();

		setContentView(R.layout.upload);

		btn_photos_videos = (Button) findViewById(R.id.btn_photos_videos);
		btn_others = (Button) findViewById(R.id.btn_others);
		lv_button_bar = (LinearLayout) findViewById(R.id.lv_buttonbar);

		mLvUpload = (ListView) findViewById(R.id.listView1);
		// Keeps the list from caching its drawing; recycled rows also drop their cache in getView.
		mLvUpload.setWillNotCacheDrawing(true);
		mLvUpload.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// getItem returns an object only for detail rows of the recent section. Pending,
				// failed, header and status cell rows therefore give null and fall to the else
				// branch.
				UploadObject tmp_obj = (UploadObject) mUploadAdapter.getItem(pos);
				if (null != tmp_obj && new File(tmp_obj.GetLocalPath()).exists()) {
					// With no mime type the file opens in NoPreviewActivity. Images open in the
					// recent gallery and text files in the text viewer; any other type goes to an
					// outside app through ACTION_VIEW.
					String tmpmimeType = McCommon.getMimeType(tmp_obj.GetLocalPath());
					if (null == tmpmimeType) {
						Intent noPreviewIntent = new Intent(mContext, NoPreviewActivity.class);
						noPreviewIntent.putExtra("fileItem", new FileListItem(mContext, tmp_obj));
						startActivity(noPreviewIntent);
					} else if (tmpmimeType.startsWith("image/")) {
						Intent viewImageIntent = new Intent(mContext, UploadRecentGalleryActivity.class);
						// The gallery gets the whole recent list plus this row's index within it.
						// For example, position 7 with a status cell, two pending and one failed
						// item gives recent index 0.
						viewImageIntent.putParcelableArrayListExtra("imageList", mUploadAdapter.GetRecentList());
						viewImageIntent.putExtra("clickedFileId", mUploadAdapter.getListIndex(pos));
						startActivityForResult(viewImageIntent, 0);
					} else if (tmpmimeType.startsWith("text/")) {
						Intent intentTextEd = new Intent(mContext, TextEditActivity.class);

						TextEditItem curTextEditItem = new TextEditItem(new FileListItem(mContext, tmp_obj));
						intentTextEd.putExtra("CUR_ITEM", curTextEditItem);
						intentTextEd.putExtra("MODE", TextEditActivity.ACT_TYPE_VIEW_FILE);

						startActivity(intentTextEd);
					} else {
						Intent intent = new Intent();
						intent.putExtra("filepath", tmp_obj.GetLocalPath());
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(tmp_obj.GetLocalPath())), tmpmimeType);
						// Starting an outside viewer can throw, for example when no installed app
						// handles the type; the catch then falls back to NoPreviewActivity.
						try {
							tempDisablePasscode();
							startActivity(intent);
						} catch (Exception e) {
							Log.e(TAG, "Download file Error occurs when viewing the file: " + e.getMessage());

							Intent noPreviewIntent = new Intent(mContext, NoPreviewActivity.class);
							noPreviewIntent.putExtra("fileItem", new FileListItem(mContext, tmp_obj));
							startActivity(noPreviewIntent);
						}
					}
				} else {
					// Reached when the row has no recent object or its local file is gone.
					// getItemUploadStatus returns 8 only for rows past the pending and failed
					// sections, so only recent rows whose file is missing show the toast.
					if (mUploadAdapter.getItemUploadStatus(pos) == 8) {
						Log.w(TAG, "file missing");
						Toast.makeText(mContext, "Local File Missing", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// Kept in fields because getView reattaches these same listeners to the buttons of the
		// error and success cells.
		listenerSelectPhoto = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GaController.trackEvent(GaController.CAT_UPLOAD, GaController.ACT_PHOTOS);
				StartUploadPhotosVideosAct();
			}
		};

		listenerSelectOthers = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GaController.trackEvent(GaController.CAT_UPLOAD, GaController.ACT_OTHER_FILES);
				Intent intent = new Intent(mContext, UploadOthersActivity.class);
				// onActivityResult treats only ARC_SETTING specially.
				startActivityForResult(intent, ARC_UPLOAD_OTHERS);
			}
		};

		btn_photos_videos.setOnClickListener(listenerSelectPhoto);
		btn_others.setOnClickListener(listenerSelectOthers);

		// QuickAction item views carry string resource ids as their view ids, and the switch uses
		// them to tell remove from retry. Every click closes the popup, including unknown ids.
		View.OnClickListener quickActionListener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case R.string.menu_remove:
					mUploadAdapter.cancelSingleUpload(selected_uploadId, selected_nsId);
					break;
				case R.string.menu_retry:
					mUploadAdapter.retrySingleUpload(selected_uploadId, selected_nsId);
					break;
				default:
					Toast.makeText(mContext, "others", Toast.LENGTH_SHORT).show();
					break;
				}
				QuickAction.dismiss();
			}
		};

		// Cancel popup for pending rows and retry popup for failed rows; both route to
		// quickActionListener above.
		cancelQA = new QuickAction(mContext, quickActionListener, QuickAction.TYPE_CANCEL_UPLOAD);
		retryQA = new QuickAction(mContext, quickActionListener, QuickAction.TYPE_RETRY_UPLOAD);

		mUploadAdapter = new UploadAdapter();
		mLvUpload.setAdapter(mUploadAdapter);

		mCameraUploadManager.scanMedia(false);

		// Paired with setUploadActivity(null) in onDestroy.
		mMainObj.setUploadActivity(this);
	}

	/**
	 * Inflates the empty view only on the first call and adds it to the list's parent beside the
	 * list. Later calls just make it visible again, so the banner listener is attached once.
	 */
	private void showEmptyView() {
		Log.d(TAG, "showEmptyView");

		if (null != mEmptyView) {
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mEmptyView = inflater.inflate(R.layout.upload_empty, null);

			McCommon.setImageViewBitmapWithDynamicSampleSize(mEmptyView.getResources(),
					(ImageView) mEmptyView.findViewById(R.id.imageView1), R.drawable.upload_bg1_b, 8);

			mEmptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			((ViewGroup) mLvUpload.getParent()).addView(mEmptyView);

			Button cameraUploadBanner = (Button) mEmptyView.findViewById(R.id.button1);
			cameraUploadBanner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					GaController.trackEvent(GaController.CAT_CAMERA_UPLOAD, GaController.ACT_CU_UPLOAD_START);

					TextView myView = new TextView(getApplicationContext());
					myView.setText(R.string.camera_upload_dialog_text);
					myView.setTextSize(14);
					myView.setPadding(20, 20, 20, 20);
					// The dialog cannot be dismissed with back. Both buttons turn camera upload on
					// and start the manager, differing only in the third setUploadState argument.
					// Setting mIsCameraUploadOn then gives the list a camera cell and a recent
					// header, so the redraw hides the empty view.
					new AlertDialog.Builder(mContext)
							.setTitle(R.string.camera_upload_dialog_title)
							.setView(myView)
							.setCancelable(false)
							.setPositiveButton(R.string.camera_upload_dialog_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											mCameraUploadManager.setUploadState(true, false, false);
											mCameraUploadManager.start();

                                            mIsCameraUploadOn = true;
											notifyDataSetChanged();
										}
									})
							.setNegativeButton(R.string.camera_upload_dialog_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											mCameraUploadManager.setUploadState(true, false, true);
											mCameraUploadManager.start();

                                            mIsCameraUploadOn = true;
											notifyDataSetChanged();
										}
									})
							.show();
				}
			});
		}
	}
	
	/**
	 * Does nothing before the empty view's first inflation.
	 */
	private void hideEmptyView() {
		Log.d(TAG, "hideEmptyView");
		
		if (null != mEmptyView) {
			mEmptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fixed three-row adapter for the photos and videos dialog. Row order 0 camera, 1 video, 2
	 * library must match the cases in StartUploadPhotosVideosAct. getItem and getItemId return
	 * fixed values because the dialog listener uses only the clicked position.
	 */
	private class Option_Popup extends BaseAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View view, ViewGroup parent) {
			// Reuses a recycled row when given one; icon and text are set on every call, so no old
			// content survives.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.upload_photo_camera_popup, null);
			}

			ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
			TextView text = (TextView) view.findViewById(R.id.textView1);
			switch (arg0) {
			case 0:
				icon.setImageResource(R.drawable.popup_menu_camera);
				text.setText(getString(R.string.uploadPhotoCameraPopup_camera));
				break;
			case 1:
				icon.setImageResource(R.drawable.popup_menu_video);
				text.setText(getString(R.string.uploadPhotoCameraPopup_video));
				break;
			case 2:
				icon.setImageResource(R.drawable.popup_menu_library);
				text.setText(getString(R.string.uploadPhotoCameraPopup_library));
				break;
			}
			return view;
		}

	}

	/**
	 * Shows a list dialog built from Option_Popup. The clicked position picks image capture or
	 * video capture, both in UploadFromCameraVideoActivity with an action extra, or the library
	 * picker in UploadPhotosVideosActivity.
	 */
	public void StartUploadPhotosVideosAct() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Photos or Videos");
		builder.setAdapter(new Option_Popup(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0: {
					Intent intent = new Intent(mContext, UploadFromCameraVideoActivity.class);
					intent.putExtra(UploadFromCameraVideoActivity.EXTRA_NAME_ACTION_TYPE, UploadFromCameraVideoActivity.ACTION_TYPE_CAPTURE_IMAGE);
					startActivityForResult(intent, ARC_UPLOAD_FROM_CAMERA);
					break;
				}
				case 1: {
					Intent intent = new Intent(mContext, UploadFromCameraVideoActivity.class);
					intent.putExtra(UploadFromCameraVideoActivity.EXTRA_NAME_ACTION_TYPE, UploadFromCameraVideoActivity.ACTION_TYPE_CAPTURE_VIDEO);
					startActivityForResult(intent, ARC_UPLOAD_FROM_VIDEO);
					break;
				}
				case 2: {
					Intent intent = new Intent(mContext, UploadPhotosVideosActivity.class);
					startActivityForResult(intent, 3);
					break;
				}
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same launch as the other-files button listener, without the analytics event.
	 */
	public void StartUploadOthersAct() {
		Intent intent = new Intent(mContext, UploadOthersActivity.class);
		startActivityForResult(intent, ARC_UPLOAD_OTHERS);
	}

	public int GetSelectedItem() {
		return SelectedItem;
	}

	public void SetSelectedItem(int item) {
		SelectedItem = item;
	}

	/**
	 * Re-syncs everything the list depends on: camera state, selection, callback registration and
	 * the lists themselves.
	 */
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		GaController.trackView(GaController.PV_UPLOAD);
		
  		// Re-read on every resume, before refreshData, so the status cell choice and the recent
  		// section follow the manager's current state.
  		mIsCameraUploadOn = mCameraUploadManager.isUploadOn();

		mCameraUploadManager.wakeUp();

		// Any earlier edit session is dropped, so the list always reopens outside multi-select
		// mode.
		list_cancel.clear();
		list_retry.clear();
		mMultiSelectMode = false;

		// Registered before refreshData so state changes reported during or after the reload still
		// reach the adapter; the callback applies them on the UI thread.
		mMainObj.SetUploadInterfaceCallback(mUploadAdapter.mUploadInterfaceCallback);
		
		mUploadAdapter.refreshData();
	}

	/**
	 * After the bar is dropped, the runner stops posting progress and, on its next pass, waits
	 * until getView binds a new bar.
	 */
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();

		// clean-up UI callback
		mMainObj.SetUploadInterfaceCallback(null);

		// clear progress bar resource
		target_progress_bar = null;
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();

		// Clears the loop flag and interrupts the runner thread so it ends; the adapter holds no
		// other thread.
		mUploadAdapter.stopProgressBarRunner();
		mMainObj.setUploadActivity(null);
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		
		if (requestCode == ARC_SETTING) {
			Main.onSettingActivityResult(mContext, resultCode, data);
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		menu.clear();
		
		// Outside multi-select mode, with pending or failed items, the normal menu appears; in
		// multi-select mode with such items, the edit menu appears. When there are no pending or
		// failed items, only the settings menu appears, even in multi-select mode.
		if (!mMultiSelectMode && mUploadAdapter.ShowMenu()) {
			inflater.inflate(R.menu.option_menu_upload, menu);
		} else if (mUploadAdapter.ShowMenu()) {
			inflater.inflate(R.menu.option_menu_upload_edit, menu);
		} else {
			inflater.inflate(R.menu.option_menu_upload_setting, menu);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_remove:
			// cancelFromList matches ids only against the pending list. Ticked failed items are
			// therefore not cancelled, and the toast reports them.
			mUploadAdapter.cancelFromList(list_cancel);
			if (list_retry.size() > 0) {
				Toast.makeText(mContext, "Failed items can only retry", Toast.LENGTH_SHORT).show();
			}
			list_cancel.clear();
			list_retry.clear();
			mMultiSelectMode = false;
			mUploadAdapter.notifyDataSetChanged();
			break;
		case R.id.menu_edit:
			// Entering edit mode only redraws; the rows add their checkboxes in getView.
			mMultiSelectMode = true;
			mUploadAdapter.notifyDataSetChanged();			
			break;
		case R.id.menu_settings:
			Intent intentSetting = new Intent(this, SettingActivity.class);
			startActivityForResult(intentSetting, ARC_SETTING);
			break;
		case R.id.menu_edit_done:
			mMultiSelectMode = false;
			list_cancel.clear();
			list_retry.clear();
			mUploadAdapter.notifyDataSetChanged();
			break;
		case R.id.menu_retry:
			// retryFromList matches ids only against the failed list. Ticked pending items are
			// therefore not retried, and the toast reports them.
			mUploadAdapter.retryFromList(list_retry);
			if (list_cancel.size() > 0) {
				Toast.makeText(mContext, "Pending items cannot retry", Toast.LENGTH_SHORT).show();
			}
			list_cancel.clear();
			list_retry.clear();
			mMultiSelectMode = false;
			mUploadAdapter.notifyDataSetChanged();
			break;			
		}
		// Returns true for every item, including ids the switch does not handle.
		return true;
	}

	/**
	 * Guards calls made before onCreate has created the adapter. The adapter's own method handles
	 * the hop to the UI thread.
	 */
	public void notifyDataSetChanged() {
		Log.i(TAG, "notifyDataSetChanged");
		
		if (null != mUploadAdapter) {
			mUploadAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Redraws only the last bound camera cell in place, without rebinding the list. From a
	 * non-main thread it reposts itself to the UI thread, where its checks run again.
	 */
	public void notifyCameraUploadDataSetChanged() {
		Log.i(TAG, "notifyCameraUploadDataSetChanged");

		if (null != mUploadAdapter && null != mCameraStatusCellView) {
			if (null != Looper.myLooper() && Looper.myLooper() == Looper.getMainLooper()) {
				mUploadAdapter.updateCameraCell(mCameraStatusCellView);
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						notifyCameraUploadDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * Lays out an optional status cell at position 0, then up to three sections (pending, failed,
	 * recent), each a header row followed by one row per item. getCount, getItemViewType,
	 * getItemListType, getListIndex, getItem and getItemUploadStatus all walk this same order, so
	 * changing one section rule means changing all six.
	 */
	class UploadAdapter extends BaseAdapter {
		/**
		 * View type ids 0 to 6; getViewTypeCount returns 7 so that each id is a valid recycling
		 * bucket. Camera and full share a layout, as do error and success, yet they keep separate
		 * types.
		 */
		private static final int UPLOAD_CELL_HEADER = 0;
		private static final int UPLOAD_CELL_DETAIL = 1;
		private static final int UPLOAD_CELL_UPLOADING = 2;
		private static final int UPLOAD_CELL_CAMERA = 3;
		private static final int UPLOAD_CELL_FULL = 4;
		private static final int UPLOAD_CELL_ERROR = 5;
		private static final int UPLOAD_CELL_SUCCESS = 6;
		
		/**
		 * Section ids returned by getItemListType and compared in getView.
		 */
		private static final int LIST_TYPE_PENDING = 1;
		private static final int LIST_TYPE_FAIL = 2;
		private static final int LIST_TYPE_RECENT = 3;		
		
		private LayoutInflater mInflater;

		/**
		 * The upload reported as in progress; while it is non-null the uploading cell outranks
		 * every other status cell.
		 */
		private UploadObject mUploadingObj = null;
		private ArrayList<UploadObject> mUploadPendingList;
		private ArrayList<UploadObject> mUploadFailList;
		private ArrayList<UploadObject> mUploadRecentList;

		/**
		 * True shows the retry and upload-another buttons on the error cell. The right button sets
		 * it false. A new failure, or a completed upload while failures remain, sets it back to
		 * true.
		 */
		private boolean mUiUploadErrorDefaultBtn = true;
		private ProgressBarRunner mProgressBarRunnder;
		private Thread mProgressBarRunnderThread;
		private boolean isProgressBarRunnderThreadRunning = true;

		/**
		 * The runner thread starts at once but waits until getView binds an uploading cell's bar.
		 */
		public UploadAdapter() {
			mInflater = LayoutInflater.from(mContext);
			mUploadPendingList = new ArrayList<UploadObject>();
			mUploadFailList = new ArrayList<UploadObject>();
			mUploadRecentList = new ArrayList<UploadObject>();
			mProgressBarRunnder = new ProgressBarRunner();
			mProgressBarRunnderThread = new Thread(mProgressBarRunnder);
			mProgressBarRunnderThread.start();
		}
		
		/**
		 * The interrupt breaks the runner out of wait or sleep; the thread then checks the cleared
		 * flag and leaves its loop. Repeat calls do nothing once the thread reference is null.
		 */
		public void stopProgressBarRunner() {
			if (null != mProgressBarRunnderThread) {
				isProgressBarRunnderThreadRunning = false;
				
				mProgressBarRunnderThread.interrupt();
				mProgressBarRunnderThread = null;
			}
		}

		/**
		 * Returns the live list itself; onItemClick passes it to the gallery as a parcelable list
		 * extra.
		 */
		public ArrayList<UploadObject> GetRecentList() {
			return mUploadRecentList;
		}

		public boolean ShowMenu() {
			return mUploadFailList.size() > 0 || mUploadPendingList.size() > 0;
		}

		/**
		 * getBigCellType returns -1 when there is no status cell and a positive type otherwise.
		 */
		private boolean hasBigCell() {
			return getBigCellType() > 0;
		}
		
		public boolean isShowSuccess() {
			return mMainObj.hasSuccessUpload() || mUploadRecentList.size() > 0;
		}
		
		/**
		 * Picks at most one status cell in a fixed priority order: uploading, camera, storage
		 * full, error, success. For example, with an upload running and camera upload on, the
		 * uploading cell shows.
		 */
		private int getBigCellType() {
			int type = -1;
			
			if (isUploading()) {
				type = UPLOAD_CELL_UPLOADING;
			}
			else if (mIsCameraUploadOn) {
				type = UPLOAD_CELL_CAMERA;
			}
			else if (mMainObj.isStorageFullDetected()) {
				type = UPLOAD_CELL_FULL;
			}
			else if (isShowFailList()) {
				type = UPLOAD_CELL_ERROR;
			}
			else if (isShowSuccess()) {
				type = UPLOAD_CELL_SUCCESS;
			}
			
			return type;
		}

		/**
		 * Rebuilds all three lists and the uploading object from four status queries on the
		 * calling thread. It also drops both selection lists, since their ids may no longer match
		 * the rebuilt rows.
		 */
		public synchronized void refreshData() {
			Log.d(TAG, "RefreshData start");

			mUploadingObj = null;
			list_cancel.clear();
			list_retry.clear();

			mUploadPendingList.clear();
			mUploadFailList.clear();
			mUploadRecentList.clear();

			FileListSource tmp_source = new FileListSource();
			// The log line names this query error or full; every row it returns goes to the failed
			// list.
			mFunctionContainer.RetrieveUploadFiles(tmp_source, 17);
			String[][] tmp_array = tmp_source.GetInfo();
			if (null != tmp_array && tmp_array.length > 0) {
				Log.d(TAG, "RefreshData; RetrieveUploadFiles UPLOAD_STATUS_ERROR | UPLOAD_STATUS_FULL; length="
						+ tmp_array.length);

				long lastUpdateAccInfoTs = mMainObj.getLastUpdateAccInfoTs();

				for (String[] tmp_string : tmp_array) {
					UploadObject uploadObj = new UploadObject(tmp_string);
					mUploadFailList.add(uploadObj);

					// A row in state 16 whose timestamp is newer than the last account info update
					// marks storage as full. That makes the full cell outrank the error and
					// success cells.
					if (uploadObj.GetUploadState() == 16
							&& lastUpdateAccInfoTs < uploadObj.GetUploadTimestamp()) {
						mMainObj.setStorageFullDetected(true);
					}
				}
			}

			FileListSource tmp_source2 = new FileListSource();
			// Completed rows, kept in query order, fill the recent section.
			mFunctionContainer.RetrieveUploadFiles(tmp_source2, 8);
			tmp_array = tmp_source2.GetInfo();
			if (null != tmp_array && tmp_array.length > 0) {
				Log.d(TAG, "RefreshData; RetrieveUploadFiles UPLOAD_STATUS_COMPLETE; length=" + tmp_array.length);

				for (String[] tmp_string : tmp_array) {
					mUploadRecentList.add(new UploadObject(tmp_string));
				}
			}

			FileListSource tmp_source3 = new FileListSource();
			mFunctionContainer.RetrieveUploadFiles(tmp_source3, 2);
			tmp_array = tmp_source3.GetInfo();
			if (null != tmp_array && tmp_array.length > 0) {
				Log.d(TAG, "RefreshData; RetrieveUploadFiles UPLOAD_STATUS_PENDING; length=" + tmp_array.length);
				for (String[] tmp_string : tmp_array) {
					mUploadPendingList.add(new UploadObject(tmp_string));
				}
			}

			FileListSource tmp_source4 = new FileListSource();
			// Only the first row of this query becomes the uploading object; any further rows are
			// ignored.
			mFunctionContainer.RetrieveUploadFiles(tmp_source4, 4);
			tmp_array = tmp_source4.GetInfo();
			if (null != tmp_array && tmp_array.length > 0) {
				Log.d(TAG, "RefreshData; RetrieveUploadFiles UPLOAD_STATUS_UPLOADING; length=" + tmp_array.length);

				mUploadingObj = new UploadObject(tmp_array[0]);
			}

			// The adapter's override hops to the UI thread if needed before touching any view.
			notifyDataSetChanged();
		}

		public void TaskComplete(int returnCode, int taskType, Object obj) {
		}

		@Override
		public int getViewTypeCount() {
			return 7;
		}

		/**
		 * Skips the status cell, then subtracts each shown section's header plus rows until the
		 * position lands in one. For example, with a status cell, 2 pending and 1 failed item,
		 * position 5 becomes 4, then 4 minus 3 is 1, so it is the failed section's first detail
		 * row; position 4 ends at 0, the failed header.
		 */
		@Override
		public int getItemViewType(int pos) {
			int bigCellType = getBigCellType();
			if (0 == pos && bigCellType >= 0) {
				// big cell
				return bigCellType;
			} else {
				// skip big cell
				if (bigCellType >= 0) {
					pos--;
				}

				if (isShowPendingList()) {
					if (pos == 0) {
						// header
						return UPLOAD_CELL_HEADER;
					} else {
						if (pos <= mUploadPendingList.size()) {
							return UPLOAD_CELL_DETAIL;
						} else {
							pos -= (mUploadPendingList.size() + 1);
						}
					}
				}

				if (isShowFailList()) {
					if (pos == 0) {
						// header
						return UPLOAD_CELL_HEADER;
					} else {
						if (pos <= mUploadFailList.size()) {
							return UPLOAD_CELL_DETAIL;
						} else {
							pos -= (mUploadFailList.size() + 1);
						}
					}
				}

				if (isShowRecentList()) {
					if (pos == 0) {
						// header
						return UPLOAD_CELL_HEADER;
					} else {
						if (pos <= mUploadRecentList.size()) {
							return UPLOAD_CELL_DETAIL;
						} else {
							pos -= (mUploadRecentList.size() + 1);
						}
					}
				}
			}
			
			// Positions past the last section are logged and drawn as headers.
			Log.e(TAG, "getItemViewType error; expected pos; pos=" + pos);
			
			return UPLOAD_CELL_HEADER;
		}
		
		/**
		 * Same walk as getItemViewType, except a section also owns its header (pos <= size), so a
		 * header reports which section it heads. Positions beyond every section return 0, which
		 * matches no list type, and getView then labels the row unknown.
		 */
		public int getItemListType(int pos) {
			int bigCellType = getBigCellType();
			if (0 == pos && bigCellType >= 0) {
				// big cell
				return bigCellType;
			} else {
				// skip big cell
				if (bigCellType >= 0) {
					pos--;
				}

				if (isShowPendingList()) {
					if (pos <= mUploadPendingList.size()) {
						return LIST_TYPE_PENDING;
					} else {
						pos -= (mUploadPendingList.size() + 1);
					}
				}

				if (isShowFailList()) {
					if (pos <= mUploadFailList.size()) {
						return LIST_TYPE_FAIL;
					} else {
						pos -= (mUploadFailList.size() + 1);
					}
				}

				if (isShowRecentList()) {
					if (pos <= mUploadRecentList.size()) {
						return LIST_TYPE_RECENT;
					} else {
						pos -= (mUploadRecentList.size() + 1);
					}
				}
			}
			
			Log.e(TAG, "getItemListType error; expected pos; pos=" + pos);
			
			return UPLOAD_CELL_HEADER;
		}

		/**
		 * Example: a status cell, 2 pending, 1 failed and 3 recent items give 1 + 3 + 2 + 4 = 10
		 * rows.
		 */
		@Override
		public int getCount() {
			int count = 0;
			if (hasBigCell()) {
				count += 1;
			}

			if (isShowPendingList()) {
				count += (1 + mUploadPendingList.size());
			}

			if (isShowFailList()) {
				count += (1 + mUploadFailList.size());
			}

			if (isShowRecentList()) {
				count += (1 + mUploadRecentList.size());
			}

			return count;
		}

		private boolean isShowPendingList() {
			return mUploadPendingList.size() > 0;
		}

		private boolean isShowFailList() {
			return mUploadFailList.size() > 0;
		}

		/**
		 * With camera upload on, the recent section shows even when empty, as a lone header.
		 */
		private boolean isShowRecentList() {
			return mUploadRecentList.size() > 0 || mIsCameraUploadOn;
		}
		
		private boolean isUploading() {
			return null != mUploadingObj;
		}

		/**
		 * Subtracts the status cell and the pending and failed sections, plus one for the recent
		 * header. The index is negative for every row above the recent section's first detail row,
		 * so only recent detail rows return an object.
		 */
		@Override
		public Object getItem(int pos) {
			if (getItemViewType(pos) == UPLOAD_CELL_DETAIL) {
				// the last -1 is the recent list header
				int index = pos - (isShowPendingList() ? (1 + mUploadPendingList.size()) : 0)
						- (isShowFailList() ? (1 + mUploadFailList.size()) : 0) - (hasBigCell() ? 1 : 0) - 1;
				if (index >= 0)
					return mUploadRecentList.get(index);
			}
			return null;
		}

		/**
		 * Turns an adapter position into an index within its own section; non-detail rows return
		 * 0. Example: with a status cell, 2 pending and 1 failed item, position 5 gives 5 - 1 - 1
		 * = 3, minus 3 for the pending block leaves 0 in the failed list, and position 7 gives 0
		 * in the recent list.
		 */
		public int getListIndex(int pos) {
			int index = 0;

			if (getItemViewType(pos) == UPLOAD_CELL_DETAIL) {
				index = pos - 1;

				if (hasBigCell()) {
					index--;
				}

				if (mUploadPendingList.size() > 0) {
					if (index < mUploadPendingList.size()) {
						return index;
					} else {
						index -= (mUploadPendingList.size() + 1);
					}
				}

				if (mUploadFailList.size() > 0) {
					if (index < mUploadFailList.size()) {
						return index;
					} else {
						index -= (mUploadFailList.size() + 1);
					}
				}
			}

			return index;
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Classifies detail rows by position alone: 2 for pending, 1 for failed, 8 for recent;
		 * other rows return 0. Example: with a status cell, 2 pending and 1 failed item, position
		 * 3 is below 3 + 1 and gives 2, position 5 is below 3 + 2 + 1 and gives 1, and position 7
		 * gives 8.
		 */
		public int getItemUploadStatus(int pos) {
			int status = 0;
			if (getItemViewType(pos) == UPLOAD_CELL_DETAIL) {
				int prog = 0;
				int error = 0;
				int offset = 0;

				if (mUploadPendingList.size() > 0) {
					prog = 1 + mUploadPendingList.size();
				}
				if (mUploadFailList.size() > 0) {
					error = 1 + mUploadFailList.size();
				}

				if (hasBigCell()) {
					offset++;
				}

				if (pos < prog + offset) {
					status = 2;
				} else if (pos < prog + error + offset) {
					status = 1;
				} else {
					status = 8;
				}
			}
			return status;
		}

		/**
		 * Moves every failed item to pending at once so the list shows them as waiting. A separate
		 * list goes to a background thread that calls RetryUpload per id, so those calls stay off
		 * the calling thread.
		 */
		private void retryAllFiles() {
			Log.d(TAG, "RetryAllFiles; ");

			ArrayList<UploadObject> retry_list = new ArrayList<UploadObject>();

			mUploadPendingList.addAll(mUploadFailList);

			retry_list.addAll(mUploadFailList);
			mUploadFailList.clear();

			notifyDataSetChanged();

			new Thread(new RetryRunnable(retry_list)).start();
		}

		/**
		 * Moves only the failed items whose ids are selected. The iterator's remove keeps the loop
		 * valid while the list shrinks; retries then run on a background thread as in
		 * retryAllFiles.
		 */
		public void retryFromList(ArrayList<Integer> retryUploadIdList) {
			if (retryUploadIdList.size() > 0) {
				ArrayList<UploadObject> retryList = new ArrayList<UploadObject>();

				Iterator<UploadObject> itr = mUploadFailList.iterator();
				while (itr.hasNext()) {
					UploadObject uploadObj = itr.next();
					
					if (retryUploadIdList.contains(uploadObj.GetUploadId())) {
						retryList.add(uploadObj);
						mUploadPendingList.add(uploadObj);
						itr.remove();
					}
				}

				notifyDataSetChanged();
				new Thread(new RetryRunnable(retryList)).start();
			}
		}
		
		/**
		 * Moves the matching failed item to pending for display. RetryUpload runs on the calling
		 * thread whether or not the id was found in the list.
		 */
		public void retrySingleUpload(int uploadId, int nsId) {
			for (int i = 0; i < mUploadFailList.size(); i++) {
				if (mUploadFailList.get(i).GetUploadId() == uploadId) {
					UploadObject tmpUploadObj = mUploadFailList.remove(i);
					mUploadPendingList.add(tmpUploadObj);
					notifyDataSetChanged();
					break;
				}
			}

			mFunctionContainer.RetryUpload(uploadId);
		}

		/**
		 * Owns the list it is given, which is always a fresh list built by the caller, so clearing
		 * it after the loop leaves the adapter's lists untouched.
		 */
		private class RetryRunnable implements Runnable {
			private ArrayList<UploadObject> mTargetList;

			RetryRunnable(ArrayList<UploadObject> target_list) {
				mTargetList = target_list;
			}

			public void run() {
				for (int i = 0; i < mTargetList.size(); i++) {
					mFunctionContainer.RetryUpload(mTargetList.get(i).GetUploadId());
				}
				mTargetList.clear();
				mTargetList = null;
			}
		}

		/**
		 * Removes each selected pending item and calls CancelUpload for it on the calling thread.
		 * The iterator's remove keeps the loop valid; an empty selection skips the redraw too.
		 */
		public void cancelFromList(ArrayList<Integer> input_list) {
			if (input_list.size() > 0) {
				Iterator<UploadObject> itr = mUploadPendingList.iterator();
				while (itr.hasNext()) {
					UploadObject uploadObj = itr.next();
					
					if (input_list.contains(uploadObj.GetUploadId())) {
						itr.remove();
						mFunctionContainer.CancelUpload(uploadObj.GetUploadId(), uploadObj.GetNsId());
					}
				}

				notifyDataSetChanged();
			}
		}
		
		/**
		 * Drops the matching pending row, if any. CancelUpload runs either way, with the ids the
		 * quick action stored.
		 */
		public void cancelSingleUpload(int uploadId, int nsId) {
			for (int i = 0; i < mUploadPendingList.size(); i++) {
				if (mUploadPendingList.get(i).GetUploadId() == uploadId) {
					mUploadPendingList.remove(i);
					notifyDataSetChanged();
					break;
				}
			}

			mFunctionContainer.CancelUpload(uploadId, nsId);
		}

		/**
		 * Off the main thread it reposts itself to the UI thread and does all the work there.
		 */
		public void notifyDataSetChanged() {
			// views may only be touched on the main thread
			if (null != Looper.myLooper() && Looper.myLooper() == Looper.getMainLooper()) {
				int itemCount = getCount();
				
				// With zero rows the list is hidden and the empty view shown in its place.
				if (itemCount == 0) {
					mLvUpload.setVisibility(View.GONE);
					showEmptyView();
				} else {
					hideEmptyView();
					mLvUpload.setVisibility(View.VISIBLE);
				}
				
				// The button bar shows when camera upload is on or when there is no status cell;
				// otherwise the status cell hides it.
				if (mIsCameraUploadOn || !hasBigCell()) {
					lv_button_bar.setVisibility(View.VISIBLE);
				} else {
					lv_button_bar.setVisibility(View.GONE);
				}
				
				super.notifyDataSetChanged();
			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
			}

		}

		@Override
		public View getView(final int pos, View view, ViewGroup parent) {
			// Closes any open quick action popup on every bind, so a popup never stays anchored to
			// a row that has just been rebound.
			QuickAction.dismiss();

			// The list hands back only recycled views of the same type, so each holder cast below
			// matches the layout inflated for that type.
			final int viewType = getItemViewType(pos);
			if (view == null) {
				switch (viewType) {
				case UPLOAD_CELL_HEADER:
					view = mInflater.inflate(R.layout.upload_header_cell, null);
					Header_Viewholder header_tag = new Header_Viewholder();
					header_tag.headerName = (TextView) view.findViewById(R.id.tv_header);
					view.setTag(header_tag);
					break;
				case UPLOAD_CELL_DETAIL:
					view = mInflater.inflate(R.layout.file_list_item, null);
					Detail_Viewholder detail_tag = new Detail_Viewholder();
					detail_tag.fileSelect = (CheckBox) view.findViewById(R.id.fileSelect);
					detail_tag.fileIcon = (ImageView) view.findViewById(R.id.fileicon);
					detail_tag.fileName = (TextView) view.findViewById(R.id.filename);
					detail_tag.fileInfo = (TextView) view.findViewById(R.id.fileinfo);
					detail_tag.btnMore = (ImageView) view.findViewById(R.id.btn_more);
					detail_tag.fileOverlay = (ImageView) view.findViewById(R.id.overlay_fav);
					view.setTag(detail_tag);
					break;
				case UPLOAD_CELL_UPLOADING:
					view = mInflater.inflate(R.layout.upload_uploading_cell, null);
					Uploading_Viewholder uploading_tag = new Uploading_Viewholder();
					uploading_tag.fileIcon = (ImageView) view.findViewById(R.id.iv_fileicon);
					uploading_tag.fileName = (TextView) view.findViewById(R.id.tv_filename);
					uploading_tag.progressBar = (ProgressBar) view.findViewById(R.id.pb_fileprogress);
					uploading_tag.btnCancel = (Button) view.findViewById(R.id.btn_cancel);
					view.setTag(uploading_tag);
					break;
				case UPLOAD_CELL_CAMERA:
				case UPLOAD_CELL_FULL:
					view = mInflater.inflate(R.layout.upload_camera_upload_cell, null);
					Camera_Viewholder camera_tag = new Camera_Viewholder();
					camera_tag.background = (LinearLayout) view.findViewById(R.id.linearLayout1);
					camera_tag.title = (TextView) view.findViewById(R.id.textView1);
					camera_tag.description = (TextView) view.findViewById(R.id.textView2);
					camera_tag.progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
					camera_tag.progressSpinner = (ProgressBar) view.findViewById(R.id.progressBar2);
					camera_tag.button = (Button) view.findViewById(R.id.button1);
					
					// the button id carries the current action, set in updateCameraCell
					camera_tag.button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							switch (view.getId()) {
							case R.drawable.btn_cancel:
								mCameraUploadManager.userCancel();
								mUploadAdapter.notifyDataSetChanged();
								break;
								
							case R.drawable.btn_restart:
								mCameraUploadManager.userRestart();
								mUploadAdapter.notifyDataSetChanged();
								break;
								
							case R.drawable.btn_retry:
								mCameraUploadManager.userRetry();
								mUploadAdapter.notifyDataSetChanged();
								break;
		
							case R.drawable.btn_upgrade2:
								mFunctionContainer.SendPixel(this, null, 602);
								Intent url_screen = new Intent(getBaseContext(), UrlActivity.class);
								url_screen.putExtra("url", mFunctionContainer.GetPaymentURL());
								url_screen.putExtra("MCJs", true);
								startActivity(url_screen);
								break;	
								
							default:
								Log.e(TAG, "onClick; clicked unknown button; viewId=" + view.getId());
								break;
							}
						}

						public void TaskComplete(int returnCode, int taskType, Object obj) {							
						}
					});
					
					view.setTag(camera_tag);
					break;
				case UPLOAD_CELL_ERROR:
					// Uses the success layout with its own holder; its background is set on every
					// bind in the second switch.
					view = mInflater.inflate(R.layout.upload_success_cell, null);
					Success_Viewholder failure_tag = new Success_Viewholder();
					failure_tag.background = (ImageView) view.findViewById(R.id.imageView1);
					failure_tag.btnLeft = (Button) view.findViewById(R.id.btn_photosVideos);
					failure_tag.btnRight = (Button) view.findViewById(R.id.btn_others);
					view.setTag(failure_tag);
					break;
				case UPLOAD_CELL_SUCCESS:
					view = mInflater.inflate(R.layout.upload_success_cell, null);
					Success_Viewholder success_tag = new Success_Viewholder();
					success_tag.background = (ImageView) view.findViewById(R.id.imageView1);
					success_tag.btnLeft = (Button) view.findViewById(R.id.btn_photosVideos);
					success_tag.btnRight = (Button) view.findViewById(R.id.btn_others);

					// Set once at inflation, because success cells always show this same image.
					McCommon.setImageViewBitmapWithDynamicSampleSize(UploadActivity.this.mContext, success_tag.background, 
							R.drawable.upload_success_bg_b);

					view.setTag(success_tag);
					break;
				}

			} else {
				// clean up image drawing
				view.destroyDrawingCache();
			}

			switch (viewType) {
			case UPLOAD_CELL_HEADER: {
				Header_Viewholder header_holder = (Header_Viewholder) view.getTag();

				// The header text comes from the section that owns this row.
				int listType = getItemListType(pos);
				if (listType == LIST_TYPE_PENDING) {
					header_holder.headerName.setText("Waiting to Upload");
				} else if (listType == LIST_TYPE_FAIL) {
					header_holder.headerName.setText("Failed");
				} else if (listType == LIST_TYPE_RECENT) {
					header_holder.headerName.setText("Recent");
				} else {
					header_holder.headerName.setText("unknown");
				}
				break;
			}
			case UPLOAD_CELL_DETAIL: {
				final Detail_Viewholder detail_holder = (Detail_Viewholder) view.getTag();
				
				// Hidden by default on each bind because a recycled row may come from multi-select
				// mode.
				detail_holder.fileSelect.setVisibility(View.GONE);
				
				int listType = getItemListType(pos);
				int listIndex = getListIndex(pos);
				if (listType == LIST_TYPE_PENDING) {
					detail_holder.fileName.setText(mUploadPendingList.get(listIndex).GetName());
					detail_holder.fileOverlay.setVisibility(View.GONE);
					detail_holder.btnMore.setVisibility(View.VISIBLE);

					
					// Ids are copied into finals so the listeners keep this row's item even after
					// the lists change.
					final int tmp_upload_id = mUploadPendingList.get(listIndex).GetUploadId();
					final int tmp_ns_id = mUploadPendingList.get(listIndex).GetNsId();
					detail_holder.btnMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selected_uploadId = tmp_upload_id;
							selected_nsId = tmp_ns_id;
							cancelQA.show(v);
						}
					});
					detail_holder.btnMore.setTag(mUploadPendingList.get(listIndex).GetUploadId());
					
					detail_holder.fileIcon.setImageResource(McCommon.getFileTypeIcon(mContext, mUploadPendingList.get(listIndex).GetName()));
					detail_holder.fileInfo.setText(McCommon.getFormattedFileSize(mUploadPendingList.get(listIndex).GetSize()));

					if (mMultiSelectMode) {
						detail_holder.btnMore.setVisibility(View.GONE);
						detail_holder.fileSelect.setVisibility(View.VISIBLE);
						
						// The checkbox state is restored from the selection list because a
						// recycled checkbox keeps its old state.
						if (list_cancel.contains(tmp_upload_id)) {
							detail_holder.fileSelect.setChecked(true);
						} else {
							detail_holder.fileSelect.setChecked(false);
						}

						// A click listener, not a checked-change listener, so the setChecked calls
						// above never feed back into the selection.
						detail_holder.fileSelect.setOnClickListener(new View.OnClickListener() {
							public void onClick(View arg0) {
								if (detail_holder.fileSelect.isChecked()) {
									if (!list_cancel.contains(tmp_upload_id)) {
										list_cancel.add(tmp_upload_id);
									}
								} else {
									if (list_cancel.contains(tmp_upload_id)) {
										// The cast selects remove(Object); without it remove(int)
										// would treat the id as a list position.
										list_cancel.remove((Integer) tmp_upload_id); 
									}
								}
							}
						});
					}
				} else if (listType == LIST_TYPE_FAIL) {
					detail_holder.fileName.setText(mUploadFailList.get(listIndex).GetName());
					detail_holder.fileOverlay.setVisibility(View.VISIBLE);
					detail_holder.fileOverlay.setImageResource(R.drawable.icon_overlay_error);
					detail_holder.btnMore.setVisibility(View.VISIBLE);
					
					final int tmp_upload_id = mUploadFailList.get(listIndex).GetUploadId();
					final int tmp_ns_id = mUploadFailList.get(listIndex).GetNsId();					
					detail_holder.btnMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selected_uploadId = tmp_upload_id;
							selected_nsId = tmp_ns_id;
							retryQA.show(v);
						}
					});

					detail_holder.fileIcon.setImageResource(McCommon.getFileTypeIcon(mContext, mUploadFailList.get(listIndex).GetName()));
					detail_holder.fileInfo.setText("Fail to Upload");

					// Same selection handling as the pending rows, but it feeds list_retry.
					if (mMultiSelectMode) {
						detail_holder.btnMore.setVisibility(View.GONE);
						detail_holder.fileSelect.setVisibility(View.VISIBLE);
						
						if (list_retry.contains(tmp_upload_id)) {
							detail_holder.fileSelect.setChecked(true);
						} else {
							detail_holder.fileSelect.setChecked(false);
						}

						detail_holder.fileSelect.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (detail_holder.fileSelect.isChecked()) {
									if (!list_retry.contains(tmp_upload_id)) {
										list_retry.add(tmp_upload_id);
									}
								} else {
									if (list_retry.contains(tmp_upload_id)) {
										list_retry.remove((Integer) tmp_upload_id); 
									}
								}
							}
						});
					}
				} else if (listType == LIST_TYPE_RECENT) {
					detail_holder.fileName.setText(mUploadRecentList.get(listIndex).GetName());
					detail_holder.fileOverlay.setVisibility(View.GONE);
					detail_holder.btnMore.setVisibility(View.GONE);
					
					detail_holder.fileIcon.setImageResource(McCommon.getFileTypeIcon(mContext,
							mUploadRecentList.get(listIndex).GetName()));
					// Shows the formatted size followed by the uploaded time.
					detail_holder.fileInfo.setText(McCommon.getFormattedFileSize(mUploadRecentList
							.get(listIndex).GetSize())
							+ ", "
							+ mUploadRecentList.get(listIndex).GetUploadedTime());
				} else {
					Log.e(TAG, "getview error; listType=" + listType);
				}
				break;
			}
			case UPLOAD_CELL_CAMERA:
				updateCameraCell(view);
				
				break;
			case UPLOAD_CELL_FULL: {
				// Shares the camera cell's holder but shows a fixed full-storage state, with no
				// progress and an upgrade button.
				Camera_Viewholder holder = (Camera_Viewholder) view.getTag();
				holder.progressBar.setVisibility(View.GONE);
				holder.progressSpinner.setVisibility(View.GONE);
				holder.background.setBackgroundResource(R.drawable.camera_bg_full);
				holder.title.setText(R.string.camera_upload_full_title);
				holder.description.setText(R.string.camera_upload_full_text);
				holder.button.setBackgroundResource(R.drawable.btn_upgrade2);
				// The id records the action for the shared button listener, which opens the
				// payment page for this id.
				holder.button.setId(R.drawable.btn_upgrade2);
				
				break;
			}
			case UPLOAD_CELL_UPLOADING:
				final Uploading_Viewholder uploading_holder = (Uploading_Viewholder) view.getTag();

				if (null != mUploadingObj) {
					uploading_holder.fileIcon.setImageResource(McCommon.getFileTypeIcon(mContext,
							mUploadingObj.GetName(), true));
					uploading_holder.fileName.setText(mUploadingObj.GetName());
					uploading_holder.btnCancel.setEnabled(true);

					// Binding the bar here lets the runner know which bar to update.
					target_progress_bar = uploading_holder.progressBar;
					// Set at once so the bar does not stay blank until the runner's next tick.
					target_progress_bar.setProgress((int) mFunctionContainer.UploadGetProgress());
					
					// wake up the progress bar runner if it is waiting for a progress bar
					if (progress_bar_waiting) {
						synchronized (mProgressBarRunnder) {
							progress_bar_waiting = false;
							mProgressBarRunnder.notify();
						}
					}

					final int tmp_uploadId = mUploadingObj.GetUploadId();
					final int tmp_nsId = mUploadingObj.GetNsId();
					uploading_holder.btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
	                      // Cancel followed by a full reload rebuilds every list from the queries.
	                      mFunctionContainer.CancelUpload(tmp_uploadId, tmp_nsId);
	                      refreshData();
						}
					});
				} else {
					// With no upload left, the bar shows full and cancel is disabled and detached.
					uploading_holder.progressBar.setProgress(100);
					uploading_holder.btnCancel.setOnClickListener(null);
					uploading_holder.btnCancel.setEnabled(false);
				}

				break;
			case UPLOAD_CELL_ERROR:
				final Success_Viewholder failure_holder = (Success_Viewholder) view.getTag();

				McCommon.setImageViewBitmapWithDynamicSampleSize(UploadActivity.this.mContext, 
						failure_holder.background, R.drawable.upload_fail_bg_b);

				failure_holder.btnLeft.setText("Retry Failed Files");
				failure_holder.btnRight.setText("Upload Another File");

				// The default pair retries all failed files or swaps itself for the upload
				// buttons. The flag keeps the swapped pair across rebinds until a new failure
				// resets it.
				if (mUiUploadErrorDefaultBtn) {
					failure_holder.btnLeft.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							retryAllFiles();
						}
					});

					failure_holder.btnRight.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Swaps text and listeners on this holder directly, so the change
							// shows without a rebind.
							mUiUploadErrorDefaultBtn = false;
							failure_holder.btnLeft.setText("Photos or Video");
							failure_holder.btnRight.setText("Other Files");

							failure_holder.btnLeft.setOnClickListener(listenerSelectPhoto);
							failure_holder.btnRight.setOnClickListener(listenerSelectOthers);
						}
					});
				} else {
					failure_holder.btnLeft.setText("Photos or Video");
					failure_holder.btnRight.setText("Other Files");

					failure_holder.btnLeft.setOnClickListener(listenerSelectPhoto);
					failure_holder.btnRight.setOnClickListener(listenerSelectOthers);
				}
				break;
			case UPLOAD_CELL_SUCCESS:
				Success_Viewholder success_holder = (Success_Viewholder) view.getTag();

				success_holder.btnLeft.setOnClickListener(listenerSelectPhoto);
				success_holder.btnRight.setOnClickListener(listenerSelectOthers);
				break;
			}

			return view;
		}
		
		/**
		 * Remembers the cell for notifyCameraUploadDataSetChanged, then maps the manager's status
		 * to background, texts, progress and the button's action id.
		 */
		public void updateCameraCell(View cameraStatusCell) {
			mCameraStatusCellView = cameraStatusCell;
			
			int uploadStatus = mCameraUploadManager.getUploadStatus();
			int nImages = mCameraUploadManager.getNImages();
			int nUploaded = mCameraUploadManager.getNUploaded();
			int percentage = 0;
			
			if (nImages > 0) {
				// Division in double avoids integer truncation; for example 3 of 8 uploaded gives
				// 37.5, rounded to 38. With no images the value stays 0, so nothing is divided by
				// zero.
				percentage = (int) Math.round((nUploaded / (double)nImages) * 100);
			}

			Log.i(TAG, "updateCameraCell; uploadStatus=" + uploadStatus + ", nImages=" + nImages + ", nUploaded=" + nUploaded);

			// When the manager asks for a delay, the cell shows the indexing state for now, and a
			// full redraw is posted 1500 ms later to pick up the real status.
			if (mCameraUploadManager.isDelayUiUpdate() && uploadStatus != CameraUploadManager.UPLOAD_STATUS_INDEXING) {
				Log.i(TAG, "notifyDataSetChanged delay");
				mHandler.postDelayed(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				}, 1500);
				
				uploadStatus = CameraUploadManager.UPLOAD_STATUS_INDEXING;
			}
			
			Log.d(TAG, "updateCameraCell; uploadStatus=" + uploadStatus);

			Camera_Viewholder camera_holder = (Camera_Viewholder) cameraStatusCell.getTag();
			// Resets the shared parts first because a recycled cell may still show the previous
			// status's spinner, bar or hidden button.
			camera_holder.progressSpinner.setVisibility(View.GONE);
			camera_holder.progressBar.setVisibility(View.GONE);
			camera_holder.button.setVisibility(View.VISIBLE);

			switch (uploadStatus) {
			case CameraUploadManager.UPLOAD_STATUS_INDEXING:
				camera_holder.progressSpinner.setVisibility(View.VISIBLE);
				camera_holder.background.setBackgroundResource(R.drawable.camera_bg_search);
				camera_holder.title.setText(R.string.camera_upload);
				camera_holder.description.setText(R.string.camera_upload_indexing);

				if (mCameraUploadManager.isPaused()) {
					camera_holder.button.setBackgroundResource(R.drawable.btn_restart);
					camera_holder.button.setId(R.drawable.btn_restart);
				} else {
					camera_holder.button.setBackgroundResource(R.drawable.btn_cancel);
					camera_holder.button.setId(R.drawable.btn_cancel);
				}
				break;
			case CameraUploadManager.UPLOAD_STATUS_UPLOADING:
				camera_holder.progressBar.setVisibility(View.VISIBLE);				
				camera_holder.background.setBackgroundResource(R.drawable.camera_bg_upload);
				camera_holder.title.setText(R.string.camera_upload_progress_title);

				// A single image gets the singular wording.
				if (nImages == 1) {
					camera_holder.description.setText(nUploaded + "/1 file" + " (" + percentage + "%) is uploaded");
				} else {
					camera_holder.description.setText(nUploaded + "/" + nImages + " files" + " (" + percentage + "%) are uploaded");
				}
				
				camera_holder.progressBar.setProgress(percentage);

				if (mCameraUploadManager.isPaused()) {
					camera_holder.button.setBackgroundResource(R.drawable.btn_restart);
					camera_holder.button.setId(R.drawable.btn_restart);
				} else {
					camera_holder.button.setBackgroundResource(R.drawable.btn_cancel);
					camera_holder.button.setId(R.drawable.btn_cancel);
				}
				break;
			case CameraUploadManager.UPLOAD_STATUS_FAIL:
				camera_holder.background.setBackgroundResource(R.drawable.camera_bg_fail);
				camera_holder.title.setText(R.string.camera_upload_fail_title);
				camera_holder.description.setText(R.string.camera_upload_fail_text);

				camera_holder.button.setBackgroundResource(R.drawable.btn_retry);
				camera_holder.button.setId(R.drawable.btn_retry);
				break;
			case CameraUploadManager.UPLOAD_STATUS_LOW_BATTERY:
				camera_holder.background.setBackgroundResource(R.drawable.camera_bg_fail);
				camera_holder.title.setText(R.string.camera_upload_low_battery_title);
				camera_holder.description.setText(R.string.camera_upload_low_battery_text);

				camera_holder.button.setVisibility(View.GONE);
				break;
			case CameraUploadManager.UPLOAD_STATUS_NO_NETWORK:
				camera_holder.background.setBackgroundResource(R.drawable.camera_bg_fail);
				camera_holder.title.setText(R.string.camera_upload_no_wifi_title);
				camera_holder.description.setText(R.string.camera_upload_no_wifi_text);

				camera_holder.button.setBackgroundResource(R.drawable.btn_retry);
				camera_holder.button.setId(R.drawable.btn_retry);
				// The retry id is set but the button stays hidden in this state.
				camera_holder.button.setVisibility(View.GONE);
				break;
			case CameraUploadManager.UPLOAD_STATUS_EXCEED_STORAGE:
				camera_holder.background.setBackgroundResource(R.drawable.camera_bg_full);
				camera_holder.title.setText(R.string.camera_upload_full_title);
				camera_holder.description.setText(R.string.camera_upload_full_text);

				camera_holder.button.setBackgroundResource(R.drawable.btn_upgrade2);
				camera_holder.button.setId(R.drawable.btn_upgrade2);
				break;
			case CameraUploadManager.UPLOAD_STATUS_DONE:
				camera_holder.background.setBackgroundResource(R.drawable.camera_bg_success);
				camera_holder.title.setText(R.string.camera_upload_success_title);
				camera_holder.description.setText(R.string.camera_upload_success_text);
				camera_holder.button.setVisibility(View.GONE);
				break;
			default:
				Log.e(TAG, "onProgressUpdate; UPLOAD_STATUS_OFF or unexpected status");
				break;
			}
		}
		
		/**
		 * Posts each state change to the UI thread, so this callback touches the lists and views
		 * only there. The method lock covers only the posting.
		 */
		public UploadInterfaceCallBack mUploadInterfaceCallback = new UploadInterfaceCallBack() {
			@Override
			public synchronized void OnTaskStateChanged(final int uploadState, final String[] targetFile) {
				runOnUiThread(new Runnable() {
					public void run() {
						UploadObject tmpUploadObj = new UploadObject(targetFile);
						Log.i(TAG, "OnTaskStateChanged; name=" + tmpUploadObj.GetName() + ", uploadState=" + uploadState);

						switch (uploadState) {
						// In state 16 storage is marked full before the failure handling below.
						case 16:
							mMainObj.setStorageFullDetected(true);
							// falls through: storage full is also a failure
						case 1:
							mUploadingObj = null;
							target_progress_bar = null;

							mUploadFailList.add(tmpUploadObj);
							mUiUploadErrorDefaultBtn = true;
							break;

						case 2:
							// State 2 drops fail list entries with the same upload id, then queues
							// the object as pending.
							for (int i = 0; i < mUploadFailList.size(); i++) {
								if (mUploadFailList.get(i).GetUploadId() == tmpUploadObj.GetUploadId()) {
									mUploadFailList.remove(i);
								}
							}
							mUploadPendingList.add(tmpUploadObj);
							break;

						case 4:
							// State 4 makes this the uploading object. Its id leaves the cancel
							// selection and its row leaves the pending list, since it is no longer
							// waiting.
							int tmp_cancel_index = list_cancel.indexOf(tmpUploadObj.GetUploadId());
							if (tmp_cancel_index >= 0) {
								list_cancel.remove(tmp_cancel_index);
							}

							for (int i = 0; i < mUploadPendingList.size(); i++) {
								if (mUploadPendingList.get(i).GetUploadId() == tmpUploadObj.GetUploadId()) {
									mUploadPendingList.remove(i);
								}
							}

							mUploadingObj = tmpUploadObj;

							// if all upload complete
							if (mUploadFailList.size() == 0 && mUploadPendingList.size() == 0) {
								// With nothing pending or failed, onPrepareOptionsMenu would offer
								// only settings, so an open menu is closed.
								closeOptionsMenu();
							}
							break;

						case 8:
							mUploadingObj = null;
							target_progress_bar = null;

							// Completed uploads are inserted at index 0, so the recent section
							// lists the newest first.
							mUploadRecentList.add(0, tmpUploadObj);

							if (mUploadFailList.size() > 0) {
								mUiUploadErrorDefaultBtn = true;
							}

							// if all upload complete
							if (mUploadFailList.size() == 0 && mUploadPendingList.size() == 0) {
								closeOptionsMenu();
							}
							break;
						}
						
						// One redraw after every state, including states the switch ignores.
						notifyDataSetChanged();
					}}
				);
			}
		};

		/**
		 * Holds the runner's lock for a whole pass. A pass either posts the current progress or
		 * waits for getView's notify, then sleeps one second, so updates arrive about once a
		 * second.
		 */
		private class ProgressBarRunner implements Runnable {
			public void run() {
				while (isProgressBarRunnderThreadRunning) {
					synchronized (mProgressBarRunnder) {
						// Raised before the check, so a bar bound after the check still sees it and notifies.
						progress_bar_waiting = true;
						// check progress bar has to update
						if (null != target_progress_bar && isUploading()) {
							progress_bar_waiting = false;
							// Progress is read on this thread; only setProgress runs on the UI
							// thread, which checks again for null because onPause or an ended
							// upload may have cleared the bar meanwhile.
							final double progress = mFunctionContainer.UploadGetProgress();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (null != target_progress_bar) {
										target_progress_bar.setProgress((int) progress);	
									}
								}
							});
						} else {
							// wait releases the lock until getView binds a bar and notifies, or
							// until stopProgressBarRunner interrupts.
							try {
								wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		/**
		 * Holders cache a row's child views in the row's tag, so rebinding a recycled row skips
		 * findViewById.
		 */
		private class Header_Viewholder {
			public TextView headerName;
		}

		private class Detail_Viewholder {
			public CheckBox fileSelect;
			public ImageView fileIcon;
			public TextView fileName;
			public TextView fileInfo;
			public ImageView btnMore;
			public ImageView fileOverlay;
		}

		/**
		 * Public because updateCameraCell reads it from any cell passed in, including through
		 * notifyCameraUploadDataSetChanged.
		 */
		public class Camera_Viewholder {
			public LinearLayout background;
			public TextView title;
			public TextView description;
			public ProgressBar progressBar;
			public ProgressBar progressSpinner;
			public Button button;
		}

		private class Uploading_Viewholder {
			public ImageView fileIcon;
			public TextView fileName;
			public ProgressBar progressBar;
			public Button btnCancel;
		}

		private class Success_Viewholder {
			public ImageView background;
			public Button btnLeft;
			public Button btnRight;
		}
	}
}
