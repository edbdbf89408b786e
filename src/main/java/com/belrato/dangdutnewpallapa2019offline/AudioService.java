/*
 * Commands arrive as start intents and become play, pause, stop, previous or next against the
 * single Playlist the service holds. A PLAY naming another playlist is parked in the pending
 * fields while that playlist's load intent is sent; the managers' static callbacks post the loaded
 * playlist to the main thread, where playlistLoaded carries out the request. Each track gets a
 * fresh MediaPlayer prepared asynchronously, and callbacks from any other player are ignored.
 * setState alone mirrors the state into the playlist, moves the service in or out of the
 * foreground and broadcasts it. A binding to AudioCacheService lets downloaded copies replace the
 * originals.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * This is a started and bound service that plays the items of a Playlist with a MediaPlayer. It
 * takes its commands as start intents and reports its state, the now-playing text, seeks, track
 * changes and errors as local broadcasts. While it plays it runs in the foreground with a
 * notification that opens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.belrato.dangdutnewpallapa2019offline.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREV = PREFIX + "audio.action.PREV";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Used both to create the channel and to build the notification, so the two always name the
	 * same channel.
	 */
	private static final String CHANNEL_ID = "audio_player";

	// The running instance, for the static calls the playlist managers make from their worker
	// threads. It is only read and written on the main thread.
	private static AudioService instance;
	/**
	 * Bound to the main looper, so the static callbacks made on worker threads touch instance and
	 * the player only on the main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Offset in ms at which the next track starts; reset to 0 once used. */
	public int startPosition;

	private boolean resumePending;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True only from onPrepared for the current player until releasePlayer; duration, position and
	 * direct seeks depend on it.
	 */
	private boolean prepared;
	private AudioItem currentItem;
	private boolean streaming;
	/**
	 * Holds a seek that arrived before preparation; onPrepared applies it when it is above 0 and
	 * then clears it.
	 */
	private int seekOnPrepared;
	/**
	 * Overwritten by each start intent that carries EXTRA_PLAYER_TYPE, kept otherwise, and echoed
	 * in every state broadcast.
	 */
	private int playerType = PlayerType.STREAM.ordinal();

	// A PLAY for a playlist the service does not hold waits here until the playlist arrives.
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private PendingIntent pendingLoadIntent;

	private LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private int notificationId;
	/**
	 * Records whether startForeground ran, so stopForeground is called only once for each
	 * foreground stretch.
	 */
	private boolean foreground;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Until this runs, and after a disconnect, cacheService is null and tracks play from
			// their original source.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationId = NotificationIds.nextId();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The result of bindService is kept, so onDestroy unbinds only a binding that was actually
		// made.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		leaveForeground();
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		cacheService = null;
		// A newer instance that has already registered is left in place.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent without an action does nothing and leaves playerType untouched.
		if (intent == null || intent.getAction() == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// Example: while playlist "X" is held, a PLAY for "Y" is parked and Y's load intent is
			// sent, whereas a PLAY for "X" or with no id plays at once.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				// Without a load intent nothing is requested, but the parked request still waits
				// for a playlist with that id to arrive.
				pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				requestPlaylist();
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			// stopSelf ends the started state; the service stays alive while clients remain bound.
			stop();
			stopSelf();
		} else if (ACTION_PREV.equals(action)) {
			previous();
		} else if (ACTION_NEXT.equals(action)) {
			next();
		}
		// START only starts the service; the binding does the rest.
		return START_NOT_STICKY;
	}

	/**
	 * Called by the playlist managers on their worker threads when a playlist was loaded.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// instance is read when the post runs, so a playlist that arrives after the service is
		// destroyed is dropped.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null) {
					service.playlistLoaded(loaded);
				}
			}
		});
	}

	/**
	 * Called by the playlist managers on their worker threads when a playlist was expanded. The
	 * playlist passed is the expanded one, and a pending play takes it as it would a loaded one.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	private void playlistLoaded(Playlist loaded) {
		// Playlists with another id, or arriving while nothing is pending, are ignored.
		if (loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
			// The index is saved first because clearPending resets it to -1.
			int index = pendingTrackIndex;
			clearPending();
			// setPlaylist runs first because play reads the playlist. If resumePending already
			// made it start a track, play keeps that track when the item is the same and replaces
			// it otherwise.
			setPlaylist(loaded);
			play(index);
		}
	}

	private void requestPlaylist() {
		if (pendingLoadIntent != null) {
			try {
				// A cancelled load intent drops the request, so a later load of that playlist
				// starts nothing.
				pendingLoadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				clearPending();
			}
		}
	}

	private void clearPending() {
		pendingPlaylistId = null;
		pendingTrackIndex = -1;
		pendingLoadIntent = null;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		if (newPlaylist == null) {
			return;
		}
		// The new playlist takes the service's state only if it contains the current item;
		// otherwise it is marked Stopped.
		newPlaylist.playbackState = currentItem != null && newPlaylist.indexOfItem(currentItem) != -1 ? state : PlaybackState.Stopped;
		// Nothing happens while a track is playing or preparing, and the flag then stays set for a
		// later playlist.
		if (resumePending && state != PlaybackState.Playing && state != PlaybackState.Preparing) {
			resumePending = false;
			play(newPlaylist.getCurrentIndex());
		}
	}

	/** When set, playback starts at the current index of the next playlist handed over. */
	public void setResumePending(boolean pending) {
		resumePending = pending;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isStreaming() {
		return player != null && streaming;
	}

	public boolean isTrackLoaded() {
		return player != null && prepared && currentItem != null;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : null;
	}

	public int getDuration() {
		// Returns -1 while no prepared track is loaded, including during preparation.
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Before preparation the seek is stored for onPrepared and no position is broadcast; with no
	 * player at all, the seek is dropped.
	 */
	public void seekTo(int position) {
		if (isTrackLoaded()) {
			player.seekTo(position);
			broadcastPosition(position);
		} else if (player != null) {
			seekOnPrepared = position;
		}
	}

	// An index of -1 means the playlist's current item. The loaded item resumes when paused and
	// keeps playing when already playing; any other item starts from the beginning.
	private void play(int index) {
		// With no usable playlist, a paused player can still be resumed.
		if (playlist == null || playlist.size() == 0) {
			if (state == PlaybackState.Paused) {
				resume();
			}
			return;
		}
		if (index < 0) {
			index = playlist.getCurrentIndex();
		}
		// Example: index 7 in a five-item playlist falls back to 0.
		if (!playlist.isValidIndex(index)) {
			index = 0;
		}
		AudioItem item = playlist.getItem(index);
		// For the same uri on a player that is not stopped, the track is not restarted and only
		// the current index moves.
		if (player != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
			playlist.setCurrentIndex(index);
			if (state == PlaybackState.Paused) {
				resume();
			}
			return;
		}
		startTrack(index);
	}

	private void startTrack(int index) {
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		playlist.setCurrentIndex(index);
		// The old player is released first, so any late callback from it fails the mp != player
		// checks.
		releasePlayer();
		currentItem = item;
		// Example: a startPosition of 30000 makes onPrepared seek to 30000 ms; it is then zeroed
		// so the following track starts at 0.
		seekOnPrepared = startPosition;
		startPosition = 0;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Sent before the data source is set, so listeners hear of the new track even if it then
		// fails.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();
		try {
			setDataSource(item);
		} catch (Exception e) {
			// fail releases the new player and broadcasts the error, so the state never reaches
			// Preparing.
			fail(e.getMessage());
			return;
		}
		// Set before prepareAsync because onPrepared only starts playback from Preparing.
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	// The downloaded copy wins over the original; assets come from the playlist's asset folder.
	private void setDataSource(AudioItem item) throws IOException {
		streaming = false;
		String uri = item.uri;
		String cachedPath = getCachedPath(uri);
		if (cachedPath != null) {
			player.setDataSource(cachedPath);
		} else if (item.isAsset()) {
			String folder = playlist.assetFolder;
			// Example: the folder "music" and the uri "a.mp3" open the asset "music/a.mp3"; with
			// no folder, the uri is the asset path.
			String path = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
			AssetFileDescriptor afd = getAssets().openFd(path);
			try {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				// Closed in finally, whether or not setDataSource succeeded.
				afd.close();
			}
		} else {
			player.setDataSource(uri);
			// Only an http or https uri counts as streaming; a local path played directly does
			// not.
			streaming = item.isRemote();
		}
	}

	private String getCachedPath(String uri) {
		if (cacheService == null || uri == null || !cacheService.isDownloaded(uri)) {
			return null;
		}
		String path = cacheService.getFilePath(uri);
		// A downloaded entry whose file is gone falls back to the original source.
		return path.length() > 0 && new File(path).exists() ? path : null;
	}

	private void pause() {
		if (player == null) {
			return;
		}
		// The Paused and Stopped states are left unchanged.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		} else if (state == PlaybackState.Preparing) {
			// onPrepared does not start a paused track.
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		if (player == null || currentItem == null) {
			return;
		}
		// An unprepared player goes back to Preparing, so onPrepared starts it when preparation
		// finishes.
		if (prepared) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Preparing);
		}
	}

	private void stop() {
		releasePlayer();
		// Clearing the item makes the next play start a new track instead of resuming the old one.
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	private void previous() {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		playlist.previous();
		// Unlike play, this always restarts the track, even when it is the current one.
		startTrack(playlist.getCurrentIndex());
	}

	private void next() {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// When the playlist reports no next track, nothing changes.
		if (playlist.next(Playlist.Trigger.MANUAL)) {
			startTrack(playlist.getCurrentIndex());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player that was replaced or released are ignored.
		if (mp != player) {
			return;
		}
		prepared = true;
		if (seekOnPrepared > 0) {
			mp.seekTo(seekOnPrepared);
		}
		seekOnPrepared = 0;
		// A track paused during preparation stays paused; resume starts it later because prepared
		// is now true.
		if (state == PlaybackState.Preparing) {
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	// A finished track advances by the playlist's repeat and shuffle modes; past the end with
	// repeat off, playback stops.
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
			stopSelf();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			// Example: a what of 1 and an extra of 0 give the reason "(1, 0)".
			fail("(" + what + ", " + extra + ")");
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	private void fail(String reason) {
		// The name is taken before currentItem is cleared: the title, else the uri, else "" when
		// there is no item.
		String name = currentItem != null ? (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri) : "";
		String message = getString(R.string.error_playing_track, name);
		if (reason != null && reason.length() > 0) {
			message = message + ": " + reason;
		}
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		// Playing enters the foreground and Paused or Stopped leave it, while Preparing keeps
		// whatever foreground status there was.
		if (newState == PlaybackState.Playing) {
			enterForeground();
		} else if (newState != PlaybackState.Preparing) {
			leaveForeground();
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private void enterForeground() {
		// Called on every entry to Playing, which also refreshes the notification's title with the
		// current track.
		startForeground(notificationId, buildNotification());
		foreground = true;
	}

	private void leaveForeground() {
		if (foreground) {
			// Passing true removes the notification together with the foreground status.
			stopForeground(true);
			foreground = false;
		}
	}

	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
		builder.setSmallIcon(android.R.drawable.ic_media_play);
		builder.setContentTitle(getNowPlayingText());
		if (playlist != null && playlist.title != null) {
			builder.setContentText(playlist.title);
		}
		builder.setOngoing(true);
		builder.setOnlyAlertOnce(true);
		builder.setCategory(NotificationCompat.CATEGORY_TRANSPORT);
		PendingIntent contentIntent = getScreenIntent();
		if (contentIntent != null) {
			builder.setContentIntent(contentIntent);
		}
		return builder.build();
	}

	// The playlist id is the class name of the screen that owns the playlist.
	private PendingIntent getScreenIntent() {
		if (playlist == null || playlist.id == null) {
			return null;
		}
		try {
			// Example: an id that names no class gives no content intent, so tapping the
			// notification opens nothing.
			Intent intent = new Intent(this, Class.forName(playlist.id));
			intent.putExtra("fromNotification", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// notificationId doubles as the request code, and FLAG_UPDATE_CURRENT replaces the
			// extras of an earlier PendingIntent with the same request code and intent.
			return PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
