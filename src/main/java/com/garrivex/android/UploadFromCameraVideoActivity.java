/*
 * Runs a one-shot camera or video capture, then lets the user pick a server folder and queues the
 * captured file for upload. The action type from the launching intent picks the mode. onCreate
 * clears mIsStartedCaptureApp for the two capture modes, so the next onResume launches the capture
 * app exactly once. The flag and the file path are saved across recreation, so returning from the
 * camera does not launch it again. An image goes to a file path chosen before launch, while a
 * video's path is read from the result intent in onActivityResult; the set-directory button hands
 * that path and the browsed folder to mFunctionContainer.AddUploadFiles and closes.
 */
package com.garrivex.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadFromCameraVideoActivity extends McActivity {
	private final static String TAG = "UploadFromCameraVideoActivity";

	/**
	 * Request codes that pair each startActivityForResult call with its branch in
	 * onActivityResult.
	 */
	private static final int ARC_CAPTURE_IMAGE = 1001;
	private static final int ARC_CAPTURE_VIDEO = 1002;

	public static final String EXTRA_NAME_ACTION_TYPE = "actionType";
	
	/**
	 * Values for EXTRA_NAME_ACTION_TYPE; a missing extra defaults to ACTION_TYPE_UPLOAD, in which
	 * no capture app is launched.
	 */
	public static final int ACTION_TYPE_CAPTURE_IMAGE = 1;
	public static final int ACTION_TYPE_CAPTURE_VIDEO = 2;
	public static final int ACTION_TYPE_UPLOAD = 3;
	
	private int mActionType;
	/**
	 * For images this is the file Uri handed to the camera, and mUploadFilePath is its path; for
	 * video the path comes from the result; both stay null until one of those sets them.
	 */
	private Uri mUploadFileUri;
	private String mUploadFilePath;
	private UploadServerListAdapter ser_adapter;

	private TextView tv_cur_dir;
	private String server_path;
	private int server_nsid;
	
	/**
	 * True once a capture app has been launched, or when none should be; onResume checks it so
	 * capture starts at most once, and through the saved state not again after recreation.
	 */
	private boolean mIsStartedCaptureApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "create camcera");
		setContentView(R.layout.upload_server_loc_dialog);

		mActionType = getIntent().getIntExtra(EXTRA_NAME_ACTION_TYPE, ACTION_TYPE_UPLOAD);
		
		// Both capture modes start with the flag cleared so onResume launches the capture; every
		// other value, including the default, sets it and blocks launching.
		if (mActionType == ACTION_TYPE_CAPTURE_IMAGE) {
			mIsStartedCaptureApp = false;
		}
		else if (mActionType == ACTION_TYPE_CAPTURE_VIDEO) {
			mIsStartedCaptureApp = false;
		}
		else {
			mIsStartedCaptureApp = true;
		}
		
		Log.d(TAG, "mActionType=" + mActionType + ", mIsStartedCaptureApp=" + mIsStartedCaptureApp);
		
		Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
		Button btn_set_dir = (Button) findViewById(R.id.btn_set_dir);
		ListView list_server = (ListView) findViewById(R.id.listView1);
		tv_cur_dir = (TextView) findViewById(R.id.tv_cur_dir);
		ImageButton dialog_btn_new_folder = (ImageButton) findViewById(R.id.btn_new_folder);

		btn_set_dir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The folder currently shown in the list is the upload target, read at click time
				// so any navigation after capture is reflected.
				server_path = ser_adapter.GetCurDir();
				server_nsid = ser_adapter.GetCurDirNsid();
				Log.d(TAG, "target:" + mUploadFilePath);
				// AddUploadFiles takes an array of local paths, so the single captured file is
				// wrapped in a one-element array.
				String[] tmp_new_string = new String[] { mUploadFilePath };

				Log.d(TAG, "setOnClickListener; AddUploadFiles; mUploadFilePath=" + mUploadFilePath +
						", server_path=" + server_path + ", server_nsid=" + server_nsid);
				// No file when nothing was captured (plain upload mode, or a video result without data).
				if (mUploadFilePath == null) {
					Toast.makeText(mContext, R.string.error_operaion, Toast.LENGTH_SHORT).show();
				}
				else {
					mFunctionContainer.AddUploadFiles(tmp_new_string, server_path,
							server_nsid);
				}
				// Closes in both branches, so a failed attempt does not leave the folder picker
				// open.
				finish();
			}
		}); /* set_dir */

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ser_adapter = new UploadServerListAdapter(this, mFunctionContainer);
		list_server.setAdapter(ser_adapter);
		list_server
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Each list item is a String[] describing a folder; passing it to
						// RefreshData moves the adapter into that folder, after which the label
						// shows the new current folder name.
						String[] dest_path = (String[]) ser_adapter
								.getItem(position);
						ser_adapter.RefreshData(dest_path);
						tv_cur_dir.setText(ser_adapter.GetCurDirName());
					}
				});

		dialog_btn_new_folder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new folder is created inside whichever folder the adapter currently shows.
				ser_adapter.createNewFolder(ser_adapter.GetCurDirNsid(),
						ser_adapter.GetCurDir());
			}
		});
	} /* oncreate */
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onSaveInstanceState");
	    super.onSaveInstanceState(savedInstanceState);
	    
	    // Saved so a recreated activity still knows the output file and that capture was already
	    // launched; without the flag, onResume would start a second capture.
	    savedInstanceState.putParcelable("mUploadFileUri", mUploadFileUri);
	    savedInstanceState.putString("mUploadFilePath", mUploadFilePath);
	    savedInstanceState.putBoolean("mIsStartedCaptureApp", mIsStartedCaptureApp);	    
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "onRestoreInstanceState");
	    super.onRestoreInstanceState(savedInstanceState);	    

		// Android calls this after onStart and before onResume, so the restored flag is in place
		// before onResume checks it.
		mUploadFileUri = savedInstanceState.getParcelable("mUploadFileUri");
		mUploadFilePath = savedInstanceState.getString("mUploadFilePath");
		mIsStartedCaptureApp = savedInstanceState.getBoolean("mIsStartedCaptureApp");
	}
	
	private void StartCamera() {
		Log.d(TAG, "StartCamera");
		
		try {
			mIsStartedCaptureApp = true;
			
			Intent captureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			// media type 1 = image
			mUploadFileUri = getOutputMediaFileUri(1);
			// The path is fixed here, before capture, because the camera writes the image to this
			// Uri through EXTRA_OUTPUT; onActivityResult does not change it for images.
			mUploadFilePath = mUploadFileUri.getPath();

			// Snapshot of the target folder at launch; the set-directory click reads it again
			// before uploading.
			server_path = ser_adapter.GetCurDir();
			server_nsid = ser_adapter.GetCurDirNsid();

			Log.d(TAG, "StartCamera; mUploadFilePath=" + mUploadFilePath +
					", server_path=" + server_path + ", server_nsid=" + server_nsid);

			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUploadFileUri);

			super.tempDisablePasscode();
			startActivityForResult(captureIntent, ARC_CAPTURE_IMAGE);
		}
		catch (java.lang.NullPointerException e) {
			Log.e(TAG, "StartCamera; NullPointerException; getOutputMediaFileUri() is null; " + e.getMessage());
			Toast.makeText(mContext, R.string.error_operaion, Toast.LENGTH_SHORT).show();
			finish();
		}
		catch (Exception e) {
			Log.e(TAG, "StartCamera Exception; " + e.getMessage());
			Toast.makeText(mContext, R.string.error_operaion, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void StartVideo() {
		Log.d(TAG, "StartVideo");
		
		try {
			// No EXTRA_OUTPUT is set, so the capture app chooses where to save and the path is
			// taken from the result intent's data in onActivityResult.
			Intent captureIntent = new Intent(
					MediaStore.ACTION_VIDEO_CAPTURE);
	
			server_path = ser_adapter.GetCurDir();
			server_nsid = ser_adapter.GetCurDirNsid();
	
			super.tempDisablePasscode();
			startActivityForResult(captureIntent, ARC_CAPTURE_VIDEO);
		}
		catch (java.lang.NullPointerException e) {
			Log.e(TAG, "StartVideo; NullPointerException; getOutputMediaFileUri() is null; " + e.getMessage());
			Toast.makeText(mContext, R.string.error_operaion, Toast.LENGTH_SHORT).show();
			finish();
		}
		catch (Exception e) {
			Log.e(TAG, "StartVideo Exception; " + e.getMessage());
			Toast.makeText(mContext, R.string.error_operaion, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	private Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	// type: 1 = image, 2 = video
	private File getOutputMediaFile(int type) {

		// Stays null, and is returned as null, for a type other than 1 or 2.
		File mediaFile = null;
		// Captures go to a GarriVex folder under the public DCIM directory, created on first use.
		String StoragePath = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).toString()
				+ File.separator + "GarriVex";

		File mediaStorageDir = new File(StoragePath);

		// mkdirs also creates missing parent directories; if it fails, null is returned and the
		// caller's Uri conversion fails.
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.e(TAG, "failed to create directory");
				return null;
			}
		}

		// The timestamp has one-second resolution, so names follow IMG_yyyyMMdd_HHmmss.jpg, and
		// two captures in the same second get the same name.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		if (type == 1) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else if (type == 2) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + timeStamp + ".3gp");
		}
		return mediaFile;

	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Launches the capture for mActionType the first time the activity resumes; setting the
		// flag first stops later resumes, such as the return from the capture app, from launching
		// again.
		if (mIsStartedCaptureApp == false) {
			mIsStartedCaptureApp = true;			
			
			if (mActionType == ACTION_TYPE_CAPTURE_IMAGE) {
				StartCamera();
			}
			else if (mActionType == ACTION_TYPE_CAPTURE_VIDEO) {
				StartVideo();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		Log.d(TAG, "onActivityResult; requestCode=" + requestCode + ", resultCode=" + resultCode);

		try {

			if (requestCode == ARC_CAPTURE_IMAGE) {
				if (resultCode == RESULT_OK) {
					// The result intent's data is only resolved and logged; the file to upload is
					// the one already held in mUploadFilePath.
					if (intent != null) {
						Uri uri = intent.getData();
						
						String outputFilePath = McCommon.getRealPathFromURI(mContext, uri);
						Log.d(TAG, "onActivityResult; outputFilePath=" + outputFilePath);
					}
					else {
						Log.w(TAG, "onActivityResult; intent is null");
					}
		
					// Asks the media scanner to scan the external storage root so the new file
					// shows up in media listings; on success the activity stays open for the user
					// to pick a folder.
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
							+ Environment.getExternalStorageDirectory())));
				}
				else {
					Log.d(TAG, "onActivityResult ARC_CAPTURE_IMAGE fail; resultCode=" + resultCode);
					// A cancelled or failed capture closes the activity without uploading.
					finish();
				}
			}
			else if (requestCode == ARC_CAPTURE_VIDEO) {
				if (resultCode == RESULT_OK) {
					if (intent == null) {
						Log.e(TAG, "onActivityResult; intent is null, cannot get video path");
					}
					else {
						Uri uri = intent.getData();
						
						// getRealPathFromURI turns the returned Uri into a file path, which
						// becomes the upload source.
						String outputFilePath = McCommon.getRealPathFromURI(mContext, uri);
						Log.d(TAG, "onActivityResult; outputFilePath=" + outputFilePath);

						mUploadFilePath = outputFilePath;
						
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
								+ Environment.getExternalStorageDirectory())));
					}
				}
				else {
					Log.d(TAG, "onActivityResult ARC_CAPTURE_VIDEO fail; resultCode=" + resultCode);
					finish();
				}
			}
		} catch (Exception e) {
			// An exception is only logged; the activity stays open with whatever path was already
			// set.
			Log.e(TAG, "onActivityResult exception; " + e.getMessage());
		}
	}

	@Override
	protected String getTag() {
		return TAG;
	}
}
