/*
 * Bundles what is needed to load one thumbnail: a file path, a media cursor with the row position
 * to read, the content resolver, and a media type code that decides between video and image
 * handling.
 */
package com.garrivex.android.util;

import android.content.ContentResolver;
import android.database.Cursor;

import com.garrivex.android.UploadPhotosVideosActivity;

/**
 * Wrapper class for image/video parameter
 */
class DataObject {

    private String mPath;
    private Cursor mCursor;
    private ContentResolver mContentResolver;
    private int mMediaType;
    /**
     * Row index into mCursor; ImageFetcher moves the cursor here before reading the _ID column.
     */
    private int mPosition;

    public DataObject(String path,
                      ContentResolver contentResolver,
                      Cursor cursor,
                      int type,
                      int position) {
        mPath = path;
        mContentResolver = contentResolver;
        mCursor = cursor;
        mMediaType = type;
        mPosition = position;
    }

    /**
     * Any media type other than the two video codes counts as an image, unknown values included.
     */
    public boolean isImage() {
        return !isVideo();
    }

    public boolean isVideo() {
        return (getMediaType() == UploadPhotosVideosActivity.INTERNAL_VIDEO
                    || getMediaType() == UploadPhotosVideosActivity.EXTERNAL_VIDEO);
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    public void setCursor(Cursor cursor) {
        this.mCursor = cursor;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public void setMediaType(int type) {
        this.mMediaType = type;
    }

    public ContentResolver getContentResolver() {
        return mContentResolver;
    }

    public void setContentResolver(ContentResolver contentResolver) {
        this.mContentResolver = contentResolver;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    @Override
    public String toString() {
        return getPath();
    }

    /**
     * Equality depends only on the path, null-aware, so two objects with the same path but
     * different cursors or positions are equal; hashCode also uses only the path, which keeps the
     * two consistent.
     */
    @Override
    public boolean equals(Object other) {
        return other != null
                && other instanceof DataObject
                && (getPath() == null
                        ? ((DataObject) other).getPath() == null
                        : getPath().equals(((DataObject) other).getPath()));
    }

    @Override
    public int hashCode() {
        return getPath().hashCode();
    }
}
