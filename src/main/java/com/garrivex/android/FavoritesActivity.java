package com.garrivex.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Favorites tab: the files kept in sync on this device. Rows open by type, and favorites are
 * removed through a row's quick action, or in edit mode for several rows.
 */
public class FavoritesActivity extends McActivity {
	private static final String TAG = "FavoritesActivity";

	private static final int INTENT_MENU_SETTING = 1;
	private static final int INTENT_GALLERY = 2;

	private ListView mListView;
	private LinearLayout mLoadingLayout;
	private LinearLayout mEditModeOptionLayout;
	private View mEmptyView;

	private List<FavoriteListItem> mFavorites;
	private FavoriteListAdapter mAdapter;

	private boolean mbEnabledEditMode = false;
	/**
	 * True until the first list arrives, so the loading view shows instead of the empty view.
	 */
	private boolean isLoading = true;

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite);

		mListView = (ListView) findViewById(R.id.listView1);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		mEditModeOptionLayout = (LinearLayout) findViewById(R.id.editModeOptionLayout);
		TextView menu_unfavorites = (TextView) findViewById(R.id.menu_unfavorites);

		mFavorites = new ArrayList<FavoriteListItem>();

		// The quick action (type 3) holds one item, whose view id is its string id.
		View.OnClickListener quickActionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.string.menu_remove_favorite:
					unmarkFavorites(new int[] { mFavorites.get(mAdapter.getSelectedItem()).getId() });
					break;
				}
				QuickAction.dismiss();
			}
		};
		mAdapter = new FavoriteListAdapter(mContext, mFavorites, new QuickAction(mContext, quickActionListener, QuickAction.TYPE_FAVORITE));
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In edit mode rows are picked with their check boxes.
				if (!mbEnabledEditMode) {
					openFavorite(position);
				}
			}
		});

		menu_unfavorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Set<Integer> selected = mAdapter.getSelFilesPos();
				if (!selected.isEmpty()) {
					confirmUnmarkFavorites(selected);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		GaController.trackView(GaController.PV_FAVORITES);
		// Sorted by name, ascending. The answer comes back as task 9.
		mFunctionContainer.SyncFavouriteList(mContext, new FileListSource(), 0, true);
		setDisplayingView();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mbEnabledEditMode) {
			leaveEditMode();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == INTENT_MENU_SETTING) {
			Main.onSettingActivityResult(mContext, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves edit mode first before closing the activity.
		if (mbEnabledEditMode) {
			leaveEditMode();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The loading view shows while the first list is awaited, then the list, or the empty view
	 * (inflated on first use) when it holds no favorite.
	 */
	private void setDisplayingView() {
		boolean showLoading = isLoading && mFavorites.isEmpty();
		boolean showEmpty = !isLoading && mFavorites.isEmpty();

		mLoadingLayout.setVisibility(showLoading ? View.VISIBLE : View.GONE);
		mListView.setVisibility(showLoading || showEmpty ? View.GONE : View.VISIBLE);
		if (showEmpty && mEmptyView == null) {
			mEmptyView = ((ViewStub) findViewById(R.id.iv_empty)).inflate();
		}
		if (mEmptyView != null) {
			mEmptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * A file not yet on the device cannot open. Images open in the favorite gallery, text in the
	 * editor, unknown types in the no-preview screen, and other types in an outside viewer.
	 */
	private void openFavorite(int position) {
		FavoriteListItem item = mFavorites.get(position);
		String cachedPath = item.getCachedPath();
		if (cachedPath.equals("") || !new File(cachedPath).exists()) {
			Toast.makeText(mContext, "File is not ready : " + item.getFileName(), Toast.LENGTH_SHORT).show();
			return;
		}

		String mimeType = McCommon.getMimeType(item.getFileName());
		if (mimeType == null) {
			Intent noPreviewIntent = new Intent(mContext, NoPreviewActivity.class);
			noPreviewIntent.putExtra("favItem", item);
			startActivity(noPreviewIntent);
		} else if (mimeType.startsWith("image/")) {
			Intent viewImageIntent = new Intent(mContext, FavoriteGalleryActivity.class);
			viewImageIntent.putParcelableArrayListExtra("imageList", (ArrayList<FavoriteListItem>) mFavorites);
			viewImageIntent.putExtra("clickedFileId", position);
			startActivityForResult(viewImageIntent, INTENT_GALLERY);
		} else if (mimeType.startsWith("text/")) {
			Intent intentTextEd = new Intent(mContext, TextEditActivity.class);
			intentTextEd.putExtra("CUR_ITEM", new TextEditItem(item));
			intentTextEd.putExtra("MODE", TextEditActivity.ACT_TYPE_EDIT_FILE);
			startActivity(intentTextEd);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(cachedPath)), mimeType);
			try {
				tempDisablePasscode();
				startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, "openFavorite; no viewer; " + e.getMessage());
				Intent noPreviewIntent = new Intent(mContext, NoPreviewActivity.class);
				noPreviewIntent.putExtra("favItem", item);
				startActivity(noPreviewIntent);
			}
		}
	}

	private void confirmUnmarkFavorites(final Set<Integer> positions) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.menu_remove_favorite)
				.setMessage(R.string.dialog_msg_unmark_favorites)
				.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						int[] selected = McCommon.convertSetIntegerToInt(positions);
						int[] ids = new int[selected.length];
						for (int i = 0; i < selected.length; i++) {
							ids[i] = mFavorites.get(selected[i]).getId();
						}
						unmarkFavorites(ids);
					}
				})
				.setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.show();
	}

	/**
	 * One request for all ids; its answer is task 13.
	 */
	private void unmarkFavorites(int[] ids) {
		mFunctionContainer.UnmarkFavourite(mContext, new FileListSource(), ids);
		showProgressDialog(false);
	}

	private void runEditMode() {
		if (!mbEnabledEditMode) {
			startEditMode();
		} else {
			leaveEditMode();
		}
	}

	private void startEditMode() {
		Log.d(TAG, "startEditMode");
		mbEnabledEditMode = true;
		mEditModeOptionLayout.setVisibility(View.VISIBLE);
		mAdapter.setEditMode(mbEnabledEditMode);
		mAdapter.notifyDataSetChanged();
	}

	private void leaveEditMode() {
		Log.d(TAG, "leaveEditMode");
		mbEnabledEditMode = false;
		mEditModeOptionLayout.setVisibility(View.GONE);
		mAdapter.setEditMode(mbEnabledEditMode);
		mAdapter.clearSelFilesPos();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * May be called off the UI thread, so all handling is posted there.
	 */
	public void TaskComplete(final int returnCode, final int taskType, final Object obj) {
		Log.v(TAG, "TaskComplete; returnCode=" + returnCode + ", taskType=" + taskType);
		runOnUiThread(new Runnable() {
			public void run() {
				switch (taskType) {
				case TaskId.SYNC_FAVOURITE: // favorite list synced
					if (returnCode == 0) {
						// Rows are [name, path, size, time, nsid, cached path, id, status].
						String[][] tmpSource = ((FileListSource) obj).GetInfo();
						mFavorites.clear();
						for (String[] src : tmpSource) {
							mFavorites.add(new FavoriteListItem(mContext, src));
						}
						// Selections are positions, which no longer hold.
						mAdapter.clearSelFilesPos();
						mAdapter.notifyDataSetChanged();
					} else {
						McToast.makeText(returnCode, mContext, "Fail to get favorite list", Toast.LENGTH_SHORT).show();
					}
					// Cleared even on failure so the loading view does not stay up.
					isLoading = false;
					setDisplayingView();
					break;
				case TaskId.UNMARK_FAVOURITE: // favorites removed
					dismissProgressDialog();
					if (returnCode == 0) {
						if (mbEnabledEditMode) {
							leaveEditMode();
						}
						mFunctionContainer.SyncFavouriteList(mContext, new FileListSource(), 0, true);
					} else {
						McToast.makeText(returnCode, mContext, "Fail to remove favorite files", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					Log.w(TAG, "Unhandled Task complete: Task Type:" + taskType + ", Return Code: " + returnCode);
					break;
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.favorite_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_edit:
			runEditMode();
			return true;
		case R.id.menu_refresh:
			mFunctionContainer.SyncFavouriteList(mContext, new FileListSource(), 0, true);
			return true;
		case R.id.menu_settings:
			Intent intentSetting = new Intent(this, SettingActivity.class);
			startActivityForResult(intentSetting, INTENT_MENU_SETTING);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
