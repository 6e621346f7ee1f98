/*
 * Shows a gallery of images shared by link, taken from the "imageList" extra, and lets the user
 * remove a link. Selecting an image waits briefly on a background thread and then asks
 * mFunctionContainer for that image's shareable link. Results arrive in TaskComplete on the UI
 * thread and chain: a link result sets the file path and, when no cached copy exists, requests the
 * parent folder listing; the listing supplies the cached path and image id; the download result
 * stores the cached path and refreshes the adapter. thread_current_image is shared by these steps,
 * and any earlier delay thread still alive is interrupted before a new one is made.
 */
package com.garrivex.android;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Iterator;

public class SharingGalleryActivity extends GalleryActivity {
	private static final String TAG = "SharingGalleryActivity";
	/**
	 * Static, so it is shared across instances; set in onResume and cleared in onPause, and delay
	 * threads created while it is false are never started.
	 */
	private static boolean mIsActive = false;
	/**
	 * Image id from the latest folder listing, read when a download completes to fetch its cached
	 * path, so a download result uses whichever listing arrived last.
	 */
	private int tmpFileListImageId = 0;
	private static final int LOAD_IMAGE_DELAY = 500; // ms
	private static final int RELOAD_IMAGE_DELAY = 2000; // ms
	private Thread thread_current_image;
	
    protected ArrayList<FileListItem> mShareableLinksList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getExtras returns null for an intent without extras, so the caller must at least pass
		// clickedFileId.
		Bundle extras = getIntent().getExtras();
		// Index into mShareableLinksList, not into the filtered image list.
		clickedFileId = extras.getInt("clickedFileId");
		
		if (getIntent().hasExtra("imageList")) {
		    mShareableLinksList = extras.getParcelableArrayList("imageList");
		} else {
		    mShareableLinksList = new ArrayList<FileListItem>();
		}
		Log.d(TAG, "onCreate; mShareableLinksList == null=" + (mShareableLinksList == null));
		
