/*
 * Shows a file that has no preview, with its name and type icon, and offers favorite, remove,
 * share link, rename, save to SD card and open with from the options menu. The item comes from the
 * intent's "fileItem" extra, or is built from a "favItem" extra, in which case no menu is shown.
 * Requests go to the core through mFunctionContainer, and their results come back through
 * TaskComplete, keyed by TaskId. TaskComplete updates the item and title, dismisses the remove
 * progress dialog, shows toasts, or opens a share chooser.
 */
package com.garrivex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class NoPreviewActivity extends McActivity {
	
	private ImageView mivFileIcon;
	private TextView mtvFileName;
	private Context mContext = this;
	
	/**
	 * Stays null when the intent carries neither extra; onCreate then leaves the name and icon at
	 * their layout defaults.
	 */
	private FileListItem mFileItem;
	/**
	 * Created in the remove confirmation handler just before DeleteItems, and dismissed by the
	 * DELETE_FILE completion.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Set when the item was built from a favorite; onCreateOptionsMenu then returns false so no
	 * menu appears.
	 */
	private boolean isFromFavList = false;
	private static final String TAG = "NoPreviewActivity";
	
	/**
	 * Holds the name typed when Rename was confirmed, so the RENAME completion can apply it.
	 */
	private String rename_file_name = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_preview_layout);

        McCommon.setImageViewBitmapWithDynamicSampleSize(mContext, R.id.imageView1, R.drawable.preview_nopreview_b);
		
		mtvFileName = (TextView) findViewById(R.id.textView1);
		mivFileIcon = (ImageView) findViewById(R.id.imageView2);
		
		// "fileItem" is checked first, so if both extras are present "favItem" is ignored.
		if(getIntent().hasExtra("fileItem")) {
			mFileItem = (FileListItem) getIntent().getExtras().getParcelable("fileItem");
		} else if(getIntent().hasExtra("favItem")) {
			FavoriteListItem favItem = (FavoriteListItem) getIntent().getExtras().getParcelable("favItem");
			mFileItem = new FileListItem(mContext, favItem);
			isFromFavList = true;
		}
		
		if (mFileItem != null) {
			mtvFileName.setText(mFileItem.getFileName());
			mivFileIcon.setImageResource(McCommon.getFileTypeIcon(this, mFileItem.getFileName(), true));
		}
	}
	
	/**
	 * The result arrives with returnCode 0 on success, a TaskId value and a result object. The
	 * body is posted to the UI thread because it touches views, dialogs and toasts.
	 */
	public void TaskComplete(final int returnCode, final int taskType, final Object obj) {
		runOnUiThread(new Runnable() {
			public void run() {
				switch (taskType) {
				case TaskId.DELETE_FILE:
					if (returnCode == 0) {
						// The progress dialog is dismissed on both outcomes, but the screen closes
						// only on success.
						progressDialog.dismiss();
						finish();
					} else {
						progressDialog.dismiss();
						McToast.makeText(returnCode, mContext, "Fail to remove file", 1000).show();
					}
					break;
				case TaskId.RENAME:
					if (returnCode == 0) {

						// rename_file_name holds the text captured when Rename was issued. The
						// item (name and path) and title change only after success.
						mFileItem.setFileNme(rename_file_name);
						// The directory part is kept and the file name swapped, e.g. "/docs/a.txt"
						// renamed to "b.txt": lastIndexOf('/') is 5, substring(0, 6) is "/docs/",
						// and the result is "/docs/b.txt". With no '/', lastIndexOf is -1 and the
						// path becomes just the new name.
						mFileItem.setFilePath(mFileItem.getFilePath().substring(0, mFileItem.getFilePath().lastIndexOf('/') + 1) + rename_file_name);
						
						mtvFileName.setText(rename_file_name);
						Toast.makeText(mContext, "File Renamed", Toast.LENGTH_SHORT).show();
					} else {
						McToast.makeText(returnCode, mContext, "Fail to rename file", 1000).show();
					}
					break;
				case TaskId.MARK_FAVOURITE:
					if (returnCode == 0) {
						Toast.makeText(mContext, mFileItem.getFileName() + " added to Favorite", Toast.LENGTH_SHORT).show();
					} else {
						McToast.makeText(returnCode, mContext, "Fail to mark favorites", 1000).show();
					}
					break;
				case TaskId.GET_SHAREABLE_LINK:
					if (returnCode == 0) {
						// obj is the GetShareableLinkObj that getShareableLink passed to the core.
						GetShareableLinkObj retObj = (GetShareableLinkObj)obj;
						String strShareableLink = retObj.getShortenLink();
						tempDisablePasscode();
						Intent shareable = new Intent(Intent.ACTION_SEND);
						shareable.setType("text/plain");
						shareable.putExtra(Intent.EXTRA_SUBJECT, SHARING_LINK);
						shareable.putExtra(Intent.EXTRA_TEXT, strShareableLink);
						showIntentShareOptions(mContext,
								shareable,
								"Share Link",
								initShareLinkResolveInfos());
					} else {
						Log.w(mContext.toString(),"TaskeComplete: GetShareableLink: Fail case - returnCode["+returnCode+"]");
						McToast.makeText(returnCode, mContext, "Fail to get shareable link", 1000).show();
					}
					break;
				default:
					Log.w(mContext.toString(),"Unhandled Task complete: Task Type:" + taskType +
							", Return Code: " + returnCode);
					break;
				}
			}
		});
	}
	
	private boolean deleteFiles() {
		
		// The delete request is sent only from the positive button; cancelling just closes the
		// dialog. The method returns true either way.
		new AlertDialog.Builder(NoPreviewActivity.this)
		.setTitle(R.string.dialog_title_remove)
		.setMessage(getString(R.string.dialog_msg_remove) + " " + mFileItem.getFileName() + "?")
		.setCancelable(false)
		.setPositiveButton(R.string.menu_remove, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Log.d("GalleryActivity","deleteFiles: " + mFileItem.getFileName());
				// The progress dialog must exist before DeleteItems, since the DELETE_FILE
				// completion dismisses it.
				progressDialog = ProgressDialog.show(mContext, "", mContext.getString(R.string.dialog_msg_removing), true);
				String[] filePaths = { mFileItem.getFilePath() };
				mFunctionContainer.DeleteItems(mContext, new FileListSource(), filePaths);
			}
		})
		.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).show();
		
		return true;
	}
	
	private boolean renameFiles() {
		
		final EditText editText = new EditText(this);
		editText.setSingleLine();
		// The dialog captures the item as it is now; its id is what Rename receives.
		final FileListItem target_file = mFileItem;
		editText.setText(target_file.getFileName());
		
		AlertDialog.Builder ad_builder = new AlertDialog.Builder(NoPreviewActivity.this);
		ad_builder.setTitle(R.string.dialog_title_rename)
			.setView(editText)
			.setCancelable(false)
			.setPositiveButton(R.string.menu_rename, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						// Stored before Rename is issued so the completion can update the item and
						// title without reading the dialog.
						rename_file_name = editText.getText().toString();
						mFunctionContainer.Rename(mContext,
								null,
								target_file.getId(),
								editText.getText().toString());
					} catch (Exception e) {
						Log.d("renameFile",""+e.getMessage());
					}
				}
			})
			.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		
		final Dialog dialog = ad_builder.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		// The positive button is fetched after show(), because AlertDialog.getButton returns null
		// before the dialog is shown.
		final Button tmp_button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(final Editable s) {
				// When McCommon.isPatternValid returns true for the text, an error tip is shown
				// for one second and the characters \ / : * ? < > | " are stripped.
				if (McCommon.isPatternValid(s.toString())) {
					editText.setError(McCommon.getMsgToolTip(
							getString(R.string.invalid_file_name)));
					// The timer fires on its own thread, so clearing the error is posted back to
					// the UI thread.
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
					},1000);
					// For example, "a:b?.txt" becomes "ab.txt". Replacing the Editable calls this
					// watcher again with the stripped text.
					s.replace(0, s.length(), s.toString().replaceAll("[\\\\/:*?<>|\"]",""));
				}

				// The rename button is disabled while the name is empty, so an empty name cannot
				// be submitted after an edit.
				if (s.toString().length() == 0) {
					tmp_button.setEnabled(false);
				} else {
					tmp_button.setEnabled(true);
				}
			}
			@Override
			public void beforeTextChanged(final CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(final CharSequence s, int start, int before, int count) {}
		});
		return true;
	}
	
	private void SaveToSDCard() {
		String strFilename = "";
		try {
			// A null cached path makes new File throw NullPointerException. It is caught below,
			// logged with whether the path was null, and reported in a toast.
			strFilename = mFileItem.getCachedPath();
			File curFile = new File(strFilename);
			Intent intentSaveSD = new Intent(this, SaveToSDCardActivity.class);
			// The absolute cached path and the display name are passed separately, so the saved
			// copy can take the item's name rather than the cache file's name.
			intentSaveSD.putExtra("EXPORT_FILE_PAHT", curFile.getAbsolutePath());
			intentSaveSD.putExtra("EXPORT_FILENAME", mFileItem.getFileName());
			startActivityForResult(intentSaveSD, 0);
		} catch (NullPointerException e) {
			String msg = strFilename == null? "strFilename is null" : "strFilename is not null, strFilename=" + strFilename;
			Log.e(TAG, "SaveToSDCard unexpected error; " + msg + "; " + e.getMessage());
			Toast.makeText(mContext, R.string.error_operaion, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void OpenWith() {	
		if (mFileItem == null) {
			Log.e(TAG, "OpenWith; mFileItem == null");
			Toast.makeText(NoPreviewActivity.this, "File does not exist.", Toast.LENGTH_SHORT).show();				
		} else {
		    // A share chooser opens only when the cached copy exists and is readable; otherwise a
		    // toast shows the path, which may be null.
		    String strFilename = mFileItem.getCachedPath();
			File curFile = strFilename == null ? null : new File(strFilename);
			if (curFile != null && curFile.exists() && curFile.canRead()) {
				Uri selectedUri = Uri.fromFile(curFile);	
				// The MIME type is derived from the cached path and set on the send intent.
				String mimeType = McCommon.getMimeType(strFilename);				
				tempDisablePasscode();					
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType(mimeType);
				sharingIntent.putExtra(Intent.EXTRA_STREAM, selectedUri);
				showIntentShareOptions(mContext,
						sharingIntent,
						"Open with");
			} else {
				Toast.makeText(this, "File not exist: " + strFilename, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private boolean markFavorites() {
		boolean isfav = mFileItem.getFavStatus();
		Log.d("fav", "is fav:" + String.valueOf(isfav));
		// A request is sent only when the item is not already a favorite. The id goes as a
		// single-element array, and success is reported by the MARK_FAVOURITE completion.
		if (!isfav) {
			mFunctionContainer.MarkFavourite(mContext, new String(), new int[] { mFileItem.getId() });
		}
		
		return true;
	}
	
	private void getShareableLink()
	{
		// The link comes back asynchronously in the GET_SHAREABLE_LINK completion, which opens the
		// share chooser.
		mFunctionContainer.GetShareableLink(this, new GetShareableLinkObj(), mFileItem.getFilePath());
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		if(isFromFavList)
			return false;
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu_no_preview, menu);
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Each handled item returns true after starting its action; unknown ids go to the
		// superclass.
		switch (item.getItemId()) {
        case R.id.menu_favorites:
            markFavorites();
            break;
        case R.id.menu_remove:
            deleteFiles();
            break;
        case R.id.menu_share:
            getShareableLink();
            break;
        case R.id.menu_rename:
            renameFiles();
            break;
        case R.id.menu_download:
        	SaveToSDCard();
            break;
        case R.id.menu_open_with:
        	OpenWith();
            break;
		default:
			return super.onOptionsItemSelected(item);

		}
		return true;
	}

	@Override
	protected String getTag() {
		return TAG;
	}
	
}
