/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. Each step records a PlaylistStatus in a volatile field and also
 * writes it to private SharedPreferences, so the static query helpers can read progress from
 * outside the service. A successful load or expand replaces the static current playlist, and later
 * expand and save requests work on that playlist, so a load has to come first. Cancel intents are
 * handled in onStartCommand on the main thread: it sets a flag and cancels the active loader or
 * expander, and the worker thread checks these after its blocking work.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio551093_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, so it is volatile to let the cancel path see the current
     * instance.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a cancel intent and never reset in this class, so every load or expand handled
     * afterwards by this instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * SharedPreferences file that holds the last status under STATUS_KEY; setStatus writes it and
     * getStatus reads it.
     */
    private static final String PLAYLIST_STATUS_PREF = "com.belrato.dangdutnewpallapa2019offline.Audio551093.PlaylistManager";
    private static final String PLAYLIST_ACTION_PREFIX = "com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.sampleapps.dangdutnewpallapa2019offline.PlaylistManager.";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Request actions that onHandleIntent dispatches on; each is the action prefix plus a suffix.
     */
    private static final String ACTION_LOAD = PLAYLIST_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = PLAYLIST_ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PLAYLIST_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_ACTION_PREFIX + "action.SAVE";
    /**
     * Outcome broadcasts, each sent with CATEGORY_DEFAULT through the local broadcast manager.
     */
    private static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED_ACTION = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = PLAYLIST_ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Extra keys: STATUS carries a PlaylistStatus name, MAX_AGE_MILLISECS a long, and the RES_ID
     * keys int ids of string array resources.
     */
    private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it outlives a single service instance; set after each successful load or expand
     * and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Needs a non-null playlist and a non-empty filename. Success returns early after the SAVED
     * broadcast; bad arguments or an IOException fall through to ERROR_SAVING plus an error
     * broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel can reach it; onDestroy deliberately skips
            // cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException ioe) {
                // Not fatal - a failed save is reported as an error broadcast
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Sends whatever the status field holds at the time of the call, so each caller runs setStatus
     * first. A null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS, status.name());
        if (null != filename) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (null != playlistId) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    /**
     * Returns null for a missing file, a failure, a cancel or a stale file, and the status set
     * here tells these cases apart. If maxAgeMillisecs is zero or negative, any age is accepted.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that fails without throwing sets ERROR_LOADING, and the NOT_LOADED
                // broadcast then carries that value.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with max 86400000 and a timestamp 90000000 ms before now, the age
                    // exceeds the limit and the result is STALE with null. A timestamp in the
                    // future gives a negative age, which is also stale when a limit is set.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch comes before IOException because FileNotFoundException is a subclass
                // of it and would otherwise be caught as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Assigned in onCreate, which the framework runs before any start command, so every broadcast
     * below can rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status; setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audio551093_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio551093_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // With no extra, the limit is 86400000 ms (24 hours); createLoadIntent passes 0,
                // which turns the age check off.
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation from the flag, the loader or an expander left over from an
                    // earlier expand overrides the result, so even a loaded playlist is discarded
                    // and reported as CANCELLED_LOADING.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_ACTION);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is set before the broadcast, so receivers
                                // can read it straight away through getCurrentPlaylist.
                                setCurrentPlaylist(playlist);
                                broadcast.putExtra(FILENAME, filename);
                                broadcast.putExtra(PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // At this point the status is NOT_FOUND, STALE or ERROR_LOADING, as
                            // set by loadPlaylist.
                            broadcast.putExtra(STATUS, status.name());
                            broadcast.putExtra(FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // Each id falls back to 0 when its extra is absent; all four must name string
                    // array resources, and the arrays are used as parallel track data.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // An empty filename disables saving. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before use so a cancel arriving during addTracks
                            // can reach it.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Playlist-level metadata is copied from the current playlist,
                                // while tracks come only from the resource arrays.
                                playlistExpander.title = playlistToExpand.title;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.artworkPath = playlistToExpand.artworkPath;
                                playlistExpander.assetFolder = playlistToExpand.assetFolder;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build returns, so a cancel during expansion discards any
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; then the current playlist is replaced and
                        // the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // There isn't a current playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, and reports ERROR_SAVING when there is no
                // current playlist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = Audio551093_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlistToSave, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled by onStartCommand()
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops a pending or running loader unless a save is under way, so teardown does not cut a
        // save short; an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel takes effect while
        // the worker may be blocked; the queued cancel intent then reaches onHandleIntent and does
        // nothing there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) { // Gets called before onHandleIntent() so that running thread can be cancelled
            cancelled = true;
            // Signal the loader to stop
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id asks the service to stop, which leads to onDestroy and
            // its own cancellation pass.
            stopSelf();
        }
        // The super call is what queues the intent for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * A max age of 0 accepts the saved playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio551093_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Reads the persisted status, so it reflects the last setStatus even from outside the service,
     * and returns UNKNOWN when none was ever written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * The field is updated first, then commit() writes synchronously, so the status is on disk for
     * getStatus by the time this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREF, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Request and broadcast actions share this prefix; extra keys use a different one.
     */
    public static String getActionPrefix() {
        return PLAYLIST_ACTION_PREFIX;
    }

    /**
     * Called from the worker thread without synchronization.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