		// The list is filled before super.onCreate so that any call the parent's setup makes to
		// extractImagesFromFileList already sees it.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		mIsActive = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops a pending delay thread so no link request fires while the activity is paused.
		if(thread_current_image != null && thread_current_image.isAlive()) {
			Log.d(TAG, "stop threading");
			thread_current_image.interrupt();
		} 
		mIsActive = false;
		super.onPause();
	}

	@Override
    protected String getTag() {
        return TAG;
    }

    @Override
	protected void extractImagesFromFileList() {
	    // Keeps entries whose MIME type starts with "image/" and skips those with no known type;
	    // selectedItem becomes the clicked entry's index in the filtered list. Example: [a.txt,
	    // b.jpg, c.png] with clickedFileId 2 yields [b.jpg, c.png] and selectedItem 1.
	    Iterator<FileListItem> imageFileIterator = mShareableLinksList.iterator();
	    while (imageFileIterator.hasNext()) {
		    FileListItem element = imageFileIterator.next();
		    String str = McCommon.getMimeType(element.getFileName());

		    if (str != null){
		        if (str.startsWith("image/")) {
		            if (element == mShareableLinksList.get(clickedFileId)) {
		                selectedItem = mImageList.size();
		            }
		            mImageList.add(element);
		        }
		    }
		}

		// The preloader starts with an empty id list; onItemSelectedAction supplies one id per
		// selection.
		mFunctionContainer.SetPreloadImageListener(this, new String());
		mFunctionContainer.SetPreloadImageList(new int[0], 1);
	}

	@Override
	protected void onItemSelectedAction(final int nPosition) {
		// Interrupting the previous thread means quick swipes issue a request only for the last
		// image that stays selected for LOAD_IMAGE_DELAY (500 ms).
		if(thread_current_image!=null && thread_current_image.isAlive()){
			thread_current_image.interrupt();
		}
		mFunctionContainer.SetPreloadImageList(new int[] {mImageList.get(nPosition).getId()}, 1);

		thread_current_image = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupt during the sleep throws InterruptedException;
					// Thread.interrupted below catches one that lands just after the sleep ends,
					// and also clears the flag.
					Thread.sleep(LOAD_IMAGE_DELAY);
					Log.d(TAG, "IS INTERUPTED; interrupted="+Thread.currentThread().isInterrupted());

					if(!Thread.interrupted()){
						Log.d(TAG, "GetShareableLink; " + "ImageName[" + mImageList.get(nPosition).getFileName() + "] fsid[" + mImageList.get(nPosition).getFsid()+"] " + selectedItem);

						// Requests the link for the captured nPosition, but TaskComplete applies
						// the result to whatever selectedItem is when it arrives.
						mFunctionContainer.GetShareableLink(mContext, new GetShareableLinkObj(), mImageList.get(nPosition).getFsid());
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "onItemSelectedAction InterruptedException");
				}
			}
		});

		Log.d(TAG, "onItemSelectedAction; IS ACTIVE=" + mIsActive);

		// When inactive, the thread is built but not started, while the preload list above has
		// already been updated.
		if (mIsActive)
			thread_current_image.start();
	}

	/**
	 * May be called from any thread; the work is posted to the UI thread because it changes views
	 * and the adapter.
	 */
	public void TaskComplete(final int returnCode, final int taskType, final Object obj) {
		Log.v(TAG, "TaskComplete; returnCode=" + returnCode + ", taskType=" + taskType);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (taskType) {
				case TaskId.NAVIGATE_FOLDER: 
					if(returnCode == 0) {
						FileListSource source = (FileListSource) obj;
						String[][] tmpSource = source.GetInfo();
						String strUpdatedCachedPath, strUpdatedFilePath;

						if (tmpSource.length != 0) {
							// Row columns used: [1] file path, [7] cached path, [8] image id
							for (String[] eachRow : tmpSource) {
								// Rows are matched to the selected image by file path; if several
								// rows match, the last one sets tmpFileListImageId.
								if (mImageList.get(selectedItem).getFilePath().equals(eachRow[1])) {
									tmpFileListImageId = Integer.parseInt(eachRow[8]);
									strUpdatedCachedPath = eachRow[7];
									mImageList.get(selectedItem).setCachedPath(strUpdatedCachedPath);
									strUpdatedFilePath = mImageList.get(selectedItem).getFilePath();

									Log.d(TAG, "File[" + strUpdatedFilePath + "] CachedPath[" + strUpdatedCachedPath + "]");

									mFunctionContainer.UpdateImageListPaths(0, tmpFileListImageId);
								}
							}
						}

						// Runs even when no row matched, using whatever cached path the selected
						// image already holds.
						mMainObj.CreateDownloadFolder(mImageList.get(selectedItem));
						mFunctionContainer.SetPreloadImageCurrentIndex(0);
					} else {
						McToast.makeText(returnCode, mContext, "Fail to get files list", 1000).show();
					}
					break;
				case TaskId.DOWNLOAD_FILE:
					if(returnCode == 0){
						for(int i=0; i<mImageList.size(); i++) {
							// obj is compared as a file path, and the loop stops at the first
							// match.
							if(mImageList.get(i).getFilePath().equals(obj)) {
								FileListItem item = mImageList.get(i);
								item.setCachedPath(mFunctionContainer.GetCachedPath(tmpFileListImageId));

								Log.d(TAG, "TaskComplete: PreloadImage: Success, id: " + tmpFileListImageId + " cached path: " + item.getCachedPath());

								// Only the selected image triggers a redraw; other images just
								// keep their new cached path.
								if(selectedItem == i)
									mAdapter.notifyDataSetChanged();

								break;
							}
						}//for
					}
					else if(returnCode == -16404) {
						McToast.makeText(returnCode, mContext, "Fail to load image", 1000).show();
					}
					else if(returnCode == -16417) {
						McToast.makeText(returnCode, mContext, "Fail to load image", 1000).show();
					}
					else {
						// For other failure codes the download is retried after RELOAD_IMAGE_DELAY
						// (2000 ms), but only if the failed file is still selected; the toast
						// below is shown either way.
						if(mImageList.get(selectedItem).getFilePath().equals(obj)){
							if(thread_current_image != null && thread_current_image.isAlive()) {
								thread_current_image.interrupt();
							}

							thread_current_image = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(RELOAD_IMAGE_DELAY);
										if (!Thread.interrupted()) {
											Log.d(TAG, "GetShareableLink; " + "ImageName[" + mImageList.get(selectedItem).getFileName() + "] fsid[" + mImageList.get(selectedItem).getFsid() +"] " + selectedItem);

											mMainObj.CreateDownloadFolder(mImageList.get(selectedItem));
											mFunctionContainer.RetryPreloadImageDownload(0);
										}
									} catch (InterruptedException e) {
										Log.e(TAG, "TaskCompleted InterruptedException");
									}
								}
							});

							if(mIsActive)
								thread_current_image.start();
						}

						Log.w(TAG, "TaskComplete: PreloadImage: Fail case - returnCode[" + returnCode + "]");
						McToast.makeText(returnCode, mContext, "Fail to load image", 1000).show();
					}
					break;
				case TaskId.GET_SHAREABLE_LINK:
					Log.d(TAG, "GetShareableLink: returnCode[" + returnCode + "]");

					if (returnCode == 0) {
						GetShareableLinkObj retObj = (GetShareableLinkObj) obj;
						FileListItem currentLink = mImageList.get(selectedItem);

						currentLink.setFilePath(retObj.getFullPath());

						// An empty cached path means there is no local copy yet, so the parent
						// folder is listed to find one. Example: "/photos/a.jpg" gives "/photos",
						// and "/a.jpg" gives "", which becomes "/".
						if (mImageList.get(selectedItem).getCachedPath().equals("")) {
							String strFilePath = mImageList.get(selectedItem).getFilePath();
							String strParentFolder = strFilePath.substring(0, strFilePath.lastIndexOf("/"));
							if (strParentFolder.equals(""))
								strParentFolder = strParentFolder + "/";

							int iNsid = mImageList.get(selectedItem).getNsid();
							int sortingByFileName = 0;

							// Its result comes back as TaskId.NAVIGATE_FOLDER above.
							mFunctionContainer.GetFileList(mContext, new FileListSource(), iNsid, strParentFolder, sortingByFileName);

						} else {
							mAdapter.notifyDataSetChanged();
						}
					}
					break;
                case TaskId.DELETE_SHAREABLE_LINK:
                    Log.d(TAG, "DeleteShareableLink: returnCode[" + returnCode + "]");

                    // The image whose link was removed (obj, the request's param) leaves the list,
                    // even if another is selected by then. After removal, selectedItem points at the
                    // following image. If the removed image was last, selectedItem equals the new
                    // size and nothing reloads. For example, removing index 1 of 3 reloads the former
                    // third image as "2 of 2".
                    if (returnCode == 0) {
                        int removed = mImageList.indexOf(obj);
                        if (removed < 0) break; // already removed
                        mImageList.remove(removed);
                        if (mImageList.isEmpty()) {
                            // No images are left, so the gallery closes.
                            finish();
                        } else {
                            mAdapter.notifyDataSetChanged();
                            if (removed < selectedItem) mGallery.setSelection(--selectedItem); // the shown image stays

                            if (selectedItem != mImageList.size()) {
                                // Reload current image
                                onItemSelectedAction(selectedItem);
                                tvImageName.setText(mImageList.get(selectedItem).getFileName());
                                tvImagePosition.setText((selectedItem+1) + " of " + mImageList.size());
                            }
                        }
                    }
                    break;
				default:
                    Log.w(TAG, "Unhandled Task complete: Task Type:"+taskType+", Return Code: "+returnCode);
                    // Negative codes show a generic toast; zero or positive codes are only logged.
                    if(returnCode < 0) {
                        McToast.makeText(returnCode, mContext, "Action fail", 1000).show();
                    }
                    break;
				}//switch
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sharing_gallery_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;

		switch (item.getItemId()) {
			case R.id.menu_remove:
				// The result comes back through TaskComplete as task type 25, with the item as obj.
				mFunctionContainer.DeleteShareableLink(mContext, mImageList.get(selectedItem), mImageList.get(selectedItem).getFsid());
				bRet = true;
				break;
			default:
				bRet = super.onOptionsItemSelected(item);
				break;
		}
		return bRet;
	}

}
