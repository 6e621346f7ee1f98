/*
 * Copies files bundled in the app's assets into its private data directory. The constructor maps
 * each asset path to a destination relative to /data/data/<package>/, and the only entry is the
 * database. deployToData walks that map and copies an entry only when its destination is missing,
 * so an existing copy is never overwritten.
 */
package com.garrivex.android;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.TreeMap;

public class AssetController {
	
    private AssetManager m_assetManager;
	private String m_packageName; 
	private String m_packageNamePath;
	private static String ASSETS_DB_PATH = "database/MC.db";
	private static String DATA_DB_PATH = "Documents/MC.db";
	
	private TreeMap<String, String> m_deployPathMap = new TreeMap<String, String>();
	
	// Construct
	public AssetController(AssetManager asset, String packageName)
	{
		m_assetManager = asset;
		m_packageName = packageName;
		// The package's data directory. Every destination in the map is resolved against it.
		m_packageNamePath = "/data/data/" + m_packageName + "/";
		
		m_deployPathMap.put(ASSETS_DB_PATH, DATA_DB_PATH);
	}
	// Methods
	public void deployToData()
	{
		Iterator<String> i = m_deployPathMap.keySet().iterator();
		for(;i.hasNext();) {
            String key = i.next();
            String assetsPath = key;
            String dataPath = m_deployPathMap.get(key);
            Log.d("Deploy To Data", "Key/Value: " + assetsPath + "/" + dataPath);
            // Skipping existing files keeps whatever data the app has already written to its
            // database copy.
            if(!checkFileExistInData(dataPath))
            	copyFilesToData(assetsPath, dataPath);
            
        }
	}
	private boolean checkFileExistInData(final String path)
	{
		boolean isExist = true;
		try
		{
			String fullPath = m_packageNamePath + path;
			File dir = new File(fullPath);
			// isExist starts as true, so if the check throws, the file is treated as present and
			// no copy is attempted.
			if (!dir.exists())
				isExist = false;
		}
        catch (Exception e)
        { 
        	Log.e("tag", e.getMessage()); 
        }
		return isExist;
	}
	private void copyFilesToData(final String srcPath, final String destPath)
	{
		AssetManager m_assetManager = this.m_assetManager;
		InputStream in = null;
		OutputStream out = null;
		
		try
		{
			in = m_assetManager.open(srcPath);
			
			String newFilePath = m_packageNamePath + destPath;
			// Strips the file name to get the parent directory. For example,
			// "/data/data/pkg/Documents/MC.db" gives "/data/data/pkg/Documents", which is created
			// if it is missing.
			int endIndex = newFilePath.lastIndexOf('/');	
			String newPath = newFilePath.substring(0, endIndex);
			File dir = new File(newPath);
			if (!dir.exists())
				dir.mkdirs();
			
			out = new FileOutputStream(newFilePath);
			
			// The file is copied in 1 KB chunks until read returns -1 at end of stream. Only the
			// bytes actually read are written each time.
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
		}
        catch (Exception e)
        { 
        	// Both streams are closed and a partial copy is removed, so the next deploy copies the database again.
        	ExternalStorage.close(in);
        	ExternalStorage.close(out);
        	new File(m_packageNamePath + destPath).delete();
        	Log.e("tag", e.getMessage()); 
        }
		
	}
}
