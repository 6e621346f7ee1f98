package com.garrivex.android;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File work in the app's external files folder; relative paths are taken inside it.
 */
public class ExternalStorage {
	private static final String TAG = "ExternalStorage";
	private File mBaseDir;

	public ExternalStorage(File baseDir) {
		mBaseDir = baseDir;
	}

	/**
	 * The folder is null when external storage was not there at start-up.
	 */
	public boolean IsAvailable() {
		return mBaseDir != null && (mBaseDir.isDirectory() || mBaseDir.mkdirs()) && mBaseDir.canWrite();
	}

	public boolean CreateFolders(String relPath) {
		File folder = new File(mBaseDir, relPath);
		return folder.isDirectory() || folder.mkdirs();
	}

	/**
	 * Copies srcPath to relPath inside the external files folder, making its parent folders. An
	 * existing file is kept unless overwrite is set.
	 */
	public boolean CopyFileToExternal(String srcPath, String relPath, boolean overwrite) {
		File dst = new File(mBaseDir, relPath);
		if (dst.exists() && !overwrite)
			return false;
		dst.getParentFile().mkdirs();
		return CopyFile(srcPath, dst.getPath());
	}

	/**
	 * Copies srcPath over dstPath; false when either side fails.
	 */
	public boolean CopyFile(String srcPath, String dstPath) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcPath);
			out = new FileOutputStream(dstPath);
			byte[] buf = new byte[64 * 1024];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return true;
		} catch (IOException e) {
			Log.w(TAG, "CopyFile fail; " + srcPath + " -> " + dstPath + "; " + e.getMessage());
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}
}
