/*
 * Shows one remote folder at a time as a list and lets the user browse down and up, search, and
 * act on rows: open, delete, rename, mark favorite, share a link, export, or create a folder or
 * text file. The inner McPath holds the navigation state: request path, display path, folder name
 * and parent name. refreshList moves McPath, asks mFunctionContainer for a listing, and, when
 * VisitedFlisManager already holds a list for that path, shows that cached list at once.
 * Background results return through TaskComplete, which switches to the UI thread; makeFliList
 * turns the raw string rows into FileListItem objects and showFliList puts them into the shared
 * mFiles list behind the adapter. Static fields let other screens queue a refresh or a jump into a
 * shared folder, which onResume applies. Thumbnails come from a short-delay timer task that
 * requests icons for visible image rows and maps each task id back to a row position.
 */
package com.garrivex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivex.android.data.SharingListSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * mFiles is the one list behind the adapter, and every change to it is followed by
 * notifyDataSetChanged. The positions kept in mnSetSelectedItems, downloadPos and
 * mIconDownloadTask index into it, so they only hold until the list is next cleared and refilled.
 */
@SuppressLint("HandlerLeak")
public class FileListActivity extends McActivity {
	/**
	 * Namespace id sent with requests for the root; refreshList and the grid menu use it whenever
	 * McPath is at root, and the id held by mMainObj otherwise.
	 */
	private static final int ROOT_NSID = 0;
	private static final String TAG = "FileListActivity";
	/**
	 * Serves both as the root path and as the separator that setMcPath places between display
	 * segments; setRoot stores this exact instance, and goUp and setMcPath compare against it by
	 * reference.
	 */
	private static final String ROOT_PATH = "/";
	/**
	 * Parent label used while the parent is the root, so the first row of a top-level folder reads
	 * "Up to " followed by this name.
	 */
	private static final String ROOT_NAME = "GarriVex";

	/* Activity request codes */
	private static final int INTENT_MENU_SETTING = 1;
	/**
	 * onActivityResult switches on these codes to route results from the export, gallery, text
	 * editor, grid and settings screens.
	 */
	private static final int INTENT_DOWNLOAD_DEST = 2;
	private static final int INTENT_GALLERY = 3;
	private static final int INTENT_NEW_TEXT_FILE = 4;
	private static final int INTENT_GRID = 5;

	/**
	 * Action codes for refreshList: refresh reloads the current path, go down (2) moves McPath
	 * into the clicked folder, and go up (3) moves it to the parent first.
	 */
	private static final int ACTION_REFRESH = 1;

	/**
	 * makeFliList keeps every row while the filter equals this value, and otherwise only rows
	 * whose type column equals the filter.
	 */
	private static final int FILTER_ALL = 2;

	/* Sorting Attribute */
	private static final int SORT_FILE_NAME = 0;

	private static final int ACTION_GO_DOWN = 2;
	private static final int ACTION_GO_UP = 3;

	/**
	 * Held only when the options menu was prepared while loading, so that showFliList can
	 * re-enable the dimmed grid item once a list arrives.
	 */
	private MenuItem mGridMenuItem = null;

	/**
	 * Tab host that shows the title outside search mode; setFolderName checks for a cleared
	 * reference before using it.
	 */
	private WeakReference<MainWindowActivity> mWeakParentActivity;

	/**
	 * Tracks mMcPath, the path sent to the server, next to mDisplayPath, which keeps the letter
	 * case of folder names as they were clicked, and derives the folder and parent names from
	 * them. goUp needs mFolderName to be the last segment of mMcPath.
	 */
	private class McPath {
		private String mMcPath;
		private String mFolderName;
		private String mParentName;
		private boolean mIsParentRoot;
		private String mDisplayPath;

		public McPath() {
			setRoot();
		}

		public String getMcPath() {
			return mMcPath;
		}

		public void setRoot() {
			mMcPath = ROOT_PATH;
			mDisplayPath = ROOT_PATH;
			mFolderName = "";
			mParentName = ROOT_NAME;
			mIsParentRoot = true;
		}

		/**
		 * Strips "/" plus the folder name from the end of the path. For example, "/photos/trip"
		 * with folder "Trip" keeps the first 12 - 4 - 1 = 7 characters, "/photos", and passes the
		 * stored parent name along as the new folder name.
		 */
		public void goUp() {
			if (mMcPath == ROOT_PATH) {
				// Already in root
				return;
			}
			if (mIsParentRoot == true) {
				setRoot();
			} else {
				setMcPath(
						mMcPath.substring(0, mMcPath.length()
								- mFolderName.length() - 1), mParentName);
			}
		}

		/**
		 * The path's length relative to mDisplayPath tells going deeper from going back. From
		 * display "/Photos" with name "Trip", path "/photos/trip" gives the candidate
		 * "/Photos/Trip". That candidate matches ignoring case, so it becomes the display path,
		 * the old folder name becomes the parent, and "Trip" becomes the folder.
		 */
		public void setMcPath(String mcPath, String currentFolderName) {
			int mcPathLen = mcPath.length();
			int currentFolderNameLen = currentFolderName.length();

			// An empty path is treated the same as the root path.
			if (mcPath.equals(ROOT_PATH) || mcPath.equals("")) {
				setRoot();
			} else {
				mMcPath = mcPath;
				if (currentFolderNameLen > 0) {
					// A longer path means one level down from the current display path; at root no
					// extra separator is added, so "/" plus "Photos" gives "/Photos".
					if (mcPathLen > mDisplayPath.length()) {
						String sTmp = mDisplayPath
								+ (mDisplayPath == ROOT_PATH ? "" : ROOT_PATH)
								+ currentFolderName;
						// When the candidate does not match the requested path ignoring case, the
						// raw path is shown as given.
						if (sTmp.equalsIgnoreCase(mMcPath)) {
							mDisplayPath = sTmp;
						} else {
							mDisplayPath = mcPath;
						}

						// Stepping down from root, where the folder name is empty, makes the
						// parent the root label.
						if (mFolderName == "") {
							mParentName = ROOT_NAME;
							mIsParentRoot = true;
						} else {
							mParentName = mFolderName;
							mIsParentRoot = false;
						}
						mFolderName = currentFolderName;

					} else {
						// Going back keeps the display path's own prefix of the same length, so
						// "/Photos/Trip" cut to the 7 characters of "/photos" shows "/Photos"; the
						// parent is then read back from the display path.
						String sTmp = mDisplayPath.substring(0, mcPathLen);
						if (sTmp.equalsIgnoreCase(mMcPath)) {
							mDisplayPath = sTmp;
						} else {
							mDisplayPath = mcPath;
						}
						mFolderName = currentFolderName;
						updateParentProperties();
					}

				} else {
					// Without a folder name, the display path is cut to the requested length and
					// lowercased when it starts with the path (after lowercasing). The folder name
					// is then the text after the last slash of the result.
					if (mDisplayPath.toLowerCase().startsWith(mcPath)) {
						mDisplayPath = mDisplayPath.substring(0, mcPathLen)
								.toLowerCase();

					} else {
						mDisplayPath = mMcPath;
					}

					int lastSlashIndex = mDisplayPath.lastIndexOf("/");

					mFolderName = mDisplayPath.substring(lastSlashIndex + 1,
							mDisplayPath.length());

					updateParentProperties();
				}
			}
		}

		/**
		 * A last slash at index 0 or missing means the parent is root. Otherwise the parent is the
		 * segment between the previous slash and the last one; for "/a/b" the slashes sit at 0 and
		 * 2, which gives "a".
		 */
		private void updateParentProperties() {
			synchronized (mDisplayPath) {
				int lastSlashIndex = mDisplayPath.lastIndexOf("/");
				mIsParentRoot = (lastSlashIndex <= 0);
				if (mIsParentRoot == true) {
					mParentName = ROOT_NAME;
				} else {
					int last2SlashIndex = mDisplayPath.lastIndexOf("/",
							lastSlashIndex - 1);
					mParentName = mDisplayPath.substring(last2SlashIndex + 1,
							lastSlashIndex);
				}
			}
		}

		public void setMcPath(String mcPath) {
			setMcPath(mcPath, "");
		}

		public String getFolderName() {
			return mFolderName;
		}

		public String getParentName() {
			return mParentName;
		}

		public boolean isRoot() {
			return mMcPath.equals(ROOT_PATH);
		}
	}

	/**
	 * Starts at root; refreshList, onResume and onBackPressed are the places that move it.
	 */
	private McPath mCurrentPath = new McPath();
	private FileListAdapter mAdapter;
	/**
	 * Cleared and refilled in place and never reassigned, because the adapter was given this same
	 * list object in onCreate.
	 */
	private List<FileListItem> mFiles;
	private int currentFilter;
	/**
	 * Also the checked index in the sorting dialog, whose two entries are alphanumeric (0) and
	 * most recent (1).
	 */
	private int currentSorting;

	/**
	 * Queued by setShareFolderPath and used once by onResume, which moves McPath there and resets
	 * this to empty.
	 */
	private static String mstrShareFolderPath = "";

	/**
	 * While the current path equals this ignoring case, the first row reads "Back", and going up
	 * switches the host to tab index 3 instead of listing a parent.
	 */
	private static String sharingRootFolderPath = "";

	/**
	 * Static so other screens can ask for a reload; onResume checks and clears it.
	 */
	private static boolean needRefresh = false;

