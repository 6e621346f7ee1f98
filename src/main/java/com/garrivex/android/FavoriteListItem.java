/*
 * Holds one favorite file's metadata, built either from text fields (parsed to numbers once in the
 * constructor) or from a Parcel. Display getters format size and time through McCommon, and the
 * file-type icon is looked up once from the file name. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order. The Context is not written to the
 * Parcel, so a copy rebuilt from one has a null mContext.
 */
package com.garrivex.android;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FavoriteListItem implements Parcelable {
    /**
     * Each status is a distinct power of two, but FavoriteListAdapter switches on exact values, so
     * a combined value such as 10 gets its default error overlay.
     */
    public static final int FAV_STATUS_ERROR = 1;
    public static final int FAV_STATUS_PENDING = 2;
    public static final int FAV_STATUS_DOWNLOADING = 4;
    public static final int FAV_STATUS_SYNC = 8;
    public static final int FAV_STATUS_DIRTY = 16;

    /**
     * Slot positions in the array given to the array constructor; an array shorter than eight
     * entries throws ArrayIndexOutOfBoundsException.
     */
    private static final int SRC_INDEX_NAME = 0;
    private static final int SRC_INDEX_PATH = 1;
    private static final int SRC_INDEX_SIZE = 2;
    private static final int SRC_INDEX_TIME = 3;
    private static final int SRC_INDEX_NSID = 4;
    private static final int SRC_INDEX_CACHE = 5;
    private static final int SRC_INDEX_ID = 6;
    private static final int SRC_INDEX_STATUS = 7;

    private String fileName;
    private String filePath;
    private long size;
    private long lastModifiedTime;
    private int nsid;
    private String cachedPath;
    private int id;
    private int status;

    private int icon_res_id;

    private Context mContext;

    public FavoriteListItem(Context context, String data[]) {
        this(context, data[SRC_INDEX_NAME],
                data[SRC_INDEX_PATH],
                data[SRC_INDEX_SIZE],
                data[SRC_INDEX_TIME],
                data[SRC_INDEX_NSID],
                data[SRC_INDEX_CACHE],
                data[SRC_INDEX_ID],
                data[SRC_INDEX_STATUS]);
    }

    public FavoriteListItem(
            Context context,
            String fileName,
            String filePath,
            String size,
            String time,
            String nsid,
            String cachedPath,
            String id,
            String file_status) {
        mContext = context;
        this.fileName = fileName;
        this.filePath = filePath;
        // parseLong and parseInt throw NumberFormatException on null or non-numeric text, for
        // example a size of "12KB", so no item is built.
        this.size = Long.parseLong(size);
        this.lastModifiedTime = Long.parseLong(time);
        this.nsid = Integer.parseInt(nsid);
        this.cachedPath = cachedPath;
        this.id = Integer.parseInt(id);
        this.status = Integer.parseInt(file_status);
        // Only this constructor resolves the icon; the Parcel path restores the stored resource id
        // instead of looking it up again.
        this.icon_res_id = McCommon.getFileTypeIcon(mContext, this.fileName);
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getSize() {
        return size;
    }

    public String getFileSize() {
        return McCommon.getFormattedFileSize(size);
    }

    public String getLastModifiedTimeAgo() {
        return McCommon.getLastModifiedTimeAgo(lastModifiedTime);
    }

    public String getFormattedLastModifiedTime() {
        // Hour and minute are unpadded, so 9:05 in the evening prints as "9:5 PM". The default
        // locale and time zone apply.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy h:m a");
        return sdf.format(new Date(lastModifiedTime));
    }

    public String getLastModifiedTime() {
        // Raw milliseconds as decimal text, the same value getFormattedLastModifiedTime hands to
        // Date.
        return "" + lastModifiedTime;
    }

    public int getNsid() {
        return nsid;
    }

    public String getCachedPath() {
        return cachedPath;
    }

    public int getId() {
        return id;
    }

    public int getFavStatus() {
        return this.status;
    }

    public void setFavStatus(int inStatus) {
        this.status = inStatus;
    }

    public int getIconResId() {
        return icon_res_id;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeString(fileName);
        out.writeString(filePath);
        out.writeLong(size);
        out.writeLong(lastModifiedTime);
        out.writeInt(nsid);
        out.writeString(cachedPath);
        out.writeInt(id);
        out.writeInt(status);
        out.writeInt(icon_res_id);
    }

    public static final Parcelable.Creator<FavoriteListItem> CREATOR = new Parcelable.Creator<FavoriteListItem>() {
        public FavoriteListItem createFromParcel(Parcel in) {
            return new FavoriteListItem(in);
        }

        public FavoriteListItem[] newArray(int size) {
            return new FavoriteListItem[size];
        }
    };

    /**
     * Reads must mirror writeToParcel field for field; reordering them would shift values between
     * fields.
     */
    private FavoriteListItem(Parcel in) {
        fileName = in.readString();
        filePath = in.readString();
        size = in.readLong();
        lastModifiedTime = in.readLong();
        nsid = in.readInt();
        cachedPath = in.readString();
        id = in.readInt();
        status = in.readInt();
        icon_res_id = in.readInt();
    }
}
