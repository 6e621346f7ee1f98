package com.garrivex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: file types, sizes, bitmaps, network state, device id and
 * the intents around login.
 */
public final class McCommon {
	private static final String TAG = "McCommon";

	// "extension mime-type" pairs; an extension missing here has no known type.
	private static final String[] MIME_TYPES = {
		"jpg image/jpeg", "jpeg image/jpeg", "png image/png", "gif image/gif", "bmp image/bmp", "webp image/webp",
		"mp4 video/mp4", "m4v video/mp4", "3gp video/3gpp", "3g2 video/3gpp2", "avi video/x-msvideo",
		"mov video/quicktime", "mkv video/x-matroska", "wmv video/x-ms-wmv", "flv video/x-flv",
		"mpg video/mpeg", "mpeg video/mpeg", "webm video/webm",
		"mp3 audio/mpeg", "wav audio/x-wav", "m4a audio/mp4", "aac audio/aac", "ogg audio/ogg",
		"wma audio/x-ms-wma", "flac audio/flac", "amr audio/amr", "mid audio/midi", "midi audio/midi",
		"txt text/plain", "log text/plain", "csv text/csv", "xml text/xml", "htm text/html", "html text/html",
		"pdf application/pdf", "rtf application/rtf", "doc application/msword",
		"docx application/vnd.openxmlformats-officedocument.wordprocessingml.document",
		"xls application/vnd.ms-excel",
		"xlsx application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
		"ppt application/vnd.ms-powerpoint",
		"pptx application/vnd.openxmlformats-officedocument.presentationml.presentation",
		"zip application/zip", "rar application/x-rar-compressed", "7z application/x-7z-compressed",
		"apk application/vnd.android.package-archive", "swf application/x-shockwave-flash"
	};
	// Extensions per icon, in the order of ICONS and ICONS_LARGE.
	private static final String[] ICON_EXTENSIONS = {
		"avi mp4 m4v 3gp 3g2 mov mkv wmv flv mpg mpeg webm",
		"doc docx rtf odt",
		"exe msi bat apk",
		"iso img dmg",
		"jpg jpeg png gif bmp webp",
		"mp3 wav m4a aac ogg wma flac amr mid midi",
		"nfo",
		"pdf",
		"ppt pptx pps",
		"swf fla",
		"txt log csv xml",
		"url htm html",
		"xls xlsx ods",
		"zip rar 7z gz tar"
	};
	private static final int[] ICONS = {
		R.drawable.file_type_icon_avi, R.drawable.file_type_icon_doc, R.drawable.file_type_icon_exe,
		R.drawable.file_type_icon_iso, R.drawable.file_type_icon_jpg, R.drawable.file_type_icon_mp3,
		R.drawable.file_type_icon_nfo, R.drawable.file_type_icon_pdf, R.drawable.file_type_icon_ppt,
		R.drawable.file_type_icon_swf_fla, R.drawable.file_type_icon_txt, R.drawable.file_type_icon_url,
		R.drawable.file_type_icon_xls, R.drawable.file_type_icon_zip
	};
	private static final int[] ICONS_LARGE = {
		R.drawable.file_type_icon_avi_large, R.drawable.file_type_icon_doc_large, R.drawable.file_type_icon_exe_large,
		R.drawable.file_type_icon_iso_large, R.drawable.file_type_icon_jpg_large, R.drawable.file_type_icon_mp3_large,
		R.drawable.file_type_icon_nfo_large, R.drawable.file_type_icon_pdf_large, R.drawable.file_type_icon_ppt_large,
		R.drawable.file_type_icon_swf_large, R.drawable.file_type_icon_txt_large, R.drawable.file_type_icon_url_large,
		R.drawable.file_type_icon_xls_large, R.drawable.file_type_icon_zip_large
	};
	private static final Map<String, String> sMimeTypes = new HashMap<String, String>();
	private static final Map<String, Integer> sIconIndex = new HashMap<String, Integer>();
	static {
		for (String pair : MIME_TYPES) {
			String[] p = pair.split(" ");
			sMimeTypes.put(p[0], p[1]);
		}
		for (int i = 0; i < ICON_EXTENSIONS.length; i++)
			for (String ext : ICON_EXTENSIONS[i].split(" "))
				sIconIndex.put(ext, i);
	}
	// The characters a file name may not hold: \ / : * ? < > | "
	private static final Pattern ILLEGAL_NAME_CHARS = Pattern.compile("[\\\\/:*?<>|\"]");

	private McCommon() {
	}

