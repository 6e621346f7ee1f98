/*
 * Represents one entry in a friend list (a friend, an invite row or a section separator) built
 * from string columns or rebuilt from a Parcel. The column constructor parses the type and index
 * numbers and the invited flag, while the separator constructor sets only the name. writeToParcel
 * and the private Parcel constructor must handle the eight fields in the same order.
 */
package com.garrivex.android;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendItem implements Parcelable {
    
    public static final int TYPE_SEPARATOR = 0;
    public static final int TYPE_FRIEND = 1;
    public static final int TYPE_INVITE = 2;
    
    private int mPosition           = 0;
    private String mFacebookId        = "";
    private String mGarriVexId         = "";
    private String mName            = "";
    private String mAvatarUrl        = "";
    private int mType               = TYPE_SEPARATOR;
    private boolean mIsInvited      = false;
    private int mIndex              = 0;
    
    /**
     * type and index must be numeric text or parseInt throws NumberFormatException; isInvited is
     * true only for the exact text "IsInvited", so "true" gives false.
     */
    public FriendItem(int position, String facebookId, String garriVexId, String name, String avatarUrl, String type, String isInvited, String index) {
        mPosition = position;
        mFacebookId = facebookId;
        mGarriVexId = garriVexId;
        mName = name;
        mAvatarUrl = avatarUrl;
        mType = Integer.parseInt(type);
        mIsInvited = isInvited.equals("IsInvited");
        mIndex = Integer.parseInt(index);
    }
    
    /**
     * Type stays TYPE_SEPARATOR, so toString returns an empty string even though the separator
     * text is kept as the name.
     */
    public FriendItem(String separator) {
        mName = separator;
    }
    
    public void setPosition(int position) {
        mPosition = position;
    }
    
    public int getPosition() {
        return mPosition;
    }
    
    public String getFacebookId() {
        return mFacebookId;
    }
    
    public String getGarriVexId() {
        return mGarriVexId;
    }
   
    public String getName() {
        return mName;
    }
    
    public String getAvatarUrl() {
        return mAvatarUrl;
    }
    
    public int getType() {
        return mType;
    }
    
    public int getIndex() {
        return mIndex;
    }
    
    public boolean isInvited() {
        return mIsInvited;
    }
    
    public void setInvited(boolean isInvited) {
        mIsInvited = isInvited;
    }
    
    @Override
    public String toString() {
        // Separators print nothing, so list views that use toString show a blank label for them.
        if (mType == TYPE_SEPARATOR) {
            return "";
        } else {
            return mName;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPosition);
        dest.writeString(mFacebookId);
        dest.writeString(mGarriVexId);
        dest.writeString(mName);
        dest.writeString(mAvatarUrl);
        dest.writeInt(mType);
        // The invited flag goes over as a single byte 1 or 0, read back as true only for 1.
        dest.writeByte((byte) (mIsInvited ? 1 : 0));
        dest.writeInt(mIndex);
    }
    
    public static final Creator<FriendItem> CREATOR = new Creator<FriendItem>() {

        @Override
        public FriendItem createFromParcel(Parcel source) {
            return new FriendItem(source);
        }

        @Override
        public FriendItem[] newArray(int size) {
            return new FriendItem[size];
        }
        
    };

    /**
     * Reads the fields in the same order writeToParcel wrote them.
     */
    private FriendItem(Parcel in) {
        mPosition = in.readInt();
        mFacebookId = in.readString();
        mGarriVexId = in.readString();
        mName = in.readString();
        mAvatarUrl = in.readString();
        mType = in.readInt();
        mIsInvited = in.readByte() == 1;
        mIndex = in.readInt();
    }
}
