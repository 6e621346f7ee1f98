/*
 * Holds one entry of the sharing list: either a header (types 3 and 4, the first carrying an
 * invitation count) or an invitation or shared folder with its name, inviter, message, ids, times,
 * path and size. The string constructor parses the numeric fields from text, the getters read them
 * back, and two of them format the stored times. writeToParcel and the private Parcel constructor
 * carry an item between components, but the invitation count is not written, so a header rebuilt
 * from a parcel reports zero.
 */
package com.garrivex.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareFolderItem implements Parcelable {
    /**
     * ShareFolderAdapter draws types 1 and 2 as folder rows and 3 and 4 as section headers.
     */
    public static final int TYPE_INVITATION = 1;
    public static final int TYPE_SHARE_FOLDER = 2;

    public static final int TYPE_INVITATION_SEPARATOR = 3;
    public static final int TYPE_SHARE_FOLDER_SEPARATOR = 4;

    /**
     * Starts at 0, which matches none of the type constants, but every constructor overwrites it.
     */
    private int mType = 0;
    private int mNumOfInvitations = 0;

    private String mFolderName = "";
    private String mInviterName = "";
    private String mMessage = "";
    private long mSharingId = 0;
    private long mMountNsid = 0;
    private long mInviteTime = 0;
    private String mFullPath = "";
    private long mSpace = 0;
    private long mLastModifiedTime = 0;
    private int mNsid = 0;
    private int mFileType = 0;

    public ShareFolderItem(int type) {
        mType = type;
    }

    public ShareFolderItem(int type, int numOfInvitations) {
        mType = type;
        mNumOfInvitations = numOfInvitations;
    }

    /**
     * Each numeric argument goes through Long.parseLong or Integer.parseInt, so null, empty or
     * non-numeric text throws NumberFormatException and no item is made; nsid and file_type must
     * also fit an int, so "3000000000" throws even though the long fields accept it.
     */
    public ShareFolderItem(int type,
                           String folderName,
                           String inviterName,
                           String message,
                           String sharing_id,
                           String mount_nsid,
                           String invite_time,
                           String full_path,
                           String space,
                           String last_modified_time,
                           String nsid,
                           String file_type) {
        mType = type;
        mFolderName = folderName;
        mInviterName = inviterName;
        mMessage = message;
        mSharingId = Long.parseLong(sharing_id);
        mMountNsid = Long.parseLong(mount_nsid);
        mInviteTime = Long.parseLong(invite_time);
        mFullPath = full_path;
        mSpace = Long.parseLong(space);
        mLastModifiedTime = Long.parseLong(last_modified_time);
        mNsid = Integer.parseInt(nsid);
        mFileType = Integer.parseInt(file_type);
    }

    public int getType() {
        return mType;
    }

    public void setNumOfInvitations(int num) {
        mNumOfInvitations = num;
    }

    public int getNumOfInvitations() { return mNumOfInvitations; }

    public String getFolderName() {
        return mFolderName;
    }

    public String getInviterName() {
        return mInviterName;
    }

    public String getMessage() { return mMessage; }

    public long getSharingId() {
        return mSharingId;
    }

    public long getMountNsid() { return mMountNsid; }

    public long getInviteTime() { return mInviteTime; }

    public String getFormattedInviteTime() {
        // The stored value is read as milliseconds since the epoch and formatted in the default
        // time zone; "m" does not pad minutes, so five past nine in the evening prints as "9:5
        // PM".
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy h:m a");
        return sdf.format(new Date(mInviteTime));
    }

    public String getFullPath() {
        return mFullPath;
    }

    public long getSpace() {
        return mSpace;
    }

    public long getLastModifiedTime() {
        return mLastModifiedTime;
    }

    public String getFormattedLastModifiedTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy h:m a");
        return sdf.format(new Date(mLastModifiedTime));
    }

    public int getNsid() {
        return mNsid;
    }

    public int getFileType() {
        return mFileType;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor field by field; changing
     * one side alone shifts every later value. mNumOfInvitations is not written.
     */
    public void writeToParcel(Parcel out, int flag) {
        out.writeInt(this.mType);
        out.writeString(this.mFolderName);
        out.writeString(this.mInviterName);
        out.writeString(this.mMessage);
        out.writeLong(this.mSharingId);
        out.writeLong(this.mMountNsid);
        out.writeLong(this.mInviteTime);
        out.writeString(this.mFullPath);
        out.writeLong(this.mSpace);
        out.writeLong(this.mLastModifiedTime);
        out.writeInt(this.mNsid);
        out.writeInt(this.mFileType);
    }

    /**
     * Parcelable rebuilds items through this field, for example when a list of them is read back
     * with getParcelableArrayList.
     */
    public static final Parcelable.Creator<ShareFolderItem> CREATOR
            = new Parcelable.Creator<ShareFolderItem>() {

        @Override
        public ShareFolderItem createFromParcel(Parcel in) {
            return new ShareFolderItem(in);
        }

        @Override
        public ShareFolderItem[] newArray(int size) {
            return new ShareFolderItem[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes; mNumOfInvitations keeps its default of 0.
     */
    private ShareFolderItem(Parcel in) {
        mType = in.readInt();
        mFolderName = in.readString();
        mInviterName = in.readString();
        mMessage = in.readString();
        mSharingId = in.readLong();
        mMountNsid = in.readLong();
        mInviteTime = in.readLong();
        mFullPath = in.readString();
        mSpace = in.readLong();
        mLastModifiedTime = in.readLong();
        mNsid = in.readInt();
        mFileType = in.readInt();
    }
}