	private Dialog mSortingDialog;
	private TextView folderText;
	private TextView menu_favorites;
	/**
	 * Positions from the last confirmed delete or favorite request; TaskComplete reads them when
	 * the result arrives to update those rows.
	 */
	private Set<Integer> mnSetSelectedItems;
	private ListView lv;
	private String mQueryString = "";
	private ImageView mNoResultText;
	private LinearLayout mLoadingLayout;
	private TextView mFolderNotExistText;
	private LinearLayout mEditModeOptionLayout;
	/**
	 * Raw rows of the latest listing or search; in search mode showFliList uses its length to
	 * decide whether to show the no-result image.
	 */
	private String[][] mSource;
	private boolean mbEnabledSearchMode;
	/**
	 * Paths collected from sharing and shareable-link results during a search, so makeFliList can
	 * flag rows of listings built later in search mode.
	 */
	private Set<String> mSearchHasShareFolder;
	private Set<String> mSearchHasShareableLink;
	/**
	 * When true, openDownloadedFile opens the export screen for the cached file instead of a
	 * viewer, then resets the flag.
	 */
	private boolean mbShowSaveSD;
	private String[][] mSearchResult;
	/**
	 * Empty while the search results are shown. It becomes the path of the first folder opened
	 * from the results, and returns to empty when the user backs out of that folder. While it is
	 * empty, a refresh reruns the search instead of listing a folder.
	 */
	private String mstrSearchResultRoot = "";
	private boolean mbEnabledEditMode = false;
	/**
	 * Set when the gallery returns asking for a reload; the next refresh then requests a local
	 * list first and a synced one after, and clears the flag.
	 */
	private boolean mIsExitFromGallery = false;

	/**
	 * Row being opened; the download callback writes the cached path onto this same object before
	 * opening it.
	 */
	private FileListItem downloadFile;
	/**
	 * Position chosen for export, held while the destination screen is open and read back in
	 * onActivityResult.
	 */
	private static int downloadPos;
	/**
	 * Set from the image quality dialog (0 for the first entry, 1 for the second) and passed to
	 * the export task.
	 */
	private static int downloadImageQuality;

	private int selectedItem;

	/**
	 * Caches built lists by path, together with the first visible position, so a revisited folder
	 * shows its old rows at once while a fresh request runs.
	 */
	private VisitedFlisManager mVisitedFlisManager;
	private VisitedFlisManager.VisitedFlisObject mCurrentVisitedFlisObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the views, listeners and adapter, then starts either a search (for a search
		// intent) or a root listing. The sorting dialog is built last, after currentSorting is
		// set, because it reads that value as the checked item.
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_list_layout);

		mFunctionContainer.UploadResume();
		// Clear cached list of uploads older than 24 hours
		mFunctionContainer.RemoveRecentUploadFiles(mContext, null, 24, false);

		// An initial cache entry makes mCurrentVisitedFlisObject non-null before any listing
		// arrives, since the click and back handlers read its path.
		mVisitedFlisManager = new VisitedFlisManager();
		mCurrentVisitedFlisObject = mVisitedFlisManager
				.newVisitedFlisObject();

		lv = (ListView) findViewById(android.R.id.list);

		mnSetSelectedItems = new HashSet<Integer>();

		// The host cast requires this activity to run inside a MainWindowActivity.
		mWeakParentActivity = new WeakReference<MainWindowActivity>((MainWindowActivity) FileListActivity.this
				.getParent());

		folderText = (TextView) findViewById(R.id.folderName);
		mNoResultText = (ImageView) findViewById(R.id.noResultText);
		mLoadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		mFolderNotExistText = (TextView) findViewById(R.id.textView2);

		mEditModeOptionLayout = (LinearLayout) findViewById(R.id.editModeOptionLayout);
		menu_favorites = (TextView) findViewById(R.id.menu_favorites);
		TextView menu_remove = (TextView) findViewById(R.id.menu_remove);

