/*
 * Backs a list view that browses local storage level by level, starting at a picker of storage
 * roots and going down into folders. updateDir sets the listing and works out the level, title and
 * parent title; getView draws rows from that state, and moveToParent climbs back up. When a
 * go-back row is shown it sits at position 0, so every position-based method shifts file indexes
 * by one. In multiple select mode, file checkboxes add and remove absolute paths in a set that
 * callers read through getSelectedFiles.
 */
package com.garrivex.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocalFileListAdapter extends BaseAdapter {
	
	/**
	 * Rows below the go-back row: the storage roots at level 1, otherwise the current folder's
	 * contents; never null after updateDir.
	 */
	private File[] mFiles;
	/**
	 * Null only while the storage picker is shown.
	 */
	private File mCurrentDir;
	private String mCurrentDirName = SELECT_STORAGE;
	private String mCurrentDirParentName = "";
	private boolean mEnableMultipleSelect = false;
	private Set<String> mSelectedFiles = new HashSet<String>();
	/**
	 * Turned off when exactly one root is given, so that root opens directly and the picker level
	 * is never shown.
	 */
	private boolean mEnableSelectStorage = true;
	private int mCurrentDirLevel = STORAGE_LEVEL1;
	private List<File> mRootDirs = new ArrayList<File>();//top level dirs can be selected
	
	private static final String TAG = "LocalFileListAdapter";
	/**
	 * Level 1 is the storage picker, 2 a storage root, 3 a direct child of a root, and 4 anything
	 * deeper.
	 */
	private static final int STORAGE_LEVEL1 = 1;
	private static final int STORAGE_LEVEL2 = 2;
	private static final int STORAGE_LEVEL3 = 3;
	private static final int STORAGE_LEVEL4 = 4;
	private static final String SELECT_STORAGE = "Select Storage";
	
	private LayoutInflater mInflater;

	public LocalFileListAdapter(Context context, List<String> additionalStoragePaths, boolean enableMultipleSelect) {
		mEnableMultipleSelect = enableMultipleSelect;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//add storage path
		if (additionalStoragePaths != null) {
			for (String path : additionalStoragePaths) {
				mRootDirs.add(new File(path));
			}
		}
		// With zero roots the picker stays on and lists nothing; with one it is skipped.
		if (mRootDirs.size() == 1) {
			mEnableSelectStorage = false;
		}
		
		updateDir(null);
	}
	
	//in single select mode, mSelectedFiles will always be empty
	public Set<String> getSelectedFiles() {
		return mSelectedFiles;
	}
	
	public void moveToParent() {
		if (hasGoBackItem()) {
			// From a root the parent is the picker, not the root's real parent folder.
			if (mCurrentDirLevel == STORAGE_LEVEL2) {
				updateDir(null);
			} else {
				updateDir(mCurrentDir.getParentFile());
			}
			// Tells the list view to redraw with the new listing; updateDir alone does not do
			// this, so its other callers must notify too.
			notifyDataSetChanged();
		}
	}

	public void updateDir(File newDir) {
		mCurrentDir = newDir;
		
		//get files
		if (newDir == null) {
			if (mEnableSelectStorage) {
				mFiles = new File[mRootDirs.size()];
				mRootDirs.toArray(mFiles);
			} else {
				// With the picker off, null means the single root, so the level checks below see a
				// root and pick level 2.
				mCurrentDir = mRootDirs.get(0);
				mFiles = mCurrentDir.listFiles();
			}
		} else {
			if (newDir.isDirectory()) {
				mFiles = mCurrentDir.listFiles();
			}
		}
		// listFiles gives null for a folder that can't be read or is gone: it lists nothing.
		if (mFiles == null) {
			mFiles = new File[0];
		}
		
		//calculate mCurrentDirName and mCurrentDirParentName
		if (mCurrentDir == null) {
			mCurrentDirName = SELECT_STORAGE;
			mCurrentDirParentName = "";
			mCurrentDirLevel = STORAGE_LEVEL1;
		} else if (isRootDir(mCurrentDir.getAbsolutePath())) {
			mCurrentDirName = getCurrentStorageName();
			mCurrentDirParentName = SELECT_STORAGE;
			mCurrentDirLevel = STORAGE_LEVEL2;
		} else if (isRootDir(mCurrentDir.getParent())) {
			mCurrentDirName = mCurrentDir.getName();
			mCurrentDirParentName = getCurrentStorageName();
			mCurrentDirLevel = STORAGE_LEVEL3;					
		} else {
			mCurrentDirName = mCurrentDir.getName();
			mCurrentDirParentName = mCurrentDir.getParentFile().getName();
			mCurrentDirLevel = STORAGE_LEVEL4;
		}
	}
	
	private boolean isRootDir(String path) {
		for (File file : mRootDirs) {
			// Matches only whole absolute path strings; a null path, such as getParent of a top
			// folder, never matches.
			if (file.getAbsolutePath().equals(path)) {
				return true;
			}
		}
		return false;
	}
	
	public int getCount() {
		// The go-back row adds one to the file count.
		return hasGoBackItem() ? mFiles.length + 1 : mFiles.length;
	}
	
	//is it necessary that current dir should allow user to move to parent
	private boolean hasGoBackItem() {
		// No go-back row in the picker, nor at a root when the picker is off, since there is no
		// level above to go to.
		return !isSelectingStorage() && !(mCurrentDirLevel == STORAGE_LEVEL2 && !mEnableSelectStorage);
	}
	
	public Object getItem(int pos) {
		if (isSelectingStorage()) {
			return mFiles[pos];
		} else {
			//go back item's index is 0
			return hasGoBackItem() ? (pos == 0 ? (mCurrentDirLevel == STORAGE_LEVEL2 ? null : mCurrentDir.getParentFile()) : mFiles[pos - 1]) : mFiles[pos];
		}
	}
	
	public long getItemId(int pos) {
		return pos;
	}
	
	//Create a View for each file list row
	public View getView(int pos, View v, ViewGroup parent) {
		int index;
		// index is the mFiles entry for this row; it is -1 for the go-back row, hence the index >=
		// 0 check below.
		if (hasGoBackItem()) {
			index = pos - 1;
		} else {
			index = pos;
		}
		
		if (v == null) {
			v = mInflater.inflate(R.layout.localfilelist_cell, null);
		} else {
			// clear thumbnail of the recycled view
			((ImageView)v.findViewById(R.id.imageView1)).setImageDrawable(null);
		}
		
		TextView filename = (TextView)v.findViewById(R.id.filename);
		TextView fileinfo = (TextView)v.findViewById(R.id.fileinfo);
		ImageView thumbnail = (ImageView)v.findViewById(R.id.imageView1);
		final CheckBox chkbSelectFile = (CheckBox)v.findViewById(R.id.checkBox1);
		LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout1);
		if (mEnableMultipleSelect) {
			// Keeps the checkbox from taking focus, so the row itself can still be clicked.
			chkbSelectFile.setFocusable(false);
			if (index >= 0) {
				final String tmp_path = mFiles[index].getAbsolutePath();
				chkbSelectFile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles by absolute path, so a selection survives row recycling and
						// moving between folders; getView restores the check mark from the set.
						if (mSelectedFiles.contains(tmp_path)) {
							mSelectedFiles.remove(tmp_path);
						} else {
							mSelectedFiles.add(tmp_path);
						}
					}
				});
			}
		}
		
		if (hasGoBackItem() && pos == 0) {
			//up to parent dir item
			chkbSelectFile.setVisibility(View.INVISIBLE);
			linearLayout.setFocusable(false);
			linearLayout.setEnabled(false);
			
			if (mCurrentDirLevel == STORAGE_LEVEL2) {
				filename.setText(SELECT_STORAGE);
			} else {
				filename.setText("Up to " + getCurrentDirParentName());
			}
			
			fileinfo.setVisibility(View.GONE);
			thumbnail.setImageResource(R.drawable.ic_menu_back);
		} else {
			if (mFiles[index].isDirectory()) {
				//if in select storage mode, and not go back dir item
				if (isSelectingStorage()) {
					// Picker rows are roots, named by their index rather than their folder name.
					filename.setText(getStorageName(index));
				} else {
					filename.setText(mFiles[index].getName());
				}
				chkbSelectFile.setVisibility(View.INVISIBLE);
				
				if (!mEnableMultipleSelect) {
					linearLayout.setFocusable(false);
					linearLayout.setEnabled(false);
				}
				fileinfo.setVisibility(View.GONE);
				thumbnail.setImageResource(R.drawable.icon_folder);
			} else if (mFiles[index].isFile()) {
				filename.setText(mFiles[index].getName());
				
				fileinfo.setVisibility(View.VISIBLE);
				
				String file_size;
				// Sizes below 1024 show bytes. Sizes below 1024 KB show whole kilobytes,
				// truncated, so 1536 gives 1KB. Larger ones show megabytes with up to two
				// decimals, so 1572864 gives 1.5MB and 3145728 gives 3MB.
				if (mFiles[index].length() < 1024) {
					file_size = String.valueOf(mFiles[index].length()) + "B";
				} else if (mFiles[index].length() / 1024 < 1024) {
					file_size = String.valueOf(mFiles[index].length() / 1024) + "KB";
				} else {
					DecimalFormat df = new DecimalFormat("#.##");
					file_size = df.format((mFiles[index].length()) / 1024.0 / 1024.0) + "MB";
				}
				// The date uses Date.toString, the default format.
				fileinfo.setText(new Date(mFiles[index].lastModified()) + " " + file_size);
				
				thumbnail.setImageResource(R.drawable.file_type_icon_unknown);
				
				if (mEnableMultipleSelect) {
					chkbSelectFile.setVisibility(View.VISIBLE);
					chkbSelectFile.setChecked(mSelectedFiles.contains(mFiles[index].getAbsolutePath()));
				} else {
					chkbSelectFile.setVisibility(View.INVISIBLE);
					linearLayout.setFocusable(true);
					linearLayout.setEnabled(true);
				}
			}
		}
		
		return v;
	}
	
	/**
	 * Every picker row is a storage root, so it counts as a folder.
	 */
	public boolean isDirectoryByPos(int pos) {
		// Outside the picker, pos is an adapter position, with the go-back row at 0 when there is one.
		return isSelectingStorage() ? true : mFiles[hasGoBackItem() ? pos - 1 : pos].isDirectory();
	}
	
	public boolean isSelectingStorage() {
		return mCurrentDirLevel == STORAGE_LEVEL1;
	}
	
	public boolean isTop() {
		// True at the picker, or at the single root when the picker is off: the two places with no
		// level above.
		return isSelectingStorage() || (!mEnableSelectStorage && isRootDir(mCurrentDir.getAbsolutePath())) ? true : false;
	}
		
	public File getCurrentDir() {
		return mCurrentDir;
	}
	
	public String getCurrentDirName() {
		return mCurrentDirName;
	}
	
	public String getCurrentDirParentName() {
		return mCurrentDirParentName;
	}
	
	//return storage name by storage index. e.g. "Internal Storage", "External Storage", "External Storage 3"
	private String getStorageName(int storageIndex) {
		if (storageIndex == 0) {
			return "Internal Storage";
		} else {
			// With two roots the one card is just External Storage; with more, the index numbers
			// them, so index 2 of three roots gives External Storage 2.
			return mRootDirs.size() <= 2 ? "External Storage" : "External Storage " + storageIndex;
		}
	}
	
	public String getCurrentStorageName() {
		// Needs mCurrentDir to be set; updateDir calls it only at levels 2 and 3.
		String currentPath = mCurrentDir.getAbsolutePath();
		// Adding a slash to both sides stops /storage/sdcard10 from matching the root
		// /storage/sdcard, while the root itself still matches.
		for (int i = mRootDirs.size() - 1; i >= 0; --i) {
			File dir = mRootDirs.get(i);
			// A root holds the current path when it is that path or one of its parent folders. The
			// cards follow the primary storage in the list, so checking from the last names a card
			// mounted inside the primary storage as the card.
			if ((currentPath + "/").startsWith(dir.getAbsolutePath() + "/")) {
				return getStorageName(i);
			}
		}
		
		Log.w(TAG, "getCurrentStorageName; unexpected result; currentPath=" + currentPath);
		// Reached only when no root holds the current path.
		return "Unknown";
	}
}
