package com.garrivex.android;

import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class UploadRecentGalleryActivity extends GalleryActivity{
	/** Tag for class **/	
	private static final String TAG  = "UploadRecentGalleryActivity";
	
	/** List of Upload Objects to retrieve images from **/
	protected ArrayList<UploadObject> mUploadList;
	
	/** onCreate Method implementation **/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Filled before super.onCreate() runs, so the list exists when the base class starts.
		mUploadList = new ArrayList<UploadObject>();
		// Get the clicked file and the upload list passed in the intent
		Bundle bundle = getIntent().getExtras();		
		// Index into mUploadList. It is 0 if the extra is absent.
		clickedFileId = bundle.getInt("clickedFileId");
		// Without "imageList" the list stays empty and no images are shown.
		if(getIntent().hasExtra("imageList"))
			mUploadList = bundle.getParcelableArrayList("imageList");
		
		Log.d(TAG,String.valueOf(clickedFileId));
		Log.d(TAG,mUploadList.toString());
		super.onCreate(savedInstanceState);
	}

	/**
	 * This method loops through all the upload objects and adds the
	 * image files that exist locally to the image list
	 */
	@Override
	protected void extractImagesFromFileList() {
		String mimeType;

		for (Iterator<UploadObject> imageFileIterator = mUploadList.iterator(); imageFileIterator.hasNext();) {
			final UploadObject element = imageFileIterator.next();
			mimeType = McCommon.getMimeType(element.GetName());
			
			// If Element is of Image type add to List 
			if (mimeType != null && mimeType.startsWith("image/")) {
				// Converts the clicked upload's index into its position in mImageList. The check
				// is by reference to the same object; a clicked image whose file is gone is not
				// listed, so the selection stays at the first image.
				if(element == mUploadList.get(clickedFileId) && new File(element.GetLocalPath()).exists())
					selectedItem = mImageList.size();
				
				File f = new File(element.GetLocalPath());
				// Only uploads whose local file exists are listed.
				if(f.exists())
					mImageList.add(new FileListItem(mContext,element));
			}
		}
	}

	/** OverRidden method, Display Toast if Local File reference is missing **/
	@Override
	protected void onItemSelectedAction(int nPosition) {
		// The file may be removed after the list was built, so it is checked again on each
		// selection.
		File currentImage = new File(mImageList.get(nPosition).getCachedPath());
		if(!currentImage.exists())
			Toast.makeText(mContext, "Local File Missing", 1000).show();
		
	}
	
	@Override
	protected String getTag(){
		return TAG;
	}
}
