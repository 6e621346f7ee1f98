package com.garrivex.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows only the image entries of a favorite list passed in the intent, and lets the user unmark
 * the image on screen as a favorite.
 */
public class FavoriteGalleryActivity extends GalleryActivity {
    private static final String TAG = "FavoriteGalleryActivity";

    protected ArrayList<FavoriteListItem> mFavoriteList; // list contain all images in Favorite list

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // get file list form intent before call onCreate()
        mFavoriteList = new ArrayList<FavoriteListItem>();
        Bundle extras = getIntent().getExtras();
        // This is an index into mFavoriteList, not into mImageList; extractImagesFromFileList maps
        // it to an image position.
        clickedFileId = extras.getInt("clickedFileId");
        if (getIntent().hasExtra("imageList")) {
            mFavoriteList = extras.getParcelableArrayList("imageList");
        }

        // extractImagesFromFileList reads mFavoriteList and clickedFileId, so both are set before
        // the base class starts.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void extractImagesFromFileList() {
        // Only entries with an image MIME type are kept. If no "imageList" extra was given, the
        // list is empty and nothing is added.
        Iterator<FavoriteListItem> imageFileIterator = mFavoriteList.iterator();
        while (imageFileIterator.hasNext()) {
            FavoriteListItem element = imageFileIterator.next();
            final String mimeType = McCommon.getMimeType(element.getFileName());

            // Skips files whose type cannot be found as well as non-images.
            if (mimeType == null || !mimeType.startsWith("image/")) continue;

            // Identity check against the clicked entry turns its list index into its index among
            // kept images. For example, with [doc, img, img] and clickedFileId 2, selectedItem
            // becomes 1. If the clicked entry is not an image, selectedItem is left unchanged.
            if (element == mFavoriteList.get(clickedFileId)) {
                selectedItem = mImageList.size();
            }

            mImageList.add(new FileListItem(mContext, element));
        }
    }

    public void TaskComplete(final int returnCode, final int taskType, final Object obj) {
        runOnUiThread(new Runnable() {
            public void run() {
                switch(taskType) {
                // On success, removes the image that was unmarked (obj, the request's param), even
                // if another is selected by then. If none remain, the activity closes.
                case TaskId.UNMARK_FAVOURITE: {
                    if (returnCode == 0) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                int removed = mImageList.indexOf(obj);
                                if (removed < 0) return; // already removed
                                mImageList.remove(removed);
                                if (mImageList.isEmpty()) {
                                    finish(); // no more item to show --> finish
                                } else {
                                    mAdapter.notifyDataSetChanged();
                                    if (removed < selectedItem) mGallery.setSelection(--selectedItem); // the shown image stays

                                    // update image name & caption if has new image at selected position
                                    if (selectedItem != mImageList.size()) { // not last element
                                        tvImageName.setText(mImageList.get(selectedItem).getFileName());
                                        // The label is 1-based, so selectedItem 0 of 3 images
                                        // reads "1 of 3".
                                        tvImagePosition.setText((selectedItem+1) + " of " + mImageList.size());
                                    }
                                }
                            }
                        });
                    } else { // if returnCode != success
                        McToast.makeText(returnCode, getApplicationContext(), "Fail to remove favorite files", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                }
            }
        });
    }

    private boolean removeFavorite(int pos) {
        // mImageList is not changed here; only TaskComplete removes entries, and only when the
        // task returns 0. The item goes as the param, so the result names it.
        mFunctionContainer.UnmarkFavourite(this, mImageList.get(pos), new int[]{mImageList.get(pos).getId()});
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.favorite_gallery_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_remove:
            removeFavorite(selectedItem);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

}
