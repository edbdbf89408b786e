/*
 * Stores one registered cache map per request. The map is fetched from AudioCacheService's
 * registry by FILENAME and written through AudioCacheMap.writeFile, which holds the shared file
 * lock. Each start first puts the service in the foreground; IntentService then queues the intent
 * for its single worker thread and stops the service once the queue is empty.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app's internal files, on its
 * worker thread, and reports SAVED or ERROR with FILENAME. It is started as a foreground service
 * and shows a quiet notification on the service's "audio_cache" channel while it runs.
 */
public class AudioCacheSaver extends IntentService {

	private static final String SAVED = "com.sampledev.dangdutnewpallapa2019offline.AudioCacheSaver.broadcast.SAVED";
	private static final String ERROR = "com.sampledev.dangdutnewpallapa2019offline.AudioCacheSaver.broadcast.ERROR";

	private static final String FILENAME = "com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME";

	/**
	 * One id per service instance, used for every startForeground call that instance makes.
	 */
	private final int notificationId = NotificationIds.nextId();

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/**
	 * Shared with AudioCacheUpdater, which shows the same notification while it works.
	 */
	static Notification createNotification(Context context) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "audio_cache");
		builder.setSmallIcon(android.R.drawable.stat_notify_sync);
		builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
		// Only the first post can make a sound or vibrate; later starts update the notification
		// silently.
		builder.setOnlyAlertOnce(true);
		builder.setOngoing(true);
		builder.setShowWhen(false);
		return builder.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started with startForegroundService, so it has to go foreground for every start.
		startForeground(notificationId, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(FILENAME);
		// With no registered map the result is ERROR, and the file is not touched.
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = ERROR;
		if (map != null) {
			try {
				map.writeFile(this, filename);
				result = SAVED;
			} catch (IOException e) {
				result = ERROR;
			}
		}

		// The broadcast carries only FILENAME, so a receiver matches results by file name.
		Intent bintent = new Intent(result);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
	}
}
