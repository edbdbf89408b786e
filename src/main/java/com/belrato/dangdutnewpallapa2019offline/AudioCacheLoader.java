/*
 * Reads cache files off the main thread as an IntentService, handling one start intent at a time
 * on a single worker thread. Each result is announced with a local broadcast, so a receiver can
 * then take the map from AudioCacheService's registry under the same FILENAME.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's internal files on its worker thread, one request at a time,
 * puts the map in AudioCacheService's registry under the file's name and reports LOADED,
 * FILE_NOT_FOUND or ERROR. Each result echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	private static final String LOADED = "com.sampledev.dangdutnewpallapa2019offline.AudioCacheLoader.broadcast.LOADED";
	private static final String FILE_NOT_FOUND = "com.sampledev.dangdutnewpallapa2019offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String ERROR = "com.sampledev.dangdutnewpallapa2019offline.AudioCacheLoader.broadcast.ERROR";

	private static final String FILENAME = "com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME";
	private static final String MERGE_AND_DELETE = "com.sampledev.dangdutnewpallapa2019offline.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		// The name passed to IntentService labels its worker thread.
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored, and nothing is broadcast for it.
		if (intent == null)
			return;
		String filename = intent.getStringExtra(FILENAME);
		boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE, false);
		String result;
		try {
			AudioCacheMap map = AudioCacheMap.readFile(this, filename);
			// The service looks the map up in the registry when LOADED arrives.
			AudioCacheService.putCache(filename, map);
			result = LOADED;
		} catch (FileNotFoundException e) {
			result = FILE_NOT_FOUND;
		} catch (IOException e) {
			result = ERROR;
		}

		Intent bintent = new Intent(result);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(FILENAME, filename);
		// MERGE_AND_DELETE is not used here; it is only echoed to the receiver, and it defaults to
		// false.
		bintent.putExtra(MERGE_AND_DELETE, mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
	}
}
