package com.garrivex.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What was shared into the app: the files of a SEND / SEND_MULTIPLE intent (send type 0), or its
 * text saved to a file (send type 1).
 */
public class McIntentAction {
	private static final String TAG = "McIntentAction";
	public static final int SEND_TYPE_FILE = 0;
	public static final int SEND_TYPE_TEXT = 1;
	// 0 is the default mode, 1 a single send, 2 a multiple send.
	private int mActionMode = 0;
	private int mSendType = SEND_TYPE_FILE;
	private List<File> mSendingFiles = new ArrayList<File>();
	private File mBaseDir;

	public McIntentAction(File baseDir) {
		mBaseDir = baseDir;
	}

	public void CheckActionMode(Activity activity, Intent intent) {
		mSendingFiles.clear();
		mSendType = SEND_TYPE_FILE;
		String action = intent.getAction();
		List<Uri> uris = new ArrayList<Uri>();
		if (Intent.ACTION_SEND.equals(action)) {
			mActionMode = 1;
			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uri != null)
				uris.add(uri);
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			mActionMode = 2;
			ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (list != null)
				uris.addAll(list);
		}
		// A Uri without a file behind it becomes a path that does not exist, which the caller
		// reports as a missing file.
		for (Uri uri : uris) {
			String path = McCommon.getRealPathFromURI(activity, uri);
			mSendingFiles.add(new File(path != null ? path : uri.getPath()));
		}
		CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		if (uris.isEmpty() && text != null) {
			mSendType = SEND_TYPE_TEXT;
			mSendingFiles.add(saveText(text.toString()));
		}
		Log.d(TAG, "CheckActionMode; mode=" + mActionMode + ", type=" + mSendType + ", files=" + mSendingFiles.size());
	}

	private File saveText(String text) {
		File file = new File(mBaseDir, "send/send_text.txt");
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "saveText fail; " + e.getMessage());
		}
		return file;
	}

	public List<File> getSendingFiles() {
		return mSendingFiles;
	}

	public int getSendType() {
		return mSendType;
	}

	public void clearSendingFiles() {
		mSendingFiles.clear();
	}

	public void setActionMode(int mode) {
		mActionMode = mode;
	}
}
