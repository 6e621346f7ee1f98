/*
 * Supplies the pages of an image gallery, one page per FileListItem. getItemViewType picks a page
 * kind from the item's cached file and its load-failure flag. getView then builds a zoomable image
 * page for a cached file, or inflates a failure or progress layout otherwise. Bitmaps for image
 * pages come from an ImageLoader, which the constructor creates once from the display metrics.
 * readBitMap and logHeap form a separate sampled decode path that logs heap usage before it
 * decodes.
 */
package com.garrivex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

	private static final String LOG_TAG = "ImageAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The caller's list, kept by reference; every position argument indexes straight into it.
	 */
	private ArrayList<FileListItem> mImageList;
	/**
	 * Display size in pixels, read once in the constructor; both readBitMap and the ImageLoader
	 * choose their sample size against it.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	private ImageLoader mImageLoader;

	/**
	 * View kinds returned by getItemViewType; TYPE_PROGRESS is also the default when no cached
	 * file exists yet.
	 */
	private static final int TYPE_IMAGE = 0;
	private static final int TYPE_PROGRESS = 1;
	private static final int TYPE_LOAD_FAIL = 2;
	private static final int TYPE_MAX_COUNT = 2;

	/**
	 * Tag set on inflated progress and failure layouts so that getView can recognise them and
	 * reuse them.
	 */
	protected static class ViewHolder {
		public ProgressBar progressBar;
	}

	public ImageAdapter(Context c, ArrayList<FileListItem> imageList) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		mImageList = imageList;

		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;

		mImageLoader = new ImageLoader(mContext, mScreenWidth, mScreenHeight);
	}

	@Override
	public int getCount() {
		return mImageList.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		FileListItem fileItem = mImageList.get(position);
		String imagePath = fileItem.getCachedPath();
		// A non-empty cached path whose file exists gives TYPE_IMAGE. A non-empty path whose file
		// is missing gives TYPE_PROGRESS, even if loading failed. A null or empty path gives
		// TYPE_LOAD_FAIL when the item reports a failed load, and TYPE_PROGRESS otherwise.
		int result = TYPE_PROGRESS;

		if ((imagePath != null) && (!"".equals(imagePath))) {
			File image = new File(imagePath);

			if (image.exists()) {
				result = TYPE_IMAGE;
			}
		} else if (fileItem.isLoadFailed()) {
			result = TYPE_LOAD_FAIL;
		}
		return result;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	/**
	 * Logs native heap and Java runtime memory, each converted from bytes to megabytes with
	 * exactly two decimals, then requests garbage collection twice; for example, 5242880 bytes
	 * prints as 5.00MB.
	 */
	public void logHeap(Class clazz) {
		Double allocated = new Double(Debug.getNativeHeapAllocatedSize())
				/ new Double((1024 * 1024));
		Double available = new Double(Debug.getNativeHeapSize())
				/ new Double((1024 * 1024));
		Double free = new Double(Debug.getNativeHeapFreeSize())
				/ new Double((1024 * 1024));
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);

		Log.d("OutOfMemoryExceptionLog",
				"debug. =================================");
		Log.d("OutOfMemoryExceptionLog",
				"debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free) in ["
						+ clazz.getName().replaceAll("com.myapp.android.", "")
						+ "]");
		Log.d("OutOfMemoryExceptionLog",
				"debug.memory: allocated: "
						+ df.format(new Double(Runtime.getRuntime()
								.totalMemory())
								/ (1024 * 1024))
						+ "MB of "
						+ df.format(new Double(Runtime.getRuntime().maxMemory())
								/ (1024 * 1024))
						+ "MB (" + df.format(new Double(Runtime.getRuntime()
								.freeMemory())
								/ (1024 * 1024)) + "MB free)");

		System.gc();
		System.gc();
	}

	/**
	 * Decodes f in two passes: the first reads only its dimensions, and the second decodes pixels
	 * at a power-of-two sample size. On OutOfMemoryError it logs the path, shows a toast and
	 * returns null.
	 */
	public Bitmap readBitMap(File f) throws Exception {
		Bitmap bitmap = null;
		logHeap(this.getClass());
		BitmapFactory.Options opt;
		int ratio = 1;

		opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		FileInputStream in = new FileInputStream(f);
		BitmapFactory.decodeStream(in, null, opt);
		in.close();
		// Doubles the ratio while one more halving would still leave the width at least the screen
		// width or the height at least the screen height. For a 3264x2448 file on a 720x1280
		// screen, ratio 1 gives 1632 and ratio 2 gives 816, both at least 720, while ratio 4 gives
		// 408 and 306. The ratio therefore stops at 4 and the image decodes at 816x612.
		while ((opt.outWidth / ratio / 2 >= mScreenWidth)
				|| (opt.outHeight / ratio / 2 >= mScreenHeight)) {
			ratio *= 2;
		}

		BitmapFactory.Options bitOpts = new BitmapFactory.Options();
		bitOpts.inSampleSize = ratio;
		// RGB_565 stores two bytes per pixel and drops alpha, half the memory of ARGB_8888.
		bitOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		bitOpts.inPurgeable = true;
		bitOpts.inInputShareable = true;
		in = new FileInputStream(f);
		try {
			bitmap = BitmapFactory.decodeStream(in, null,
					bitOpts);
		} catch (OutOfMemoryError e) {
			String opPath = "f is null";
			if (f != null) {
				opPath = "f is not null, f.getPath=" + f.getPath();
			}
			Log.e(LOG_TAG, "unexpected error; " + opPath + "; " + e.getMessage());
			Toast.makeText(mContext, R.string.error_operaion, Toast.LENGTH_SHORT).show();
		}
		in.close();
		return bitmap;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);

		// Image pages are not recycled: each call builds a new ZoomableImageView with matrix
		// scaling and loads the cached file through ImageLoader with EXIF rotation on. If loading
		// throws, the error is logged and the page is returned without a bitmap.
		if (type == TYPE_IMAGE) {
			convertView = new ZoomableImageView(mContext);
			convertView.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			((ImageView) convertView).setScaleType(ImageView.ScaleType.MATRIX);

			File image = new File(mImageList.get(position).getCachedPath());
			Log.d(LOG_TAG, "getView: " + image);
			try {
				Bitmap bm = mImageLoader.load(image, true);
				((ImageView) convertView).setImageBitmap(bm);
			} catch (Exception e) {
				Log.e("GalleryActivity",
						"Bitmap File Exception: " + e.getMessage());
			}
			
		} else if (type == TYPE_LOAD_FAIL) {

			// A recycled view is reused only when it carries a ViewHolder tag, which excludes the
			// ZoomableImageView pages; otherwise the failure layout is inflated and tagged.
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolder) {
				
				holder = (ViewHolder) convertView.getTag();
			} else {
				
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.file_view_fail_image_item, null);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.imageProgress);
				convertView
						.setLayoutParams(new Gallery.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
				convertView.setTag(holder);
			}

		} else {
			// Progress pages follow the same reuse rule, using the progress layout.
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.file_view_image_item,
						null);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.imageProgress);
				convertView
						.setLayoutParams(new Gallery.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT));
				convertView.setTag(holder);
			}
		}
		return convertView;
	}

}
