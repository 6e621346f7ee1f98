/*
 * Holds a table of file rows as a two-dimensional string array plus a local-only flag, and names
 * the column positions within each row. setInfo stores the array reference it is given and GetInfo
 * returns that same reference, so changes made through either are shared.
 */
package com.garrivex.android;

public class FileListSource {
    
    public static final int SRC_INDEX_NAME = 0;
    public static final int SRC_INDEX_PATH = SRC_INDEX_NAME+1;
    public static final int SRC_INDEX_SIZE = SRC_INDEX_PATH+1;
    public static final int SRC_INDEX_TIME = SRC_INDEX_SIZE+1;
    public static final int SRC_INDEX_TYPE = SRC_INDEX_TIME+1;
    public static final int SRC_INDEX_NSID = SRC_INDEX_TYPE+1;
    public static final int SRC_INDEX_MOUNTED_NSID = SRC_INDEX_NSID+1;
    public static final int SRC_INDEX_CACHED_PATH = SRC_INDEX_MOUNTED_NSID+1;
    public static final int SRC_INDEX_ID = SRC_INDEX_CACHED_PATH+1;
    public static final int SRC_FAV_STATUS = SRC_INDEX_ID+1;
    /**
     * Columns 10 and 11 each carry two names, so what a row holds there depends on which layout
     * built it; indices 0 to 9 follow the order of FileListItem's leading string parameters.
     */
    public static final int SRC_INDEX_SHORTEN_LINK = 11;
    public static final int SRC_INDEX_IS_FOLDER_VISITED = 10;
    public static final int SRC_INDEX_FSID = 10;
    public static final int SRC_INDEX_IS_ICON_EXIST = SRC_INDEX_FSID + 1;
    public static final int SRC_INDEX_ICON_PATH = SRC_INDEX_IS_ICON_EXIST + 1;
    public static final int SRC_INDEX_IS_GRID_EXIST = SRC_INDEX_ICON_PATH + 1;
    public static final int SRC_INDEX_GRID_PATH = SRC_INDEX_IS_GRID_EXIST + 1;
    
    private String[][] fileList;
    private boolean isLocalOnly;
    
    void setInfo( String[][] d) {
        fileList = d;
    }
    
    String[][] GetInfo() {
        return fileList;
    }

    public boolean isLocalOnly() {
        return isLocalOnly;
    }

    public void SetLocalOnly(boolean isLocalOnly) {
        this.isLocalOnly = isLocalOnly;
    }
}
