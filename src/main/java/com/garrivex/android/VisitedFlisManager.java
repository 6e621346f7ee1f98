package com.garrivex.android;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Most-recently-visited list of file lists, one entry per path, newest at index 0, at most
 * MAX_LIST_SIZE (30) entries.
 */
public class VisitedFlisManager {

	private static final String LOG_TAG = "VisitedFlisManager";
	private static final int MAX_LIST_SIZE = 30;
	
	public class VisitedFlisObject {
		private String mPath;
		private List<FileListItem> mFlis;
		/**
		 * Survives a list replacement in addVisitedFileList, since an existing path reuses the
		 * same object.
		 */
		private int mFirstItemIInview = 0;
		
		public VisitedFlisObject(String path, List<FileListItem> flis) {
			this.mPath = path;
			this.mFlis = flis;
		}
		
		/**
		 * An empty path rather than null, so getVisitedFileList can call equals on it.
		 */
		public VisitedFlisObject() {
			this("", null);
		}
		
		public String getPath() { return mPath; }
		
        public void setPath(String path) { mPath = path; }
		
		public List<FileListItem> getFlis() { return mFlis; }
		
        public void setFlis(List<FileListItem> flis) { mFlis = flis; }
        
        public int getFirstItemIInview() { 
        	Log.i(LOG_TAG, "getFirstItemIInview; path=" 
        			+ this.mPath +", mFirstItemIInview=" + this.mFirstItemIInview);
        	return mFirstItemIInview;
        }
        
        public void setFirstItemIInview(int firstItemIInview) { 
        	Log.i(LOG_TAG, "setFirstItemIInview; path=" 
        			+ this.mPath +", firstItemIInview=" + firstItemIInview);
        	mFirstItemIInview= firstItemIInview; 
        }
		
	}
	
	private List<VisitedFlisObject> visitedFlisObjects;  
	
	public VisitedFlisManager() {
		visitedFlisObjects = new ArrayList<VisitedFlisObject>();
	}
	
	/** find list of file with given path */
    public VisitedFlisObject getVisitedFileList (String path) {
        Log.i(LOG_TAG, "getVisitedFileList; path=" + path);
        VisitedFlisObject _visitedFlis = null;
        Iterator<VisitedFlisObject> iter = this.visitedFlisObjects.iterator();
        VisitedFlisObject mVisitedFlis;
        while(iter.hasNext()){
        	mVisitedFlis = iter.next();
        	if(mVisitedFlis.getPath().equals(path)) {
        		_visitedFlis = mVisitedFlis;
        		break;
        	}
        }
        
        return _visitedFlis;
    }
    
    /** 
	 * Add received list of file into the visitedFlisObjects.  
     *  
     * If the given path already exists, its list of files is replaced and it is moved to the beginning of list.  
     * Otherwise a new item will be added to the beginning of list.
     * When the list size is over the MAX_LIST_SIZE, the oldest item will be deleted in terms of last visited 
     * 
     * @param path 
     * @param flis 
     */
    public VisitedFlisObject addVisitedFileList (String path, List<FileListItem> flis) {
		Log.i(LOG_TAG, "addRecentFileList; path=" + path);

		VisitedFlisObject _visitedFlis = null;
		
		synchronized (this.visitedFlisObjects) {
			_visitedFlis = getVisitedFileList(path);

			if (_visitedFlis != null) {
				// A changed size is only logged; the new list replaces the old one either way.
				if (_visitedFlis.getFlis().size() != flis.size()) {
					Log
							.w(
									LOG_TAG,
									"addRecentFileList; fli size does not match previous fli size; oldFlis.size()!= flis.size() " 
										+ _visitedFlis.getFlis().size() + ", " + flis.size());
				}
				// Existing path: replace its list and move it to the beginning of list.
				_visitedFlis.setFlis(flis);
				// Removing and then inserting at 0 keeps one entry per path. The size is
				// unchanged, so no trimming is needed.
				visitedFlisObjects.remove(_visitedFlis);
				visitedFlisObjects.add(0, _visitedFlis);
			} else {
				//Add new item to the beginning of list.
				//When the list size is over the MAX_LIST_SIZE, 
                //the oldest item will be deleted in terms of last visited 
				_visitedFlis = new VisitedFlisObject(path, flis);
				visitedFlisObjects.add(0, _visitedFlis);
				// At most one entry can be over the limit: with 30 stored, the new 31st pushes the
				// oldest to index 30, which is removed.
				if (visitedFlisObjects.size() > MAX_LIST_SIZE) {
					visitedFlisObjects.remove(visitedFlisObjects.size() - 1);
				}
			}
		}
		
    	Log.v(LOG_TAG, "addRecentFileList end; visitedFlisObjects.size=" + visitedFlisObjects.size());
    	return _visitedFlis;
    }
    
    public VisitedFlisObject newVisitedFlisObject() {
    	return new VisitedFlisObject();
    }
}
