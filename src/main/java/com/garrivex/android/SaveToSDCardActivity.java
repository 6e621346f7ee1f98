/*
 * Lets the user browse storage folders and choose where a file named in the launching intent
 * should go. In copy mode it copies the source file into the chosen folder. Otherwise it only
 * returns the destination path to the caller as the "download_dest" extra with RESULT_OK. Both
 * routes ask before overwriting an existing file and finish the activity when done, while Cancel
 * finishes with no result set. The adapter's current directory is the shared state read by the
 * header, the download button and both export routes.
 */
package com.garrivex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class SaveToSDCardActivity extends McActivity {
	private static final String TAG = "SaveToSDCardActivity";
	
	private File mfileExportFile;
	private File mfileDescFilePath;
	private String mstrExportFilePath = "";
	private String mstrExportFileName = "";
	/**
	 * When false, the download button returns a path to the caller instead of copying anything.
	 */
	private boolean mIsCopyFile = true; // otherwise, only acquire the path
	/**
	 * Chooses which success and failure strings are shown, and whether a notification is posted
	 * after a successful copy.
	 */
	private boolean mIsImageFile = false; // exported file maybe an image file or not
	private LocalFileListAdapter localFileAdapter;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_to_sd_card);
        
        Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
        Button btn_download = (Button) findViewById(R.id.btn_download);
        final TextView tvHeader = (TextView) findViewById(R.id.header);
        ListView lv_local_list = (ListView) findViewById(R.id.listView1);
        localFileAdapter = new LocalFileListAdapter(mContext, mMainObj.getStoragePaths(), false);
        lv_local_list.setAdapter(localFileAdapter);
        tvHeader.setText(localFileAdapter.getCurrentDirName());
        
        // Without extras the defaults stay in place: empty path and name, copy mode, not an image.
        // The keys are read exactly as written, so the caller must send the same strings.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
        	mstrExportFilePath = extras.getString("EXPORT_FILE_PAHT");
        	mstrExportFileName = extras.getString("EXPORT_FILENAME");
        	mIsCopyFile = extras.getBoolean("isCopyFile", true);
        	mIsImageFile = extras.getBoolean("isImageFile", false);
        }
        
        btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
        
        btn_download.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
			
				// A null current directory means no folder has been chosen yet, and the toast then
				// blocks both export routes.
				if(localFileAdapter.getCurrentDir() == null) {
					Toast.makeText(mContext, R.string.save_sd_no_selected_folder, Toast.LENGTH_SHORT).show();
				}
				else if(mIsCopyFile)
					ExportFile();
				else
					ExportPath();
			}
		});
        
        lv_local_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				
				// Tapping an entry moves the adapter into it, so the header and list are refreshed
				// after updateDir changes what the adapter holds.
				File selectedFolder = (File)localFileAdapter.getItem(pos);
				localFileAdapter.updateDir(selectedFolder);
				tvHeader.setText(localFileAdapter.getCurrentDirName());
				localFileAdapter.notifyDataSetChanged();
				Log.v(TAG, "localFileAdapter.getCurrentDir()=" + localFileAdapter.getCurrentDir());

			}
		});

    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

	private void ExportFile() {
		// check if export file is exist
		mfileExportFile = new File(mstrExportFilePath);
		// The destination reuses the source's own name, so a source of /a/b/photo.jpg with a
		// current dir of /sdcard/Pictures gives /sdcard/Pictures/photo.jpg.
		mfileDescFilePath = new File(localFileAdapter.getCurrentDir() + "/"
				+ mfileExportFile.getName());
		if (mfileExportFile.exists()) {
			// The dialog can't be dismissed with Back. Overwrite copies the file and finishes,
			// while Cancel closes only the dialog, so the user can pick another folder.
			if (mfileDescFilePath.exists()) {
				new AlertDialog.Builder(SaveToSDCardActivity.this).setTitle(R.string.save_sd_overwrite_dlg_msg)
						.setMessage(mfileDescFilePath.getAbsolutePath() + " already exists.")
						.setCancelable(false)
						.setPositiveButton(R.string.alert_dialog_btn_overwrite,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										CopyFile(mfileExportFile,
												mfileDescFilePath);
										finish();
									}
								}).setNegativeButton(R.string.alert_dialog_btn_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								}).show();
			} else {
				CopyFile(mfileExportFile, mfileDescFilePath);
				finish();
			}
		} else {
			// A missing source is only logged, and the activity stays open.
			Log.e(TAG, "ExportFile; File not exist", true);
		}

	}
	
	private void ExportPath() {
		// Uses the name from the extras rather than a source file's name. No file is touched here,
		// and the existence check only decides whether to ask for confirmation.
		File descFile = new File(localFileAdapter.getCurrentDir() + "/"
				+ mstrExportFileName);
		
		if(descFile.exists()) {
			new AlertDialog.Builder(SaveToSDCardActivity.this)
					.setTitle(R.string.save_sd_overwrite_dlg_msg)
					.setMessage(localFileAdapter.getCurrentDir() + "/"
							+ mstrExportFileName + " already exists.")
					.setCancelable(false)
					.setPositiveButton(R.string.alert_dialog_btn_overwrite,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The caller receives the full destination path, built the
									// same way as in the no-conflict branch below.
									Intent result_intent = new Intent();
									result_intent.putExtra("download_dest",
											localFileAdapter.getCurrentDir()
													+ "/" + mstrExportFileName);
									setResult(RESULT_OK, result_intent);
									finish();
								}
							}).setNegativeButton(R.string.alert_dialog_btn_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).show();

		} else {
			Intent result_intent = new Intent();
			result_intent.putExtra("download_dest", localFileAdapter
					.getCurrentDir()
					+ "/" + mstrExportFileName);
			setResult(RESULT_OK, result_intent);
			finish();
		}
	}
	
	/**
	 * Delegates the copy to the external storage object using absolute paths, and its boolean
	 * result picks the toast.
	 */
	private void CopyFile(File src, File dest) {
		boolean bSuccess = mMainObj.getExternalStorageObj().CopyFile(src.getAbsolutePath(), dest.getAbsolutePath());
		if(bSuccess) {
			String msg;
			
			if(mIsImageFile) {
				msg = getString(R.string.save_sd_image_download_success_msg);
				// Image exports also post a notification with id 1 naming the exported file.
				GCMIntentService.generateNotification(mContext, 1, src.getName() + " is exported");
			}	
			else
				msg = getString(R.string.save_sd_download_success_msg);
			// The success toast appends the source's name and the failure toast the destination's.
			// Both show the same name, since the destination is built from the source's name.
			Toast.makeText(mContext, msg + src.getName(), Toast.LENGTH_SHORT).show();
		}
		else { 
			
			String msg;
			if(mIsImageFile)
				msg = getString(R.string.save_sd_image_download_fail_msg);
			else
				msg = getString(R.string.save_sd_download_fail_msg);
			Toast.makeText(mContext, msg + dest.getName(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Supplies this activity's log tag through the McActivity override.
	 */
	@Override
	protected String getTag() {
		return TAG;
	}
}
