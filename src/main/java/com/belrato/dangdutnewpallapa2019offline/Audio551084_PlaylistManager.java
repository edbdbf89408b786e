/*
 * Handles LOAD, EXPAND and SAVE requests one at a time, in arrival order, on the worker thread.
 * CANCEL acts at once from onStartCommand. A successful LOAD puts the file's playlist in the
 * static currentPlaylist, and EXPAND builds a larger playlist from it plus four string-array
 * resources, then replaces it. SAVE writes whatever currentPlaylist holds, so EXPAND and SAVE
 * depend on an earlier load or setCurrentPlaylist. The loader and expander fields are shared with
 * the main thread so that cancellation and onDestroy can stop work in progress.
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

/**
 * IntentService that loads, expands and saves the single current playlist on its worker thread.
 * Results go out as local broadcasts. Each state is also written to shared preferences so other
 * components can poll it through getStatus.
 */
public class Audio551084_PlaylistManager extends IntentService {

    public Audio551084_PlaylistManager() {
        super(Audio551084_PlaylistManager.class.getSimpleName());
    }

    /**
     * Incoming actions; each begins with the getActionPrefix value.
     */
    private final static String LOAD = "com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.action.LOAD";
    private final static String EXPAND = "com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.action.EXPAND";
    private final static String SAVE = "com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.action.SAVE";
    private final static String CANCEL = "com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.action.CANCEL";

    /**
     * Outgoing local broadcast actions; each one is sent with CATEGORY_DEFAULT.
     */
    private final static String PLAYLIST_LOADED = "com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String PLAYLIST_NOT_LOADED = "com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String PLAYLIST_EXPANDED = "com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private final static String PLAYLIST_SAVED = "com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private final static String ERROR = "com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on incoming intents and on outgoing broadcasts. Unlike the action
     * names, they do not start with the action prefix.
     */
    private final static String FILENAME_EXTRA = "com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.FILENAME";
    private final static String FILES_RES_ID_EXTRA = "com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.FILES_RES_ID";
    private final static String TITLES_RES_ID_EXTRA = "com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.TITLES_RES_ID";
    private final static String DESCRIPTIONS_RES_ID_EXTRA = "com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String TRACK_TYPES_RES_ID_EXTRA = "com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String PLAYLIST_ID_EXTRA = "com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns the staleness check off. A LOAD intent without this extra allows
     * one day (86400000 ms).
     */
    private final static String MAX_AGE_MILLISECS = "com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String SAVE_AFTER_EXPANDING = "com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private final static String STATUS = "com.exampledev.dangdutnewpallapa2019offline.PlaylistManager.extra.STATUS";
    /**
     * Preferences file and key holding the persisted status name, which getStatus reads.
     */
    private final static String PLAYLIST_STATUS_PREF = "com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager";
    private final static String PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Status as last set on this instance, copied into broadcasts; the persisted copy outlives the
     * service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and not cleared on this instance, so any later LOAD or EXPAND it
     * handles reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it persists across service instances and callers can reach it. A successful LOAD
     * or EXPAND sets it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() { return "com.exampledev.dangdutnewpallapa2019offline.Audio551084.PlaylistManager."; }

    /**
     * Max age 0 makes loadPlaylist accept the stored playlist however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(LOAD, null, context, Audio551084_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Returns UNKNOWN when the key is absent. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_STATUS_PREF,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these helpers reads preferences afresh, so it reflects the last committed setStatus
     * of any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not touched; otherwise a pending or running load is marked
        // cancelled. A pending or running expansion is cancelled in both cases.
        if (status == PlaylistStatus.SAVING) {
        }
        else {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so CANCEL reaches the loader and expander while the worker is
        // still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            long maxAgeMillis;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;

            if (LOAD.equals(action)) {
                // Stored before work begins, so getStatus reports LOADING while the file is read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(FILENAME_EXTRA);
                maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // created.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after the load because a cancel can arrive during it. A cancelled load
                // leaves the status at LOADING, so it is overwritten here with CANCELLED_LOADING.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist == null) {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(STATUS, status.name());
                    i.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(i);
                }
                else {
                    broadcastPlaylistLoaded(playlist, filename);
                }
            }
            else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // EXPAND works only on the playlist already held; with none, it fails with
                // ERROR_EXPANDING and no id.
                Playlist playlistToExpand = Audio551084_PlaylistManager.currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so the error broadcasts below name the source
                // playlist.
                String playlistId = playlistToExpand.id;
                // Each id must name a string-array resource. 0, the default for a missing extra,
                // is not a valid id, and getStringArray throws Resources.NotFoundException for it.
                filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                filename = intent.getStringExtra(FILENAME_EXTRA);
                // An empty filename turns saving off. A null filename still lets the flag through,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename) ? false
                        : intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                if (!cancelled) {
                    if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Storing the expander in the field before addTracks lets a CANCEL
                            // from the main thread reach it while tracks are added. It keeps the
                            // source id and title and copies the remaining metadata below.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = playlistToExpand.author;
                                expander.artworkPath = playlistToExpand.artworkPath;
                                expander.description = playlistToExpand.description;
                                expander.link = playlistToExpand.link;
                                expander.assetFolder = playlistToExpand.assetFolder;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                }
                // A cancel during expansion is reported even when a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist is replaced
                    // with it just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio551084_PlaylistManager.currentPlaylist = expandedPlaylist;
                        i.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, after
                    // the EXPANDED broadcast has gone out.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes the static playlist, not anything carried in the intent; a null
                // playlist or filename ends in ERROR_SAVING.
                Playlist playlist = Audio551084_PlaylistManager.currentPlaylist;
                filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            }
            else if (CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Returns null for a cancelled, failed, stale, missing or unreadable file. The status records
     * which, except after a cancel, which leaves it as it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // The new loader replaces the field so that CANCEL and onDestroy act on this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long started = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns without changing the status; onHandleIntent then
                // records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                // Age of the stored playlist, measured from before loading began
                long currentAgeMillis = started - loader.timestamp;
                // A negative age means the stored timestamp is after the start, and it also counts
                // as stale. With the one-day limit, a file stored two days earlier is 172800000 ms
                // old and so STALE.
                if (maxAgeMillis > 0 && (currentAgeMillis < 0
                        || (currentAgeMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                // FRESH is recorded and AudioService is told before currentPlaylist changes, which
                // happens in broadcastPlaylistLoaded.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Set again here because a save started from EXPAND arrives with the status at
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a loader wrapping this playlist. While the status is SAVING,
            // onDestroy leaves it alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(i);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast is sent, so a receiver calling getCurrentPlaylist
            // finds this playlist.
            Audio551084_PlaylistManager.currentPlaylist = playlist;
            i.putExtra(FILENAME_EXTRA, filename);
            i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so getStatus sees the new value as soon as this returns.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREF, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status set just before, so each caller records its error status first.
        i.putExtra(STATUS, status.name());
        if (filename != null) {
            i.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            i.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
