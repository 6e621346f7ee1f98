/*
 * Holds one media file found for camera upload: its name, path, modification time and
 * image-or-video kind, and can rename it by its timestamp while keeping the extension.
 */
package com.garrivex.android;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraUploadObject {
	public static final int TYPE_IMAGE = 0;
	public static final int TYPE_VIDEO = 1;
	private String mName="", mPath="";
	private Date mModifiedDate=null;
	private static SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd HH-mm-ss");
	private int mType=-1;
	
	public CameraUploadObject(String name, String path, String modifiedDateSec, String type){
		mName = name;
		mPath = path;	
		// The input is in seconds; a non-numeric string makes parseLong throw.
		mModifiedDate = new Date(Long.parseLong(modifiedDateSec)*1000);
		mType = type.startsWith("image") ? TYPE_IMAGE : TYPE_VIDEO;
	}
	
	public String getName(){
		return mName;
	}
	public String getNameByTimestamp(){
		String nameTimeStamp="";
		String extension = getFileExtension(getName());
		// e.g. a name ending in .jpg becomes its modified time as yyyy-MM-dd HH-mm-ss plus .jpg; a
		// name with no dot is kept.
		if(extension.equals(""))	nameTimeStamp=getName();
		else
		{
			nameTimeStamp = ft.format(mModifiedDate)+"."+extension;
		}
		return nameTimeStamp;
	}
	
	private static String getFileExtension(String f) {
        String ext = "";
        int i = f.lastIndexOf('.');

        // Uses the last dot, so a.tar.gz gives gz.
        if (i >= 0)
            ext = f.substring(i + 1);

        return ext;
    }	

	public String getPath(){
		return mPath;
	}
	public long getTimestamp(){
		return mModifiedDate.getTime();
	}
	public void setTimestamp(long t){
		mModifiedDate = new Date(t);
	} 
	public String getformatedModifiedDate(){
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy h:m a");
		return sdf.format(mModifiedDate);
	}
	public int getType(){
		return mType;
	}
}
