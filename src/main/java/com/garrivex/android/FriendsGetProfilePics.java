package com.garrivex.android;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;

import com.garrivex.android.stub.facebook.FacebookService;
import com.garrivex.android.util.AsyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Facebook profile pictures of friends, kept in memory by Facebook id. A missing picture is
 * fetched in the background, and the listener adapter is refreshed when it arrives.
 */
public class FriendsGetProfilePics {
	private static final String TAG = "FriendsGetProfilePics";

	private BaseAdapter mListener;
	private Map<String, Bitmap> mPictures = new HashMap<String, Bitmap>();
	private Set<String> mPending = new HashSet<String>();

	public void setListener(BaseAdapter listener) {
		mListener = listener;
	}

	/**
	 * Returns the cached picture, or null while it is being fetched. The picture is looked up by
	 * Facebook id; avatarUrl is only logged.
	 */
	public Bitmap getImage(final String facebookId, String avatarUrl) {
		Bitmap picture = mPictures.get(facebookId);
		if (picture == null && mPending.add(facebookId)) {
			Log.d(TAG, "getImage; fetch id=" + facebookId + ", url=" + avatarUrl);
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return FacebookService.getProfilePicture(facebookId);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					mPending.remove(facebookId);
					mPictures.put(facebookId, result);
					if (mListener != null) {
						mListener.notifyDataSetChanged();
					}
				}
			}.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
		}
		return picture;
	}
}
