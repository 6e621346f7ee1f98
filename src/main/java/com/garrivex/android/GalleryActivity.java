/*
 * Base screen for swiping through image files in a gallery widget, with a name caption, a position
 * counter and an option bar. onCreate first calls the extractImagesFromFileList hook so a subclass
 * can fill mImageList, then builds the ImageAdapter on that list and selects selectedItem. Each
 * selection change records the position, updates the caption and counter, and then calls the
 * onItemSelectedAction hook. The caption and option bar are shown or hidden together, and their
 * visibility is kept across instance-state save and restore.
 */
package com.garrivex.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class GalleryActivity extends McActivity
{
	private static final String TAG = "GalleryActivity";

	protected int selectedItem;
	protected int clickedFileId;

	/**
	 * Filled by extractImagesFromFileList before the adapter wraps it. Selection callbacks index
	 * into it by position.
	 */
	protected ArrayList<FileListItem> mImageList;

	protected CustomGallery mGallery;

	protected ImageAdapter mAdapter;
	
	protected LinearLayout mImageOptionLayout;
	protected TextView tvImageName;
	protected TextView tvImagePosition;
	
	protected ProgressDialog progressDialog;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_view_image_layout);

		mImageList = new ArrayList<FileListItem>();
		// Has to run before the adapter is created, because the adapter is built from mImageList.
		extractImagesFromFileList();
		mAdapter = new ImageAdapter(this, mImageList);
		
		tvImageName = (TextView)findViewById(R.id.imageName);
		tvImagePosition = (TextView)findViewById(R.id.imagePosition);
		mImageOptionLayout = (LinearLayout)findViewById(R.id.imageOptionLayout);
		
		mGallery = (CustomGallery)findViewById(R.id.gallery);
		mGallery.setAdapter(mAdapter);
		// Uses selectedItem as it is after extraction, which is 0 unless a subclass set it.
		mGallery.setSelection(selectedItem);
		mGallery.setHorizontalFadingEdgeEnabled(false);
		mGallery.setUnselectedAlpha(1f);
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) 
			{
				Log.d(TAG, "onItemSelected: " + position);
				
				selectedItem = position;
				
				tvImageName.setText(mImageList.get(position).getFileName());
				// The counter is one-based, so position 2 in a list of 10 shows "3 of 10".
				tvImagePosition.setText(new StringBuilder().append(position + 1).append(" of ").append(mImageList.size()).toString());
				
				onItemSelectedAction(position);
			}
			
            @Override
            public void onNothingSelected(AdapterView<?> arg0) 
            {
            }
		});
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		// Only the caption and option bar visibilities are saved. Restoring applies both, so the
		// info overlay comes back as the user left it.
		outState.putInt("tvImageNameVisibility", tvImageName.getVisibility());
		outState.putInt("mImageOptionLayoutVisibility", mImageOptionLayout.getVisibility());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		tvImageName.setVisibility(savedInstanceState.getInt("tvImageNameVisibility"));
		mImageOptionLayout.setVisibility(savedInstanceState.getInt("mImageOptionLayoutVisibility"));
	}    
	
	protected void onItemSelectedAction(int nPosition)
	{
	
	}
	
	protected void extractImagesFromFileList() 
	{
	
	}
	
	public boolean isShowingImageInfo()
	{
		return (tvImageName.getVisibility() == View.VISIBLE);
	}
	
	public void showImageInfo(boolean blnShow)
	{
		// Toggles only when the current state differs from the one requested, so repeated calls
		// leave it unchanged.
		if(blnShow && !isShowingImageInfo())
		{
			toggleImageInfo();
		}
		else if(!blnShow && isShowingImageInfo())
		{
			toggleImageInfo();
		}
	}
	
	public void toggleImageInfo()
	{
		// The caption's visibility decides the direction for both views, which keeps them in step.
		// INVISIBLE keeps their layout space.
		if(tvImageName.getVisibility() == View.VISIBLE)
		{
			tvImageName.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
			tvImageName.setVisibility(View.INVISIBLE);
			
			mImageOptionLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
			mImageOptionLayout.setVisibility(View.INVISIBLE);
		}
		else
		{
			tvImageName.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
			tvImageName.setVisibility(View.VISIBLE);
			
			mImageOptionLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
			mImageOptionLayout.setVisibility(View.VISIBLE);
		}
	}
}