		/**
		 * [Begin] Action bar event.
		 * */
		menu_favorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Set<Integer> nSetSelFilePos = mAdapter.getSelFilesPos();
				if (!nSetSelFilePos.isEmpty()){
					GaController.trackEvent(GaController.CAT_FILELIST, GaController.ACT_ADD_FAV, GaController.LABEL_EDIT);
					markFavorites(nSetSelFilePos);
				}
			}
		});

		menu_remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Set<Integer> nSetSelFilePos = mAdapter.getSelFilesPos();

				if (!nSetSelFilePos.isEmpty())
					deleteFiles(nSetSelFilePos);

			}
		});
		/**
		 * [END] Action bar event.
		 * */

		// init sorting
		currentSorting = SORT_FILE_NAME;
		currentFilter = FILTER_ALL;

		mFiles = new ArrayList<FileListItem>();
		// The quick action views carry ids equal to string resource ids, which is why the switch
		// matches R.string values. The target row comes from the adapter's quick action selection.
		View.OnClickListener quickActionListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Map quick action events to the activity.
				selectedItem = mAdapter.getQuickActionSelItem();

				switch (v.getId()) {
				case R.string.menu_rename:
					renameFiles(selectedItem);
					break;
				case R.string.menu_remove:
					deleteFiles(selectedItem);
					break;
				case R.string.menu_share:
					GaController.trackEvent(GaController.CAT_FILELIST, GaController.ACT_SHARE_LINK);
					getShareableLink(selectedItem);
					break;
				case R.string.menu_favorites:
					GaController.trackEvent(GaController.CAT_FILELIST, GaController.ACT_ADD_FAV, GaController.LABEL_FILE_ACTION);
					markFavorites(selectedItem);
					break;
				case R.string.menu_download:
					// The position is stored first because the export result comes back later in
					// onActivityResult, which reads it from the static field.
					downloadPos = selectedItem;
					saveToSDCardSelectDest(selectedItem);
					break;
				default:
					Toast.makeText(mContext, R.string.msg_not_implemented,
							Toast.LENGTH_SHORT).show();
					break;
				}
				// The popup is dismissed after every choice, including ones that only show the
				// not-implemented toast.
				QuickAction.dismiss();
			}
		};
		// One popup for folders and one for files share the same listener; the adapter picks one
		// by row type.
		QuickAction folderQA = new QuickAction(mContext, quickActionListener,
				QuickAction.TYPE_DIRECTORY);
		QuickAction fileQA = new QuickAction(mContext, quickActionListener,
				QuickAction.TYPE_FILE);
		// The adapter gets mFiles itself, so later in-place changes need only a notify to show.
		mAdapter = new FileListAdapter(mContext, mFiles, folderQA, fileQA,
				mMainObj.GetDownloadTask());
		lv.setAdapter(mAdapter);

		mbEnabledSearchMode = false;
		mSearchHasShareFolder = new HashSet<String>();
		mSearchHasShareableLink = new HashSet<String>();

		// Get the intent, verify the action and get the query
		Intent intent = getIntent();
		// A search intent fixes search mode for this activity instance; the title shows the query,
		// and the rows arrive later as a SEARCH_FILE result.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mbEnabledSearchMode = true;

			mQueryString = intent.getStringExtra(SearchManager.QUERY);
			setFolderName(mContext.getText(R.string.search_title) + " "
					+ mQueryString);
			mFunctionContainer.Search(mContext, new FileListSource(),
					mQueryString, FILTER_ALL, currentSorting, false);
			showProgressDialog(false);
		} else {
			Log.v(TAG, "onCreate; GetFileList: ROOT");
			// Any other intent starts with the root folder, using the namespace id for the root.
			GetFileList(ROOT_NSID, ROOT_PATH, currentSorting, false);
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// Files are opened, folders are entered, and the remaining types other than the
				// summary message, such as the up row, lead up a level or back to the sharing tab.
				Log.v(TAG, "onItemClick start; CurrentPath: " + mCurrentPath.getMcPath() + ", position=" + position);
				
				// The scroll position is saved into the cached entry only when it belongs to the
				// current path, so another folder's entry keeps its own position.
				if (mCurrentPath.getMcPath().compareTo(mCurrentVisitedFlisObject.getPath()) == 0)
				{
					mCurrentVisitedFlisObject.setFirstItemIInview(lv.getFirstVisiblePosition());
				}
				
				FileListItem fliClick = mFiles.get(position);
				int type = fliClick.getType();
				if (type == FileListItem.TYPE_FILE) {
					downloadFiles(position);
				} else if (type == FileListItem.TYPE_DIRECTORY) {
					// The first folder opened from the search results becomes the search root, and
					// backing out of it later returns to the results.
					if ((mbEnabledSearchMode == true)
							&& (mstrSearchResultRoot == "")) {
						mstrSearchResultRoot = fliClick.getFilePath();

						Log.i(TAG, "mstrSearchResultRoot: "
								+ mstrSearchResultRoot);
					}
					Log.i(TAG, "getFileName: " + fliClick.getFileName());
					refreshList(ACTION_GO_DOWN, currentSorting, position);
				} else if (type != FileListItem.TYPE_MESSAGE) {
					if ((sharingRootFolderPath != null)
							&& (sharingRootFolderPath != "")
							&& (mCurrentPath.getMcPath()
									.equalsIgnoreCase(sharingRootFolderPath))) {
						// Cleared before switching tabs, so a later visit to the same folder
						// behaves like a normal one.
						sharingRootFolderPath = "";

						MainWindowActivity parentActivity = (MainWindowActivity) ((Activity) mContext)
								.getParent();
						parentActivity.switchTab(3);
					} else {
						refreshList(ACTION_GO_UP, currentSorting);
					}
				}
			}

		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true uses up the long press on up and message rows so no context menu
				// opens for them; other rows return false and get the registered context menu.
				if (mFiles.get(position).getType() == FileListItem.TYPE_GO_UP
						|| mFiles.get(position).getType() == FileListItem.TYPE_MESSAGE) {
					return true;
				}
				return false;
			};
		});

		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scrolling cancels any pending icon fetch. Each time scrolling stops, a new fetch
				// for the visible rows is scheduled 500 ms later, so only the rows that stay in
				// view are requested.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if (mDownloadIconTimer != null) {
						mDownloadIconTimer.cancel();
						mDownloadIconTimer = null;
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					if (mDownloadIconTimer != null) {
						mDownloadIconTimer.cancel();
						mDownloadIconTimer = null;
					}

					mDownloadIconTimer = new Timer();
					mDownloadIconTimer.schedule(new DownloadIconTimerTask(view
							.getFirstVisiblePosition(), view.getChildCount()),
							500);
					break;
				}
			}
		});

		registerForContextMenu(lv);

		// The entry order must match the sort codes, since currentSorting is used as the checked
		// index.
		CharSequence[] sortingOrders = new CharSequence[2];
		sortingOrders[0] = getString(R.string.btn_alphanumeric);
		sortingOrders[1] = getString(R.string.btn_most_recent);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Tapping an entry stores it in currentSorting at once; OK then reloads the list in that
		// order.
		builder.setTitle(R.string.menu_sorting)
				.setCancelable(false)
				.setSingleChoiceItems(sortingOrders, currentSorting,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								currentSorting = item;
							}
						})
				.setPositiveButton(R.string.menu_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								refreshList(ACTION_REFRESH, currentSorting);
							}
						})
				.setNegativeButton(R.string.menu_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		mSortingDialog = builder.create();
	}

	@Override
	protected void onResume() {
		// Re-attaches the adapter, which onPause detached, and refreshes export and download
		// states before redrawing. A queued needRefresh is used here: a queued share folder path
		// first moves McPath there.
		Log.d(TAG, "onResume");
		super.onResume();
		mAdapter.SetActivity(this);
		mAdapter.SetInterfaceCallback();
		mAdapter.RefreshExportList(); // refresh download list
		mAdapter.RefreshCurrentDownloadingPath(); // refresh download status
		mAdapter.notifyDataSetChanged();
		GaController.trackView(GaController.PV_FILELIST);

		if (mbEnabledSearchMode == false) {
			setFolderName(mCurrentPath.getFolderName());
		}

		if (needRefresh == true) {
			needRefresh = false;

			if (mstrShareFolderPath != "") {
				// Passing no folder name makes McPath take the folder name from the last segment
				// of the display path.
				mCurrentPath.setMcPath(String.valueOf(mstrShareFolderPath));
				setFolderName(mCurrentPath.getFolderName());
				mstrShareFolderPath = "";
			}

			refreshList(ACTION_REFRESH, currentSorting);
		}
	}

	@Override
	protected void onPause() {
		// The adapter is detached while paused. Leaving edit mode here puts the up row back, so
		// the list is whole on return.
		Log.d(TAG, "onPause");
		super.onPause();
		mAdapter.SetActivity(null);
		mAdapter.ResetInterfaceCallback();
		if (mbEnabledEditMode == true) {
			leaveEditMode();
		}
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

	// FileList Activity: Return to prior activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; any other result code returns here without reaching
		// the switch or super.
		if (RESULT_OK == resultCode) { // returned from other activities
			switch (requestCode) {
			case INTENT_DOWNLOAD_DEST:
				// The export target is the row at downloadPos, with the quality picked earlier;
				// that row must still sit at the same position when the destination screen
				// returns.
				if (data.getStringExtra("download_dest") != null) {
					Log.d(TAG,
							"onActivityResult; "
									+ data.getStringExtra("download_dest"));
					Log.d(TAG, "onActivityResult; "
							+ String.valueOf(downloadPos));
					Log.d(TAG, "onActivityResult; Quality "
							+ downloadImageQuality);
					FileListItem downloadFile = mFiles.get(downloadPos);
					mMainObj.add_export_task(downloadFile, data
							.getStringExtra("download_dest"),
							downloadImageQuality, null);
				}
				break;

			case INTENT_MENU_SETTING:
				Main.onSettingActivityResult(mContext, resultCode, data); // Process
																			// the
																			// returned
																			// data
																			// from
																			// setting
				break;
			case INTENT_GALLERY:
				// The gallery asks for a reload through needRefresh, which onResume uses;
				// mIsExitFromGallery makes that reload show a local list first.
				if (data.getBooleanExtra("needRefresh", false) == true) {
					needRefresh = true;
					mIsExitFromGallery = true;
				}
				break;

			case INTENT_NEW_TEXT_FILE:
				refreshList(ACTION_REFRESH, currentSorting);
				break;

			case INTENT_GRID:
				Main.onSettingActivityResult(mContext, resultCode, data); // Process
																			// the
																			// returned
																			// data
																			// from
																			// setting
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		Log.v(TAG, "onBackPressed;");

		// Checks run in order: search mode, then edit mode, then root, then the sharing root, and
		// otherwise one level up. Edit mode is only left, without moving.
		if (mbEnabledSearchMode == true) {
			if (mstrSearchResultRoot != "") {
				// Backing out of the search root resets McPath to root with an empty search root,
				// so refreshList reruns the search and the results come back.
				if (mstrSearchResultRoot.equals(mCurrentPath.getMcPath())) {
					mstrSearchResultRoot = "";
					mCurrentPath.setRoot();

					refreshList(ACTION_REFRESH, currentSorting);
					mFolderNotExistText.setVisibility(View.GONE);

					setFolderName(mContext.getText(R.string.search_title)
							+ " " + mQueryString);
				} else {
					// The scroll position is saved before going up, so a return to this folder
					// restores it.
					if (mCurrentPath.getMcPath().compareTo(mCurrentVisitedFlisObject.getPath()) == 0)
					{
						mCurrentVisitedFlisObject.setFirstItemIInview(lv.getFirstVisiblePosition());
					}
					
					refreshList(ACTION_GO_UP, currentSorting);
				}
			} else {
				super.onBackPressed();
			}
		}else if (mbEnabledEditMode == true) {
			leaveEditMode();
		} else if (mCurrentPath.isRoot()) {
			super.onBackPressed();
			
		} else if ((sharingRootFolderPath != null)
				&& (sharingRootFolderPath != "")
				&& (mCurrentPath.getMcPath().equalsIgnoreCase(sharingRootFolderPath))) {
			sharingRootFolderPath = "";
			
			MainWindowActivity parent = (MainWindowActivity) ((Activity) mContext).getParent();
			parent.switchTab(3);
		} else {
			if (mCurrentPath.getMcPath().compareTo(mCurrentVisitedFlisObject.getPath()) == 0)
			{
				mCurrentVisitedFlisObject.setFirstItemIInview(lv.getFirstVisiblePosition());
			}
			
			refreshList(ACTION_GO_UP, currentSorting);
		}
	}
	
	private void GetFileList(int nsid, String path, int sort, boolean isLocal) {
		// A local listing is used when the caller asks for one, or when mMainObj is not both
		// logged in and online; so isLocal false, logged in and online gives a synced request.
		boolean isGetLocal = isLocal | ((mMainObj.isLogined() == true) && (mMainObj.isOnline() == true) ? false : true);
		Log.d(TAG, "GetFileList; path=" + path + ", isLocal=" + isGetLocal);
		// isLocalGet as true to ignore synchronization in fileList
		mFunctionContainer.GetFileList(mContext, new FileListSource(),
				nsid, path, sort, isGetLocal);
	}

	/**
	 * This method is used to hide favourite button
	 * @return void
	 */
	public void hideFavouriteButton() {		
		menu_favorites.setVisibility(View.GONE);
	}

	/**
	 * This method is used to show favourite button
	 * @return void
	 */
	public void showFavouriteButton() {		
		menu_favorites.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false blocks a second search from inside search results.
		if (mbEnabledSearchMode == true) {
			return false;
		} else {
			return super.onSearchRequested();
		}
	}

	// Called when a background task finishes; the result is handled on the UI thread
	public void TaskComplete(final int returnCode, final int taskType,
			final Object obj) {
		// A returnCode of 0 means success in every case below, and the type of obj depends on
		// taskType; NAVIGATE_FOLDER treats -15302 as a missing folder, as its comment says.
		Log.d(TAG,
				"TaskComplete start; returnCode="
						+ String.valueOf(returnCode) + ", taskType="
						+ String.valueOf(taskType));
		// All handling runs on the UI thread, because it reads and changes mFiles and views that
		// the adapter draws.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (taskType) {
				case TaskId.SEARCH_FILE: { // search result
					if (returnCode == 0) {
						// The sharing and shareable lists are requested as well, so their results
						// can flag matching rows among these search results.
						mFunctionContainer.GetSharingList(mContext,
								new SharingListSource(), false);
						mFunctionContainer.GetShareableList(mContext,
								new FileListSource(), false);

						FileListSource source = (FileListSource) obj;
						mSource = source.GetInfo();

						mFolderNotExistText.setVisibility(View.GONE);

						List<FileListItem> fliaSource = makeFliList(
								currentFilter, mSource);

						// The results are cached under the current search root, normally empty at
						// this point, so they have their own cache entry.
						mCurrentVisitedFlisObject = mVisitedFlisManager.addVisitedFileList(mstrSearchResultRoot, fliaSource);
						
						if (mSource.length != 0) {
							mSearchResult = new String[mSource.length][];
							System.arraycopy(mSource, 0, mSearchResult, 0,
									mSource.length);
						}

						Log.d(TAG, "TaskComplete: SEARCH_FILE: returnCode = "
								+ returnCode);
						
						// -1 asks showFliList to pick the message itself, and 0 scrolls to the
						// top.
						showFliList(fliaSource, -1, 0);
					} else {
						McToast.makeText(returnCode, mContext,
								"Fail to search", 1000).show();
					}
					dismissProgressDialog();
				}
					break;
				case TaskId.RENAME: // rename, also in search mode
				{
					if (returnCode == 0) {
						// A rename inside the plain search results reruns the search; inside a
						// folder, that folder is reloaded.
						if (mbEnabledSearchMode == true) {
							if (mstrSearchResultRoot == "") {
								mFunctionContainer.Search(mContext,
										new FileListSource(), mQueryString,
										FILTER_ALL, currentSorting, false);
							} else {
								refreshList(ACTION_REFRESH, currentSorting);
							}
						} else {
							refreshList(ACTION_REFRESH, currentSorting);
						}
						Toast.makeText(mContext, "File Renamed",
								Toast.LENGTH_SHORT).show();
					} else {
						McToast.makeText(returnCode, mContext,
								"Fail to rename file", 1000)
								.show();
					}
				}
					break;
				case TaskId.NAVIGATE_FOLDER:

					Log.d(TAG, "TaskComplete: NAVIGATE_FOLDER: returnCode = "
							+ returnCode);

					if (returnCode == 0) {
						// While the plain search results are shown, a listing that arrives late is
						// ignored so the results stay on screen.
						if ((mbEnabledSearchMode == true)
								&& (mstrSearchResultRoot == "")) {
							Log.d(TAG, "Search mode : Returned to root");
						} else {
							mFunctionContainer.GetShareableList(mContext,
									new FileListSource(), false);

							FileListSource source = (FileListSource) obj;
							mSource = source.GetInfo();

							List<FileListItem> fliaSource = makeFliList(
									currentFilter, mSource);

							// The fresh list is cached for the path and shown at the scroll
							// position remembered for it.
							mCurrentVisitedFlisObject = mVisitedFlisManager.addVisitedFileList(mCurrentPath.getMcPath(), fliaSource);
							
							showFliList(fliaSource, -1, mCurrentVisitedFlisObject.getFirstItemIInview());
						}
					} else if (returnCode == -15302) { // folder not found
						// For a missing folder, McPath falls back to root and the rows in obj are
						// shown with the folder-not-exists message. In search mode the search root
						// becomes "/", so later refreshes list folders instead of rerunning the
						// search.
						if (mbEnabledSearchMode == true) {
							mstrSearchResultRoot = "/";
						}

						FileListSource source = (FileListSource) obj;
						mSource = source.GetInfo();
						mCurrentPath.setRoot();

						List<FileListItem> fliaSource = makeFliList(
								currentFilter, mSource);

						mCurrentVisitedFlisObject = mVisitedFlisManager.addVisitedFileList(mCurrentPath.getMcPath(), fliaSource);
						
						showFliList(fliaSource, R.string.folder_not_exists, mCurrentVisitedFlisObject.getFirstItemIInview());
					} else {
						// Other failures only hide the loading view, and the error toast appears
						// only while online.
						mLoadingLayout.setVisibility(View.GONE);
						if (mMainObj.isOnline() == true)
							McToast.makeText(returnCode, mContext,
									"Fail to get files list", 1000)
									.show();
					}
					dismissProgressDialog();
					break;
				case TaskId.DELETE_FILE: // delete items
					if (returnCode == 0) {
						// Positions are removed from highest to lowest so that earlier removals do
						// not shift later ones; for {2, 5}, row 5 goes first, then row 2.
						int[] ntmpSelectedItems = McCommon
								.convertSetIntegerToInt(mnSetSelectedItems);
						Arrays.sort(ntmpSelectedItems);

						for (int i = mnSetSelectedItems.size() - 1; i >= 0; i--) {
							int pos = ntmpSelectedItems[i];
							mFiles.remove(pos);
						}
						// The summary row (last) counts what is left, while more than 10 rows are.
						int last = mFiles.size() - 1;
						// For example, 12 items less 2 deleted leaves 10, which is not more than
						// 10, so the summary row is dropped and not added back.
						if (last >= 0 && mFiles.get(last).getType() == FileListItem.TYPE_MESSAGE) {
							int nFolders = 0, nFiles = 0;
							for (FileListItem fli : mFiles) {
								if (fli.getType() == FileListItem.TYPE_DIRECTORY) {
									nFolders++;
								} else if (fli.getType() == FileListItem.TYPE_FILE) {
									nFiles++;
								}
							}
							mFiles.remove(last);
							if (nFolders + nFiles > 10) {
								mFiles.add(summaryRow(nFolders, nFiles));
							}
						}

						// Leaving edit mode adds the up row back and notifies the adapter itself.
						if (mbEnabledEditMode == true) {
							leaveEditMode(); // refresh current file list for
												// edit mode
						} else {
							mAdapter.notifyDataSetChanged();
						}
						Toast.makeText(mContext, "Success to remove file(s)",
								Toast.LENGTH_SHORT).show();
					} else {
						McToast.makeText(returnCode, mContext,
								"Fail to remove file(s)", 1000)
								.show();
					}
					dismissProgressDialog();
					break;
				case TaskId.CREATE_FOLDER:
					if (returnCode == 0) {
						refreshList(ACTION_REFRESH, currentSorting);
					} else {
						McToast.makeText(returnCode, mContext,
								"Fail to create folder", 1000)
								.show();
					}
					break;

				case TaskId.MARK_FAVOURITE: {
					if (returnCode == 0) {
						boolean bIsUpdated = false;
						// Only file rows at the saved positions get the favorite flag; folder rows
						// are left as they are.
						Iterator<Integer> itrFile = mnSetSelectedItems
								.iterator();
						try {
							while (itrFile.hasNext()) {
								int pos = itrFile.next();
								if (mFiles.get(pos).getType() == FileListItem.TYPE_FILE) {
									mFiles.get(pos).setFavStatus(true);
									bIsUpdated = true;
								}
							}
						} catch (IndexOutOfBoundsException e) {
							// A saved position past the end of the list ends this case here, with
							// an error toast.
							Log.e(TAG,
									"TaskComplete unexpected error; MARK_FAVOURITE; "
											+ e.getMessage());
							Toast.makeText(mContext, R.string.error_operaion,
									Toast.LENGTH_SHORT).show();
							break;
						}

						if (mbEnabledEditMode == true) {
							leaveEditMode(); // refresh current file list
						} else {
							if (bIsUpdated == true) {
								mAdapter.notifyDataSetChanged();
							}
						}
						try {
							// check count and plural
							int returnCount = Integer.parseInt(obj.toString());
							if (returnCount == 1)
								Toast.makeText(mContext,
										returnCount + " item marked as favorite",
										Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(mContext,
										returnCount + " items marked as favorite",
										Toast.LENGTH_SHORT).show();
						} catch (NumberFormatException e) {
							Log.e(TAG, "return object is not integer : " + obj.toString());
						}
					} else {
						McToast.makeText(returnCode, mContext,
								"Fail to mark favorites", 1000)
								.show();
					}
					dismissProgressDialog();
				}
					break;
				case TaskId.REMOVE_RECENT_UPLOAD:
					break;
				// Each shared path in column 1 is compared with every row's path, and the first
				// match gets the share-folder flag. In search mode the set is cleared and refilled
				// so listings built later keep the flags.
				case TaskId.GET_SHARING_LIST: { // shared folder list
					if (returnCode == 0) {
						String[][] tmpSource = ((SharingListSource) obj)
								.GetSharedInfo();

						if (tmpSource.length != 0) {
							if (mbEnabledSearchMode == true) {
								mSearchHasShareFolder.clear();
							}

							boolean needChangeIcon = false;

							for (String[] src : tmpSource) {
								for (FileListItem element : mFiles) {
									if (mbEnabledSearchMode == true) {
										mSearchHasShareFolder.add(src[1]);
									}

									if (element.getFilePath().equals(src[1])) {
										element.setIsShareFolder(true);

										needChangeIcon = true;
										break;
									}
								}
							}

							if (needChangeIcon) {
								mAdapter.notifyDataSetChanged();
							}
						}
					} else {
						McToast.makeText(returnCode, mContext,
								"Fail to get share folder list",
								1000).show();
					}
				}
					break;

				// shareable link
				case TaskId.GET_SHAREABLE_LINK: {
					// The progress dialog is closed first on both outcomes. On success the
					// shortened link is sent as plain text through a chooser, with
					// tempDisablePasscode called before it opens.
					dismissProgressDialog();
					if (returnCode == 0) {
						final GetShareableLinkObj retObj = (GetShareableLinkObj) obj;
						final String strShareableLink = retObj
								.getShortenLink();

						tempDisablePasscode();
						
						Intent shareable = new Intent(Intent.ACTION_SEND);
						shareable.setType("text/plain");
						shareable.putExtra(Intent.EXTRA_SUBJECT,
								SHARING_LINK);
						shareable.putExtra(Intent.EXTRA_TEXT, strShareableLink);
						shareable.putExtra("MC_APP_CALL", true);

						showIntentShareOptions(
								mContext,
								shareable,
								"Share Link", // this is the title for the
												// chooser box, not the
												// subject for whatever is sent.
												// The subject property is
												// set by Intent.EXTRA_SUBJECT
												// above.
								initShareLinkResolveInfos());
					} else {
						Log.w(mContext.toString(),
								"TaskeComplete: GetShareableLink: Fail case - returnCode["
										+ returnCode + "]");
						McToast.makeText(returnCode, mContext,
								"Fail to get shareable link",
								1000).show();
					}
				}
					break;

				// overlay shareable link icon on the file list
				case TaskId.GET_SHAREABLE_LIST: {
					// Same matching as the sharing list, but it sets the shareable-link overlay
					// and fills mSearchHasShareableLink.
					if (returnCode == 0) {

						String[][] tmpSource = ((FileListSource) obj)
								.GetInfo();

						if (tmpSource.length != 0) {
							if (mbEnabledSearchMode == true) {
								mSearchHasShareableLink.clear();
							}

							boolean needChangeOverlay = false;

							for (String[] src : tmpSource) {
								for (FileListItem element : mFiles) {
									if (mbEnabledSearchMode == true) {
										mSearchHasShareableLink.add(src[1]);
									}

									if (element.getFilePath().equals(src[1])) {
										element.setHasShareableLink(true);

										needChangeOverlay = true;
										break;
									}
								}
							}

							if (needChangeOverlay) {
								mAdapter.notifyDataSetChanged();
							}
						}
					} else {
						McToast.makeText(returnCode, mContext,
								"Fail to get shareable list", 1000)
								.show();
					}
				}
					break;

				case TaskId.DELETE_SHAREABLE_LINK: {
					if (returnCode == 0) {
						Toast.makeText(mContext,
								"Success to delete shareable link",
								Toast.LENGTH_SHORT).show();
					} else {
						McToast.makeText(returnCode, mContext,
								"Fail to delete shareable link",
								1000).show();
					}
				}
					break;

				case TaskId.DOWNLOAD_FILE: { // icon download
					// obj carries the icon task id as text; a value that is not a number is logged
					// and ignored.
					if (returnCode == 0) {
						long taskId;
						try {
							taskId = Long.parseLong((String) obj);
						} catch (NumberFormatException e) {
							Log.e(TAG, "OpenWith error; obj="
									+ String.valueOf(obj) + "; " + e.getMessage());
							break;
						}

						// The task id leads back to the row position recorded by
						// DownloadIconTimerTask, and the result applies only while that row still
						// exists.
						if (mIconDownloadTask.containsKey(taskId)) {
							int myPosition = mIconDownloadTask.get(taskId);

							if ((mFiles.size() != 0)
									&& mFiles.size() > myPosition) {
								FileListItem myFile = mFiles.get(myPosition);

								// find the folder separator, then compare the
								// parent folder with the one being loaded
								int seperatorPosition = myFile.getFilePath()
										.lastIndexOf("/");
								if (seperatorPosition == -1) {
									Log.w(TAG,
											"Cannot find file seperator '/', current file path : "
													+ myFile.getFilePath());
									break;
								}

								// The row's parent folder, for example "/photos" from
								// "/photos/a.jpg", must equal the folder of the last icon pass, so
								// a late result does not mark a row of a different listing.
								String currentFolder = myFile.getFilePath()
										.substring(0, seperatorPosition);

								if (currentFolder.equals(mDownloadIconParent)) {
									myFile.setIsIconExist(true);

									Log.v(TAG,
											"TaskComplete; call GetIconPath; fileId="
													+ myFile.getId()
													+ ", path="
													+ mFunctionContainer
															.GetIconPath(myFile
																	.getId()));
									myFile.setIconPath(mFunctionContainer
											.GetIconPath(myFile.getId()));

									// The entry is removed only when the icon was applied.
									mIconDownloadTask.remove(taskId);
									mAdapter.notifyDataSetChanged();
								}

							}
						} else {
							Log.w(TAG,
									"TaskComplete; DOWNLOAD_FILE; taskId not found in mIconDownloadTask; taskId ="
											+ taskId);
						}
					} else {
						Log.w(TAG,
								"TaskComplete; DOWNLOAD_FILE fail; returnCode="
										+ returnCode);
					}
				}
					break;
				default:
					Log.w(TAG,
							"TaskComplete; Unhandled Task complete: Task Type:"
									+ taskType + ", Return Code: " + returnCode);

					// Task types not handled above show a toast only for negative return codes.
					if (returnCode < 0) {
						McToast.makeText(returnCode, mContext,
								"Action fail", 1000).show();
					}
					break;
				}
			}
		});
	}

	private void setFolderName(String folderName) {
		// In search mode the title goes to this activity's own view, with the logo background when
		// the name is empty; otherwise it goes to the host, if the host still exists.
		if (mbEnabledSearchMode) {
			if (folderName == "") {
				folderText.setBackgroundResource(R.drawable.top_nav_bg_logo);
			} else {
				folderText.setBackgroundResource(R.drawable.top_nav_bg);
			}

			folderText.setText(folderName);
			folderText.setVisibility(View.VISIBLE);
		} else {
			MainWindowActivity mwa = mWeakParentActivity.get();

			if (mwa != null) {
				mwa.setFolderName(folderName);
			}
		}
	}

	/**
	 * Static so it can be called before this activity resumes; it sets the jump target and the
	 * sharing root to the same path and queues the refresh that onResume carries out.
	 */
	public static void setShareFolderPath(String shareFolderPath) {
		mstrShareFolderPath = shareFolderPath;
		sharingRootFolderPath = shareFolderPath;
		needRefresh = true;
	}

	public static void clearSharingRootFolderPath() {
		sharingRootFolderPath = "";
	}

	// for needRefresh, set true for synchronize current FileList
	public static void setNeedRefresh(boolean refresh) {
		needRefresh = refresh;
	}

	/**
	 * Replaces the contents of mFiles in place and then decides which message to show. A tvResid
	 * of 0 or more shows that message; -1 lets search mode show the no-result image for an empty
	 * source, or lets folder mode show the empty-folder text.
	 */
	private void showFliList(List<FileListItem> fliaSource, int tvResid,
			int firstItemIInView) {
		mFiles.clear();
		mFiles.addAll(fliaSource);

		mLoadingLayout.setVisibility(View.GONE);

		// show or hide the message due to empty result or singular.
		if (tvResid >= 0) {
			mNoResultText.setVisibility(View.GONE);
			mFolderNotExistText.setText(tvResid);
			mFolderNotExistText.setVisibility(View.VISIBLE);
		} else {
			if (mbEnabledSearchMode == true) {
				mFolderNotExistText.setVisibility(View.GONE);

				if (mSource.length != 0) {
					mNoResultText.setVisibility(View.GONE);
				} else {
					mNoResultText.setVisibility(View.VISIBLE);
				}
			} else {
				mNoResultText.setVisibility(View.GONE);

				// In edit mode the leading up row is dropped, and the scroll index moves back one
				// to match; a remembered index of 3 becomes 2.
				if ((mbEnabledEditMode == true) && !fliaSource.isEmpty()
						&& fliaSource.get(0).getType() == FileListItem.TYPE_GO_UP) { // drop the
																// parent entry
																// in edit mode
					mFiles.remove(0);

					if (firstItemIInView > 0) {
						firstItemIInView--;
					}
				}

				// This checks fliaSource, which still holds the up row after the removal above; a
				// folder whose only row is the up row counts as empty.
				if (isEmptyFliList(fliaSource)) {
					mFolderNotExistText.setText(R.string.empty_folder);
					mFolderNotExistText.setVisibility(View.VISIBLE);
				} else {
					mFolderNotExistText.setVisibility(View.GONE);
				}
			}
		}

		// Re-enables the grid item that onPrepareOptionsMenu dimmed while loading.
		if (mGridMenuItem != null) {
			mGridMenuItem.setEnabled(true);
			mGridMenuItem.setIcon(R.drawable.main_menu_gallery_view);
		}

		mAdapter.notifyDataSetChanged();
		lv.setSelection(firstItemIInView);
	}

	private boolean isEmptyFliList(List<FileListItem> fliaSource) {
		boolean isEmpty = false;

		// Two or more rows count as non-empty; a single row counts only if it is a file or a
		// folder, so a lone up or message row means empty, and no rows means empty.
		if (fliaSource.size() > 1) {
			isEmpty = false;
		} else if (fliaSource.size() == 1) {
			int type = fliaSource.get(0).getType();

			if ((type == FileListItem.TYPE_FILE)
					|| (type == FileListItem.TYPE_DIRECTORY)) {
				isEmpty = false;
			} else {
				isEmpty = true;
			}
		} else {
			isEmpty = true;
		}

		return isEmpty;
	}

	private FileListItem summaryRow(int nFolders, int nFiles) {
		// Gives, for example, "1 Folder & 12 Files"; counts of 0 or 1 use the singular, as in "0
		// Folder".
		String msg = nFolders + " Folder" + ((nFolders <= 1) ? "" : "s")
				+ " & " + nFiles + " File" + ((nFiles <= 1) ? "" : "s");
		return new FileListItem(mContext, FileListItem.TYPE_MESSAGE, msg);
	}

	/**
	 * Each source row must have at least 15 columns: column 1 is the path, 4 the type, 5 the
	 * namespace id and 6 the share flag. Shorter rows are skipped with an error toast.
	 */
	private List<FileListItem> makeFliList(int filter, String[][] source) {
		List<FileListItem> fliaSource = new ArrayList<FileListItem>();

		if (source.length != 0) {
			int lastFolderIndex = -1;
			int nFolders = 0, nFiles = 0;
			int nItems = 0;

			for (String[] src : source) {
				FileListItem fli;
				try {
					fli = new FileListItem(mContext, src[0], src[1], src[2],
							src[3], src[4], src[5], src[6], src[7], src[8],
							src[9], src[10], src[11], src[12], src[13], src[14]);
				} catch (ArrayIndexOutOfBoundsException e) {
					Log.e(TAG,
							"makeFliList unexpected error; src.length="
									+ src.length + "; " + e.getMessage());
					Toast.makeText(mContext, R.string.error_operaion,
							Toast.LENGTH_SHORT).show();
					continue;

				}

				// initial current nsid
				if ((nItems == 0) && (mMainObj.getCurrentNsid() == 0)) {
					mMainObj.setCurrentNsid(Integer.parseInt(src[5]));
				}

				if ((filter == FILTER_ALL)
						|| (Integer.parseInt(src[4]) == filter)) {
					// folders are kept before files
					int position = 0;
					if (Integer.parseInt(src[4]) == FileListItem.TYPE_DIRECTORY) {
						lastFolderIndex++;
						position = lastFolderIndex;

						nFolders++;
					} else {
						position = nItems;

						nFiles++;
					}

					nItems++;
					fliaSource.add(position, fli);

					// A non-zero column 6 marks the row as a shared folder.
					if (Long.parseLong(src[6]) != 0) {
						fli.setIsShareFolder(true);
					}

					if (mbEnabledSearchMode == true) {
						if (mSearchHasShareFolder.contains(src[1])) {
							fli.setIsShareFolder(true);
						}

						if (mSearchHasShareableLink.contains(src[1])) {
							fli.setHasShareableLink(true);
						}
					}
				}
			}

			// The summary row is added when the source has more than 10 rows, counting rows that
			// were filtered out or skipped.
			if (source.length > 10) {
				fliaSource.add(summaryRow(nFolders, nFiles));
			}
		}

		// Folder listings below root start with a row leading up, labelled "Back" at the sharing
		// root and "Up to" plus the parent name elsewhere.
		if (!mCurrentPath.isRoot() && (mbEnabledSearchMode == false)) {
			if ((sharingRootFolderPath != null)
					&& (sharingRootFolderPath != "")
					&& (mCurrentPath.getMcPath()
							.equalsIgnoreCase(sharingRootFolderPath))) {
				fliaSource.add(0, new FileListItem(mContext, "Back"));
			} else {
				fliaSource.add(
						0,
						new FileListItem(mContext, "Up to "
								+ mCurrentPath.getParentName()));
			}
		}

		// schedule icon download for the first items and reset mDownloadIconParent
		if (mDownloadIconTimer != null) {
			mDownloadIconTimer.cancel();
			mDownloadIconTimer = null;
		}

		mDownloadIconTimer = new Timer();
		mDownloadIconTimer.schedule(new DownloadIconTimerTask(0, 10), 500);

		return fliaSource;
	}
	
	private void refreshList(int actionType, int sort) {
		// -1 means no clicked row, which is valid for refresh and go up but not for go down.
		refreshList(actionType, sort, -1);
	}

	private void refreshList(int actionType, int sort, int position) {
		// The clicked row is read before mFiles is cleared, because going down needs its path and
		// name.
		FileListItem currentFile = position < 0 ? null : mFiles.get(position);
		boolean isGetLocal = false;

		mFiles.clear();
		// Icon task positions refer to the old rows, so they are dropped along with them.
		mIconDownloadTask.clear();

		mAdapter.notifyDataSetChanged();
		mFolderNotExistText.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mNoResultText.setVisibility(View.GONE);

		switch (actionType) {
		case ACTION_REFRESH:
			// After the gallery, the first request is local; any other refresh resets the
			// remembered scroll position to the top.
			if (mIsExitFromGallery) {
				isGetLocal = true;
			}
			else
			{
				mCurrentVisitedFlisObject.setFirstItemIInview(0);
			}
			break;
		case ACTION_GO_DOWN:
			mCurrentPath.setMcPath(currentFile.getFilePath(),
					currentFile.getFileName());
			setFolderName(mCurrentPath.getFolderName());
			break;
		case ACTION_GO_UP:
			mCurrentPath.goUp();
			setFolderName(mCurrentPath.getFolderName());
			break;
		}

		// A temporary up row is shown while loading; showFliList later replaces the whole list.
		if (!mCurrentPath.isRoot() && (mbEnabledSearchMode == false)) {
			mFiles.add(0,
					new FileListItem(mContext, "Up to "
							+ mCurrentPath.getParentName()));
		}

		int nsid;
		if (mCurrentPath.isRoot()) {
			nsid = ROOT_NSID;
		} else {
			nsid = mMainObj.getCurrentNsid();
		}

		if (actionType == ACTION_REFRESH) {
			// While the plain search results are shown, no folder is listed, because the search is
			// rerun further down instead. After the gallery, a local request and then a synced
			// request are sent.
			if ((mbEnabledSearchMode == false) || (mstrSearchResultRoot != "")) {

				GetFileList(nsid, mCurrentPath.getMcPath(), sort, isGetLocal);
				if (mIsExitFromGallery) {
					GetFileList(nsid, mCurrentPath.getMcPath(), sort, false);
					mIsExitFromGallery = false;
				}
				if (isGetLocal == false) {
					mLoadingLayout.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// Going up or into a visited folder shows the local list first;
			// otherwise the progress bar is shown until the synced list arrives.
			if (actionType == ACTION_GO_UP
					|| actionType == ACTION_GO_DOWN
					&& currentFile.getIsFolderVisited() == true) {
				GetFileList(nsid, mCurrentPath.getMcPath(), sort, true);
				// set true to get local list without synwork
			
			} else {
				mLoadingLayout.setVisibility(View.VISIBLE);
			}
			
			GetFileList(nsid, mCurrentPath.getMcPath(), sort, false);
			// get list with synwork
		}
		
		// A cached list for the new path, if one exists, is shown at once with its scroll
		// position, and the later NAVIGATE_FOLDER result replaces it.
		VisitedFlisManager.VisitedFlisObject current = mVisitedFlisManager.getVisitedFileList(mCurrentPath.getMcPath());
		if (((mbEnabledSearchMode == true) && (mstrSearchResultRoot == "")) || (current == null)) {
			if ((mbEnabledSearchMode == true) && (mstrSearchResultRoot == "")) {
				mFunctionContainer.Search(mContext, new FileListSource(), mQueryString, FILTER_ALL, currentSorting, false);
			}	
		} else {
			mCurrentVisitedFlisObject = current;
			showFliList(current.getFlis(), -1, current.getFirstItemIInview());
		}
	}

	private void openDownloadedFile(FileListItem item) {

		// The MIME type of the cached path picks the viewer: text types open the in-app editor,
		// other known types open through ACTION_VIEW with a file Uri, and an unknown type, or a
		// viewer that fails to start, opens NoPreviewActivity.
		String cachedPath = ""; 

		try {
			if (mbShowSaveSD == true) {
				Intent intentSaveSD = new Intent(mContext,
						SaveToSDCardActivity.class);
				intentSaveSD.putExtra("EXPORT_FILE_PAHT",
						item.getCachedPath());
				intentSaveSD.putExtra("EXPORT_FILENAME",
						item.getFileName());
				// Request code 0 is not handled by onActivityResult's switch, so its result goes
				// to super.
				startActivityForResult(intentSaveSD, 0);
				mbShowSaveSD = false; // recovery value
			} else {
				cachedPath = item.getCachedPath();
				Uri tmpselectedUri = Uri.fromFile(new File(cachedPath));

				String tmpmimeType = McCommon.getMimeType(item
						.getCachedPath());
				Log.d(TAG, "openDownloadedFile; tmpNoDLmimeType: " + tmpmimeType); 
	
				if (tmpmimeType != null) {
					if (tmpmimeType.startsWith("text/"))
					{
						Intent intentTextEd = new Intent(mContext,
								TextEditActivity.class);
						TextEditItem curTextEditItem = new TextEditItem(item);
						intentTextEd.putExtra("CUR_ITEM",
								curTextEditItem);
						intentTextEd.putExtra("MODE",
								TextEditActivity.ACT_TYPE_EDIT_FILE);
						startActivity(intentTextEd);
					} else {
						Intent intent = new Intent();
						intent.putExtra("filepath", item.getCachedPath());
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(tmpselectedUri, tmpmimeType);

						try {
							// tempDisablePasscode is called before the outside viewer starts.
							tempDisablePasscode();
							
							startActivity(intent);
						} catch (Exception e) {
							Log.e(TAG,
									"Error occurs when viewing the file: "
											+ e.getMessage());
							Intent noPreviewIntent = new Intent(mContext,
									NoPreviewActivity.class);
							noPreviewIntent
									.putExtra("fileItem",
											item);
							startActivity(noPreviewIntent);
						}
					}
				} else {
					Intent noPreviewIntent = new Intent(mContext,
							NoPreviewActivity.class);
					noPreviewIntent.putExtra("fileItem",
							item);
					startActivity(noPreviewIntent);
				}
			}
		} catch (NullPointerException e) {
			String msg;
			if(cachedPath == null){
				msg = "cachedPath is null";
			}
			else {
				msg = "cachedPath is not null, cachedPath=" + cachedPath;
			}
			Log.e(TAG,
					"openDownloadedFile unexpected error; " + msg + "; "
							+ e.getMessage());

		}
	}

	private void downloadFiles(int position) {

		// Images open the gallery with the whole list preloaded and the clicked position, and
		// videos open the video screen; both return through INTENT_GALLERY. Other files are
		// downloaded first, then opened.
		downloadFile = mFiles.get(position); 
		String tmpmimeType = McCommon.getMimeType(downloadFile.getFilePath());

		if (tmpmimeType != null && tmpmimeType.startsWith("image/")) {
			Main.setmPreloadImageList(mFiles);
			Intent viewImageIntent = new Intent(mContext,
					FileListGalleryActivity.class);
			viewImageIntent.putExtra("clickedFileId", position);
			startActivityForResult(viewImageIntent, INTENT_GALLERY);
		} else if (tmpmimeType != null && tmpmimeType.startsWith("video/")) {
			Intent viewVideoIntent = new Intent(mContext, VideoActivity.class);
			viewVideoIntent.putExtra("fileItem", downloadFile);
			startActivityForResult(viewVideoIntent, INTENT_GALLERY);
		} else {

			showProgressDialog(true, downloadFile.getId());
			// The cast holds because mFiles is created as an ArrayList in onCreate. The callback
			// opens the file once the download completes, and a false return means no download was
			// started.
			boolean bNeedDownload = mMainObj.add_download_task(downloadFile,
					(ArrayList<FileListItem>) mFiles,
					new DownloadCompleteCallBack() {

						@Override
						public void TaskComplete(boolean isDownloadCompleted,
								FileListItem downloadedItem) {

							dismissProgressDialog();
							if (isDownloadCompleted == true) {
								downloadFile.setCachedPath(downloadedItem
										.getCachedPath());
								openDownloadedFile(downloadFile);
							} else {
								Log.d("Download File",
										"File does not Download completely");
							}
						}
					});

			if (bNeedDownload == false) {
				// already cached, open it directly
				dismissProgressDialog();
				openDownloadedFile(downloadFile);
			}
		}
	}

	private boolean deleteFiles(int pos) {
		Set<Integer> nSetFilesPos = new HashSet<Integer>();
		nSetFilesPos.add(pos);
		deleteFiles(nSetFilesPos);
		return true;
	}

	private boolean deleteFiles(final Set<Integer> nSetFilesPos) {

		// Paths are gathered in a set, so duplicate positions give one path. The dialog names the
		// single path or just says "files". Confirming saves the positions for TaskComplete, which
		// removes the rows once the delete succeeds.
		if (!nSetFilesPos.isEmpty()) {
			Set<String> strFilesPathSet = new HashSet<String>();
			Iterator<Integer> itrFile = nSetFilesPos.iterator();
			while (itrFile.hasNext()) {
				int pos = itrFile.next();
				strFilesPathSet.add(mFiles.get(pos).getFilePath());
			}
			final String[] tmpFilePaths = strFilesPathSet
					.toArray(new String[0]);

			String strDelDlgMsg = "files";
			if (strFilesPathSet.size() == 1) {
				Iterator<String> itrStrFilePath = strFilesPathSet.iterator();
				strDelDlgMsg = itrStrFilePath.next();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_remove)
					.setMessage(
							getString(R.string.dialog_msg_remove) + " "
									+ strDelDlgMsg + "?").setCancelable(false)
					.setPositiveButton(R.string.menu_remove,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									mnSetSelectedItems.clear();
									mnSetSelectedItems.addAll(nSetFilesPos);

									showProgressDialog(false);
									mFunctionContainer.DeleteItems(mContext,
											new FileListSource(), tmpFilePaths);
								}
							})
					.setNegativeButton(R.string.menu_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).show();
		}

		return true;
	}

	private void getShareableLink(final int pos) {
		// The progress dialog is closed by the GET_SHAREABLE_LINK case of TaskComplete.
		showProgressDialog(false);
		mFunctionContainer.GetShareableLink(mContext,
				new GetShareableLinkObj(), mFiles.get(pos).getFilePath());
	}

	private void saveToSDCardSelectDest(int pos) {
		final String strFilename = mFiles.get(pos).getFileName();
		String mimeType = McCommon.getMimeType(strFilename); 

		// For images, the quality is asked first and stored in the static field before the
		// destination screen opens; other files go straight to it.
		if (mimeType != null && mimeType.startsWith("image/")) {
			CharSequence[] items = { "Original", "Low" }; 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Image Quality");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						downloadImageQuality = 0;
						ExportSelectDest(strFilename);
						break;
					case 1:
						downloadImageQuality = 1; 
						ExportSelectDest(strFilename);
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			
		} else {
			ExportSelectDest(strFilename);
		}
	}

	/**
	 * The destination screen's result comes back as "download_dest" under INTENT_DOWNLOAD_DEST.
	 */
	private void ExportSelectDest(final String strFilename) {
		Intent intentSaveSD = new Intent(mContext,
				SaveToSDCardActivity.class);
		intentSaveSD.putExtra("EXPORT_FILENAME",
				strFilename);
		intentSaveSD.putExtra("isCopyFile", false);
		startActivityForResult(intentSaveSD, INTENT_DOWNLOAD_DEST);
	}

	private boolean renameFiles(int pos) {
		final EditText editText = new EditText(this);
		editText.setSingleLine();

		// Renames by file id with the edited text; the result comes back as a RENAME task.
		final FileListItem target_file = mFiles.get(pos);

		editText.setText(target_file.getFileName());

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.dialog_title_rename)
				.setView(editText)
				.setCancelable(false)
				.setPositiveButton(R.string.menu_rename,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {

									mFunctionContainer.Rename(mContext, null,
											target_file.getId(), editText
													.getText().toString());
								} catch (Exception e) {
									Log.e(TAG, "renameFiles fail; "
											+ e.getMessage());
								}

							}
						})
				.setNegativeButton(R.string.menu_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		Dialog dialog = builder.create();
		// Asks for the keyboard to be shown with the dialog.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		// AlertDialog creates its buttons only when shown, so the positive button is looked up
		// after show.
		final Button tmp_button = ((AlertDialog) dialog)
				.getButton(DialogInterface.BUTTON_POSITIVE);

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// When McCommon.isPatternValid matches, the characters \ / : * ? < > | " are
				// stripped and an error tooltip shows for 1 s. The replace calls afterTextChanged
				// again, which hides an error already set, so the tooltip comes after it.
				if (McCommon.isPatternValid(s.toString())) {
					s.replace(
							0,
							s.length(),
							s.toString().replaceAll("[\\\\/:*" + "?<>|\"]",
									""));
					editText.setError(McCommon
							.getMsgToolTip(getString(R.string.invalid_file_name)));
					final Timer tmp = new Timer();
					tmp.schedule(new TimerTask() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									editText.setError(null);
								}
							});
							tmp.cancel(); // its thread ends with its one task
						}

					}, 1000);
				}
				// An empty name disables the rename button and any other name enables it, checked
				// again after stripping.
				if (s.toString().length() == 0) {
					tmp_button.setEnabled(false);
				} else {
					tmp_button.setEnabled(true);
				}
			}
		});
		return true;

	}

	/**
	 * Creates the folder under the given namespace id and path from the typed name; the result
	 * comes back as a CREATE_FOLDER task, which reloads the list.
	 */
	private boolean createNewFolder(final int parentNsid,
			final String parentPath) {
		final EditText editText = new EditText(this);

		editText.setSingleLine();
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.dialog_title_new_folder)
				.setView(editText)
				.setCancelable(false)
				.setPositiveButton(R.string.menu_create,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Both buttons toggle the soft keyboard before acting, since the
								// dialog opened it.
								imm.toggleSoftInput(
										InputMethodManager.SHOW_IMPLICIT, 0);
								try {
									mFunctionContainer.CreateFolder(mContext,
											new FileListSource(), parentNsid,
											parentPath, editText.getText()
													.toString());
								} catch (Exception e) {
									Log.e(TAG, "createNewFolder fail; "
											+ e.getMessage());
								}
								}
						})
				.setNegativeButton(R.string.menu_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								imm.toggleSoftInput(
										InputMethodManager.SHOW_IMPLICIT, 0);
								dialog.cancel();
							}
						});

		Dialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		final Button tmp_button = ((AlertDialog) dialog)
				.getButton(DialogInterface.BUTTON_POSITIVE);
		// Starts disabled, because the field starts empty.
		tmp_button.setEnabled(false);

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The same characters as in rename are stripped here, but the error is set before
				// the replace.
				if (McCommon.isPatternValid(s.toString())) {
					editText.setError(McCommon
							.getMsgToolTip(getString(R.string.invalid_file_name)));
					final Timer tmp = new Timer();
					tmp.schedule(new TimerTask() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									editText.setError(null);
								}
							});
							tmp.cancel(); // its thread ends with its one task
						}

					}, 1000);

					s.replace(
							0,
							s.length(),
							s.toString().replaceAll("[\\\\/:*" + "?<>|\"]",
									""));
				}
				if (s.toString().length() == 0) {
					tmp_button.setEnabled(false);
				} else {
					tmp_button.setEnabled(true);
				}
			}
		});
		return true;
	}

	private boolean markFavorites(int pos) {
		Set<Integer> nSetFilesId = new HashSet<Integer>();
		nSetFilesId.add(pos);
		markFavorites(nSetFilesId);
		return true;
	}

	/**
	 * Only rows not yet favorite are sent, by id, and each gets a download folder from mMainObj. A
	 * folder, or a file of 50 * 1024 * 1024 = 52,428,800 bytes or more, asks for confirmation
	 * first, and the large-file wording wins when both apply.
	 */
	private boolean markFavorites(final Set<Integer> nSetFilesPos) {
		if (!nSetFilesPos.isEmpty()) {
			Log.d(TAG, "markFavorites:" + nSetFilesPos.toString());

			// The indexes into this array are hasDir (0) and hasLargeFile (1).
			boolean[] bNeedPrompt = { false, false };
			int hasDir = 0;
			int hasLargeFile = 1;
			Set<Integer> nSetFilesId = new HashSet<Integer>();
			Iterator<Integer> itrFile = nSetFilesPos.iterator();
			while (itrFile.hasNext()) {
				int pos = itrFile.next();

				if (mFiles.get(pos).getFavStatus() == false) {
					nSetFilesId.add(mFiles.get(pos).getId());
					mMainObj.CreateDownloadFolder(mFiles.get(pos));
					// warn when a folder or a file of 50 MB or more is selected
					if (mFiles.get(pos).getType() == FileListItem.TYPE_DIRECTORY) {
						bNeedPrompt[hasDir] = true;
					}
					if (mFiles.get(pos).getLongFileSize() >= 50 * 1024 * 1024) {
						bNeedPrompt[hasLargeFile] = true;
					}
				}

				Log.d(TAG, "markFavorites: " + pos + " filename: "
						+ mFiles.get(pos).getFileName());
			}

			final int[] ntmpFilesId = McCommon
					.convertSetIntegerToInt(nSetFilesId);

			Log.d(TAG, "markFavorites: (nSetFilesId)" + nSetFilesId.toString());
			if (bNeedPrompt[hasDir] == true || bNeedPrompt[hasLargeFile] == true) {
				String promptMsg = (bNeedPrompt[hasLargeFile] == true) ? getString(R.string.dialog_msg_mark_favorites_with_large_file)
						: getString(R.string.dialog_msg_mark_favorites_with_folder);
				String msg = promptMsg + " "
						+ getString(R.string.dialog_msg_mark_favorites);

				new AlertDialog.Builder(this)
						.setTitle(R.string.dialog_title_favorite)
						.setMessage(msg)
						.setCancelable(false)
						.setPositiveButton(
								R.string.dialog_favorite_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// Every picked position is saved, including rows that were
										// already favorite, for TaskComplete to update.
										mnSetSelectedItems.clear();
										mnSetSelectedItems.addAll(nSetFilesPos);
										Log.d(TAG, "OK to markFavorites:"
												+ mnSetSelectedItems.toString());
										showProgressDialog(false);
										mFunctionContainer
												.MarkFavourite(mContext,
														new String(),
														ntmpFilesId);
									}
								})
						.setNegativeButton(R.string.menu_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								}).show();
			} else {
				mnSetSelectedItems.clear();
				mnSetSelectedItems.addAll(nSetFilesPos);
				Log.d(TAG, "OK to markFavorites:"
						+ mnSetSelectedItems.toString());
				mFunctionContainer.MarkFavourite(mContext, new String(),
						ntmpFilesId);
			}
		}
		return true;
	}

	/**
	 * Toggles edit mode; only the start is tracked.
	 */
	private void runEditMode() {
		if (mbEnabledEditMode == false) {
			GaController.trackEvent(GaController.CAT_FILELIST, GaController.ACT_START_EDIT);
			startEditMode();
		} else {
			leaveEditMode();
		}
	}

	private void startEditMode() {
		Log.d(TAG, "startEditMode");
		mbEnabledEditMode = true;
		mEditModeOptionLayout.setVisibility(View.VISIBLE);
		showFavouriteButton(); // nothing is selected yet
		mAdapter.setEditMode(mbEnabledEditMode);

		// Below root the first row is taken to be the up row and removed; leaveEditMode adds one
		// back.
		if (mCurrentPath.isRoot() == false) {
			mFiles.remove(0);
		}
		mAdapter.notifyDataSetChanged();
	}

	private void leaveEditMode() {
		Log.d(TAG, "leaveEditMode");
		mbEnabledEditMode = false;
		mEditModeOptionLayout.setVisibility(View.GONE);
		// The adapter's selection is cleared before the up row is put back, since that row shifts
		// every position by one.
		mAdapter.setEditMode(mbEnabledEditMode);

		mAdapter.clearSelFilesPos();

		if (mCurrentPath.isRoot() == false) {
			mFiles.add(0, new FileListItem(mContext, "Up to "
					+ mCurrentPath.getParentName()));
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The up row gets no menu; folders and files get separate menus.
		if (mFiles.get(info.position).getType() != FileListItem.TYPE_GO_UP) {
			super.onCreateContextMenu(menu, view, menuInfo);
			MenuInflater inflater = getMenuInflater();

			if (mFiles.get(info.position).getType() == FileListItem.TYPE_DIRECTORY) {
				inflater.inflate(R.menu.context_menu_for_folders, menu);
			} else {
				inflater.inflate(R.menu.context_menu_for_files, menu);
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.menu_favorites:
			markFavorites(info.position);
			break;
		case R.id.menu_remove:
			deleteFiles(info.position);
			break;
		case R.id.menu_share:
			getShareableLink(info.position);
			break;
		case R.id.menu_rename:
			renameFiles(info.position);
			break;
		case R.id.menu_download:
			// As with the quick action, the position is kept for onActivityResult before the
			// destination screen opens.
			downloadPos = info.position;
			saveToSDCardSelectDest(info.position);
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "onPrepareOptionsMenu: " + mbEnabledEditMode);
		MenuInflater inflater = getMenuInflater();
		// The menu is rebuilt on each opening. In edit mode it is cleared and false is returned,
		// so no menu shows.
		menu.clear();
		if (mbEnabledEditMode == false) {
			if (mbEnabledSearchMode == true) {
				inflater.inflate(R.menu.option_menu_search_mode, menu);
			} else {
				inflater.inflate(R.menu.option_menu, menu);
				// While loading, the grid item is dimmed and kept in mGridMenuItem for showFliList
				// to re-enable.
				if (mLoadingLayout.getVisibility() == View.VISIBLE) {
					MenuItem item = menu.findItem(R.id.menu_grid);
					item.setIcon(R.drawable.main_menu_gallery_dim);
					item.setEnabled(false);
					mGridMenuItem = item;
				} else {
					MenuItem item = menu.findItem(R.id.menu_grid);
					item.setIcon(R.drawable.main_menu_gallery_view);
					item.setEnabled(true);
				}
			}
			return super.onPrepareOptionsMenu(menu);
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int nsid;
		boolean bHandled = true;
		switch (item.getItemId()) {
		case R.id.menu_edit:
			runEditMode();
			break;
		case R.id.menu_refresh:
			refreshList(ACTION_REFRESH, currentSorting);
			break;
		case R.id.menu_settings:
			Intent intentSetting = new Intent(
					this, SettingActivity.class);
			startActivityForResult(intentSetting, INTENT_MENU_SETTING);
			break;
		case R.id.menu_new_folder:
			createNewFolder(mMainObj.getCurrentNsid(), mCurrentPath.getMcPath()); // createFolder
																					// with
																					// nsID
																					// and
																					// mcPath
			break;
		case R.id.menu_new_text_file:
			GaController.trackEvent(GaController.CAT_FILELIST, GaController.ACT_NEW_TEXT);
			// A new text file needs external storage; the editor's result reloads the list through
			// INTENT_NEW_TEXT_FILE.
			if (mMainObj.getExternalStorageObj().IsAvailable() == true) {
				TextEditItem curTextEditItem = new TextEditItem(
						mCurrentPath.getMcPath());
				Intent intentTextEd = new Intent(this, TextEditActivity.class);
				intentTextEd.putExtra("CUR_ITEM",
						curTextEditItem);
				intentTextEd.putExtra("CUR_FOLDER_PATH",
						mCurrentPath.getMcPath());
				intentTextEd.putExtra("MODE",
						TextEditActivity.ACT_TYPE_NEW_FILE);
				startActivityForResult(intentTextEd, INTENT_NEW_TEXT_FILE);
			} else {
				Toast.makeText(mContext, "Fail to access external storage!",
						Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.menu_grid:
			// The grid is refused while a list is still loading. Otherwise needRefresh makes the
			// list reload when the user comes back.
			if (mLoadingLayout.isShown()) {
				Toast.makeText(mContext, "File list not ready yet", Toast.LENGTH_SHORT).show();
				break;
			}
			needRefresh = true;
			Intent gridIntent = new Intent(this, GridViewActivity.class);

			if (mCurrentPath.isRoot()) {
				nsid = ROOT_NSID;
			} else {
				nsid = mMainObj.getCurrentNsid();
			}
			gridIntent.putExtra("nsId", nsid);
			gridIntent.putExtra("currentPath",
					mCurrentPath.getMcPath());
			gridIntent.putExtra("folderName",
					mCurrentPath.getFolderName());
			
			GaController.trackView(GaController.PV_GRID_VIEW);
			startActivityForResult(gridIntent, INTENT_GRID);
			break;
		case R.id.menu_search:
			onSearchRequested();
			break;
		case R.id.menu_sorting:
			mSortingDialog.show();
			break;
		default:
			bHandled = super.onOptionsItemSelected(item);
			break;
		}
		return bHandled;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	/**
	 * Maps an icon task id to the row position it was requested for; cleared on each refreshList
	 * and read in TaskComplete's DOWNLOAD_FILE case.
	 */
	private Map<Long, Integer> mIconDownloadTask = new HashMap<Long, Integer>();
	/**
	 * At most one icon fetch is pending; scroll idle and makeFliList replace it, and the task
	 * clears it after running.
	 */
	private Timer mDownloadIconTimer = null;
	/**
	 * Folder of the first file row seen in the last icon pass; icon results whose row lies in
	 * another folder are ignored.
	 */
	private String mDownloadIconParent = "";

	/**
	 * Runs once on the Timer thread, which hands the work to the UI thread. It requests icons for
	 * image files without an icon in the range [firstPosition, firstPosition + childCount), clipped
	 * to the list size.
	 */
	public class DownloadIconTimerTask extends TimerTask {

		private int firstPosition = -1;
		private int childCount = -1;

		public DownloadIconTimerTask(int firstPosition, int childCount) {
			this.firstPosition = firstPosition;
			this.childCount = childCount;
		}

		public void run() {
			// mFiles and mIconDownloadTask belong to the UI thread, which clears and refills them, so
			// the rows are read and the requests recorded there.
			runOnUiThread(new Runnable() {
				public void run() {
					// The end is exclusive and the loop also stops at the list size, so
					// firstPosition 5 with childCount 8 checks rows 5 to 12 when that many exist.
					int end = firstPosition + childCount;
					// Reset on every pass, so only the rows of this pass set the folder.
					mDownloadIconParent = "";

					for (int i = firstPosition; i < end && (mFiles.size() != 0)
							&& mFiles.size() > i; i++) {
						FileListItem currentFile = mFiles.get(i);

						if (currentFile.getType() == FileListItem.TYPE_FILE) {
							String mimeType = McCommon.getMimeType(currentFile.getFileName());
							if (mimeType != null && mimeType
									.startsWith("image/")
									&& !currentFile.getIsIconExist()) {
								// Requests an icon only for image files that have none yet, and
								// records the task id against row i.
								long taskId = mFunctionContainer.DownloadIcon(
										mContext, new String(), currentFile.getId());
								mIconDownloadTask.put(taskId, i);
							}

							if (mDownloadIconParent.equals("") && (currentFile != null)) {
								// For "/photos/a.jpg" the parent is "/photos".
								mDownloadIconParent = currentFile.getFilePath()
										.substring(
												0,
												currentFile.getFilePath()
														.lastIndexOf("/"));
							}
						}
					}
				}
			});

			// Runs on the Timer thread after the UI work is posted; cancelling lets the timer's
			// thread end, since its one task is done.
			if (mDownloadIconTimer != null) {
				mDownloadIconTimer.cancel();
				mDownloadIconTimer = null;
			}
		}
	}
}
