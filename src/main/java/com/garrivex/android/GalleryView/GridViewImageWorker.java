/*
 * Binds grid thumbnails for a list of files to ImageViews, using one of three routes per item. A
 * deleted item gets a fixed icon, and a bitmap already in the memory cache is shown at once. When
 * the grid file is already on disk, a loader task decodes it off the UI thread and caches it;
 * otherwise a worker task asks CoreJni to download the grid file, waits for the TaskComplete
 * callback, and then decodes it. Each pending ImageView holds an AsyncDrawable that points back at
 * its task, so a rebind can cancel stale work and only the latest task can set its result.
 * setPauseWork shares a lock with the worker tasks so downloads can be held back, for example
 * while the grid scrolls.
 */
package com.garrivex.android.GalleryView;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;

import com.garrivex.android.FileListGalleryActivity;
import com.garrivex.android.FileListItem;
import com.garrivex.android.GridViewActivity;
import com.garrivex.android.Log;
import com.garrivex.android.Main;
import com.garrivex.android.R;
import com.garrivex.android.TaskId;
import com.garrivex.android.core.CoreJni;
import com.garrivex.android.util.AsyncTask;
import com.garrivex.android.util.ImageCache;

import java.lang.ref.WeakReference;
import java.util.List;

public class GridViewImageWorker{

    private static final String TAG = "GridViewImageWorker";
    /**
     * Length in milliseconds of the cross-fade from the loading bitmap to a downloaded thumbnail.
     */
    private static final int FADE_IN_TIME = 500;
    /**
     * Reference thumbnail size that calculateInSampleSize compares with the ImageView's layout
     * size.
     */
    private static final int THUMBNAIL_WIDTH = 600;
    private static final int THUMBNAIL_HEIGHT = 400;

    /**
     * Request code passed to startActivityForResult when a thumbnail is clicked.
     */
    private static final int INTENT_GALLERY = 3;
    
    private static final int CHILD_BUFFER = 5;
    
	/**
	 * Highest inSampleSize tried after an OutOfMemoryError, so a decode is retried at most once,
	 * at half resolution, before it gives up.
	 */
	private static final int MAX_SAMPLE_SIZE = 2;

    protected ImageCache mImageCache;
    /**
     * Native bridge that performs grid downloads and reports back through
     * BitmapWorkerTask.TaskComplete.
     */
    private CoreJni mFunctionContainer;
    private Bitmap mErrorBitmap;
    private Bitmap mDeletedBitmap;
    private List<FileListItem> mFileList;
    private Context mContext;
    private GridViewActivity mGridActivity;


    /**
     * Placeholder shown while a task runs and after a failed download; it is set only through
     * setmLoadingBitmap.
     */
    private Bitmap mLoadingBitmap;
    /**
     * Guards mPauseWork; worker tasks wait on it and setPauseWork notifies it when work resumes.
     */
    private final Object mPauseWorkLock = new Object();
    protected boolean mPauseWork = false;
    protected Resources mResources;

    /**
     * Checked before decoding and before binding; when true, finished results are dropped.
     */
    private boolean mExitTasksEarly = false;
    private int mFirstVisibleItemPosition = 0;

    public GridViewImageWorker(GridViewActivity act, Context context, CoreJni cj, List<FileListItem> fileList, ImageCache.ImageCacheParams cacheParams) {
        mResources = context.getResources();
        mFunctionContainer = cj;
        mContext = context;
        mFileList = fileList;
        mGridActivity = act;
        
        // Decodes the icons at full size first and halves the resolution once if memory runs out;
        // if sample size 2 also fails, both icons fall back to the current value of
        // mLoadingBitmap.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

		while(true){
			try{
				mErrorBitmap = BitmapFactory.decodeResource(mResources, R.drawable.error_icon, options);
				mDeletedBitmap = BitmapFactory.decodeResource(mResources, R.drawable.delete_icon, options);
				break;
			}catch(OutOfMemoryError e){
				if(options.inSampleSize >= MAX_SAMPLE_SIZE){
					mErrorBitmap = mLoadingBitmap;
					mDeletedBitmap = mLoadingBitmap;
					break;
				}else{
					options.inSampleSize*=2;
				}
			}
		}     
    }

