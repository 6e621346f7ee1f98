package com.garrivex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.garrivex.android.core.CoreJni;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Downloads files into the core's cache to open them, and runs the export queue that copies files
 * to a folder the user picked, one at a time.
 *
 * The core downloads: DownloadFiles returns a progress id, and the core ends the download with
 * TaskComplete(returnCode, 0, String of that id); GetCachedPath(fileId) then names the local file.
 * Everything here except the copying runs on the main thread, and so do the callbacks.
 */
public class DownloadTask {
	private static final String TAG = "DownloadTask";
	private static final long NO_PROGRESS = -1;
	// Longest side of a "low" export of an image, in pixels, before the power-of-two sampling.
	private static final int LOW_RESOLUTION = 1024;

	private Context mContext;
	private CoreJni mCore;
	private File mDownloadRoot;
	private Main mMain;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private DownloadInterfaceCallBack mInterfaceCallBack;

	// Downloads for opening, by file id.
	private Map<Integer, Task> mDownloads = new HashMap<Integer, Task>();
	// Running core downloads by progress id; the core thread reads it, so it is its own lock.
	private Map<Long, Task> mProgressTasks = new HashMap<Long, Task>();
	private LinkedList<Task> mExportQueue = new LinkedList<Task>();
	private Task mCurrentExport;
	// Cloud paths queued or exporting; the adapters hold this very list.
	private ArrayList<String> mExportList = new ArrayList<String>();
	private String mDownloadingPath = "";

	private static class Task {
		FileListItem item;
		ArrayList<FileListItem> list;
		DownloadCompleteCallBack callBack;
		String dest; // null for a download to open
		int quality;
		long progressId = NO_PROGRESS;
		boolean cancelled;

		Task(FileListItem item, ArrayList<FileListItem> list, DownloadCompleteCallBack callBack) {
			this.item = item;
			this.list = list;
			this.callBack = callBack;
		}
	}

	public DownloadTask(Context context, CoreJni core, File downloadRoot, Main main) {
		mContext = context;
		mCore = core;
		mDownloadRoot = downloadRoot;
		mMain = main;
	}

	/**
	 * Returns false when the file is already cached: nothing is queued and no callback comes.
	 * Otherwise the callback comes when the download ends; the items of list with the same path get
	 * the cached path as well.
	 */
	public boolean addDownloadTask(FileListItem item, ArrayList<FileListItem> list, DownloadCompleteCallBack callBack) {
		if (isCached(item))
			return false;
		Task task = new Task(item, list, callBack);
		mDownloads.put(item.getId(), task);
		download(task);
		return true;
	}

	/**
	 * Queues an export of item to the file dest; quality 1 saves an image at low resolution.
	 */
	public void addExportTask(FileListItem item, String dest, int quality, DownloadCompleteCallBack callBack) {
		Task task = new Task(item, null, callBack);
		task.dest = dest;
		task.quality = quality;
		mExportList.add(item.getFilePath());
		mExportQueue.add(task);
		if (mCurrentExport == null)
			startNextExport();
	}

	public double getDownloadProgress(int fileId) {
		Task task = mDownloads.get(fileId);
		if (task == null && mCurrentExport != null && mCurrentExport.item.getId() == fileId)
			task = mCurrentExport;
		return getProgress(task);
	}

	public double getDownloadProgress(String filePath) {
		Task task = mCurrentExport;
		if (task == null || !task.item.getFilePath().equalsIgnoreCase(filePath))
			return 0;
		return getProgress(task);
	}

	private double getProgress(Task task) {
		if (task == null || task.progressId == NO_PROGRESS)
			return 0;
		return mCore.GetDownloadProgress(task.progressId);
	}

	/**
	 * Cancels the download for opening this file; its callback does not come.
	 */
	public void removeDownloadTask(int fileId) {
		Task task = mDownloads.remove(fileId);
		if (task != null)
			cancel(task);
	}

	/**
	 * Takes this path out of the export queue, cancelling it when it is the one exporting.
	 */
	public void removeDownloadTask(String filePath) {
		if (mCurrentExport != null && mCurrentExport.item.getFilePath().equals(filePath)) {
			Task task = mCurrentExport;
			cancel(task);
			endExport(task);
			startNextExport();
			return;
		}
		for (Iterator<Task> it = mExportQueue.iterator(); it.hasNext();) {
			if (it.next().item.getFilePath().equals(filePath)) {
				it.remove();
				mExportList.remove(filePath);
				return;
			}
		}
	}

	/**
	 * Makes the local folder that mirrors the item's cloud folder under the download root.
	 */
	public File CreateDownloadFolder(FileListItem item) {
		String path = item.getFilePath();
		File folder = new File(mDownloadRoot, path.substring(0, path.lastIndexOf('/') + 1));
		folder.mkdirs();
		return folder;
	}

	public ArrayList<String> GetExportList() {
		return mExportList;
	}

	public String GetDownloadingPath() {
		return mDownloadingPath;
	}

	public void SetInterfaceCallback(DownloadInterfaceCallBack callBack) {
		mInterfaceCallBack = callBack;
	}

