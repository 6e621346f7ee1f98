/*
 * Produces small thumbnails for media rows by plugging into ImageResizer through the
 * processBitmap(Object) override, which expects a DataObject. For each row it first asks
 * MediaStore for a micro thumbnail by the row's _ID. If none is found, it falls back to
 * ThumbnailUtils for videos or to a 96 by 96 sampled decode for images, then rotates image
 * thumbnails by their EXIF orientation. Any exception is logged and the thumbnail found so far is
 * returned, which may be null.
 */
package com.garrivex.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.garrivex.android.Log;

public class ImageFetcher extends ImageResizer 
{
    private static final String TAG = "ImageFetcher";
    
    public ImageFetcher(Context context, int imageWidth, int imageHeight) 
    {
        super(context, imageWidth, imageHeight);
    }

    public ImageFetcher(Context context, int imageSize) 
    {
        super(context, imageSize);
    }

    private Bitmap processBitmap(DataObject data) 
    {
        Bitmap thumb = null;
        try
        {
	        Cursor cursor = data.getCursor();
	        String filePath = data.getPath();
	        
	        Log.d(TAG, "processBitmap - " + data.getPath());
	        
	        if (cursor != null) 
	        {
	            // Lock the whole block so no other thread moves this cursor meanwhile
	            synchronized (cursor) 
	            {
	            	// The position picks the row whose _ID is read below; the column lookups throw
	            	// if the cursor lacks _ID, or DATA for the video fallback, and the catch then
	            	// yields null.
	            	cursor.moveToPosition(data.getPosition());
	            	if (data.isVideo()) 
	            	{
	            		long id2 = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));
	            		thumb = MediaStore.Video.Thumbnails.getThumbnail(data.getContentResolver(), id2, MediaStore.Video.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
		                // If MediaStore has no stored thumbnail, the video file at the row's DATA
		                // path is decoded into a micro thumbnail instead.
		                if (thumb == null)
		                {
		                	String dataPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
		                	thumb = ThumbnailUtils.createVideoThumbnail(dataPath, MediaStore.Video.Thumbnails.MICRO_KIND);
		                }
	                } 
	            	else 
	            	{
	            		long id2 = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
	            		thumb = MediaStore.Images.Thumbnails.getThumbnail(data.getContentResolver(), id2, MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
	                }
	            }
	        } 
	        else
		    {
		        // With no cursor, images can still get a thumbnail from the file decode below, but
		        // videos end with null.
		        Log.w(TAG, "cursor is null; path=" + data.getPath());
		    }
	
	        //Try to get from decode image resource
	        if (thumb == null && data.isImage()) 
	        {
	        	Log.d(TAG, "thumbnail does not find in MediaStore; path=" + data.getPath());
		        thumb = decodeSampledBitmapFromFile(data.getPath(), 96, 96);
		    }
	        
	        // process rotating thumbnail for portrait photos
	        if(thumb != null && data.isImage())
	        {
	        	thumb = getRotatedThumbnail(filePath, thumb);
	        }
        }
        catch(Exception e)
        {
        	Log.e(TAG, "processBitmap unexpected error; getThumbnail fail; " + e.getMessage());
        }
        return thumb;
    }

    /**
     * Get rotated thumbnail for portrait photos, using the EXIF orientation of .jpg files.
     * Returns null if path or thumb is null.
     */
    public Bitmap getRotatedThumbnail(String path, Bitmap thumb)
    {
    	if(path == null || thumb == null)
    	{
    		return null;
    	}
    	
    	// Only .jpg files are checked for EXIF orientation
    	if(path.toLowerCase().endsWith(".jpg"))
    	{
    		// The extension check is case-insensitive, so PHOTO.JPG is read, but a .jpeg file
    		// keeps its stored orientation.
    		try
    		{
		    	ExifInterface exif = new ExifInterface (path);
			    
		        // A file without the orientation tag reads as NORMAL, which leaves the matrix as
		        // identity below.
		        int orient = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
			        						ExifInterface.ORIENTATION_NORMAL);	
		        Matrix m = new Matrix ();
		        
		        m.reset();
		        switch (orient) 
		        {
			        case ExifInterface.ORIENTATION_NORMAL:
			        	m.preScale (1, 1);
			        	break;
	
			        case ExifInterface.ORIENTATION_ROTATE_180:
			        	m.preRotate (180);
			            break;
			        
			        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
			        	m.preScale (-1, 1);
			        	break;
			
			        case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			        	m.preScale (1, -1);
			        	break;
			
			        // The mirrored orientations combine a horizontal flip with a 90 or 270 degree
			        // rotation on the same matrix.
			        case ExifInterface.ORIENTATION_TRANSPOSE:
			        	m.preScale (-1, 1);
			        	m.preRotate (90);
			        	break;
			
			        case ExifInterface.ORIENTATION_ROTATE_90:
			        	m.preRotate (90);
			        	break;
						       
			        case ExifInterface.ORIENTATION_TRANSVERSE:
			        	m.preScale (-1, 1);
			        	m.preRotate (270);
			        	break;
			
			        case ExifInterface.ORIENTATION_ROTATE_270:
			        	m.preRotate (270);
			        	break;
			        
			        default:
			        	break;
		        }
		        
		        // Rewrite thumbnail with enable filter for pixel
		        thumb = Bitmap.createBitmap (thumb, 0, 0, thumb.getWidth (),
		            thumb.getHeight (), m, true);
    		}
    		catch(Exception e)
    		{
	    		// On any EXIF or bitmap error the thumbnail is returned unrotated.
	    		Log.e(TAG, "getRotatedThumbnail unexpected error; path: " + path + ", cannot get Exif. Error: " + e.getMessage());
	    	}
    	}
    	
    	return thumb;
    }
    
    /**
     * The cast happens outside the try of the private overload, so any argument that is not a
     * DataObject throws ClassCastException to the caller.
     */
    @Override
    protected Bitmap processBitmap(Object data) 
    {
        return processBitmap((DataObject) data);
    }
    
    /**
     * DataObject is package-private, so code outside this package cannot call its constructor or
     * name its type; this public factory builds one here, and such callers can only hold the
     * result through an accessible type such as Object.
     */
    public static DataObject newDataObject(String path,
    		ContentResolver contentResolver,
            Cursor cursor,
            int type,
            int position)
    {
    	return new DataObject(path, contentResolver, cursor, type, position);
    }
    
}
