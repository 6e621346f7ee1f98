/*
 * Decodes an image file or drawable resource in two passes, a bounds-only decode and then a pixel
 * decode. The second pass uses a power-of-two sample size chosen against the screen size given to
 * the constructor. Decoded files can also be rotated by their EXIF orientation.
 */
package com.garrivex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;

public class ImageLoader {

	private Context mContext;
	private int mScreenWidth;
	private int mScreenHeight;
	
	public ImageLoader(Context context, int screenWidth, int screenHeight) {
		mContext = context;
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
	}
	
	/**
	 * With ibEnableExif true, rotates the image by 90, 180 or 270 degrees when the EXIF
	 * orientation says so. Any other orientation, or false, leaves an identity matrix.
	 */
	public Bitmap load(File file, boolean ibEnableExif) throws Exception {
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		// This pass reads bounds only. The second decode opens the file again because the first
		// stream has been read. Each stream is closed once read.
		FileInputStream in = new FileInputStream(file);
		BitmapFactory.decodeStream(in, null, opt);
		in.close();

		in = new FileInputStream(file);
		Bitmap originBitmap =  BitmapFactory.decodeStream(in, null,
				getBitmapOptions(opt));
		in.close();
		Matrix matrix = new Matrix();
        
        if (ibEnableExif) {
        	final ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        	final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		
        	switch(orientation){
        		case ExifInterface.ORIENTATION_ROTATE_90:
        			matrix.postRotate(90);
        			break;
        		case ExifInterface.ORIENTATION_ROTATE_180:
        			matrix.postRotate(180);
        			break;
        		case ExifInterface.ORIENTATION_ROTATE_270:
        			matrix.postRotate(270);
        			break;
        	}
        }
		
		// The filter flag smooths pixels when the matrix rotates the image.
		return Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
	}
	
	/**
	 * Same two passes for a drawable resource, with no rotation.
	 */
	public Bitmap load(int resourcesID) throws Exception {
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mContext.getResources(), resourcesID, opt);

			
		return BitmapFactory.decodeResource(mContext.getResources(), resourcesID, getBitmapOptions(opt));
	}
	
	/**
	 * Expects bounds filled in by a prior inJustDecodeBounds pass; zero bounds leave the ratio at
	 * 1. For example, a 4000x3000 image on a 1080x1920 screen stops at ratio 2, because 4000/2/2 =
	 * 1000 < 1080 and 3000/2/2 = 750 < 1920, so it decodes at 2000x1500.
	 */
	private BitmapFactory.Options getBitmapOptions(BitmapFactory.Options option) {
		int ratio = 1;
		
		while ((option.outWidth / ratio / 2 >= mScreenWidth)
				|| (option.outHeight / ratio / 2 >= mScreenHeight)) {
			ratio *= 2;
		}

		BitmapFactory.Options bitOpts = new BitmapFactory.Options();
		bitOpts.inSampleSize = ratio;
		bitOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		bitOpts.inPurgeable = true;
		bitOpts.inInputShareable = true;
		return bitOpts;
	}
}
