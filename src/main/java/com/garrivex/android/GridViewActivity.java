/*
 * Shows the image files of one folder as a scrolling list that groups pictures by date, with a
 * separator row per date followed by rows holding one to four images in varied arrangements.
 * onCreate asks mFunctionContainer for the folder's file list, and TaskComplete receives it under
 * NAVIGATE_FOLDER, keeps only images and calls initializeView to plan every row. That plan is
 * shared state: mLayoutList, mImageList and mSeperatorMap drive CustomListAdapter, whose getView
 * rearranges one four-image row layout through switchLayout and hands each cell to
 * GridViewImageWorker for loading. Deletions reported back from the gallery only flag items, so
 * the row plan stays valid.
 */
package com.garrivex.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivex.android.GalleryView.CustomListView;
import com.garrivex.android.GalleryView.GridViewImageWorker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

public class GridViewActivity extends McActivity {

	private static final String TAG = "GridViewActivity";
	private static final String IMAGE_CACHE_DIR = "grid";
	private static final int INTENT_MENU_SETTING = 1;
	private static final int INTENT_GALLERY = 3;

	private TextView mFolderNameText;
	private ImageView mTopLogoImage;
	private CustomListView lv;

	private LinearLayout mLoadingLayout;
	private GridViewImageWorker worker;
	private TextView mEmptyTextView;
	private Bitmap defaultBitmap;
	/**
	 * One entry per list row, in display order: layoutSize 0 marks a date separator, 1 to 4 is the
	 * number of images in the row, and layoutStartPos is the index in mImageList of the row's
	 * first image.
	 */
	private List<LayoutInfo> mLayoutList;
	/**
	 * Images in row order, so a row's images are consecutive indices starting at its
	 * layoutStartPos.
	 */
	private List<FileListItem> mImageList;

	private Context mContext = this;

	private CustomListAdapter mAdapter;
	/**
	 * Keyed by the list position of a separator row; the value holds the date text and the image
	 * count for that date as a string.
	 */
	private Map<Integer, String[]> mSeperatorMap = new HashMap<Integer, String[]>();

	/**
	 * Maps a file id to its index in mImageList, so deletions reported by id can find the item.
	 */
	private Map<Integer, Integer> mIdPositionMap = new HashMap<Integer, Integer>();
	/**
	 * Sorted by date string; initializeView first stores the image count per date here, then
	 * replaces each count with the list position of that date's separator row.
	 */
	private SortedMap<String, Integer> mDateMap = new TreeMap<String, Integer>();
	/**
	 * Dates in the order they first appear in the file list, which is the order of the groups on
	 * screen.
	 */
	private ArrayList<String> dateList = new ArrayList<String>();

	private List<FileListItem> mFiles;
	private GridViewActivity gridActivity = this;

	private Display mDisplay;
	/**
	 * A third of the display width in pixels; every image cell is one or two of these units wide
	 * and tall.
	 */
	private int mBlockUnit;
	private float mDensity;

	private int nsId = 0;
	private String mCurrentPath = null;
	private String mFolderPath = null;

