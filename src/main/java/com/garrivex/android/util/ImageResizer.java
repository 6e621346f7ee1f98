package com.garrivex.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into ImageViews off the UI thread, through an optional ImageCache, at the size set
 * here. Subclasses make the bitmap for a data object in processBitmap.
 */
public abstract class ImageResizer {
	protected Resources mResources;
	/**
	 * The size subclasses make bitmaps at.
	 */
	protected int mImageWidth;
	protected int mImageHeight;

	private ImageCache mImageCache;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	public ImageResizer(Context context, int imageWidth, int imageHeight) {
		mResources = context.getResources();
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public ImageResizer(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	public void setImageSize(int size) {
		mImageWidth = size;
		mImageHeight = size;
	}

	public void setImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	/**
	 * While paused, tasks wait before making their bitmap, e.g. during a fling.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Shows the memory-cached bitmap for data at once, or starts a task for it. A task still
	 * bound to the view for other data is cancelled; its key is data.toString().
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null || data.toString() == null) {	// a row whose path could not be read
			return;
		}
		Bitmap bitmap = (mImageCache != null) ? mImageCache.getBitmapFromMemCache(String.valueOf(data)) : null;

		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView)) {
			BitmapWorkerTask task = new BitmapWorkerTask(data, imageView);
			imageView.setImageDrawable(new AsyncDrawable(mResources, task));
			task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
		}
	}

	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Decodes the file with the largest power-of-two sample size that keeps it at least
	 * reqWidth x reqHeight; null when it cannot be read.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		Drawable drawable = (imageView != null) ? imageView.getDrawable() : null;
		if (drawable instanceof AsyncDrawable) {
			return ((AsyncDrawable) drawable).mTaskReference.get();
		}
		return null;
	}

	/**
	 * Returns false when a task for the same data is already bound to the view.
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			if (task.mData.equals(data)) {
				return false;
			}
			task.cancel(true);
		}
		return true;
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final Object mData;
		private final WeakReference<ImageView> mImageViewReference;

		public BitmapWorkerTask(Object data, ImageView imageView) {
			mData = data;
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String key = String.valueOf(mData);

			synchronized (mPauseWorkLock) {
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}

			if (isCancelled() || getAttachedImageView() == null) {
				return null;
			}
			Bitmap bitmap = (mImageCache != null) ? mImageCache.getBitmapFromDiskCache(key) : null;
			if (bitmap == null) {
				bitmap = processBitmap(mData);
				if (mImageCache != null) {
					mImageCache.addBitmapToCache(key, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}

		/**
		 * The view, while it still shows this task's placeholder; null once the view was rebound.
		 */
		private ImageView getAttachedImageView() {
			ImageView imageView = mImageViewReference.get();
			return (getBitmapWorkerTask(imageView) == this) ? imageView : null;
		}
	}

	/**
	 * Empty placeholder that ties a view to the task loading its bitmap.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> mTaskReference;

		public AsyncDrawable(Resources res, BitmapWorkerTask task) {
			super(res, (Bitmap) null);
			mTaskReference = new WeakReference<BitmapWorkerTask>(task);
		}
	}
}
