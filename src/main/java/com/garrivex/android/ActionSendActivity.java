/*
 * Shows a full-screen dialog for picking a server directory, then uploads files handed over by a
 * send action. onCreate fetches the current McIntentAction and passes it this intent, then builds
 * the picker. Tapping a list item moves down a level, and back moves up. Both keep upload_dir and
 * upload_dir_nsid in step with the adapter. The Upload button does one of two things. Existing
 * files are queued for upload right away. For shared text, the user is asked for a name, and a new
 * file is created whose result arrives later in TaskComplete. Leaving the picker resets the action
 * mode and finishes the activity.
 */
package com.garrivex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ActionSendActivity extends McActivity
{
	// Constants
	private static final String TAG = "ActionSendActivity";
	private static final String DEFAULT_FILENAME_EXTENSION = ".txt";

	// Variables
	private Dialog dialog;
	/**
	 * These two fields are the upload target used when Upload is pressed without any navigation.
	 * They start at the root path with nsid 0.
	 */
	private String upload_dir = "/";
	/**
	 * Always updated together with upload_dir from the adapter, so the path and its nsid describe
	 * the same directory.
	 */
	private int upload_dir_nsid = 0;

	private McIntentAction mCurAction;
	/**
	 * Set from the MC_APP_CALL extra. When true, the passcode is switched off for now and
	 * EndSendView also moves the task to the back.
	 */
	private boolean mbMcCall = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mCurAction = mMainObj.getMcAction();
		// The action receives this intent before the dialog exists, because the Upload handler
		// later reads its send type and sending files.
		mCurAction.CheckActionMode(this, getIntent());
		Intent curIntent = getIntent();
		
		final Bundle extras = curIntent.getExtras();
		if (extras != null) {
			// getBoolean returns false when the key is missing, so only an explicit true marks an
			// MC call.
			mbMcCall = extras.getBoolean("MC_APP_CALL");
			if (mbMcCall)
			{
				tempDisablePasscode();
			}
			Log.d(toString(), "Mc Call: " + mbMcCall );
		}
		
		// Start the file upload view
		CreateActionSendView();
	}
	
	@Override
	protected void onDestroy()
	{
		// The dialog is created in onCreate and dismissed here, so its window does not outlive the
		// activity.
		dialog.dismiss();
		super.onDestroy();
	}
	
	@Override
	protected String getTag() {
		
		return TAG;
	}
	
	private void CreateActionSendView()
	{
		final UploadServerListAdapter dialogAdapter;
		LayoutInflater inflater;
		Button dialog_btn_cancel;
		Button dialog_btn_set_dir;
		ImageButton dialog_btn_new_folder;
		ListView dialog_listview;
		
		final TextView tv_cur_dir;
		
		// Create a new dialog
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.upload_server_loc_dialog, null, true);

		// Get the layout
		dialog_btn_cancel = (Button) layout.findViewById(R.id.btn_cancel);
		dialog_btn_set_dir = (Button) layout.findViewById(R.id.btn_set_dir);
		// The picker layout is shared with other screens, so its confirm button is relabelled for
		// this use.
		dialog_btn_set_dir.setText("Upload");

		dialog_btn_new_folder = (ImageButton) layout.findViewById(R.id.btn_new_folder);
		dialog_listview = (ListView) layout.findViewById(R.id.listView1);

		tv_cur_dir = (TextView) layout.findViewById(R.id.tv_cur_dir);

		dialogAdapter = new UploadServerListAdapter(this, mFunctionContainer);
		dialog_listview.setAdapter(dialogAdapter);

		// Initialize the dialog; back navigates to the parent directory until the root is reached
		dialog = new Dialog(this, R.style.theme_dialog)
		{
			@Override
			public void onBackPressed()
			{
				// At the root, the default back behaviour cancels the dialog, and its cancel
				// listener then ends the activity. Anywhere else, back moves up one level and
				// refreshes the label and the upload target.
				if (dialogAdapter.CurDirRoot())
					super.onBackPressed();
				else
				{
					dialogAdapter.MoveToParent();
					tv_cur_dir.setText(dialogAdapter.GetCurDirName());
					upload_dir = dialogAdapter.GetCurDir();
					upload_dir_nsid = dialogAdapter.GetCurDirNsid();
				}
			}
		};
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		dialog.getWindow().setAttributes(lp);

		// Set up the buttons which allows user to navigate through directories
		// etc.

		dialog_listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// Each list item is a String[] path. It is passed straight back to RefreshData to
				// open that directory.
				String[] dest_path = (String[]) dialogAdapter.getItem(arg2);
				dialogAdapter.RefreshData(dest_path);
				tv_cur_dir.setText(dialogAdapter.GetCurDirName());

				// Update the current directory for uploading
				upload_dir = dialogAdapter.GetCurDir();
				upload_dir_nsid = dialogAdapter.GetCurDirNsid();
			}

		});

		dialog_btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				EndSendView();
				
				//For clear Sending file when back
				mCurAction.clearSendingFiles();
			}
		});

		dialog_btn_set_dir.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The list is read before branching. It is cleared only after the chosen branch
				// has run.
				List<File> sendFiles = mCurAction.getSendingFiles();
				// send type 0: files
				if ( mCurAction.getSendType() == McIntentAction.SEND_TYPE_FILE )
				{
					Log.d(toString(), "SEND_TYPE_FILE: sendFiles=" + sendFiles.size());
					// Files no longer on disk are dropped. For example, if 3 files are shared and
					// 1 has been deleted, 2 paths are queued and the toast below is shown.
					String[] fileAbsolutePaths = getFileAbsolutePaths(sendFiles);
					mFunctionContainer.AddUploadFiles(fileAbsolutePaths, upload_dir, upload_dir_nsid);
					
					if ( fileAbsolutePaths.length != sendFiles.size() )
					{
						Log.d(toString(), "SEND_TYPE_FILE: exist files=" + fileAbsolutePaths.length);
						Toast.makeText(mContext, R.string.error_file_not_exist, Toast.LENGTH_SHORT).show();
					}	
					
					EndSendView();
					
				// send type 1: text
				} else if ( McIntentAction.SEND_TYPE_TEXT == mCurAction.getSendType() )
				{
					// A text send uses the first sending file as the source of the new file.
					File file = sendFiles.get(0);
					if ( file.exists() )
					{
						Log.d(toString(), "SEND_TYPE_TEXT: " + sendFiles.get(0).getAbsolutePath());
						// The view is not ended here. On success it ends in TaskComplete, after
						// the new file is saved.
						saveNewFileMsgbox(sendFiles.get(0));
					} else {
						Toast.makeText(mContext, R.string.error_file_not_exist, Toast.LENGTH_SHORT).show();
						EndSendView();						
					}
				}else {
					Log.e(toString(), "unknow send file type.");
					EndSendView();
				}
				
				//For clear Sending file when exit one send file process
				mCurAction.clearSendingFiles();
			}
		});

		dialog_btn_new_folder.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The new folder is created inside the directory being shown.
				dialogAdapter.createNewFolder(dialogAdapter.GetCurDirNsid(), dialogAdapter.GetCurDir());
			}
		});

		// When cancelled, call this
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// close this activity
				EndSendView();
				
				//For clear Sending file when cancel
				mCurAction.clearSendingFiles();
			}
		});
		dialog.show();
	}
	
	/**
	 * Keeps only files that exist, in their original order. An empty or fully missing list yields
	 * an empty array.
	 */
	private String[] getFileAbsolutePaths(List<File> files)
	{
		List<String> fileAbsolutePaths = new ArrayList<String>();
		for (File file : files)
		{	
			if ( file.exists() )
			{	
				fileAbsolutePaths.add(file.getAbsolutePath());
			}	
		}
		return fileAbsolutePaths.toArray(new String[fileAbsolutePaths.size()]);
	}
	
	/**
	 * Resets the action to mode 0 and finishes. For an MC call it also moves the task to the back,
	 * so the activity that launched it is not left underneath.
	 */
	private void EndSendView()
	{	
		Log.d(toString(), "EndSendView; ");
		// reset to the default action mode
		mCurAction.setActionMode(0);
		
		//Do finish
		finish();
		if ( mbMcCall )
			moveTaskToBack(true);
	}	
	
	/**
	 * Asks for a name for the text being saved. The dialog cannot be dismissed with back, so only
	 * OK or Cancel closes it. The method always returns true.
	 */
	private boolean saveNewFileMsgbox(final File saveFile)
	{
		final EditText inputFilename = new EditText(this);
		inputFilename.setHint(R.string.save_sd_default_filename);
		inputFilename.setSingleLine();
		final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_edit_save_new_file_dlg_title).setMessage(R.string.text_edit_save_new_file_dlg_msg)
				.setView(inputFilename).setCancelable(false)
				.setPositiveButton(R.string.alert_dialog_btn_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
						// The progress dialog is shown before NewFile runs. It is dismissed in
						// TaskComplete or in the catch below.
						showProgressDialog(false);

						Log.d(mContext.toString(), "inputFilename " + inputFilename.getText().toString());
						String strNewFileName = inputFilename.getText().toString();
						// An empty entry falls back to the same default name used as the hint.
						if (strNewFileName.length() == 0)
						{
							strNewFileName = getString(R.string.save_sd_default_filename);
						}
						
						// A name with no dot gets ".txt". "notes" becomes "notes.txt", while "a.b"
						// and ".hidden" stay unchanged because each already contains a dot.
						if ( strNewFileName.lastIndexOf(".") == -1 )
						{
							strNewFileName = strNewFileName.concat(DEFAULT_FILENAME_EXTENSION);
						}	
						
						Log.d(mContext.toString(), "call mFuncContainer.NewFile() TmpFile: " + saveFile.getAbsolutePath()
								+ " FileListFilePath: " + upload_dir + " NewFileName: " + strNewFileName);

						try
						{
							// The file is created in the directory last chosen in the picker.
							mFunctionContainer.NewFile(mContext, mContext, saveFile.getAbsolutePath(),
									upload_dir, strNewFileName);
						}
						catch (Exception e)
						{
							Log.e(toString(), "Error: New File: " + e.getMessage());
							dismissProgressDialog();
							Toast.makeText(mContext, "Fail to save file!", Toast.LENGTH_SHORT).show();
						}
					}
				}).setNegativeButton(R.string.alert_dialog_btn_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
						dialog.cancel();
					}
				});
		Dialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		return true;
	}
	
	/**
	 * May be called off the UI thread, so the work is posted with runOnUiThread. The parameters
	 * are copied into finals so the Runnable can capture them.
	 */
	public void TaskComplete(int returnCode, int taskType, Object obj)
	{

		Log.v("ActionSendActivity", "TaskComplete: " + "returnCode=" + String.valueOf(returnCode) + ", taskType="
				+ String.valueOf(taskType));

		final int taskTypeCopy = taskType;
		final int returnCodeCopy = returnCode;

		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Only NEW_FILE results are acted on. Any other task type is logged and ignored.
				Log.d(mContext.toString(), "TaskComplete: " + "taskType: " + taskTypeCopy + ", returnCode: " + returnCodeCopy);

				// new file task
				if (taskTypeCopy == TaskId.NEW_FILE)
				{
					dismissProgressDialog();
					
					// check return code
					if (returnCodeCopy >= 0)
					{
						// Any non-negative code counts as success and closes the activity.
						Toast.makeText(mContext, R.string.text_edit_file_save_success, Toast.LENGTH_SHORT).show();
						EndSendView();
					}
					// file already exists
					else if (returnCodeCopy == -15420)
					{
						Log.d(mContext.toString(), "eOP_NEW_FILE -  text_edit_file_already_exist " + returnCodeCopy);
						// In this case the activity is not ended.
						Toast.makeText(mContext, R.string.text_edit_file_already_exist, Toast.LENGTH_SHORT).show();
					}
					else
					{
						// fail ...
						McToast.makeText(returnCodeCopy, mContext, "Fail to save file!", 1000).show();
					}
				}
			}
		});
	}
}
