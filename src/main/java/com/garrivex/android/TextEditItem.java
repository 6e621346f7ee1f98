/*
 * Carries one file's name, original path, cached-copy path, id and data type between screens as a
 * Parcelable. The two list-item constructors copy the same five fields and differ only in the data
 * type: 0 for FileListItem and 1 for FavoriteListItem. The path-only constructor leaves the name
 * and cached path empty and sets the id and type to 0.
 */
package com.garrivex.android;

import android.os.Parcel;
import android.os.Parcelable;

public class TextEditItem implements Parcelable{
	
	private static int DATA_TPYE_FILELISTITEM = 0x00;
	private static int DATA_TPYE_FAVLISTITEM = (DATA_TPYE_FILELISTITEM + 1);
	
	private String mstrFileName;
	private String mstrFilePath;
	private String mstrCachedPath;
	private int mnId;
	private int mnDataType;
	
	public TextEditItem(FileListItem file)
	{
		Log.d(toString(),"TextEditItem(FileListItem file)");
		mstrFileName = file.getFileName();
		mstrFilePath = file.getFilePath();
		mstrCachedPath = file.getCachedPath();
		mnId = file.getId();
		mnDataType = DATA_TPYE_FILELISTITEM;
	}
	
	public TextEditItem(FavoriteListItem file) 
	{
		Log.d(toString(),"TextEditItem(FavoriteListItem file)");
		mstrFileName = file.getFileName();
		mstrFilePath = file.getFilePath();
		mstrCachedPath = file.getCachedPath();
		mnId = file.getId();
		mnDataType = DATA_TPYE_FAVLISTITEM;
	}	
	
	/**
	 * Data type 0 here is the same value as the file-list type.
	 */
	public TextEditItem(String strFilePath) 
	{
		mstrFileName = "";
		mstrFilePath = strFilePath;
		mstrCachedPath = "";
		mnId = 0;
		mnDataType = 0;
	}		
	
	public String getFileName() {
		return mstrFileName;
	}
	
	public String getFilePath() {
		return mstrFilePath;
	}		
	
	public String getCachedPath() {
		return mstrCachedPath;
	}	
	
	public int getId() {
		return mnId;
	}	
	
	public int getDataType() {
		return mnDataType;
	}	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(mstrFileName);
		out.writeString(mstrFilePath);
		out.writeString(mstrCachedPath);
		out.writeInt(mnId);
		out.writeInt(mnDataType);
	}
		
	public static final Parcelable.Creator<TextEditItem> CREATOR 
		= new Parcelable.Creator<TextEditItem>() {
		public TextEditItem createFromParcel(Parcel in) {
		    return new TextEditItem(in);
  		  }
  		
  		public TextEditItem[] newArray(int size) {
  			return new TextEditItem[size];
  		}
	};
	
	/**
	 * Reads the three strings and then the two ints in exactly the order writeToParcel wrote them;
	 * fields are matched by position, so reordering either side shifts values into the wrong
	 * fields.
	 */
	private TextEditItem(Parcel in) {
		mstrFileName = in.readString();
		mstrFilePath = in.readString();
		mstrCachedPath = in.readString();
		mnId = in.readInt();
		mnDataType = in.readInt();
	}
}
