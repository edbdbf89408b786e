/*
 * Holds one process-wide application context and derives from it the download folder and whether
 * downloads can run. Until init is called with a non-null context, getContext gives null,
 * getDirectory gives an empty string and both checks give false. The auto-download check uses
 * NetworkChecker, which reads the same context.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.content.Context;

import java.io.File;

/**
 * Holds the application context for the cache classes that have none (AudioCacheMap,
 * NetworkChecker) and answers where downloads go and whether they can happen. AudioCacheService
 * sets the context when it is created.
 */
public final class CachePolicy {

	/**
	 * Written by init and read from any thread. volatile makes the latest write visible to readers
	 * on other threads.
	 */
	private static volatile Context appContext;

	private CachePolicy() {
	}

	/**
	 * A null argument is ignored, so an earlier context stays. The application context is stored
	 * in place of the given one when it exists.
	 */
	static void init(Context context) {
		if (context != null)
			appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	static Context getContext() {
		return appContext;
	}

	/**
	 * The "audio" folder of the app's external files dir, or of its internal files dir while the
	 * external one is not available. Empty before a context is known.
	 */
	static String getDirectory() {
		Context context = appContext;
		if (context == null)
			return "";
		File base = context.getExternalFilesDir(null);
		if (base == null)
			base = context.getFilesDir();
		return new File(base, "audio").getAbsolutePath();
	}

	/**
	 * True when the download directory exists or can be made and can be written.
	 */
	public static boolean isStorageAvailable() {
		String path = getDirectory();
		if (path.length() == 0)
			return false;
		File dir = new File(path);
		// mkdirs runs only when the folder is missing. A path that exists as a plain file fails
		// both isDirectory and mkdirs, which gives false.
		return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}

	/**
	 * Queued downloads are requested again while both the network and the storage are usable.
	 */
	public static boolean isAutoDownloadEnabled() {
		// The network is checked first, and the storage probe, which may create the folder, is
		// skipped when it is down.
		return NetworkChecker.isAvailable() && isStorageAvailable();
	}
}
