/*
 * Hosts a single editable text box, filled either from the intent's data URI path or from the
 * cached copy named by a TextEditItem extra. The mode is fixed once in onCreate and decides how
 * saving works. Launcher-mode text is written straight back to the opened path. The other modes
 * write the text to a scratch temp file and pass its path to the CoreJni NewFile or EditFile call.
 * Its result arrives asynchronously in TaskComplete, which clears the changed flag or finishes the
 * activity and dismisses the progress dialog that the save path opened; mbTextChanged, mCurFile
 * and mstrFileName carry state between these steps.
 */
package com.garrivex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivex.android.core.CoreJni;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Text editor screen with four modes: launcher (a file URI in the intent), new, edit and view.
 * Text is written to a temp file, which is handed to mFuncContainer via NewFile or EditFile, and
 * the outcome arrives in TaskComplete; a file opened by its path is written back in place.
 */
public class TextEditActivity extends McActivity {
	private final static String TAG = "TextEditActivity";
	/**
	 * Mode values chosen in onCreate; the MODE extra's literal cases 1, 2 and 3 have the same
	 * values as the last three.
	 */
	public static int ACT_TYPE_LAUNCHER = 0;
	public static int ACT_TYPE_NEW_FILE = 1;
	public static int ACT_TYPE_EDIT_FILE = 2;
	public static int ACT_TYPE_VIEW_FILE = 3;
	/**
	 * Prefix put in front of the title once the text changes, so a title "a.txt" reads "* a.txt"
	 * until a save succeeds.
	 */
	private static String SHOW_EDITED = "* ";
	/**
	 * Text size in density-independent units, turned into pixels by dip(int) in initialView.
	 */
	private int dip = 10;
	private EditText mBox;
	private TextView mTitle;
	private String mstrTitle;
	/**
	 * Set by every change to the box and cleared only after a save succeeds; saveAction and
	 * exitAction read it to decide whether to write, upload or prompt.
	 */
	private boolean mbTextChanged = false;
	private Main main_obj;
	private CoreJni mFuncContainer;
	private Context mContext;
	private int mnCurActType; // current activity type
	/**
	 * Holds the text on its way to NewFile or EditFile; LeaveTextEdit deletes it.
	 */
	private File mTmpFile;
	/**
	 * Name picked for a new file, kept so TaskComplete can build mCurFile from mstrFolderPath once
	 * NewFile reports success.
	 */
	private String mstrFileName;
	/**
	 * Left null in new-file mode and when no extras arrive; saveAction and exitAction treat null
	 * as text that has no name yet.
	 */
	private File mCurFile;
	private TextEditItem mCurTextEditItem;
	private String mstrLauncherFilePath;
	private String mstrFolderPath;
	
	/**
	 * Produces two-digit year, month and day, then hour, minute and second, separated by dashes
	 * and spaces, with no colons.
	 */
	private final static String DEAFULT_AUTOSAVE_FORMAT = "yy-MM-dd HH mm ss";
	private final static String DEFAULT_FILENAME = "MyFile.txt";
	private final static String DEFAULT_FILENAME_EXTENSION = ".txt";
	
