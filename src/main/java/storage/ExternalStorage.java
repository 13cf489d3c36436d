/*
 * Resolves the folder that exported files go to: the app's external files folder, or its internal
 * files folder when Android returns null because no external storage is available.
 * MainActivity.instance must already be set.
 */
package storage;

import java.io.File;

import com.gpslook.android.MainActivity;

import util.StorageFile;

/**
 * The shared (external) storage where exported files go.
 */
public class ExternalStorage {

	/**
	 * A handle on the app's folder on external storage, or on its files dir when no external
	 * storage is mounted.
	 */
	public static StorageFile getFile() {
		File dir = MainActivity.instance.getExternalFilesDir(null);
		if (dir == null)
			dir = MainActivity.instance.getFilesDir();
		return new StorageFile(dir.getAbsolutePath());
	}
}