	/**
	 * The core's end of a DownloadFiles call, on its own thread; obj is the progress id as a String.
	 */
	public void TaskComplete(int returnCode, int taskType, Object obj) {
		Log.v(TAG, "TaskComplete; returnCode=" + returnCode + ", taskType=" + taskType + ", obj=" + obj);
		Task task;
		synchronized (mProgressTasks) {
			task = mProgressTasks.remove(Long.valueOf((String) obj));
		}
		if (task == null) // cancelled
			return;
		finishTask(task, returnCode == 0 ? mCore.GetCachedPath(task.item.getId()) : null);
	}

	private static boolean isCached(FileListItem item) {
		String path = item.getCachedPath();
		return path != null && path.length() > 0 && new File(path).exists();
	}

	private void download(Task task) {
		CreateDownloadFolder(task.item);
		// Held while the id is stored, so the core's TaskComplete always finds it.
		synchronized (mProgressTasks) {
			task.progressId = mCore.DownloadFiles(this, new String(), task.item.getId());
			mProgressTasks.put(task.progressId, task);
		}
	}

	private void cancel(Task task) {
		task.cancelled = true;
		boolean running;
		synchronized (mProgressTasks) {
			running = mProgressTasks.remove(task.progressId) != null;
		}
		if (running)
			mCore.StopTask(task.progressId);
	}

	private void startNextExport() {
		mCurrentExport = mExportQueue.poll();
		if (mCurrentExport == null)
			return;
		final Task task = mCurrentExport;
		mDownloadingPath = task.item.getFilePath();
		if (mInterfaceCallBack != null)
			mInterfaceCallBack.EventComplete(1, task.item);
		if (isCached(task.item)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					finishTask(task, task.item.getCachedPath());
				}
			}).start();
		} else {
			download(task);
		}
	}

	private void endExport(Task task) {
		mExportList.remove(task.item.getFilePath());
		mDownloadingPath = "";
		mCurrentExport = null;
		if (mInterfaceCallBack != null)
			mInterfaceCallBack.EventComplete(2, task.item);
	}

	/**
	 * Off the main thread: writes an export, then hands the result to the main thread. A null
	 * path means the download failed.
	 */
	private void finishTask(final Task task, final String path) {
		boolean ok = path != null && new File(path).exists();
		if (ok && task.dest != null)
			ok = export(path, task);
		final boolean completed = ok;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				deliver(task, path, completed);
			}
		});
	}

	private void deliver(Task task, String path, boolean completed) {
		if (task.cancelled)
			return;
		if (completed && task.dest == null) {
			task.item.setCachedPath(path);
			if (task.list != null)
				for (FileListItem other : task.list)
					if (other != null && task.item.getFilePath().equals(other.getFilePath()))
						other.setCachedPath(path);
		}
		if (task.dest == null) {
			if (mDownloads.get(task.item.getId()) == task)
				mDownloads.remove(task.item.getId());
		} else {
			endExport(task);
			notifyExport(task, completed);
		}
		if (task.callBack != null)
			task.callBack.TaskComplete(completed, task.item);
		if (task.dest != null)
			startNextExport();
	}

	private void notifyExport(Task task, boolean completed) {
		String name = new File(task.dest).getName();
		boolean isImage = isImage(task.item.getFileName());
		int msg;
		if (completed) {
			msg = isImage ? R.string.save_sd_image_download_success_msg : R.string.save_sd_download_success_msg;
			if (isImage)
				GCMIntentService.generateNotification(mContext, 1, name + " is exported");
		} else {
			msg = isImage ? R.string.save_sd_image_download_fail_msg : R.string.save_sd_download_fail_msg;
		}
		Toast.makeText(mContext, mContext.getString(msg) + name, Toast.LENGTH_SHORT).show();
	}

	private static boolean isImage(String fileName) {
		String mimeType = McCommon.getMimeType(fileName);
		return mimeType != null && mimeType.startsWith("image/");
	}

	// Quality 1 re-encodes JPEG, PNG and WebP images smaller; anything else is copied as it is.
	private boolean export(String src, Task task) {
		Bitmap.CompressFormat format = null;
		if (task.quality == 1) {
			String mimeType = McCommon.getMimeType(task.item.getFileName());
			if ("image/jpeg".equals(mimeType))
				format = Bitmap.CompressFormat.JPEG;
			else if ("image/png".equals(mimeType))
				format = Bitmap.CompressFormat.PNG;
			else if ("image/webp".equals(mimeType))
				format = Bitmap.CompressFormat.WEBP;
		}
		if (format == null)
			return mMain.getExternalStorageObj().CopyFile(src, task.dest);
		return saveLowResolution(src, task.dest, format);
	}

	private static Bitmap decode(String path, BitmapFactory.Options opts) {
		try (FileInputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (IOException e) {
			return null;
		}
	}

	private boolean saveLowResolution(String src, String dest, Bitmap.CompressFormat format) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		decode(src, opts);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > LOW_RESOLUTION)
			opts.inSampleSize *= 2;
		Bitmap bitmap = decode(src, opts);
		if (bitmap == null)
			return false;
		try {
			FileOutputStream out = new FileOutputStream(dest);
			try {
				return bitmap.compress(format, 80, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "saveLowResolution fail; " + dest + "; " + e.getMessage());
			return false;
		} finally {
			bitmap.recycle();
		}
	}
}