	/**
	 * Counts deletions over all gallery results; once it reaches the number of images, the
	 * activity finishes.
	 */
	private int deletedPhotoCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.d(TAG, "On Create");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_view_main);

		mLoadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		mEmptyTextView = (TextView) findViewById(R.id.textView2);
		mFolderNameText = (TextView)findViewById(R.id.folderName);
		mTopLogoImage = (ImageView)findViewById(R.id.topLogo);

		Bundle bundle = getIntent().getExtras();
		// Without an "nsId" extra the defaults stay: nsId 0 and null paths, and setFolderName then
		// shows the top logo.
		if(getIntent().hasExtra("nsId")){
			nsId = bundle.getInt("nsId");
			mCurrentPath = bundle.getString("currentPath");
			mFolderPath = bundle.getString("folderName");
		}

		// TaskComplete casts the result of this request to FileListSource under NAVIGATE_FOLDER.
		mFunctionContainer.GetFileList(this, new FileListSource(), nsId, mCurrentPath, 1, true, true);
		setFolderName(mFolderPath);

		// The loading layout stays visible until TaskComplete hides it, on success or failure.
		mLoadingLayout.setVisibility(LinearLayout.VISIBLE);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.option_menu_grid_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;

		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// Leaves the activity the same way the back key does, including the thumbnail
				// compaction in onBackPressed.
				onBackPressed();
				break;
			case R.id.menu_settings: {
				Intent intentSetting = new Intent(this, SettingActivity.class);
				// Its result comes back to onActivityResult under INTENT_MENU_SETTING.
				startActivityForResult(intentSetting, INTENT_MENU_SETTING);
				break;
			}

			default:
				consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}



	// adapt row views in list
	public class CustomListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Two recycled view types: date separator rows and image rows.
		 */
		private final int TYPE_MAX_COUNT = 2;

		public CustomListAdapter(){
			mInflater = (LayoutInflater) mContext.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			// The adapter is created only after initializeView, so mLayoutList is set by then.
			return mLayoutList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			int type = 0;
			// All image rows share type 1 whatever their image count, so a recycled image row may
			// be arranged for another count; getView handles that through switchLayout.
			if(mLayoutList.get(position).layoutSize>0) {
				type = 1;
			}

			return type;
		}
		
		public LayoutInfo getPosListInfo(int position){
			return mLayoutList.get(position);
		}

		public int getGroupPositionByDate(String date){
			// After initializeView this returns the list position of the date's separator row; the
			// date must be one of the planned dates, since a missing key gives null, which cannot
			// unbox to int.
			return mDateMap.get(date);
		}

		public int getGroupListPosition(String date){
			// Index of the date among the groups, or -1 if absent.
			return dateList.indexOf(date);
		}
		
		public int getGroupPositionByListPos(int position){
			// Turns a group index into its separator's list position; with group A of 3 images and
			// group B of 6, index 1 gives position 2 (row 0 is A's separator, row 1 its images).
			return mDateMap.get(dateList.get(position));
		}

		public int getGroupCount(){
			return dateList.size();
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View objId = convertView;

			CommonLayoutView mView = null;
			SeperatorView sView = null;

			int viewType = 0;
			int cursorPos = 0;

			// Positions outside the row plan return the given view unchanged.
			if(mLayoutList==null || mLayoutList.size()<= pos){
				Log.d(TAG,"objId : "+objId.toString());
				return objId;
			}

			// For image rows this is the image count, and cursorPos is the index of the row's
			// first image.
			viewType = mLayoutList.get(pos).layoutSize;
			cursorPos = mLayoutList.get(pos).layoutStartPos;

			if(viewType == 0){
				if(objId == null){
					ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.grid_seperation_bar, null);
					sView = new SeperatorView();
					sView.t1 = (TextView)layout.findViewById(R.id.textView1);
					sView.t2 = (TextView)layout.findViewById(R.id.textView2);
					objId = layout;
					layout.setTag(sView);
				} else {
					sView = (SeperatorView) objId.getTag();
				}

				// mSeperatorMap is keyed by this same list position, filled when the separator
				// entry was added.
				sView.t1.setText(mSeperatorMap.get(pos)[0]);
				// A date with six images shows "6 Photos".
				sView.t2.setText(new StringBuilder().append(mSeperatorMap.get(pos)[1]).append(" Photos").toString());

			} else {
				if(objId == null) {

					// Every image row comes from the same four-image layout; switchLayout hides,
					// shows and sizes its cells to fit the count.
					objId = mInflater.inflate(R.layout.grid_view_layout_four, null);

					mView = layoutInflector(objId);
					
					mView.type = viewType;

					mView = switchLayout(mView, viewType);

					objId.setTag(mView);

				} else {
					mView = (CommonLayoutView) objId.getTag();
					
					// Needed because recycling ignores the image count; without it a 2-image row
					// could be drawn with a 4-image arrangement.
					if(mView.type != viewType){
						mView = switchLayout(mView, viewType);
						mView.type = viewType;
						
						objId.setTag(mView);
					}
				}

				try {
					// Rows of one to three images place the two sublayouts side by side; a
					// four-image row stacks them.
					switch(viewType) {
					case 1: case 2: case 3:
						((LinearLayout) objId).setOrientation(LinearLayout.HORIZONTAL);
						break;
					case 4:
						((LinearLayout) objId).setOrientation(LinearLayout.VERTICAL);
						break;

					}

					// Loading failures are caught and printed, leaving the row as already
					// arranged.
					settingView(mView, cursorPos, pos);

				} catch(Exception e){
					e.printStackTrace();
				}
			}
			Log.d(TAG,"objId : "+objId.toString());

			return objId;
		}

		public void settingView(CommonLayoutView mView, int cursorPos, int pos)
				throws FileNotFoundException, IOException{
			FileListItem item;

			// Fills the first mView.type cells from consecutive images; a 2-image row starting at
			// 4 loads mImageList items 4 and 5 into cells 0 and 1, passing each cell's size code
			// and the list row position.
			for(int p=0; p< mView.type; p++,cursorPos++){
				item = mImageList.get(cursorPos);

				worker.loadImage(item, mView.wrapper[p].vi,
						cursorPos, mView.wrapper[p].size, pos);
			}

		}	

		/**
		 * Runs once per newly inflated image row; the holder it returns is kept in the view's tag
		 * so recycled rows skip the lookups.
		 */
		private CommonLayoutView layoutInflector(View objId){

			CommonLayoutView view = new CommonLayoutView();

			view.wrapper[0] = new ImageViewWrapper(
					(ImageView)objId.findViewById(R.id.image1));
			view.wrapper[1] = new ImageViewWrapper(
					(ImageView)objId.findViewById(R.id.image2));
			view.wrapper[2] = new ImageViewWrapper(
					(ImageView)objId.findViewById(R.id.image3));
			view.wrapper[3] = new ImageViewWrapper(
					(ImageView)objId.findViewById(R.id.image4));

			view.upperLayout = (LinearLayout)objId.findViewById(
					R.id.upperLayout);
			view.lowerLayout = (LinearLayout)objId.findViewById(
					R.id.lowerLayout);

			return view;

		}

	}

	/**
	 * Holder for one image row; type is the image count the cells are currently arranged for.
	 */
	protected static class CommonLayoutView {
		protected ImageViewWrapper[] wrapper = new ImageViewWrapper[4];

		protected LinearLayout upperLayout;
		protected LinearLayout lowerLayout;
		protected int type;

	}

	// arranges the image views of a row for the given number of images
	private CommonLayoutView switchLayout(CommonLayoutView view, int type){

		// Sizes are in mBlockUnit, a third of the screen width; on a 1080 px wide screen that is
		// 360, so the 2-image case gives a 720 by 720 cell and a 360 by 720 cell. Cells not used
		// are cleared so recycled rows show no old picture, and size codes are 1 for a full-width
		// cell, 2 for a cell two units in one direction and 3 for a one-unit cell.
		switch(type) {
		case 1:
			view.lowerLayout.setVisibility(View.GONE);
			
			view.upperLayout.setVisibility(View.VISIBLE);
			view.upperLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			view.upperLayout.setOrientation(LinearLayout.HORIZONTAL);

			view.wrapper[0].vi.setVisibility(View.VISIBLE);
			view.wrapper[1].vi.setVisibility(View.GONE);
			
			view.wrapper[0].vi.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, mBlockUnit*2));

			view.wrapper[0].size=1;
			view.wrapper[1].vi.setImageDrawable(null);
			view.wrapper[2].vi.setImageDrawable(null);
			view.wrapper[3].vi.setImageDrawable(null);
			
			break;
		case 2:
			view.lowerLayout.setVisibility(View.GONE);

			view.upperLayout.setVisibility(View.VISIBLE);
			view.upperLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			view.upperLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			view.wrapper[0].vi.setVisibility(View.VISIBLE);
			view.wrapper[1].vi.setVisibility(View.VISIBLE);
			
			LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(
					mBlockUnit*2, mBlockUnit*2);
			// A margin of one density-independent pixel, converted to pixels, separates
			// neighbouring cells.
			tempParams.setMargins(0, 0, (int)(mDensity), 0);
			view.wrapper[0].vi.setLayoutParams(tempParams);
			
			view.wrapper[1].vi.setLayoutParams(new LinearLayout.LayoutParams(
					mBlockUnit, mBlockUnit*2));
			
			view.wrapper[0].size=2;
			view.wrapper[1].size=2;
			
			view.wrapper[2].vi.setImageDrawable(null);
			view.wrapper[3].vi.setImageDrawable(null);
			
			break;
		case 3:
			// One large cell two units square plus two one-unit cells, giving a row three units
			// wide and two tall.
			view.lowerLayout.setVisibility(View.VISIBLE);
			

			view.upperLayout.setVisibility(View.VISIBLE);
			view.upperLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,2));
			view.upperLayout.setOrientation(LinearLayout.VERTICAL);
			
			tempParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1);
			tempParams.setMargins((int)(mDensity), 0, 0, 0);
			view.lowerLayout.setLayoutParams(tempParams);
			
			view.wrapper[0].vi.setVisibility(View.VISIBLE);
			view.wrapper[1].vi.setVisibility(View.VISIBLE);
			view.wrapper[2].vi.setVisibility(View.VISIBLE);
			view.wrapper[3].vi.setVisibility(View.GONE);
			
			view.wrapper[0].vi.setLayoutParams(new LinearLayout.LayoutParams(
					mBlockUnit, mBlockUnit));
			tempParams = new LinearLayout.LayoutParams(
					mBlockUnit, mBlockUnit);
			tempParams.setMargins(0, (int)(mDensity), 0, 0);
			view.wrapper[1].vi.setLayoutParams(tempParams);
			
			view.wrapper[2].vi.setLayoutParams(new LinearLayout.LayoutParams(
					mBlockUnit*2, mBlockUnit*2));

			view.wrapper[0].size=3;
			view.wrapper[1].size=3;
			view.wrapper[2].size=2;
			
			view.wrapper[3].vi.setImageDrawable(null);
			
			break;
		case 4:
			// Two strips, each one unit tall: a two-unit cell then a one-unit cell, and a one-unit
			// cell then a two-unit cell.
			view.lowerLayout.setVisibility(View.VISIBLE);
			
			
			view.upperLayout.setVisibility(View.VISIBLE);
			tempParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			tempParams.setMargins(0, 0, 0, (int)(mDensity));
			view.upperLayout.setLayoutParams(tempParams);
			view.upperLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			view.lowerLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			
			view.wrapper[0].vi.setVisibility(View.VISIBLE);
			view.wrapper[1].vi.setVisibility(View.VISIBLE);
			view.wrapper[2].vi.setVisibility(View.VISIBLE);
			view.wrapper[3].vi.setVisibility(View.VISIBLE);
			
			tempParams = new LinearLayout.LayoutParams(
					mBlockUnit*2, mBlockUnit);
			tempParams.setMargins(0, 0, (int)(mDensity), 0);
			view.wrapper[0].vi.setLayoutParams(tempParams);
			
			view.wrapper[1].vi.setLayoutParams(new LinearLayout.LayoutParams(
					mBlockUnit, mBlockUnit));
			tempParams = new LinearLayout.LayoutParams(
					mBlockUnit, mBlockUnit);
			tempParams.setMargins(0, 0, (int)(mDensity), 0);
			view.wrapper[2].vi.setLayoutParams(tempParams);
			view.wrapper[3].vi.setLayoutParams(new LinearLayout.LayoutParams(
					mBlockUnit*2, mBlockUnit));
			
			view.wrapper[0].size=2;
			view.wrapper[1].size=3;
			view.wrapper[2].size=3;
			view.wrapper[3].size=2;
			
			break;

		}

		return view;

	}

	protected static class SeperatorView {
		protected TextView t1;
		protected TextView t2;
	}

	/**
	 * Pairs a cell's image view with the size code passed to the worker when loading into it.
	 */
	private class ImageViewWrapper {
		private int size;
		private ImageView vi;
		private ImageViewWrapper(ImageView vi){
			this.vi = vi;
		}
	}

	/**
	 * Plan for one list row; see mLayoutList for the meaning of the fields.
	 */
	public static class LayoutInfo {
		protected String date;
		protected int layoutSize;
		protected int layoutStartPos;

		public LayoutInfo(String date, int layoutSize, int layoutStartPos){
			this.date = date;
			this.layoutSize = layoutSize;
			this.layoutStartPos = layoutStartPos;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public int getLayoutSize() {
			return layoutSize;
		}

		public void setLayoutSize(int layoutSize) {
			this.layoutSize = layoutSize;
		}

		public int getLayoutStartPos() {
			return layoutStartPos;
		}

		public void setLayoutStartPos(int layoutStartPos) {
			this.layoutStartPos = layoutStartPos;
		}

	}

	// groups the images by date and splits each group into rows of 1 to 4 images
	private void initializeView(){
		// Called once after the file list arrives; mDateMap, dateList and mIdPositionMap are
		// appended to here.
		mLayoutList = new ArrayList<LayoutInfo>();
		mImageList = new ArrayList<FileListItem>();
		int pos = 0;
		String date = null;
		for(FileListItem l:mFiles){
			String mimeType = McCommon.getMimeType(l.getFileName());
			if (mimeType != null && mimeType.startsWith("image/"))
			{
				// Images sharing this date string form one group.
				date = l.getGridViewLastModifiedTime();

				if(!mDateMap.containsKey(date)){
					mDateMap.put(date, 1);
					dateList.add(date);
				} else {
					mDateMap.put(date, mDateMap.get(date)+1);
				}
				mImageList.add(l);
				// pos counts accepted images, so it equals the item's index in mImageList.
				mIdPositionMap.put(l.getId(), pos);
				pos++;
			}
		}
		
		int totalCountInDate = 0;
		int sep = 0;
		int sIdx = 0;
		int mod = 0;
		int base = 0;

		int layoutSize = 0;
		int r = 0;
		Random rand = new Random();

		for(String d:dateList){
			layoutSize = 0;

			totalCountInDate = mDateMap.get(d);
			r=0;
			sep = 0;

			// The separator's key is its list position, the size of mLayoutList before it is
			// added.
			mSeperatorMap.put(mLayoutList.size(), new String[] {d, String.valueOf(totalCountInDate)});
			sIdx = mLayoutList.size();

			// Size 0 marks this entry as a separator for getView.
			mLayoutList.add(new LayoutInfo(d, layoutSize, sep));

			// Splits the group into rows; for 10 images the first row has 1, then random sizes
			// such as 3 and 4 follow, and the last 2 form the final row.
			while(r < totalCountInDate){
				// Fewer than five left: they all go into one final row of one to four.
				if(totalCountInDate-r<5){
					layoutSize = totalCountInDate-r;
				} else {
					// A group of five or more starts with a single full-width image.
					if(r==0){
						layoutSize = 1;
					} else {
						if(totalCountInDate-r==5){
							// With exactly five left this gives a row of 2 followed by a final row
							// of 3.
							layoutSize = 2;
						} else {
							do {
								// Picks 2, 3 or 4, retrying until it differs from the previous
								// row's size.
								layoutSize = rand.nextInt(3)+2;
							} while (mod == layoutSize);
						}
					}

				}

				r += layoutSize;
				mod = layoutSize;
				// base counts the images of earlier groups and sep those already placed in this
				// group, giving the index in mImageList of this row's first image.
				mLayoutList.add(new LayoutInfo(d, layoutSize, sep+base));

				sep += layoutSize;

			}

			base += sep;
			// From here on mDateMap gives the separator position for each date.
			mDateMap.put(d, sIdx);
		}

		mDisplay = getWindowManager().getDefaultDisplay();
		mBlockUnit = mDisplay.getWidth()/3;
		mDensity = mContext.getResources().getDisplayMetrics().density;

	}

	public void TaskComplete(final int returnCode, final int taskType, final Object obj) {
		// All handling runs on the UI thread, since it changes views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch(taskType){

					// navigate folder
					case TaskId.NAVIGATE_FOLDER:
						Log.d(TAG, "TaskComplete: NAVIGATE_FOLDER: returnCode = "+returnCode);
						if (returnCode == 0)
						{
							FileListSource source = (FileListSource)obj;
							// createFileList keeps only image files, so an empty result means the
							// folder has no images.
							mFiles = createFileList(source.GetInfo());

							if(mFiles.size() == 0){
								mEmptyTextView.setVisibility(TextView.VISIBLE);
							} else {

								// Must come before the worker and adapter are created: the worker
								// takes mImageList and the adapter reads mLayoutList.
								initializeView();

								worker = new GridViewImageWorker(gridActivity, mContext, mFunctionContainer, mImageList, null);
								defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.grey_box);

								worker.setmLoadingBitmap(defaultBitmap);

								// initialize adapter and set adapter
								mAdapter = new CustomListAdapter();

								lv = (CustomListView) findViewById(R.id.list_view_test);

								lv.setAdapter(mAdapter);
								lv.setDivider(null);

								lv.setOnScrollListener(new AbsListView.OnScrollListener() {
									@Override
									public void onScrollStateChanged(AbsListView absListView, int scrollState) {
										// Image loading pauses during a fling and resumes in any
										// other scroll state.
										if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
											worker.setPauseWork(true);
										} else {
											worker.setPauseWork(false);
										}

										Log.d(TAG, "ScrollState : "+scrollState);
									}

									@Override
									public void onScroll(AbsListView view, int firstVisibleItem,
														int visibleItemCount, int totalItemCount) {

									}
								});

								lv.setVisibility(LinearLayout.VISIBLE);
							}
						}
						else{
							mEmptyTextView.setVisibility(TextView.VISIBLE);
							McToast.makeText(returnCode, mContext,
									"Fail to get files list", 1000).show();
						}

						// Hidden in both the success and the failure case.
						mLoadingLayout.setVisibility(LinearLayout.GONE);

						break;
					default:
						Log.w(TAG,"TaskComplete; Unhandled Task complete: Task Type:" + taskType + ", Return Code: " + returnCode);
						// Other task types only show a message when the return code is negative.
						if (returnCode < 0)
							McToast.makeText(returnCode, mContext, "Action fail", 1000).show();
						break;
				}
			}
		});
	}

	private List<FileListItem> createFileList(String[][] source)
	{
		List<FileListItem> fliList = new ArrayList<FileListItem>();
		FileListItem fli;
		if (source.length != 0)
		{
			// Each row needs at least fifteen fields; a shorter row is logged, reported by a toast
			// and skipped.
			for (String[] src : source)
			{
				try {
					fli = new FileListItem(mContext,
							src[0], src[1],	src[2], src[3], src[4],
							src[5], src[6],	src[7],	src[8],	src[9],
							src[10], src[11],src[12], src[13],src[14]);
				} catch (ArrayIndexOutOfBoundsException e) {
					Log.e(TAG, "makeFliList unexpected error; src.length=" + src.length + "; " + e.getMessage());
					Toast.makeText(mContext, R.string.error_operaion, Toast.LENGTH_SHORT).show();
					continue;
				}

				// only add the image type list
				String mimeType = McCommon.getMimeType(fli.getFileName());
				if (mimeType != null && mimeType.startsWith("image/"))
					fliList.add(fli);
			}

		}
		return fliList;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Thumbnail compaction runs after the default back handling.
		mFunctionContainer.CompactThumbnail();
	}

	// handle the return info from sub activity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case INTENT_MENU_SETTING:
					// An unlink done in settings is passed on to this activity's caller, and this
					// activity closes.
					if (data.getBooleanExtra("isUnlink", false))
					{
						Intent intent = new Intent();
						intent.putExtra("isUnlink", true);
						setResult(RESULT_OK, intent);
						finish();
					}
					break;
				case INTENT_GALLERY:
					if(data.getIntegerArrayListExtra("deletedId") != null){
						ArrayList<Integer> deleteIdList = data.getIntegerArrayListExtra("deletedId");

						for(int id:deleteIdList){
							// Ids without a known index, or with an index past the image list, are
							// only logged.
							Integer position = mIdPositionMap.get(id);
							
							if(null != position && position < mImageList.size()) {
								// The item is flagged instead of removed, so the row plan's start
								// positions stay valid.
								mImageList.get(mIdPositionMap.get(id)).setIsDeleted(true);
								deletedPhotoCount++;
								
								Log.d(TAG, "FileList Item id: "+id+" deleted");
							} else {
								Log.d(TAG, "File to delete item with id : "+id+", position : "+position);
							}
						}
					}
					
					// Once every image is flagged there is nothing left to show.
					if(deletedPhotoCount == mImageList.size()){
						finish();
						break;
					}
					
					// Redraws the rows so the flagged items are rendered again by the worker.
					mAdapter.notifyDataSetChanged();
					break;
			}
		}
	}

	private void setFolderName(String folderName) {
		// An empty or missing folder name shows the top logo instead of the name text.
		if (folderName == null || folderName.equals("")) {
			mTopLogoImage.setVisibility(View.VISIBLE);
			mFolderNameText.setVisibility(View.GONE);
		}
		else {
			mTopLogoImage.setVisibility(View.GONE);
			mFolderNameText.setVisibility(View.VISIBLE);
			mFolderNameText.setText(folderName);
		}
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
	public int getGridFirstVisiblePosition() {
		// lv is set only after a non-empty file list is shown, so these two methods need that to
		// have happened.
		return lv.getFirstVisiblePosition();
	}
	
	public int getGridLastVisiblePosition() {
		return lv.getLastVisiblePosition();
	}

}