    /**
     * The cache lookup uses the item's file path, while the download and decode use its grid path.
     * position goes into the gallery intent when the view is clicked, sampleSize is a floor for
     * decoding, and inListPosition is compared with the visible grid range to skip off-screen
     * work.
     */
    public void loadImage(Object data, ImageView imageView, int position, int sampleSize, int inListPosition) {
        FileListItem item = (FileListItem) data;
        if (data == null) {
            return;
        }
        
        // A deleted item shows the delete icon centered on a grey box, and clicks are removed so
        // it can't open the gallery.
        if(item.isIsDeleted()){
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageBitmap(mDeletedBitmap);
            imageView.setBackgroundResource(R.drawable.grey_box);
            imageView.setOnClickListener(null);
        } else {
        	
        	Bitmap bitmap = null;
            if (mImageCache != null) {
                bitmap = mImageCache.getBitmapFromMemCache(item.getFilePath());
            } 
        	
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (item.isIsGridExist()) {
                 // Only an attached BitmapLoaderTask is checked here. A BitmapWorkerTask left on
                 // the view is not cancelled, but replacing the drawable means its
                 // getAttachedImageView returns null, so it can't bind.
                 if (cancelPotentialLoaderWork(item.getFilePath(), imageView)) {

                     Log.d(TAG, "GridViewWorker - new task "+ item.getFilePath() + ", " + position);
                    final BitmapLoaderTask task = new BitmapLoaderTask(imageView, item, sampleSize, inListPosition);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
                    // The placeholder drawable must be installed before execute so that
                    // cancelPotential*Work and getAttachedImageView can find this task from the
                    // view.
                    imageView.setImageDrawable(asyncDrawable);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, item.getFilePath());
                    
                }

            } else {
                
                // No local grid file yet, so a worker task downloads it first on the custom thread
                // pool.
                if (cancelPotentialWork(item.getFilePath(), imageView)) {

                    Log.d(TAG, "GridViewWorker - new task " + item.getFilePath() + ", " + position);
                    final BitmapWorkerTask task = new BitmapWorkerTask(imageView, item, sampleSize, inListPosition);
                    final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
                    imageView.setImageDrawable(asyncDrawable);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    task.executeOnExecutor(AsyncTask.CUSTOM_THREAD_POOL_EXECUTOR, item.getFilePath());
                    
                }
            }
            
            // The listener is set for every non-deleted item, including ones still loading. It
            // hands the whole file list to Main before launching the gallery with the clicked
            // position and type 2.
            imageView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Log.d(TAG, "path : " + item.getFilePath() + ", pos : " + position);
                    Intent viewImageIntent = new Intent(mContext, FileListGalleryActivity.class);
                    Main.setmPreloadImageList(mFileList);
                    
                    viewImageIntent.putExtra("clickedFileId", position);
                    viewImageIntent.putExtra("type", 2);
                    mGridActivity.startActivityForResult(viewImageIntent, INTENT_GALLERY);
                    
                }
                
            });
        }
    }
    
    /**
     * Returns true when the caller should start a new task. That is the case when no worker task
     * is attached, when the attached one was for other data (it is cancelled), or when it matches
     * but is already cancelled. It returns false only when a live task for the same data is
     * running. data is assigned only once doInBackground starts, so a task still queued has null
     * data and is cancelled and replaced.
     */
    public boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        Log.d(TAG, "potiential work bitmapWorkerTask = " + (bitmapWorkerTask == null ? "null" : String.valueOf(data)));

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            
            if (bitmapData != null && bitmapData.equals(data)) {
            	if(bitmapWorkerTask.isCancelled()){
            		return true;
            	}
                // The same work is already in progress.
                Log.d(TAG, "cancelPotentialWork - same work for " + data  + ", is task cancelled : " + bitmapWorkerTask.isCancelled());
                return false;
            }
            // Cancel previous task
            bitmapWorkerTask.cancel(true);
            Log.d(TAG, "cancelPotentialWork - cancelled work for " + data);
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }
    
    /**
     * Same rule as cancelPotentialWork, applied to BitmapLoaderTask: false only when a live loader
     * for the same path is attached; otherwise any attached loader is cancelled and true is
     * returned.
     */
    public boolean cancelPotentialLoaderWork(Object data, ImageView imageView) {
        final BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);
        Log.d(TAG, "potiential work bitmapWorkerTask = " + (bitmapLoaderTask == null ? "null" : String.valueOf(data)));

        if (bitmapLoaderTask != null) {
            final Object bitmapData = bitmapLoaderTask.data;
            
            if (bitmapData != null && bitmapData.equals(data)) {
            	if(bitmapLoaderTask.isCancelled()){
            		return true;
            	}
                // The same work is already in progress.
                Log.d(TAG, "cancelPotentialWork - same work for " + data  + ", is task cancelled : " + bitmapLoaderTask.isCancelled());
                return false;
            }
            // Cancel previous task
            bitmapLoaderTask.cancel(true);
            Log.d(TAG, "cancelPotentialWork - cancelled work for " + data);
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }
    
    
    /**
     * Pausing only affects worker tasks whose grid file does not exist yet. Resuming calls
     * notifyAll so they leave their wait at once instead of after the 500 ms timeout.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Returns the worker task behind the view's AsyncDrawable, or null for a null view, any other
     * drawable, a loader-backed drawable, or a task already collected through the weak reference.
     */
    private BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        try{
            if(imageView != null){
                final Drawable drawable = imageView.getDrawable();
                if (drawable instanceof AsyncDrawable) {
                    final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                    return asyncDrawable.getBitmapWorkerTask();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Mirror of getBitmapWorkerTask for loader tasks; a worker-backed AsyncDrawable yields null
     * here.
     */
    private BitmapLoaderTask getBitmapLoaderTask(ImageView imageView) {
        try{
            if(imageView != null){
                final Drawable drawable = imageView.getDrawable();
                if (drawable instanceof AsyncDrawable) {
                    final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                    return asyncDrawable.getBitmapLoaderTask();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
        /**
         * Set from params[0] (the file path) when the task starts running; cancelPotentialWork
         * compares it with the path being bound.
         */
        private Object data;
        /**
         * Held weakly so a queued or running task does not keep a recycled or destroyed view
         * alive.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final int id;
        private final FileListItem item;
        /**
         * Layout params height and width, read once in the constructor; they may be -1
         * (MATCH_PARENT), which calculateInSampleSize handles for the width.
         */
        private final int height;
        private final int width;
        private final int sampleSize;
        private final int inListPosition;

        /**
         * Lock that doInBackground waits on until TaskComplete reports the download result.
         */
        private final Object mTaskCompleteLock = new Object();
        private boolean downloadCompleted = false;
        
        private boolean downloadFailed = false;

        public BitmapWorkerTask(ImageView imageView, FileListItem item, int inputSampleSize, int inputPosition) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            id = item.getId();
            this.item = item;
            
            height = imageView.getLayoutParams().height;
            width = imageView.getLayoutParams().width;
            sampleSize = inputSampleSize;
            inListPosition = inputPosition;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            data = params[0];
            String filePath = item.getGridPath();
            Log.d(TAG, "doInBackground - starting work : " + filePath  + ", " + id);
            Bitmap bitmap = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // The pause applies only to items that still need downloading. The 500 ms timeout
                // makes the loop recheck cancellation and the pause flag even without a notify.
                while (!item.isIsGridExist() && mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
            }

            final int currentFirstPosition = mGridActivity.getGridFirstVisiblePosition();
            final int currentLastPosition = mGridActivity.getGridLastVisiblePosition();
            
            // Skip items that have scrolled more than one position out of view
            if(!isCancelled() && (inListPosition < (currentFirstPosition - 1) || inListPosition > (currentLastPosition + 1)) ) {
                Log.d(TAG, "doInBackground - early cancel work : " + filePath
                        + ", " + id + ", item list position " + inListPosition + ", current first item : " + (currentFirstPosition + 1) + ", current last item : " + (currentLastPosition + 1));
                return bitmap;
            }

            //If grid already download then do not download again
            if(!item.isIsGridExist()){
            	 if(!isCancelled()){
 	                // Passes this task as the callback target; the native side is expected to call
 	                // TaskComplete with the result.
 	                mFunctionContainer.DownloadImageGrid(this, new String(), id);
 	                Log.d(TAG, "doInBackground - lock : " + filePath + ", " + id);
 	                synchronized (mTaskCompleteLock) {
 	                    try {
 	                        int i = 0;
 	                        // Waits at most three 20-second rounds, 60 seconds in total, and stops
 	                        // early if the task is cancelled. If the time runs out,
 	                        // downloadCompleted stays false and nothing is decoded.
 	                        while(!downloadCompleted && !isCancelled() && i < 3){
 	                            mTaskCompleteLock.wait(20000);
 	                            i++;
 	                        }
 	                    } catch (InterruptedException e) {
 	                    }
 	                }
 	                Log.d(TAG, "doInBackground - unlock : " + filePath
 	                        + ", " + id);
 	            } else {
 	                Log.d(TAG, "doInBackground - cancel before download : " + filePath  + ", " + id);
 	            }
            } else {
            	Log.d(TAG, "doInBackground - already download : " + filePath  + ", " + id);
            	// Lets the decode check below run for items whose grid file already exists.
            	downloadCompleted = true;
            }
            
            // Decodes only after a successful download, and only while this task is still the one
            // attached to a live ImageView.
            if (downloadCompleted && !downloadFailed && !isCancelled() && getAttachedImageView() != null
                    && !mExitTasksEarly) {
                bitmap = processBitmap(filePath, width, height, sampleSize);
            }

            Log.d(TAG, "doInBackground - finished work : " + filePath);

            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            Log.d(TAG, "onPostExecute : " + data + ", " + id);
            // A cancelled or early-exited task discards its bitmap, so the branches below treat it
            // as a failure.
            if (isCancelled() || mExitTasksEarly) {
            	
                Log.d(TAG, "onPostExecute - cancelled : " + data + ", " + id);
            	bitmap = null;
            }

            // Returns null if the view was collected or was rebound to another task, so a stale
            // result never overwrites a newer binding.
            final ImageView imageView = getAttachedImageView();
            try {
                if (bitmap != null && imageView != null) {
                    Log.d(TAG, "onPostExecute - before setting : " + data + ", " + id);
                    Log.d(TAG, "onPostExecute - setting bitmap : " + data + ", " + id);
                    // Downloaded thumbnails fade in from the placeholder.
                    setImageBitmap(imageView, bitmap, true);
                    
                    Log.d(TAG, "onPostExecute - after setting : " + data + ", " + id);
                } else if(imageView != null){
                	Log.d(TAG, "onPostExecute - fail to download : " + data + ", " + id);
                	// Failure or cancellation leaves the loading bitmap rather than an error icon.
                	imageView.setImageBitmap(mLoadingBitmap);
                } else {
                    Log.d(TAG, "onPostExecute - fail to set : " + data + ", " + id + ", " + (null == bitmap) + ", " + (null == imageView));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        protected void onCancelled() {
            Log.d(TAG, "doInBackground - cancelled : " + data + ", " + id);

            super.onCancelled();
            // Wakes any thread waiting on the shared pause lock so it can see the cancelled state.
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the
         * ImageView's task still points to this task as well. Returns null
         * otherwise.
         */
        private ImageView getAttachedImageView() {
            try {
                final ImageView imageView = imageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

                if (this == bitmapWorkerTask) {
                    return imageView;
                }        
                return null;
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Native callback. Only DOWNLOAD_FILE is handled: return code 0 marks the item's grid as
         * present, and any other code sets downloadFailed. Both cases set downloadCompleted before
         * notifying, so the waiting loop in doInBackground exits and skips decoding on failure.
         */
        public void TaskComplete(int nGlobalsReturnCode, int nTaskType, Object OutputData) {
            
            Log.d(TAG, "TaskComplete: returnCode=" + String.valueOf(nGlobalsReturnCode) + ", taskType=" + String.valueOf(nTaskType));
            switch (nTaskType) {
                case TaskId.DOWNLOAD_FILE: {
                    if (nGlobalsReturnCode == 0) {
                        
                    	downloadCompleted = true;

                        synchronized (mTaskCompleteLock) {
                            // notify is enough because only this task's own doInBackground waits
                            // on its private lock.
                            mTaskCompleteLock.notify();
                        }
                        
                        
                        // Later calls to loadImage for this item take the loader path and skip the
                        // download.
                        item.setIsGridExist(true);
                    } else {
                        downloadFailed = true;
                        downloadCompleted = true;
                        synchronized (mTaskCompleteLock) {
                            mTaskCompleteLock.notify();
                        }
                    }
                    break;
                }
                default: {
                    Log.w(TAG, "TaskComplete: Unhandled Task Complete");
                    break;
                }
            }
        }
    }
    
    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapLoaderTask extends AsyncTask<Object, Void, Bitmap> {
        /**
         * Assigned from params[0] in doInBackground, as in BitmapWorkerTask, and compared by
         * cancelPotentialLoaderWork.
         */
        private Object data;
        private final WeakReference<ImageView> imageViewReference;
        private final int id;
        private final FileListItem item;
        private final int height;
        private final int width;
        private final int sampleSize;
        private final int inListPosition;

        public BitmapLoaderTask(ImageView imageView, FileListItem item, int inputSampleSize, int inputPosition) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            id = item.getId();
            this.item = item;
            
            height = imageView.getLayoutParams().height;
            width = imageView.getLayoutParams().width;
            sampleSize = inputSampleSize;
            inListPosition = inputPosition;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            data = params[0];
            String filePath = item.getGridPath();
            
            Bitmap bitmap = null;
            
            boolean ignore = false;
            
            if (!ignore && !isCancelled()) {
                // Decodes straight from the grid path, with no pause, visibility or download
                // checks.
                bitmap = processBitmap(filePath, width, height, sampleSize);
            }

            if (bitmap != null && mImageCache != null) {
                // Caches under the grid path so the bitmap stays in memory after this task ends.
                mImageCache.addBitmapToCache(filePath, bitmap);
            }
            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            Log.d(TAG, "onPostExecute : " + data + ", " + id);
            // As in the worker task, a cancelled result is discarded before binding.
            if (isCancelled() || mExitTasksEarly) {
                Log.d(TAG, "onPostExecute - cancelled : " + data + ", " + id);
                bitmap = null;
            }

            final ImageView imageView = getAttachedImageView();
            try {
                if (bitmap != null && imageView != null) {
                    Log.d(TAG, "onPostExecute - before setting : " + data + ", " + id);
                    Log.d(TAG, "onPostExecute - setting bitmap : " + data + ", " + id);
                    // Bitmaps loaded from disk are set directly, with no fade.
                    setImageBitmap(imageView, bitmap, false);
                    
                    Log.d(TAG, "onPostExecute - after setting : " + data + ", " + id);
                } else if(imageView != null){
                	Log.w(TAG, "onPostExecute - fail to download : " + data + ", " + id);
                	// A failed decode shows the error icon centered on a grey box, unlike the
                	// worker task, which keeps the loading bitmap.
                	imageView.setScaleType(ImageView.ScaleType.CENTER);
                	imageView.setImageResource(R.drawable.error_icon);
                	imageView.setBackgroundResource(R.drawable.grey_box);
                } else {
                    Log.w(TAG, "onPostExecute - fail to set : " + data + ", " + id + ", " + (null == bitmap) + ", " + (null == imageView));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Returns the ImageView associated with this task as long as the
         * ImageView's task still points to this task as well. Returns null
         * otherwise.
         */
        private ImageView getAttachedImageView() {
            // Same ownership check as the worker's version: the view is returned only while its
            // AsyncDrawable still points at this loader.
            try {
                final ImageView imageView = imageViewReference.get();
                final BitmapLoaderTask bitmapLoaderTask = getBitmapLoaderTask(imageView);

                if (this == bitmapLoaderTask) {
                    return imageView;
                }        
                return null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work
     * is in progress. Contains a reference to the actual worker task, so that
     * it can be stopped if a new binding is required, and makes sure that only
     * the last started worker task can bind its result.
     */
    private class AsyncDrawable extends BitmapDrawable {
        /**
         * Exactly one of the two weak references holds a task; the other wraps null, so the
         * matching getter returns null for the other task type.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;
        private final WeakReference<BitmapLoaderTask> bitmapLoaderTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapLoaderTaskReference = new WeakReference<BitmapLoaderTask>(null);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }
        
        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapLoaderTask bitmapLoaderTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(null);
            bitmapLoaderTaskReference = new WeakReference<BitmapLoaderTask>(bitmapLoaderTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
        
        public BitmapLoaderTask getBitmapLoaderTask() {
            return bitmapLoaderTaskReference.get();
        }
    }

    /**
     * Called when the processing is complete and the final bitmap should be
     * set on the ImageView.
     */
    private void setImageBitmap(ImageView imageView, Bitmap bitmap, boolean isFadeIn) {
    
        // The fade path forces CENTER_CROP and clears the background, so a grey box from an
        // earlier deleted or error binding does not show through.
        if (isFadeIn) {
            
            
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            // Two layers, the loading bitmap and the result; startTransition cross-fades from the
            // first to the second over FADE_IN_TIME.
            final TransitionDrawable td = new TransitionDrawable(
                            new Drawable[] { new BitmapDrawable(mResources, mLoadingBitmap),
                                            new BitmapDrawable(mResources, bitmap) });

            imageView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    public Bitmap getmLoadingBitmap() {
        return mLoadingBitmap;
    }

    /**
     * Must be set before loadImage for the placeholder, the failure image and the start of the
     * fade to have a bitmap.
     */
    public void setmLoadingBitmap(Bitmap mLoadingBitmap) {
        this.mLoadingBitmap = mLoadingBitmap;
    }

    public int getmFirstVisibleItemPosition() {
        return mFirstVisibleItemPosition;
    }

    public void setmFirstVisibleItemPosition(int mFirstVisibleItemPosition) {
        this.mFirstVisibleItemPosition = mFirstVisibleItemPosition;
    }
    
    /**
     * Uses the larger of the size-based sample size and the caller's sampleSize. On
     * OutOfMemoryError it doubles and retries until MAX_SAMPLE_SIZE is reached, then returns null.
     * For example, a start of 1 tries 1, then 2, then gives up; a start of 4 gives up after the
     * first failure.
     */
    private Bitmap processBitmap(String filePath, int width, int height, int sampleSize) {

    	BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(options, width, height);
        
        
        if(options.inSampleSize < sampleSize){
        	options.inSampleSize = sampleSize;
        }
        Bitmap bitmap = null;
        Log.d(TAG, "final inSampleSize " + options.inSampleSize);
        
        
        while(true){
			try{
				// A file that is missing or can't be decoded also yields null from decodeFile, and
				// no retry follows.
				bitmap = BitmapFactory.decodeFile(filePath, options);
				break;
			}catch(OutOfMemoryError e){
				Log.w(TAG, "OutOfMemoryError detected; inSampleSize=" + options.inSampleSize + ", file path=" + filePath);
				if(options.inSampleSize >= MAX_SAMPLE_SIZE){
					break;
				}else{
					options.inSampleSize*=2;
				}
			}
		} 

        return bitmap;
    }

    /**
     * Returns 1 unless the requested height is below 400, or the width is below 600 and not -1.
     * Otherwise it starts from the rounded height ratio and increases it while the thumbnail's
     * pixels divided by the sample size squared exceed twice the requested pixels. For example,
     * 300x200 gives round(400/200)=2, and 240000/4=60000 is within the 120000 cap, so 2. Width -1
     * and height 100 gives 4, with the cap computed using width 600.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        Log.d(TAG, "reqWidth : " + reqWidth + " , reqHeight : " + reqHeight);

        if (THUMBNAIL_HEIGHT > reqHeight || THUMBNAIL_WIDTH > reqWidth && reqWidth != -1) {
            
            inSampleSize = Math.round((float) THUMBNAIL_HEIGHT / (float) reqHeight);

            // Pixel count of a full-size thumbnail
            final float totalPixels = THUMBNAIL_WIDTH * THUMBNAIL_HEIGHT;

            // Anything more than 2x the requested pixels we'll sample down
            // further
            final float totalReqPixelsCap = (reqWidth == -1 ? THUMBNAIL_WIDTH : reqWidth) * reqHeight * 2; // -1: the row's width

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        
        Log.d(TAG, "inSampleSize " + inSampleSize);
        return inSampleSize;
    }

}