	private static String getExtension(String name) {
		if (name == null)
			return "";
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot < name.lastIndexOf('/'))
			return "";
		return name.substring(dot + 1).toLowerCase(Locale.US);
	}

	/**
	 * The MIME type of a file name or path by its extension, or null when the type is unknown.
	 */
	public static String getMimeType(String name) {
		return sMimeTypes.get(getExtension(name));
	}

	public static int getFileTypeIcon(Context context, String fileName) {
		return getFileTypeIcon(context, fileName, false);
	}

	public static int getFileTypeIcon(Context context, String fileName, boolean large) {
		Integer index = sIconIndex.get(getExtension(fileName));
		if (index == null)
			return large ? R.drawable.file_type_icon_unknown_large : R.drawable.file_type_icon_unknown;
		return large ? ICONS_LARGE[index] : ICONS[index];
	}

	public static String getFormattedFileSize(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double size = bytes / 1024.0;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", size, units[unit]);
	}

	public static String getLastModifiedTimeAgo(long time) {
		long minutes = Math.max(0, System.currentTimeMillis() - time) / 60000;
		if (minutes < 60)
			return minutes + " min ago";
		if (minutes < 60 * 24)
			return (minutes / 60) + " hrs ago";
		return (minutes / (60 * 24)) + " days ago";
	}

	public static long getModifiedDate(String path) {
		return new File(path).lastModified();
	}

	public static int[] convertSetIntegerToInt(Set<Integer> set) {
		int[] result = new int[set.size()];
		Iterator<Integer> it = set.iterator();
		for (int i = 0; i < result.length; i++)
			result[i] = it.next();
		return result;
	}

	/**
	 * True when the text CONTAINS a character that a file name may not hold; callers then strip
	 * them.
	 */
	public static boolean isPatternValid(String text) {
		return ILLEGAL_NAME_CHARS.matcher(text).find();
	}

	/**
	 * The message in red, for EditText.setError.
	 */
	public static CharSequence getMsgToolTip(String msg) {
		SpannableStringBuilder ssbuilder = new SpannableStringBuilder(msg);
		ssbuilder.setSpan(new ForegroundColorSpan(Color.RED), 0, msg.length(), 0);
		return ssbuilder;
	}

	public static boolean emailValidation(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	// Bitmaps

	public static void setImageViewBitmapWithDynamicSampleSize(Context context, int imageViewId, int drawableId) {
		ImageView imageView = (ImageView) ((Activity) context).findViewById(imageViewId);
		setImageViewBitmapWithDynamicSampleSize(context, imageView, drawableId);
	}

	/**
	 * Decodes the resource at the largest sample size that still covers the screen.
	 */
	public static void setImageViewBitmapWithDynamicSampleSize(Context context, ImageView imageView, int drawableId) {
		Resources res = context.getResources();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, drawableId, opts);
		DisplayMetrics dm = res.getDisplayMetrics();
		int sampleSize = 1;
		while (opts.outWidth / (sampleSize * 2) >= dm.widthPixels && opts.outHeight / (sampleSize * 2) >= dm.heightPixels)
			sampleSize *= 2;
		setImageViewBitmap(imageView, decodeResource(res, drawableId, sampleSize), drawableId);
	}

	public static void setImageViewBitmapWithDynamicSampleSize(Resources res, ImageView imageView, int drawableId, int sampleSize) {
		setImageViewBitmap(imageView, decodeResource(res, drawableId, sampleSize), drawableId);
	}

	public static void setLinearLayoutBackgroundBitmapWithDynamicSampleSize(Context context, LinearLayout layout, int drawableId, int sampleSize) {
		Resources res = context.getResources();
		layout.setBackgroundDrawable(new BitmapDrawable(res, decodeResource(res, drawableId, sampleSize)));
	}

	// A drawable that is not a bitmap file cannot be decoded; the view then gets it as it is.
	private static void setImageViewBitmap(ImageView imageView, Bitmap bitmap, int drawableId) {
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else
			imageView.setImageResource(drawableId);
	}

	// The sample size doubles while memory runs out, up to 16.
	private static Bitmap decodeResource(Resources res, int drawableId, int sampleSize) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		while (true) {
			try {
				return BitmapFactory.decodeResource(res, drawableId, opts);
			} catch (OutOfMemoryError e) {
				if (opts.inSampleSize >= 16)
					throw e;
				Log.w(TAG, "decodeResource out of memory; inSampleSize=" + opts.inSampleSize);
				opts.inSampleSize *= 2;
			}
		}
	}

	// Network, storage and device

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getExternalStorage() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * The file path behind a file: or MediaStore content: Uri, or null when there is none.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}

	/**
	 * ANDROID_ID, or where there is none a random id kept in the preferences, so it stays the same.
	 */
	public static String getDeviceID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null && id.length() > 0)
			return id;
		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		id = prefs.getString("deviceId", "");
		if (id.length() == 0) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("deviceId", id).commit();
		}
		return id;
	}

	// Toasts and screens

	/**
	 * Safe to call from any thread: the toast is shown on the main thread.
	 */
	public static void showToast(final Context context, final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Sets the activity's result to an intent with the "finish" extra and returns that intent.
	 */
	public static Intent getFinishIntentWithExtraFinish(Context activity, int resultCode, boolean finish) {
		Intent intent = new Intent();
		intent.putExtra("finish", finish);
		((Activity) activity).setResult(resultCode, intent);
		return intent;
	}

	public static void finishWithExtraFinish(Context activity, int resultCode, boolean finish) {
		getFinishIntentWithExtraFinish(activity, resultCode, finish);
		((Activity) activity).finish();
	}

	/**
	 * Sends a user who is not logged in to the welcome screen and closes the calling activity.
	 */
	public static void mandatoryLogin(Context activity) {
		activity.startActivity(new Intent(activity, WelcomeActivity.class));
		((Activity) activity).finish();
	}

	/**
	 * The first screen after login: the camera-upload page until it has been shown once, then the
	 * main window. After sign-up the page starts at its introduction and its Cancel goes on to
	 * inviting friends; after a login it opens at the choice and its Cancel goes to the main window.
	 */
	public static Intent getLoginedIntent(Main main, Context context, int loginMode) {
		if (main.getFunctionContainer().HasCameraUploadPageShown())
			return new Intent(context, MainWindowActivity.class);
		Intent intent = new Intent(context, CameraUploadActivity.class);
		intent.putExtra("onlyCameraUpload", loginMode != LoginActivity.LOGIN_MODE_SIGNUP);
		return intent;
	}
}
