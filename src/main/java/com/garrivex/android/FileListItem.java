/*
 * Holds one row of a file listing (a file, a directory, a go-up entry or a message line) built
 * from string columns, from a favorite or upload record, or from a Parcel. The long string
 * constructor parses the numeric columns and picks the icon. The shorter string, favorite and
 * upload constructors fill fixed defaults and delegate to it, so each of them goes through the
 * same parsing. Getters and setters then expose the state. writeToParcel and the private Parcel
 * constructor must agree field for field on order and encoding.
 */
package com.garrivex.android;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileListItem implements Parcelable {

    /**
     * Type codes kept in type and compared in the main constructor and getDisplayname;
     * TYPE_DIRECTORY is 1, and TYPE_GO_UP through TYPE_SEPARATOR are 3 to 5.
     */
    static final int TYPE_FILE = 0;
    static final int TYPE_DIRECTORY = TYPE_FILE + 1;
    static final int TYPE_GO_UP = 3;
    static final int TYPE_MESSAGE = TYPE_GO_UP + 1;
    static final int TYPE_SEPARATOR = TYPE_MESSAGE + 1;

    /**
     * These initializers stand for any field a constructor leaves untouched, so text fields are
     * empty rather than null unless a caller passes null in.
     */
    private String fileName = "";
    private String filePath = "";
    private long fileSize = 0;
    private long lastModifiedTime = 0;
    private int fileIcon = 0;
    private int type = TYPE_FILE;
    private int nsid = 0;
    private long mountedNsid = 0;
    private String cachedPath = "";
    private int id = 0;
    /**
     * Stored as 0 or 1 and exposed as a boolean through getFavStatus and setFavStatus; the Parcel
     * carries the int itself.
     */
    private int fav_status = 0;
    private boolean mHasShareableLink = false;
    private boolean mIsShareFolder = false;
    private boolean mIsFolderVisited = false;
    private long mFsid = 0;
    private String mShortenLink = "";
    private String mMessage = "";
    private boolean mIsIconExist = false;
    private String mIconPath = "";
    private boolean mIsGridExist = false;
    private String mGridPath = "";
    private boolean mIsDeleted = false;

    /**
     * Sets only the type; every other field keeps its default, so the item has an empty name and
     * icon 0.
     */
    public FileListItem(int Objtype){
        type = Objtype;
    }
    
    /**
     * The message is kept only for TYPE_MESSAGE; for other types msg is dropped and getDisplayname
     * returns the empty file name. The context is not used.
     */
    public FileListItem(Context context, int objType, String msg){
        type = objType;
        if(objType == TYPE_MESSAGE){
            mMessage = msg;
        }
    }
    
    //GoUp Item
    public FileListItem(Context context,String GoUp){
        // The label becomes the file name, which getDisplayname returns for go-up items; path
        // stays empty and size 0.
        fileName = GoUp;
        type = TYPE_GO_UP;
        fileIcon = R.drawable.ic_menu_back;
    }   
    
    /**
     * Parses a row of string columns. Numeric columns left empty keep their 0 defaults, but any
     * other non-numeric text makes parseLong or parseInt throw NumberFormatException. The flag
     * strings must be non-null, since equals is called on them.
     */
    public FileListItem( Context context, String name,  String path, String size, String time, String objtype, String nsid, String mountedNsid, String cachedpath, String id,String fav_status, String isFolderVisited, String isIconExist, String iconPath, String isGridExist, String gridPath) {
        fileName = name;
        filePath = path;
        cachedPath = cachedpath;
        if (!"".equals(size)) {
            fileSize = Long.parseLong(size);
        }
        if (!"".equals(time)){
            lastModifiedTime = Long.parseLong(time);
        }
        if (!"".equals(objtype)){
            type = Integer.parseInt(objtype);
        }
        if (!"".equals(nsid)) {
            this.nsid = Integer.parseInt(nsid);
        }
        if (!"".equals(mountedNsid)) {
            this.mountedNsid = Long.parseLong(mountedNsid);
        }
        if (!"".equals(id)) {
            this.id = Integer.parseInt(id);
        }
        // matches("") is true only for the empty string, so any non-empty value, even "0", marks
        // the item as a favorite.
        if (fav_status.matches("")) {
            this.fav_status = 0;
        } else {
            this.fav_status = 1;
        }
        
        // Directories always get the folder icon; other types get one from
        // McCommon.getFileTypeIcon based on the name, and keep icon 0 when no context is given.
        if(type == TYPE_DIRECTORY){
            fileIcon = R.drawable.icon_folder;
        } else {
            if (context != null)
                fileIcon = McCommon.getFileTypeIcon(context, fileName);
        }
        
        // Only the exact text "true" sets these flags; "True" or "1" leave them false.
        if (isFolderVisited.equals("true")) {
            mIsFolderVisited = true;
        }
        
        if (isIconExist.equals("true")) {
            mIsIconExist = true;
        }
        
        mIconPath = iconPath;
        
        if (isGridExist.equals("true")) {
            mIsGridExist = true;
        }
        
        mGridPath = gridPath;
        
    }
    
    public FileListItem(Context context, String name,  String path, String size, String time, String objtype, String nsid, String mountedNsid, String cachedpath, String id, String fav_status, boolean hasShareableLink, String fsid, String shortenLink ) {
        // Builds the base item with no visited, icon or grid data, then adds the link fields; fsid
        // follows the same empty-means-zero rule as the numeric columns.
        this(context, name, path, size, time, objtype, nsid, mountedNsid, cachedpath, id, fav_status, "false", "false", "", "false", "");
        
        mShortenLink = shortenLink;
        mHasShareableLink = hasShareableLink;
        if (!"".equals(fsid)) {
            mFsid = Long.parseLong(fsid);
        }
    }
    
    public FileListItem( Context context, String name,  String path, String time, String nsid, String mountedNsid, String cachedpath, String id) {
        // Size and type are fixed at "0", so the item is a plain TYPE_FILE of size 0, and the
        // empty favorite column makes it a non-favorite.
        this(context, name, path, "0", time, "0", nsid, mountedNsid, cachedpath, id, "", "false", "false", "", "false", "");
    }
    
    public FileListItem( Context context, FavoriteListItem favObj) {
        // Mounted nsid is passed as "0"; the favorite's time string must be numeric or empty for
        // the parse in the main constructor.
        this(context, favObj.getFileName(), favObj.getFilePath(), favObj.getLastModifiedTime(), favObj.getNsid()+"", "0", favObj.getCachedPath(), favObj.getId() + "");
    }
    
    public FileListItem( Context context, UploadObject recentObj) {
        // The path is the parent path with the name appended directly, so no separator is added
        // here; the timestamp's toString text is parsed into lastModifiedTime and the local path
        // becomes the cached path.
        this(context, recentObj.GetName(), recentObj.GetParentPath() + recentObj.GetName(), recentObj.GetUploadTimestamp().toString(), String.valueOf(recentObj.GetNsId()), "0", recentObj.GetLocalPath(), String.valueOf(recentObj.GetUploadId()));
    }
    
    public void setCachedPath(String newCachedPath) {
        cachedPath = newCachedPath;
    }
    
    public void setFileNme(String n) {
        fileName = n;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    /**
     * Message items show their message text; go-up and every other type show the file name.
     */
    public String getDisplayname() {
        if (type == TYPE_GO_UP) {
            return fileName;
        } else if (type == TYPE_MESSAGE) {
            return mMessage;
        } else {
            return fileName;
        }
    }

    public String getFilePath(){
        return filePath;
    }
    
    public void setFilePath( String updatedPath) {
        filePath = updatedPath;
    }

    public String getFileSize() {
        // Formatted by McCommon for display; getLongFileSize gives the raw value.
        return McCommon.getFormattedFileSize( fileSize);
    }

    public long getLongFileSize(){
        return fileSize;
    }
    
    public String getFormattedLastModifiedTime() {
        // A new formatter per call, using the default locale and time zone; h is the 12-hour hour
        // and m is not zero-padded, so five minutes past three in the afternoon prints as 3:5
        // followed by the locale's PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy h:m a");
        return sdf.format(new Date(lastModifiedTime));
    }
    
    public String getGridViewLastModifiedTime() {
        // Date only, in year-month-day order; a time of 0 prints the epoch day in the local zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(lastModifiedTime));
    }

    public int getFileIcon(){
        return fileIcon;
    }

    public int getType(){
        return type;
    }
    
    public void setNsid(int updatedNsid) {
        nsid = updatedNsid;
    }

    public int getNsid() {
        return nsid;
    }
    
    public long getMountedNsid() {
        return mountedNsid;
    }
    
    public void setMountedNsid(long value) {
        mountedNsid = value;
    }
    
    public String getCachedPath() {
        return cachedPath;
    }

    public int getId() {
        return id;
    }
    
    public boolean getFavStatus() {
        // Any non-zero value reads as favorite; a parcelled item carries whatever int was written.
        if (fav_status == 0){
            return false;
        } else {
            return true;
        }
    }
    
    public boolean getHasShareableLink() {
        return mHasShareableLink;
    }
    
    public void setFavStatus(boolean fav_status) {
        if (fav_status) {
            this.fav_status = 1;
        } else {
            this.fav_status = 0;
        }
    }
    
    public void setHasShareableLink(boolean hasShareableLink) {
        mHasShareableLink = hasShareableLink;
    }
    
    public void setIsShareFolder(boolean isShareFolder) {
        mIsShareFolder = isShareFolder;
    }

    public boolean getIsShareFolder() {
        return mIsShareFolder;
    }
    
    public long getFsid() {
        return mFsid;
    }
    
    public boolean getIsFolderVisited(){
        return mIsFolderVisited;
    }
    
    public void setIsFolderVisited(boolean isVisited){
        mIsFolderVisited = isVisited;
    }
    
    public boolean getIsIconExist() {
        return mIsIconExist;
    }
    
    public void setIsIconExist(boolean isIconExist) {
        mIsIconExist = isIconExist;
    }
    
    public String getIconPath() {
        return mIconPath;
    }
    
    public void setIconPath(String iconPath) {
        mIconPath = iconPath;
    }

    public void setGridPath(String gridPath) {
        mGridPath = gridPath;
    }
    
    public String getGridPath() {
        return mGridPath;
    }

    public boolean isIsGridExist() {
        return mIsGridExist;
    }

    public void setIsGridExist(boolean mIsGridExist) {
        this.mIsGridExist = mIsGridExist;
    }

    public boolean isIsDeleted() {
        return mIsDeleted;
    }

    public void setIsDeleted(boolean mIsDeleted) {
        this.mIsDeleted = mIsDeleted;
    }

    public String getShortenLink() {
        return mShortenLink;
    }

    public void setShortenLink(String mShortenLink) {
        this.mShortenLink = mShortenLink;
    }

    // Parcelling part
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Not written to the Parcel, so a restored item starts with loadFailed false.
     */
    private boolean loadFailed = false;

    public boolean isLoadFailed() {
        return loadFailed;
    }

    public void setLoadFailed(boolean loadFailed) {
        this.loadFailed = loadFailed;
    }

    /**
     * Writes fifteen values; mountedNsid, the share and link fields, the message and the icon
     * fields are not written and come back at their defaults after reading.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // NOTE: The order of the elements has to be maintained during the read operation
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
        dest.writeLong(lastModifiedTime);
        dest.writeInt(fileIcon);
        dest.writeInt(type);
        dest.writeInt(nsid);
        dest.writeString(cachedPath);
        dest.writeInt(id);
        // Booleans go over as ints 1 or 0; the reader treats only 1 as true.
        dest.writeInt(mIsFolderVisited ? 1 : 0);
        dest.writeInt(fav_status);
        dest.writeLong(mFsid);
        dest.writeInt(mIsGridExist ? 1 : 0);
        dest.writeString(mGridPath);
        dest.writeInt(mIsDeleted ? 1 : 0);        
    }

    /**
     * Lets Android rebuild items and arrays from a Parcel through the private constructor below.
     */
    public static final Parcelable.Creator<FileListItem> CREATOR = new Parcelable.Creator<FileListItem>() {
        public FileListItem createFromParcel(Parcel in) {
            return new FileListItem(in);
        }
        
        public FileListItem[] newArray(int size) {
            return new FileListItem[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote; fields not read keep their initializer
     * defaults, such as an empty mMessage.
     */
    private FileListItem(Parcel in) {
        fileName = in.readString();
        filePath = in.readString();
        fileSize = in.readLong();
        lastModifiedTime = in.readLong();
        fileIcon = in.readInt();
        type = in.readInt();
        nsid = in.readInt();
        cachedPath = in.readString();
        id = in.readInt();
        mIsFolderVisited = in.readInt() == 1;
        fav_status = in.readInt();
        mFsid = in.readLong();
        mIsGridExist = in.readInt() == 1;
        mGridPath = in.readString();
        mIsDeleted = in.readInt() == 1 ? true : false;
    }

    /**
     * Lists most fields for logging; the grid and deleted fields are not included.
     */
    public String toString()
    {
        return "FileListItem [fileName=" + fileName + ", filePath=" + filePath + ", fileSize=" + fileSize + ", lastModifiedTime=" + lastModifiedTime + ", fileIcon=" + fileIcon + ", type=" + type + ", nsid=" + nsid
                + ", mountedNsid=" + mountedNsid + ", cachedPath=" + cachedPath + ", id=" + id + ", fav_status=" + fav_status + ", mHasShareableLink=" + mHasShareableLink + ", mIsShareFolder="
                + mIsShareFolder + ", mIsFolderVisited=" + mIsFolderVisited + ", mFsid=" + mFsid + ", mMessage=" + mMessage + ", mIsIconExist=" + mIsIconExist
                + ", mIconPath=" + mIconPath + ", loadFailed=" + loadFailed + "]";
    }
    
}
