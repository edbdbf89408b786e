/*
 * Keeps a map of audio items (status, progress, downloaded flag, file path) in memory and runs
 * their downloads, deletes, loads and saves by starting helper services with intents. The helpers
 * report back through local broadcasts, which four inner receivers turn into changes to the live
 * map and into this service's own local broadcasts. A static registry hands maps to other
 * components by cache-file name. currentFilename, loadingFilename and savingFilename stop the same
 * load or save from starting twice. pendingCount keeps the foreground notification up while
 * downloads run, and a save follows when the count reaches zero. onCreate must register the
 * receivers before any command arrives, and onDestroy unregisters them before it detaches the map.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Static, so maps outlive any one service instance. It is keyed by cache-file name, is created
	 * on the first putCache, and is a ConcurrentHashMap so it can be read from other threads.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Names the cache file the live map belongs to. It starts as "" so the equals checks below
	 * never see null. It is stamped into each download request so the result can be matched back
	 * to this map.
	 */
	private String currentFilename = "";
	/**
	 * Name of the load now in flight, or "" when none. While it holds a name, loadFile ignores
	 * further requests for that name. It stays null until onCreate sets it to "".
	 */
	private String loadingFilename;
	/**
	 * Name of the save now in flight, or "" when none. startSaver skips a second request for the
	 * same name, and the saver receiver accepts results only for this name.
	 */
	private String savingFilename;
	/**
	 * A load to start once the current save ends. The saver receiver checks it after SAVED,
	 * CANCELLED and ERROR.
	 */
	private String pendingLoad = "";

	/**
	 * Milliseconds since the epoch. hasChangedSinceSave compares the two fields: a change at 1500
	 * after a save confirmed at 1200 gives 1500 > 1200, so a save is due.
	 */
	private long lastSaveTime;
	private long lastChangeTime;

	/**
	 * Set on every map this service adopts, so the map's own delete results become DELETED or
	 * ERROR broadcasts from this service.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleteResult(String key, String path, boolean result) {
			if (result)
				broadcastDeleted(key, path);
			else {
				// The message is built from a string resource with the file path filled in.
				String err = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(key, err);
			}
		}
	};
	/**
	 * Starting map. It gets its status listener only in onCreate, so changes made before then do
	 * not update lastChangeTime.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);
	/**
	 * Set as the status listener of the live map. Each change stamps lastChangeTime, so the next
	 * conditional save is not skipped. It also broadcasts the status enum name and the item key
	 * locally, then passes the change on to statusListener if one is set.
	 */
	private StatusListener statusBroadcaster = new StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.ItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.sampledev.dangdutnewpallapa2019offline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.STATUS", status.name());
			intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILE", filename);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null)
				statusListener.onStatusChanged(filename, status);
		}
	};
	/**
	 * Optional extra listener that gets each status change after the broadcast, when not null.
	 */
	private StatusListener statusListener;
	/**
	 * Set in onCreate. All traffic in and out of this service goes through it, so these broadcasts
	 * stay inside the app's process.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Keys of downloads this service started or saw start. isDownloading reads it. It is set to
	 * null whenever it becomes empty, so every user checks for null first.
	 */
	private Set<String> downloadingFiles;
	private int pendingCount;

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so progress updates change only the text and the bar of the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * A null map removes the entry and a null or empty name is ignored. The saver is handed only a
	 * name, so startSaver registers the map under that name before starting it.
	 */
	public static void putCache(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (caches == null)
				caches = new ConcurrentHashMap<>();

			if (caches != null) {
				if (map != null)
					caches.put(filename, map);
				else
					caches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any putCache, or when nothing is registered under the
	 * name.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null)
			return caches.get(filename);

		return null;
	}

	/**
	 * Saves only if a status change happened after the last confirmed save. onDestroy and the end
	 * of the last pending download call it.
	 */
	private void saveCurrentCache() {
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, cache);
		}
	}

	/**
	 * Flags a name in private preferences so ensureLoaded never starts another merge-load for it.
	 * Nothing in this class clears the flag.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Skips the request if a save for the same name is already in flight. The saver receiver
	 * clears savingFilename when SAVED, CANCELLED or ERROR arrives, after which the name can be
	 * saved again. It is started as a foreground service, so on Android 8 and later the saver must
	 * call startForeground soon after it starts.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCache(filename, map);
				intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * If the registry has no map for this name, a fresh one is made current and a load is started.
	 * If the registry already has a different map, it takes over. In recursive mode the entries of
	 * the map in use are merged into the new current map, so items added before or while the load
	 * ran are kept.
	 */
	private void setCurrentCache(String filename, boolean recursiveMode) {
		AudioCacheMap existing = getCache(filename);
		if (existing == null) {
			AudioCacheMap previous = cache;
			// A new map never has callbacks, so they are attached before it is registered and
			// before the load starts.
			cache = new AudioCacheMap(deleteCallback);
			cache.statusListener = statusBroadcaster;
			if (recursiveMode)
				cache.merge(previous);
			putCache(filename, cache);
			// The loader's LOADED reply for currentFilename calls this method again with recursive
			// mode on. That second call takes whatever map is registered under the name at that
			// moment.
			loadFile(filename);
		} else {
			// A map registered by other code may lack these callbacks or still point at an older
			// service, so they are attached again here.
			existing.deleteCallback = deleteCallback;
			existing.statusListener = statusBroadcaster;
			if (recursiveMode && cache != null && existing != cache)
				existing.merge(cache);
			cache = existing;
		}

		currentFilename = filename;
	}

	/**
	 * Strictly greater, so a change in the same millisecond as the save counts as saved.
	 */
	private boolean hasChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id matches the one created in onCreate. On Android 8 and later a
			// notification on a channel that does not exist is not shown.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder.setContentTitle(getString(R.string.status_downloading));
			notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
			notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
			notificationBuilder.setTicker("");
			// Progress updates rebuild this notification often, and this keeps sound or vibration
			// to the first posting only.
			notificationBuilder.setOnlyAlertOnce(true);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Unlike saveCurrentCache, this does not check for changes. The in-flight check in startSaver
	 * still applies.
	 */
	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	/**
	 * Created on demand, because the end handlers set the set to null once it is empty.
	 */
	private void addDownloadingFile(String filename) {
		if (downloadingFiles == null)
			downloadingFiles = new ArraySet<>();
		downloadingFiles.add(filename);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A fresh binder for each bind, giving direct access to this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before the map or receivers are touched.
		CachePolicy.init(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android 8. Low importance keeps the download
		// notice silent, and secret visibility hides it on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Makes sure the live map is a real map that can be written to before the status listener
		// is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(deleteCallback);
		// Without this listener, status changes would not advance lastChangeTime, and conditional
		// saves would be skipped.
		cache.statusListener = statusBroadcaster;

		// Each receiver is registered only once. The null checks guard against onCreate running
		// again while the fields are still set.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.dangdutnewpallapa2019offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sampledev.dangdutnewpallapa2019offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sampledev.dangdutnewpallapa2019offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Reset to "" rather than null so comparisons with incoming names behave the same
				// way every time.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.dangdutnewpallapa2019offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sampledev.dangdutnewpallapa2019offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.sampledev.dangdutnewpallapa2019offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sampledev.dangdutnewpallapa2019offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.dangdutnewpallapa2019offline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.sampledev.dangdutnewpallapa2019offline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.sampledev.dangdutnewpallapa2019offline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no late result can touch the map after it is detached
		// below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The save runs before the map is detached. startSaver registers the map under
		// currentFilename, so the saver can still reach it once this service drops its reference.
		saveCurrentCache();

		if (cache != null) {
			// The map may live on in the static registry. Clearing its callbacks stops it from
			// calling back into a destroyed service.
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Assumes a non-null intent with an action. With START_NOT_STICKY the system does not
		// restart the service with a null intent after killing it.
		String action = intent.getAction();
		// START and SET_ITEM only make sure the service is running. They change nothing.
		if (action.equals("com.sampledev.dangdutnewpallapa2019offline.AudioCache.action.START")) {
		} else if (action.equals("com.sampledev.dangdutnewpallapa2019offline.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME");
			// An empty or missing name falls back to the current file. If both are empty,
			// startSaver ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra("com.sampledev.dangdutnewpallapa2019offline.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set and no change since the last confirmed save, nothing is
			// started.
			if (!onlyIfChanged || hasChangedSinceSave())
				saveCache(filename);
		} else if (action.equals("com.sampledev.dangdutnewpallapa2019offline.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			loadFile(filename);
		} else if (action.equals("com.sampledev.dangdutnewpallapa2019offline.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.sampledev.dangdutnewpallapa2019offline.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.sampledev.dangdutnewpallapa2019offline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY", false);
			// Stored with the download and sent when the DOWNLOADED result comes back with
			// autoplay set.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY_INTENT");
			download(url, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.sampledev.dangdutnewpallapa2019offline.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI");
			deleteCachedFile(url);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Used for a cache file other than the current one. The loader is started with
	 * MERGE_AND_DELETE, and the loader receiver then merges the live map into the loaded one,
	 * deletes that file and flags its name. Names flagged earlier are skipped, so each file is
	 * merged at most once. The name must not be null.
	 */
	public final void ensureLoaded(String filename) {
		if (filename.length() > 0) {
			boolean skip = false;

			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
					skip = prefs.getBoolean("notfound_" + filename, false);
			}

			if (!skip && !filename.equals(currentFilename)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME", filename);
				loadIntent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * The first time a name is set (current name empty), the new map keeps the items added so far
	 * through recursive mode. When switching between two names, the old map is registered and
	 * saved under its old name before a new map takes over. Example: current "" with three items,
	 * then setCurrentFile("x") with nothing registered for "x": a new map gets the three items and
	 * a load of "x" starts.
	 */
	public final void setCurrentFile(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename))
					return;
				if (currentFilename == null || currentFilename.length() <= 0) {
					setCurrentCache(filename, true);
					return;
				}
				putCache(currentFilename, cache);
				saveCache(currentFilename);
			}

			setCurrentCache(filename, false);
		}
	}

	/**
	 * The three setters below do nothing once onDestroy has set the map to null.
	 */
	public final void setItemStatus(String filename, CacheItem.ItemStatus status) {
		if (cache != null)
			cache.setStatus(filename, status);
	}

	public final void setItemProgress(String filename, int progress) {
		if (cache != null)
			cache.setProgress(filename, progress);
	}

	public final void setItemCached(String filename, boolean isCached) {
		if (cache != null)
			cache.setDownloaded(filename, isCached);
	}

	/**
	 * A plain request: no overwrite, no autoplay and no PendingIntent.
	 */
	public final boolean requestDownload(String filename) {
		return download(filename, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * updates the status and the pending count in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String filename) {
		if (cache != null && filename != null && filename.length() > 0) {
			CacheItem.ItemStatus curStatus = cache.getStatus(filename);
			if (curStatus == CacheItem.ItemStatus.QUEUED || curStatus == CacheItem.ItemStatus.DOWNLOADING) {
				Intent intent = new Intent("com.sampledev.dangdutnewpallapa2019offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI", filename);
				intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false without a map, without network, or when the item is not marked as downloaded.
	 * It returns true when an async delete starts, when the file is already missing (the entry is
	 * reset to READY right away), and also when the stored path is empty. The async result changes
	 * the entry only when the delete succeeds.
	 */
	public final boolean deleteCachedFile(String filename) {
		if (cache != null && filename != null && filename.length() > 0) {
			if (NetworkChecker.isAvailable()) {
				if (cache.isDownloaded(filename)) {
					final String path = cache.getPath(filename);
					if (path != null && path.length() > 0) {
						if (new File(path).exists()) {
							DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileListener() {
								@Override
								public void onFinished(boolean result) {
									if (result) {
										cache.setDownloaded(filename, false);
										cache.setStatus(filename, CacheItem.ItemStatus.READY);
										broadcastDeleted(filename, path);
									} else {
										String msg = getString(R.string.unable_to_delete_file, path);
										broadcastErrorMessage(filename, msg);
									}
								}
							});
							deleteTask.execute(new String[]{path});
							return true;
						} else {
							cache.setDownloaded(filename, false);
							cache.setStatus(filename, CacheItem.ItemStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Falls back to CacheItem.empty() when there is no map, so callers never get null from this
	 * branch.
	 */
	public final CacheItem getItem(String filename) {
		if (cache != null)
			return cache.getItem(filename);
		return CacheItem.empty();
	}

	public final boolean hasItem(String filename) {
		if (cache != null)
			return cache.contains(filename);
		return false;
	}

	public final boolean isDownloaded(String filename) {
		if (cache != null)
			return cache.isDownloaded(filename);
		return false;
	}

	/**
	 * Returns "" when there is no map.
	 */
	public final String getFilePath(String filename) {
		if (cache != null)
			return cache.getPath(filename);
		return "";
	}

	/**
	 * While loadingFilename holds this name, further loads of it are ignored. The loader receiver
	 * clears loadingFilename on CANCELLED, FILE_NOT_FOUND, ERROR, or LOADED for the current file.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);

				// A request for the queued pending load clears it, so the saver receiver does not
				// start it again.
				if (filename.equals(pendingLoad))
					pendingLoad = "";
			}
		}
	}

	/**
	 * Returns true with no new request if the URL is already being downloaded. It returns false
	 * without a map, with an empty URL, or without network. With overwrite off and a cached file
	 * that still exists, it marks the item READY, broadcasts ALREADY_IN_CACHE and returns true
	 * without downloading. If the file is flagged as downloaded but missing, it is fetched again.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isDownloading(url))
			return true;

		if (cache == null || url == null || url.length() <= 0)
			return false;
		if (!overwrite && cache.isDownloaded(url)) {
			String path = cache.getPath(url);
			File file = new File(path);
			if (file.exists()) {
				cache.setStatus(url, CacheItem.ItemStatus.READY);
				Intent intent = new Intent();
				intent.setAction("com.sampledev.dangdutnewpallapa2019offline.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI", url);
				intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(intent);
				return true;
			}
		}
		if (!NetworkChecker.isAvailable())
			return false;
		// Each download enters the foreground with the same notification id. Repeated calls only
		// replace the notification, while pendingCount records how many are outstanding.
		Notification notification = getNotificationBuilder().setContentText("").build();
		pendingCount++;
		startForeground(R.id.audio_download_notification, notification);
		cache.setStatus(url, CacheItem.ItemStatus.QUEUED);
		// The target directory is created before the file name and path are stored, so the
		// downloader writes into a directory that exists.
		File dir = new File(cache.getDirectory());
		dir.mkdirs();
		String filename = cache.createFilename(url);
		cache.setFilename(url, filename);
		String path = cache.getPath(url);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI", url);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.TO_PATH", path);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY", autoplay);
		// Tags the request with the current cache file. When the result comes back, the receiver
		// can tell results for this map from results for a map since switched away from.
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY_INTENT", autoplayIntent);
		// The downloader always gets false here. The overwrite argument only decides whether the
		// cached-copy shortcut above is taken.
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.OVERWRITE", false);
		ArrayList<String> list = new ArrayList<>();
		// Responses of type text/html are listed as unacceptable, alongside the audio Accept
		// header.
		list.add("text/html");
		intent.putStringArrayListExtra("com.sampledev.dangdutnewpallapa2019offline.extra.UNACCEPTABLE_MIME_TYPES", list);
		startService(intent);

		// Added last, so a request that fails the checks above is never counted as in flight.
		addDownloadingFile(url);

		return true;
	}

	/**
	 * Like the broadcasts below, this goes through LocalBroadcastManager and reaches only
	 * receivers in this process.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dangdutnewpallapa2019offline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dangdutnewpallapa2019offline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI", fromUri);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dangdutnewpallapa2019offline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dangdutnewpallapa2019offline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no message extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dangdutnewpallapa2019offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.dangdutnewpallapa2019offline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	final boolean isDownloading(String key) {
		return (downloadingFiles != null && key != null && downloadingFiles.contains(key));
	}

	/**
	 * isForSelf is true when the download was started under the current cache file. Otherwise an
	 * event is handled only if the live map already has the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String sourceAudioFilename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUDIO_CACHE_FILENAME");
			boolean isForSelf = sourceAudioFilename != null && sourceAudioFilename.equals(currentFilename);

			if ("com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (isForSelf || cache.contains(filename)) {
						String tempfile = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.TO_PATH");
						cache.setStatus(filename, CacheItem.ItemStatus.DOWNLOADING);

						// Downloads this service did not start are added here too, so their end
						// events will decrement pendingCount even though download() never counted
						// them. The clamp below absorbs this: count 0, then DOWNLOADING and
						// DOWNLOADED for such a key gives -1, clamped to 0, followed by a save and
						// stopForeground.
						addDownloadingFile(filename);

						Intent bintent = new Intent();
						bintent.setAction("com.sampledev.dangdutnewpallapa2019offline.AudioCache.broadcast.DOWNLOADING");
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI", filename);
						bintent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.TO_PATH", tempfile);
						broadcastManager.sendBroadcast(bintent);
					}
				}
			}

			if ("com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (isForSelf || cache.contains(filename)) {
						String path = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.TO_PATH");
						cache.setDownloaded(filename, true);
						cache.setStatus(filename, CacheItem.ItemStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									// A cancelled PendingIntent is ignored, and only the autoplay
									// is lost.
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// Computed before the key is removed, because isDownloading reads the same
						// set.
						boolean inPending = isForSelf || isDownloading(filename);
						if (downloadingFiles != null) {
							downloadingFiles.remove(filename);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}

						broadcastDownloaded(filename, path);

						if (inPending) {
							pendingCount--;
							// pendingCount goes up once in each download call that gets past the
							// checks. The foreground notification is removed and the
							// cache saved only when it reaches zero. The clamp keeps it from going
							// negative when more end events arrive than calls were counted.
							if (pendingCount <= 0) {
								pendingCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}

					// the download belongs to another cache file: let the updater record it there
					if (!isForSelf) {
						// Runs only when the cache name, key and path are all non-empty. All
						// extras of the original broadcast are copied, including AUTOPLAY. When
						// the live map also holds the key, both this branch and the one above run.
						String path = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.TO_PATH");
						if (sourceAudioFilename != null && !sourceAudioFilename.isEmpty() && filename != null && !filename.isEmpty() && path != null && !path.isEmpty()) {
							Intent serviceIntent = new Intent("com.sampledev.dangdutnewpallapa2019offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								serviceIntent.putExtras(intent.getExtras());
							serviceIntent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUDIO_CACHE_FILENAME", sourceAudioFilename);
							serviceIntent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.KEY", filename);
							serviceIntent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
			}

			if ("com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (isForSelf || cache.contains(filename)) {
						long progress = intent.getLongExtra("com.sampledev.dangdutnewpallapa2019offline.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("com.sampledev.dangdutnewpallapa2019offline.extra.TOTAL_BYTES", 0);

						String path = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.TO_PATH");
						String shortName = "";
						if (path != null) {
							// Keeps only the last path part, e.g. "/dir/song.mp3" gives
							// "song.mp3". A backslash is tried if there is no slash, and a path
							// with neither is shown whole.
							int slash = path.lastIndexOf('/');
							if (slash < 0)
								slash = path.lastIndexOf('\\');
							shortName = path;
							if (slash >= 0)
								shortName = path.substring(slash + 1);
						}

						// When the total is unknown, both values default to 0, and setProgress(0,
						// 0, false) shows no bar.
						Notification notification = getNotificationBuilder().setContentText(shortName).setProgress((int) max, (int) progress, false).build();
						// Reusing the startForeground id updates the foreground notification in
						// place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (isForSelf || cache.contains(filename)) {
						// No separate cancel broadcast goes out here. The status change is
						// broadcast by statusBroadcaster.
						cache.setStatus(filename, CacheItem.ItemStatus.CANCELLED);

						if (isForSelf || isDownloading(filename)) {
							if (downloadingFiles != null) {
								downloadingFiles.remove(filename);
								if (downloadingFiles.isEmpty()) {
									downloadingFiles = null;
								}
							}

							pendingCount--;
							if (pendingCount <= 0) {
								pendingCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("com.sampledev.dangdutnewpallapa2019offline.FileDownloader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (isForSelf || cache.contains(filename)) {
						cache.setStatus(filename, CacheItem.ItemStatus.ERROR);
						String message = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.ERROR_MESSAGE");
						// A message from the downloader is passed on with the key. Without one,
						// the generic ERROR with an empty file goes out.
						if (message != null && message.length() > 0) {
							Intent bintent = new Intent();
							bintent.setAction("com.sampledev.dangdutnewpallapa2019offline.AudioCache.broadcast.ERROR");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							bintent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.ERROR_MESSAGE", message);
							bintent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILE", filename);
							broadcastManager.sendBroadcast(bintent);
						} else {
							broadcastError();
						}

						if (isForSelf || isDownloading(filename)) {
							if (downloadingFiles != null) {
								downloadingFiles.remove(filename);
								if (downloadingFiles.isEmpty()) {
									downloadingFiles = null;
								}
							}

							pendingCount--;
							if (pendingCount <= 0) {
								pendingCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Results for any name other than savingFilename are dropped, so a reply to an older save
	 * cannot clear a newer one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sampledev.dangdutnewpallapa2019offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only a confirmed save advances lastSaveTime, which is what makes
					// hasChangedSinceSave false again.
					lastSaveTime = System.currentTimeMillis();

					Intent bintent = new Intent();
					bintent.setAction("com.sampledev.dangdutnewpallapa2019offline.AudioCache.broadcast.SAVED");
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					bintent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(bintent);

					savingFilename = "";
					// Each of the three outcomes ends the save, then starts the load that was
					// waiting for it.
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}

			if ("com.sampledev.dangdutnewpallapa2019offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);

					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}

			if ("com.sampledev.dangdutnewpallapa2019offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();

					savingFilename = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						loadFile(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Reacts to the loader started by loadFile (plain load) and by ensureLoaded
	 * (MERGE_AND_DELETE).
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sampledev.dangdutnewpallapa2019offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.dangdutnewpallapa2019offline.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// merge the current cache into the loaded one, then drop the loaded file
						AudioCacheMap existing = getCache(filename);
						// The merge is skipped for the current file itself, or when nothing is
						// registered under the loaded name.
						if (filename == null || filename.length() <= 0 || filename.equals(currentFilename) || existing == null)
							return;

						existing.deleteCallback = deleteCallback;
						existing.statusListener = statusBroadcaster;
						if (existing != cache && cache != null)
							existing.merge(cache);

						// Example: current "b", ensureLoaded("a"). The map loaded for "a" takes in
						// the entries of "b" and becomes the live map under "b". The file "a" is
						// deleted and flagged, and "a" is removed from the registry.
						cache = existing;
						putCache(currentFilename, cache);

						File f = getFileStreamPath(filename);
						final String path = f.getAbsolutePath();
						if (f.exists()) {
							DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileListener() {
								@Override
								public void onFinished(boolean result) {
								}
							});
							deleteTask.execute(new String[]{path});
						}

						markNotFound(AudioCacheService.this, filename);
						if (filename != null && filename.length() > 0 && caches != null)
							caches.remove(filename);
						// Marks the merged map as changed, so the next conditional save writes it
						// under the current name.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					} else {
						// A plain load finishing for a file no longer current is ignored.
						if (filename.equals(currentFilename)) {
							setCurrentCache(filename, true);

							if (filename.equals(pendingLoad))
								pendingLoad = "";

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}

			if ("com.sampledev.dangdutnewpallapa2019offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}

			if ("com.sampledev.dangdutnewpallapa2019offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.dangdutnewpallapa2019offline.extra.MERGE_AND_DELETE", false);
				// A merge-load whose file is missing is flagged, so ensureLoaded does not try it
				// again. No error is broadcast.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}

			if ("com.sampledev.dangdutnewpallapa2019offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.sampledev.dangdutnewpallapa2019offline.extra.MERGE_AND_DELETE", false);
				// Errors from merge-loads are ignored. Plain-load errors count only for the load
				// in flight.
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles the updater started for downloads that belong to another cache file. Each result
	 * ends pending work only if the key is still in downloadingFiles. Otherwise it just
	 * broadcasts, or does nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sampledev.dangdutnewpallapa2019offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.KEY");
				if (filename != null && filename.length() > 0) {
					String path = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.PATH");
					// The copied downloader extras carry AUTOPLAY and its PendingIntent through
					// the updater to here.
					boolean autoplay = intent.getBooleanExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isDownloading(filename)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(filename);
							if (downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						// Broadcasts DOWNLOADED on both branches. Only a key that is still
						// downloading also ends pending work.
						broadcastDownloaded(filename, path);
						pendingCount--;
						if (pendingCount <= 0) {
							pendingCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(filename, path);
					}
				}
				return;
			}

			if ("com.sampledev.dangdutnewpallapa2019offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.KEY");
				if (filename != null && filename.length() > 0) {
					if (isDownloading(filename)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(filename);
							if (downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						pendingCount--;
						if (pendingCount <= 0) {
							pendingCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.sampledev.dangdutnewpallapa2019offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.sampledev.dangdutnewpallapa2019offline.extra.KEY");
				if (filename != null && filename.length() > 0) {
					if (isDownloading(filename)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(filename);
							if (downloadingFiles.isEmpty())
								downloadingFiles = null;
						}
						pendingCount--;
						if (pendingCount <= 0) {
							pendingCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
