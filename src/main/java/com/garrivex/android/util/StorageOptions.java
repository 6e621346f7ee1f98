package com.garrivex.android.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The storage roots to pick from: the primary external storage first, then the removable cards
 * mounted under /storage or /mnt.
 */
public class StorageOptions {
	private static final String[] CARD_FILE_SYSTEMS = { "vfat", "exfat", "texfat", "sdcardfs", "fuse" };
	// Mount points that are the primary storage again, or not for apps.
	private static final String[] SKIPPED = { "emulated", "runtime", "media_rw", "asec", "obb", "secure", "/mnt/user" };

	public static List<String> determineStorageOptions() {
		List<String> paths = new ArrayList<String>();
		File primary = Environment.getExternalStorageDirectory();
		paths.add(primary.getPath());
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split(" ");
				if (fields.length > 2 && isCard(fields[1], fields[2])) {
					File dir = new File(fields[1]);
					if (dir.isDirectory() && dir.canRead() && !dir.getCanonicalPath().equals(primary.getCanonicalPath())
							&& !paths.contains(fields[1]))
						paths.add(fields[1]);
				}
			}
		} catch (IOException e) {
			// no mount table: the primary storage only
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
		}
		return paths;
	}

	private static boolean isCard(String mountPoint, String fileSystem) {
		if (!mountPoint.startsWith("/storage/") && !mountPoint.startsWith("/mnt/"))
			return false;
		for (String skipped : SKIPPED)
			if (mountPoint.contains(skipped))
				return false;
		for (String fs : CARD_FILE_SYSTEMS)
			if (fs.equals(fileSystem))
				return true;
		return false;
	}
}
