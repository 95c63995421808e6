/*
 * Finds or creates a dcim/PPH folder on external storage, returning null when storage isn't
 * mounted writable or the folder can't be made.
 */
package utilities;

import android.os.Environment;

import java.io.File;

public class MediaUtilities {
	/**
	 * Get the directory to store images
	 * @return
	 */
	public static File getAlbumDirectory() {
		File storageDirectory = null;
		
		if (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState())) {
			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {
				storageDirectory = null;
			} else {
				storageDirectory = new File(Environment.getExternalStorageDirectory() + "/dcim/PPH");
			}
			
			if (storageDirectory != null) {
				// mkdirs returns false when the folder already exists, so exists() keeps that case
				// from returning null.
				if (!storageDirectory.mkdirs())
					if (!storageDirectory.exists())
						return null;
			}
		}
		
		return storageDirectory;
	}
}
