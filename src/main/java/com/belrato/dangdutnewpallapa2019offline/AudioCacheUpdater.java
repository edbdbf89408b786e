/*
 * Handles one SET_DOWNLOADED request at a time on the IntentService worker thread. It checks the
 * action and extras, finds or loads the named map, records the copy's bare name, the downloaded
 * flag and the DOWNLOADED status for KEY, and writes the map back under the shared file lock. The
 * outcome is broadcast with the request's extras attached.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the registry's map of that name, or else the file itself,
 * gets the entry marked downloaded and is written back. SAVED or ERROR echo all the request's
 * extras, the autoplay ones included. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String SET_DOWNLOADED = "com.sampledev.dangdutnewpallapa2019offline.AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final String SAVED = "com.sampledev.dangdutnewpallapa2019offline.AudioCacheUpdater.broadcast.SAVED";
	private static final String ERROR = "com.sampledev.dangdutnewpallapa2019offline.AudioCacheUpdater.broadcast.ERROR";

	private static final String AUDIO_CACHE_FILENAME = "com.sampledev.dangdutnewpallapa2019offline.extra.AUDIO_CACHE_FILENAME";
	private static final String KEY = "com.sampledev.dangdutnewpallapa2019offline.extra.KEY";
	private static final String PATH = "com.sampledev.dangdutnewpallapa2019offline.extra.PATH";

	private final int notificationId = NotificationIds.nextId();

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it has to go foreground for every start.
		startForeground(notificationId, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(KEY);
		String path = intent.getStringExtra(PATH);
		String result = ERROR;
		// Any other action, or a missing or empty filename, key or path, skips all work and
		// broadcasts ERROR.
		if (SET_DOWNLOADED.equals(intent.getAction()) && filename != null && filename.length() > 0
				&& key != null && key.length() > 0 && path != null && path.length() > 0) {
			try {
				// A map held in the registry is changed in place, so its in-memory entries and the
				// file agree afterwards.
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					// Only a missing file starts an empty map; any other read error falls through
					// to the outer catch and gives ERROR.
					try {
						map = AudioCacheMap.readFile(this, filename);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				// The map keeps bare names in its directory.
				map.setFilename(key, new File(path).getName());
				// This comes after setFilename because setFilename clears the flag when the name
				// changes. It also deletes a differently named old copy, reporting that to the
				// registry map's DeleteCallback when one is set.
				map.setDownloaded(key, true);
				// A map read from file has no StatusListener, so only a registry map can notify
				// anyone here.
				map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
				map.writeFile(this, filename);
				result = SAVED;
			} catch (IOException e) {
				result = ERROR;
			}
		}

		Intent bintent = new Intent(result);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null)
			bintent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
	}
}
