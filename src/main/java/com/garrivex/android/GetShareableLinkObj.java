/*
 * Holds one shareable link's full and shortened URLs, hash, full path and id, with getters for the
 * links and path.
 */
package com.garrivex.android;

public class GetShareableLinkObj 
{
	public String shareable_link = "";
	public String shorten_link = "";
	public String hash = "";
	public String fullpath;	
	public int fsId = 0;
	
	public String getShortenLink()
	{
		return shorten_link;
	}
	
	public String getShareableLink()
	{
		return shareable_link;
	}
	
	public String getFullPath()
	{
		return fullpath;
	}
	
}
