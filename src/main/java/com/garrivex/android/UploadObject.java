/*
 * Holds one upload record and carries it between components as a Parcelable. A record is built
 * from a 13-field string row laid out by the INDEX_ constants, or from a Parcel written by
 * writeToParcel. The two-path constructor fills only fromLocalPath and toServerPath.
 * LastUploadTime backs both the parcel's timestamp and the relative "Uploaded ... ago" text.
 */
package com.garrivex.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;

public class UploadObject implements Parcelable {
	/**
	 * Position of each field in the row given to the String[] constructor; 13 entries, 0 through
	 * 12.
	 */
	private final int INDEX_LAST_UPLOAD_TIME = 0;
	private final int INDEX_UPLOAD_ID = 1;
	private final int INDEX_NAME = 2;
	private final int INDEX_SIZE = 3;
	private final int INDEX_FILE_ID = 4;
	private final int INDEX_NS_ID = 5;
	private final int INDEX_LOCAL_FILE_PATH = 6;
	private final int INDEX_UPLOAD_STATE = 7;
	private final int INDEX_PARENT_ID = 8;
	private final int INDEX_PARENT_NS_ID = 9;
	private final int INDEX_PARENT_PATH = 10;
	private final int INDEX_ERROR_DETAIL = 11;
	private final int INDEX_RETRY_COUNT = 12;

	private String FileId;
	private String Name;
	public int UploadId = -1;
	private int NsId;
	private long Size;
	private String LocalFilePath;
	private int UploadState;
	private String ParentId;
	private int ParentNsid;
	private String ParentPath;
	private String ErrorDetail;
	private int RetryCount;

	/**
	 * Set only by the two-path constructor and not written to the parcel.
	 */
	public String fromLocalPath;
	public String toServerPath;

	private Date uploadedTime;
	private Date LastUploadTime;

	public String GetFileId() {
		return FileId;
	}

	public String GetName() {
		return Name;
	}

	public int GetUploadId() {
		return UploadId;
	}

	public int GetNsId() {
		return NsId;
	}

	public long GetSize() {
		return Size;
	}

	public String GetLocalPath() {
		return LocalFilePath;
	}

	public int GetUploadState() {
		return UploadState;
	}

	public String GetParentPath() {
		return ParentPath;
	}

	/**
	 * Leaves LastUploadTime null, so GetUploadTimestamp, GetUploadedTime and writeToParcel need a
	 * time set first through SetUploadedTime or SetUploadTimeFromLong.
	 */
	public UploadObject(String path_from, String path_to) {

		fromLocalPath = path_from;
		toServerPath = path_to;
	}

	public UploadObject(String[] array) {
		// <lastupload_date>, <UploadId>, <Name>, <Size>, <FileId>, <NsId>,
		// <LocalFilePath>, <UploadState>, <ParentId>, <ParentNsid>,
		// <ParentPath>, <ErrorDetail>, <RetryCount>
		SetUploadTimeFromLong(Long.valueOf(array[INDEX_LAST_UPLOAD_TIME])/1000);
		UploadId = Integer.valueOf(array[INDEX_UPLOAD_ID]);
		Name = array[INDEX_NAME];
		Size = Long.valueOf(array[INDEX_SIZE]);
		FileId = array[INDEX_FILE_ID];
		NsId = Integer.valueOf(array[INDEX_NS_ID]);
		LocalFilePath = array[INDEX_LOCAL_FILE_PATH];
		UploadState = Integer.valueOf(array[INDEX_UPLOAD_STATE]);
		ParentId = array[INDEX_PARENT_ID];
		ParentNsid = Integer.valueOf(array[INDEX_PARENT_NS_ID]);
		ParentPath = array[INDEX_PARENT_PATH];
		ErrorDetail = array[INDEX_ERROR_DETAIL];
		RetryCount = Integer.valueOf(array[INDEX_RETRY_COUNT]);
	}

	public void SetUploadedTime() {
		Calendar cal = Calendar.getInstance();
		LastUploadTime = cal.getTime();

	}

	public void SetUploadTimeFromLong(Long i) {
		// Date.setTime takes the value as milliseconds since the epoch.
		LastUploadTime = new Date();
		LastUploadTime.setTime(i);
	}

	public Long GetUploadTimestamp(){
		return LastUploadTime.getTime();
	}
	
	public String GetUploadedTime() {
		// Elapsed time is truncated to whole seconds, then to whole minutes or hours: 59 s gives
		// "59 sec", 150 s gives 150/60 = 2 "min", 3599 s gives 59 "min", and 7300 s gives
		// 7300/60/60 = 2 "hrs"; a LastUploadTime in the future gives a negative count in the
		// seconds branch.
		Long curTime = Calendar.getInstance().getTime().getTime();

		Long passTime = curTime - LastUploadTime.getTime();
		String returnString;

		passTime = passTime / 1000; // seconds
		if (passTime < 60) { // less then 60 sec
			returnString = "Uploaded " + passTime + " sec ago";
		} else if (passTime / 60 < 60) { // between 1 min- 1 hrs
			returnString = "Uploaded " + String.valueOf(passTime / 60)
					+ " min ago";

		} else {
			returnString = "Uploaded " + String.valueOf((passTime / 60) / 60)
					+ " hrs ago";
		}
		
		
		return returnString;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match the private Parcel constructor exactly; the time goes
		// first as milliseconds and is restored unchanged by SetUploadTimeFromLong.
		out.writeLong(LastUploadTime.getTime());
		out.writeInt(UploadId);
		out.writeString(Name);
		out.writeLong(Size);
		out.writeString(FileId);
		out.writeInt(NsId);
		out.writeString(LocalFilePath);
		out.writeInt(UploadState);
		out.writeString(ParentId);
		out.writeInt(ParentNsid);
		out.writeString(ParentPath);
		out.writeString(ErrorDetail);
		out.writeInt(RetryCount);

	}

	/**
	 * Parcel uses this static factory to rebuild objects through the private constructor.
	 */
	public static final Parcelable.Creator<UploadObject> CREATOR = new Parcelable.Creator<UploadObject>() {
		public UploadObject createFromParcel(Parcel in) {
			return new UploadObject(in);
		}

		public UploadObject[] newArray(int size) {
			return new UploadObject[size];
		}
	};

	private UploadObject(Parcel in) {
		// Reads the fields in the same order that writeToParcel writes them.
		SetUploadTimeFromLong(in.readLong());
		UploadId = in.readInt();
		Name = in.readString();
		Size = in.readLong();
		FileId = in.readString();
		NsId = in.readInt();
		LocalFilePath = in.readString();
		UploadState = in.readInt();
		ParentId = in.readString();
		ParentNsid = in.readInt();
		ParentPath = in.readString();
		ErrorDetail = in.readString();
		RetryCount = in.readInt();

	}

}
