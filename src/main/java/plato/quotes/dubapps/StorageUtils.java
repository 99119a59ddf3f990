/*
 * Reports whether external storage is in the MEDIA_MOUNTED state; read-only mounts and every other
 * state give false.
 */
package plato.quotes.dubapps;

import android.os.Environment;

public final class StorageUtils {

	private StorageUtils() {
	}

	/** Whether the external storage, where downloaded tracks go, is mounted for writing. */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
