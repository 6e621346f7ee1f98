package com.garrivex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.garrivex.android.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmap cache keyed by a string: a memory cache sized from the parameters and, when
 * initDiskCacheOnCreate is set, a disk copy of each bitmap in the app's cache folder.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * null when the disk cache is off.
	 */
	private File mDiskCacheDir;

	public ImageCache(ImageCacheParams cacheParams) {
		// Sizes are counted in kilobytes.
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
		if (cacheParams.initDiskCacheOnCreate) {
			mDiskCacheDir = cacheParams.diskCacheDir;
			mDiskCacheDir.mkdirs();
		}
	}

	/**
	 * Stores the bitmap in memory and, when the disk cache is on and holds no copy yet, on disk.
	 * Null keys or bitmaps are ignored.
	 */
	public void addBitmapToCache(String data, Bitmap bitmap) {
		if (data == null || bitmap == null) {
			return;
		}
		mMemoryCache.put(data, bitmap);

		if (mDiskCacheDir != null) {
			File file = getDiskCacheFile(data);
			if (!file.exists()) {
				OutputStream out = null;
				try {
					out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
				} catch (IOException e) {
					Log.e(TAG, "addBitmapToCache; " + e.getMessage());
				} finally {
					try {
						if (out != null) out.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String data) {
		return mMemoryCache.get(data);
	}

	/**
	 * Reads the disk copy; null when the disk cache is off or holds no copy. Runs file I/O, so it
	 * is meant for background threads.
	 */
	public Bitmap getBitmapFromDiskCache(String data) {
		if (mDiskCacheDir == null) {
			return null;
		}
		File file = getDiskCacheFile(data);
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	private File getDiskCacheFile(String data) {
		String name;
		try {
			name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(data.getBytes())).toString(16);
		} catch (NoSuchAlgorithmException e) {
			name = String.valueOf(data.hashCode());
		}
		return new File(mDiskCacheDir, name);
	}

	/**
	 * Settings for an ImageCache: the memory cache size (kilobytes) and the disk cache folder,
	 * named uniqueName under the app's cache folder.
	 */
	public static class ImageCacheParams {
		public int memCacheSize = 5 * 1024;
		public boolean initDiskCacheOnCreate = false;
		public File diskCacheDir;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(context.getCacheDir(), uniqueName);
		}

		/**
		 * Sizes the memory cache as a share of the largest heap, e.g. 0.10f of 64 MB gives about
		 * 6.4 MB.
		 */
		public void setMemCacheSizePercent(Context context, float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