	private final static String DEFAULT_AUTOSAVE_FILENAME_HEAD = "Note "; 
	private final static int Menu0 = Menu.FIRST;
	private final static int Menu1 = Menu.FIRST + 1;
	private final static String SCRATCH_PATH = "/scratch";
	/**
	 * Relative path; onCreate asks the storage object to create SCRATCH_PATH and then resolves
	 * this under getExternalFilesDir.
	 */
	private final static String TEMP_FILE_PATH = SCRATCH_PATH + "/tmp_file" + DEFAULT_FILENAME_EXTENSION;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_edit);
		main_obj = ((Main) getApplication());
		mFuncContainer = ((Main)this.getApplication()).getFunctionContainer();
		mContext = this;
		mstrTitle = "New Text File";
		String strContext = "";
		main_obj.getExternalStorageObj().CreateFolders(SCRATCH_PATH);
		// Resolves to <external files dir>/scratch/tmp_file.txt.
		mTmpFile = new File(getExternalFilesDir(null), TEMP_FILE_PATH);
		if(getIntent().getData() != null)
		{
			mnCurActType = ACT_TYPE_LAUNCHER;
			// The encoded path is decoded so an escape such as %20 becomes a real space before it
			// is used as a file path.
			String strfilePath = getIntent().getData().getEncodedPath();
			mstrLauncherFilePath = Uri.decode(strfilePath);
			mCurFile = new File(mstrLauncherFilePath);
			mstrTitle = mCurFile.getName();
			strContext = open(mstrLauncherFilePath);
		}
		else
		{
			Bundle extras = this.getIntent().getExtras();
			if(extras != null)
			{
				// getInt gives 0 when MODE is absent; that matches no case, so the mode stays 0
				// (launcher) with mCurFile null and an empty box.
				int nMode = extras.getInt("MODE");
				switch (nMode) 
				{
					case 1: // new file
						mnCurActType = ACT_TYPE_NEW_FILE;
						// Nothing is opened; with mCurFile null the first save asks for a name,
						// and NewFile receives this folder path.
						mstrFolderPath = extras.getString("CUR_FOLDER_PATH");
						Log.d(toString(),"Interal call."+"CUR_FOLDER_PATH: " + mstrFolderPath);
						break;
	
					case 2: // edit file
						// getParcelable rebuilds the item through TextEditItem.CREATOR.
						mCurTextEditItem = (TextEditItem)extras.getParcelable("CUR_ITEM");
						Log.d(toString(),"Interal call."+"CACHES_PATH: " + mCurTextEditItem.getCachedPath() +
														 "CUR_FILE_PATH: " + mCurTextEditItem.getFilePath() + "CUR_FILE_ID: "
														+ mCurTextEditItem.getId());						
						mnCurActType = ACT_TYPE_EDIT_FILE;
						mCurFile = new File(mCurTextEditItem.getFilePath());
						mstrTitle = mCurFile.getName();
						// Edit and view read the cached copy, while mCurFile and the title come
						// from the item's original path.
						strContext = open(mCurTextEditItem.getCachedPath());
						break;
	
					case 3: // view file
						mCurTextEditItem = (TextEditItem)extras.getParcelable("CUR_ITEM");
						Log.d(toString(),"Interal call."+"CACHES_PATH: " + mCurTextEditItem.getCachedPath() +
														 "CUR_FILE_PATH: " + mCurTextEditItem.getFilePath() + "CUR_FILE_ID: "
														+ mCurTextEditItem.getId());
						
						mnCurActType = ACT_TYPE_VIEW_FILE;
						mCurFile = new File(mCurTextEditItem.getFilePath());
						mstrTitle = mCurFile.getName();
						
						strContext = open(mCurTextEditItem.getCachedPath());
						break;	
					} //switch(nMode) 
				} // if(extras != null) 
		} // if(getIntent().getData() != null/else)
		
		// Called after the mode is known, because initialView makes the box read-only in view
		// mode.
		initialView(strContext);
	} // onCreate(Bundle savedInstanceState)

	@Override
	public void onBackPressed()
	{
		exitAction();
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		populateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}		
	
	private int dip(int value)
    {
        // Scales by display density and truncates, e.g. 10 at density 2.0 gives 20 and 10 at 1.5
        // gives 15.
        final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
        return (int) (value * scale);
    }
    
    private void initialView(String strContext) {
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(mstrTitle);
		mBox = (EditText) findViewById(R.id.box);
		// The unit is raw pixels because dip() has already applied the density.
		mBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, dip(dip));
		// The text is set before the listener is added, so loading the file does not mark it as
		// changed.
		mBox.setText(strContext);
		// Read-only in view mode
		if (mnCurActType == ACT_TYPE_VIEW_FILE)
			mBox.setFocusable(false);
		mBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

				Log.d(mContext.toString(), "File edited");
				// Any edit counts, even one that restores the original text, until a later save
				// clears the flag.
				mbTextChanged = true;

				mTitle.setText(SHOW_EDITED + mstrTitle);

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});
	}

    /**
     * With no current file, this asks for a name. A file opened by its path (launcher mode) is
     * written back in place. Otherwise it uploads only when the text changed, and TaskComplete
     * (task 21) dismisses the progress dialog.
     */
    private void saveAction() {
    	if (mCurFile == null) {
			saveNewFileMsgbox("");
		}		
		else if (mnCurActType == ACT_TYPE_LAUNCHER) {
			// The flag and title are reset only when the write succeeds, so after a failed write
			// the "* " marker stays and exit prompts again.
			if (mbTextChanged && save(mCurFile)) {
				mbTextChanged = false;
				mTitle.setText(mstrTitle);
			}
		}
		else {
			if (mbTextChanged) {
				if (!save(mTmpFile))
					return;
				Log.d(mContext.toString(), "TmpFile: " + mTmpFile.getAbsolutePath() + " CurFile: " + mCurFile.getAbsolutePath());				
				showProgressDialog(false);
				// Sends the item's id and data type with the temp path; mbTextChanged is cleared
				// only when TaskComplete reports EDIT_FILE success.
				mFuncContainer.EditFile(mContext, mContext, mTmpFile.getAbsolutePath(), mCurTextEditItem.getId(), mCurTextEditItem.getDataType());
			}
		} 
    }
    
	/**
	 * Unchanged text leaves at once. Changed text with a file prompts to save or discard. Changed
	 * text with no file is saved under a timestamped name without asking, and the activity
	 * finishes when NewFile succeeds.
	 */
	private void exitAction() {
		if (mbTextChanged) {
			if (mCurFile != null) {
				unsavedChangeMsgbox();
			}
			else {
				autoSaveTextFile();
			}
		}
		else {
			LeaveTextEdit();
		}
	}

	/**
	 * Reads in 4096-character chunks, decoded with the platform default charset. On failure it
	 * shows a toast and returns whatever was read so far, which is "" if opening failed.
	 */
	private String open(String file) {
		String content = "";
		try {
			InputStreamReader instream = new InputStreamReader(new FileInputStream(file));
			char[] buffer = new char[4096];
			int read = 0;

			while ((read = instream.read(buffer)) >= 0) {
				// Appends each chunk; the loop ends when read returns -1 at end of file.
				content += new String(buffer, 0, read);
			}
			instream.close();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(),
					Toast.LENGTH_LONG).show();
			Log.e(TAG, "open error; " + e.toString());
		}

		return content;
	}

	/**
	 * A failure shows a toast and returns false, and callers then hand nothing over.
	 */
	private boolean save(File file) {
		try {
			Log.d(toString(), file.getAbsolutePath());
			// getBytes uses the platform default charset, the same one open() decodes with.
			final String content = mBox.getText().toString();
			FileOutputStream outstream = new FileOutputStream(file);
			try {
				// The finally block closes the stream even if write throws, and the exception
				// still reaches the outer catch.
				outstream.write(content.getBytes());
			} finally {
				outstream.close();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(),
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * OK stays disabled until the name field holds text. On OK, defaults are filled in, the temp
	 * file is written and NewFile is called. Cancel only closes the dialog, and the method returns
	 * true whatever the user picks.
	 */
	private boolean saveNewFileMsgbox(String fileName) {

		final EditText inputFilename = new EditText(this);
		inputFilename.setHint(R.string.save_sd_default_filename);
		inputFilename.setSingleLine();		
		final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_edit_save_new_file_dlg_title)
				.setMessage(R.string.text_edit_save_new_file_dlg_msg)
				.setView(inputFilename)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_dialog_btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Toggles the keyboard that SOFT_INPUT_STATE_VISIBLE opened with
								// the dialog.
								imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
								showProgressDialog(false);
								Log.d(mContext.toString(), "inputFilename " + inputFilename.getText().toString());
								
								String strNewFileName = inputFilename.getText().toString();
								
								if (strNewFileName.length() == 0) {
									// Falls back to the hint text if the field is empty.
									strNewFileName = getString(R.string.save_sd_default_filename);
								}
								
								// Any dot counts as an extension: "notes" becomes "notes.txt" but
								// "v1.2" is kept as typed.
								if (strNewFileName.lastIndexOf(".") == -1) {
									strNewFileName = strNewFileName.concat(DEFAULT_FILENAME_EXTENSION);
								}
							    	
								Log.d(mContext.toString(), "call mFuncContainer.NewFile() TmpFile: " + mTmpFile.getAbsolutePath() + " FileListFilePath: " + mstrFolderPath + " NewFileName: " + strNewFileName);                			

								
								// The progress dialog opened above must be dismissed here when the
								// temp write fails; on success TaskComplete dismisses it.
								if (!save(mTmpFile)) {
									dismissProgressDialog();
									return;
								}
								// Stored before NewFile so that TaskComplete can build mCurFile
								// from it.
								mstrFileName = strNewFileName;
								mFuncContainer.NewFile(mContext, mContext, mTmpFile.getAbsolutePath(), mstrFolderPath, mstrFileName);
							}
						})
				.setNegativeButton(R.string.alert_dialog_btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								imm.toggleSoftInput(
								        InputMethodManager.SHOW_IMPLICIT, 
								        0);
								dialog.cancel();
							}
						});

		Dialog dialog = builder.create();
		// Opens the soft keyboard together with the dialog, so the name can be typed at once.
		dialog.getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

		// The buttons exist only once the dialog has been shown, so the positive button is fetched
		// and disabled after show().
		final Button tmp_button = ((AlertDialog) dialog)
				.getButton(AlertDialog.BUTTON_POSITIVE);
		tmp_button.setEnabled(false);
		inputFilename.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {

				// When isPatternValid returns true, the error is shown and the characters \ / : *
				// ? < > | " are stripped. Each such call starts a new Timer that clears the error
				// after 1000 ms on the UI thread.
				if (McCommon.isPatternValid(s.toString())) {
					inputFilename
							.setError(McCommon
									.getMsgToolTip(getString(R.string.invalid_file_name)));

					// clear the error hint after a second
					final Timer tmp = new Timer();
					tmp.schedule(new TimerTask() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									inputFilename.setError(null);
								}
							});
							tmp.cancel(); // its thread ends with its one task

						}
					}, 1000);

					s.replace(0, s.length(), s.toString().replaceAll(
							"[\\\\/:*?<>|\"]", ""));
				}

				// Checked after the stripping, so a name made only of stripped characters disables
				// OK again.
				if (s.toString().length() == 0) {
					tmp_button.setEnabled(false);
				} else {
					tmp_button.setEnabled(true);
				}
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {

			}
		});

		return true;
	}// saveNewFileMsgbox
	
	private void autoSaveTextFile() {
		showProgressDialog(false);
		if (!save(mTmpFile)) {
			dismissProgressDialog();
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(DEAFULT_AUTOSAVE_FORMAT);
		// The name is "Note " plus the formatted time plus ".txt", so two autosaves in the same
		// second get the same name.
		mstrFileName = DEFAULT_AUTOSAVE_FILENAME_HEAD + sdf.format(new Date()) + DEFAULT_FILENAME_EXTENSION;
		
		mFuncContainer.NewFile(mContext, mContext, mTmpFile.getAbsolutePath(), mstrFolderPath, mstrFileName);
	}		
		
	private boolean unsavedChangeMsgbox() {
		// Choosing Save runs saveAction and the screen stays open after it; Discard leaves without
		// writing anything.
		new AlertDialog.Builder(this)
				.setTitle(R.string.text_edit_unsave_dlg_title)
				.setMessage(R.string.text_edit_unsave_dlg_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_dialog_btn_save,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								saveAction();
							}
						})
				.setNegativeButton(R.string.alert_dialog_btn_discard,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								LeaveTextEdit();
							}
						}).show();
		return true;
	} // unsavedChangeMsgbox

	/**
	 * Deletes the temp file and finishes with RESULT_OK on every path, including after a discard.
	 */
	private void LeaveTextEdit() {
		
		if(mTmpFile.exists())
			mTmpFile.delete();
		setResult(RESULT_OK);
	 	finish();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

	}
	
    /**
     * Receives the outcome of NewFile or EditFile and posts the handling to the UI thread, since
     * it touches views, toasts and dialogs. Other task types are ignored.
     */
    public void TaskComplete(final int returnCode, final int taskType, final Object obj) {
       	runOnUiThread(new Runnable(){   
		     	 public void run(){
				  	Log.d(mContext.toString(), "TaskComplete: taskType: " + taskType + ", returnCode: " + returnCode);
				  	
				  	if (taskType == TaskId.NEW_FILE)
					{
						// Any non-negative code counts as success; on failure the activity stays
						// open so the user can save again.
						if (returnCode >= 0) {
							mCurFile = new File(mstrFolderPath + "/" + mstrFileName);
							LeaveTextEdit();
						}
						else if (returnCode == -15420) {
							Log.d(mContext.toString(), "eOP_NEW_FILE -  text_edit_file_already_exist " + returnCode);
							// a file with this name already exists
							Toast.makeText(mContext, R.string.text_edit_file_already_exist, 1000).show();
						}
						else {
							McToast.makeText(returnCode, mContext, "Fail to save file!", 1000).show();						 
						}

						dismissProgressDialog();
					} 
				  	else if (taskType == TaskId.EDIT_FILE)
					{
						if (returnCode >= 0) {
						
							// Only here does an edit-mode save clear the changed flag and drop the
							// "* " prefix.
							mbTextChanged = false;
							mTitle.setText(mstrTitle);
						} 
						else {
							McToast.makeText(returnCode, mContext, "Fail to save file!", 1000).show();						    
						}
						
						dismissProgressDialog();
					}	  	
				     	 
				     }
				   });
   }
	
	private void populateMenu(Menu menu) 
	{
		// View mode gets only Exit, since its box cannot be focused.
		if (mnCurActType != ACT_TYPE_VIEW_FILE)
			menu.add(Menu.NONE, Menu0, Menu.NONE, "Save");
		menu.add(Menu.NONE, Menu1, Menu.NONE + 1, "Exit");
	}

	private boolean applyMenuChoice(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case Menu0:
				saveAction();
				break;

			case Menu1:
				exitAction();
				break;
			
			default:
				Toast.makeText(getApplicationContext(), "Unknown item",1000).show();
				break;
		}
		// Returning false for every item lets onOptionsItemSelected also hand the item to the
		// superclass.
		return false;
	}

	@Override
	  protected String getTag() 
	  {
	    return TAG;
	  }	
}
