package com.garrivex.android.GalleryView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.garrivex.android.GridViewActivity;

/**
 * Show floating header while scrolling the GridView
 * Usage
 * CustomListView lv = (CustomListView) findViewById(R.id.listView);
 * lv.setAdapter(yourAdapter)
 * Only support adapter like follow order
 * section header, cell, cell, cell, section header, cell, cell ...
 *
 */
public class CustomListView extends ListView{
	 private boolean mIsDrawn = false;  // whether the seperator dimensions have been recorded
	 private View mfloatingView;        // float header view
	 private GridViewActivity.CustomListAdapter mAdapter;              // callback adapter
	 /**
	  * Pixels the floating header is shifted up so the next section header can push it out of
	  * view.
	  */
	 private int mClipHeaderHeight;     
	
	 
	 private int mSeperatorWidth = 0;
	 private int mSeperatorHeight = 0;
	 private int mSeperatorRight = 0;
	
	 public CustomListView(Context context, AttributeSet attrs, int defStyle) {
	  super(context, attrs, defStyle);
	  init();
	 }
	
	 public CustomListView(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  init();
	 }
	
	 public CustomListView(Context context) {
	  super(context);
	  init();
	 }
	
	 private void init() {

		 setFadingEdgeLength(0);

	 }

	 @Override
	 protected void onDraw(Canvas canvas) {
		 super.onDraw(canvas);
		 int index = this.getFirstVisiblePosition();
		 // Sizes are taken once, from the row at position 0, which the class doc says is a section
		 // header. Until that row has been drawn at the top, all three stay 0.
		 if (index == 0 && !mIsDrawn && getChildCount() > 0) { // record the seperator dimensions from the first row
			 View view = getChildAt(index);
	
			 mSeperatorWidth = view.getWidth();
			 mSeperatorHeight = view.getHeight();
			 mSeperatorRight = view.getRight();
	
			 mIsDrawn = true;
		 }
	 }
	
	 @Override
	 protected void dispatchDraw(Canvas canvas) {
		 super.dispatchDraw(canvas);
		 int count = this.getChildCount();
		 if (count == 0) return; // no rows: no header to float
		 int firstPosInListView = this.getFirstVisiblePosition();
		 int paddingTop = this.getPaddingTop();
		 View view = getChildAt(firstPosInListView);
		 int first_index = 0;
		
		 // Finds the first child whose bottom is below the top padding. firstPosInListView
		 // advances with it, so it ends as that row's adapter position.
		 for (int i = 0; i < count; i++) {
			 View cur_view = this.getChildAt(i);
	
			 if (cur_view.getBottom() > paddingTop) {
				 view = cur_view;
				 first_index = i;
				 break;
			 }
			 firstPosInListView++;
		 }
		
		 GridViewActivity.LayoutInfo layoutInfo = mAdapter
				 .getPosListInfo(firstPosInListView);
		 int layoutType = layoutInfo.getLayoutSize();                               // gridview layout type
		 String currentDateString = layoutInfo.getDate();                           // gridview first visible item date
		 int currentGroupPos = mAdapter.getGroupPositionByDate(currentDateString);  // convert to header group position by the date string
		 int listPos = mAdapter.getGroupListPosition(currentDateString);            // convert to header view layout group position, counting from top
		
		 // No header is drawn when a layout-type-0 row sits exactly at the top padding, since the
		 // real row is already in place.
		 if (layoutType != 0 || view.getTop() != paddingTop) {
			 // process need to paint separator view
			 View seperatorView = mAdapter.getView(currentGroupPos, mfloatingView, this);
			 if (seperatorView != mfloatingView) {
				 mfloatingView = seperatorView;
				 AbsListView.LayoutParams lp = (AbsListView.LayoutParams) seperatorView
						 .getLayoutParams();
				
				 if (lp == null) {
					 AbsListView.LayoutParams newLp = new AbsListView.LayoutParams(
							 AbsListView.LayoutParams.FILL_PARENT,
							 AbsListView.LayoutParams.WRAP_CONTENT);
					
					 seperatorView.setLayoutParams(newLp);
				 }
				
				 // With a non-negative size, getChildMeasureSpec returns an EXACTLY spec, so the
				 // header takes the recorded row size.
				 int wpec = this.getChildMeasureSpec(0, 0, mSeperatorWidth);
				 int hpec = this.getChildMeasureSpec(0, 0, mSeperatorHeight);
				 seperatorView.measure(wpec, hpec);
				 seperatorView.layout(getPaddingLeft(), paddingTop,
						 mSeperatorRight, mSeperatorHeight + paddingTop);
			 }
			
			 // calculate mClipHeaderHeight
			 if (listPos != mAdapter.getGroupCount() - 1) {

				 int nextPos = mAdapter.getGroupPositionByListPos(listPos + 1);
				 View secView = this.getChildAt(nextPos - firstPosInListView + first_index);
				
				 if (secView != null) {
					 int gap = secView.getTop() - this.getDividerHeight();
					 // Example: header bottom 60, next header top 45, divider 1 gives gap 44 and a
					 // clip height of 16.
					 mClipHeaderHeight = (mfloatingView.getBottom() > gap) ? (mfloatingView.getBottom() - gap) : 0;
				 } else
					 mClipHeaderHeight = 0;
			 } else
				 mClipHeaderHeight = 0;
		    // draw on canvas
			 canvas.save();
			 // The clip keeps the shifted header from drawing over the top padding.
			 if (mClipHeaderHeight > 0) {
				 // clip rectangle canvas
				 canvas.clipRect(0, paddingTop, this.getWidth(),
						 mfloatingView.getBottom());
			 }
			 canvas.translate(0, -mClipHeaderHeight);
			
			 this.drawChild(canvas, mfloatingView, this.getDrawingTime());

			 canvas.restore();
		 }
	 }
	
	 /**
	  * This overloads rather than overrides ListView.setAdapter. A call through a
	  * ListAdapter-typed reference leaves mAdapter null, and dispatchDraw then fails.
	  */
	 public void setAdapter(GridViewActivity.CustomListAdapter adapter) {
	  mAdapter = adapter;
	  super.setAdapter(adapter);
	 }
	}
