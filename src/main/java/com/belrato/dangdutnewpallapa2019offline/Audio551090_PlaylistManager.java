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
 * Loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 * The current status is kept in the shared preferences.
 */
public class Audio551090_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate, so it is only valid once the service exists. Every broadcast from this
     * service goes through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     * setStatus keeps it equal to the stored preference.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread while onHandleIntent may be running on the worker
     * thread. Nothing shown resets it to false, so once cancelled this instance stays cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The same field serves both loading and saving, and onStartCommand and onDestroy cancel
     * whatever loader is held here.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Held in a field so that onStartCommand and onDestroy can cancel a running expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    //----------------------------------------------------------
    /* Static data: start */

    /**
     * The currently loaded (or expanded) playlist.
     */
    private static Playlist currentPlaylist = null;

    /* Static data: end */

    public Audio551090_PlaylistManager()
    {
        // Names the single worker thread on which onHandleIntent handles queued intents one at a
        // time.
        super("Audio551090_PlaylistManager");
    }

    /**
     * Returns the prefix or root for all actions
     * (or supported intent actions) for this
     * IntentService.
     *
     * @return the prefix or root fo all actions
     *         supported by this service
     */
    public static String getActionPrefix()
    {
        // Every action and broadcast name is this prefix plus a suffix, so senders and receivers
        // must build names from it rather than from the class's package.
        return "com.belrato.dangdutnewpallapa2019offline." +
            "Audio551090.PlaylistManager.";
    }

    /**
     * Returns the load playlist intent for loading
     * a playlist with the specified filename.
     *
     * @param context a context within the current
     *                application
     *
     * @param filename name of the playlist file
     *
     * @return the intent for loading a playlist
     *         from the specified filename
     */
    static Intent createLoadIntent(
        Context context,
        String filename)
    {
        Intent intent = new Intent(
            getActionPrefix() + "action.LOAD",
            null,
            context,
            Audio551090_PlaylistManager.class);

        intent.putExtra(
            "com.belrato.dangdutnewpallapa2019offline." +
                "PlaylistManager.extra.FILENAME",
            filename);

        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent would apply its one-day default.
        intent.putExtra(
            "com.belrato.dangdutnewpallapa2019offline." +
                "PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);

        return intent;
    }

    /**
     * Loads the playlist from the specified file.
     *
     * @param fileName name of the playlist file
     *
     * @param maxAgeMillis if positive, a playlist whose age is
     *        negative or greater than this value is stale and
     *        is not returned
     *
     * @return the loaded playlist or null if it was not loaded
     */
    private Playlist loadPlaylist(
        final String fileName,
        long maxAgeMillis)
    {
        /* Initialize variables: start */

        Playlist playlist = null;
        PlaylistStatus errorStatus;
        long currentLoadTimeMillis, currentAgeMillis;

        /* Initialize variables: end */

        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return playlist;

        /* Load the playlist: start */

        try
        {
            // The clock is read before the file, so the age is measured from the start of the
            // load.
            currentLoadTimeMillis =
                    System.currentTimeMillis();
            loader.load(this, fileName);

            /* Nothing more to do if the loader was cancelled or failed */
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;

            // This is negative when the stored timestamp lies after the load time.
            currentAgeMillis = currentLoadTimeMillis -
                loader.timestamp;

            // Staleness applies only to a positive max age. With the one-day default of 86,400,000
            // ms, a playlist written 90,000,000 ms earlier is stale, and so is one whose timestamp
            // is in the future.
            if (maxAgeMillis > 0 && (
                currentAgeMillis < 0 ||
                currentAgeMillis > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);

                return null;
            }

            playlist = loader.createPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // The status is already FRESH when AudioService hears of the playlist, so a getStatus
            // call from there reports it loaded.
            AudioService.onPlaylistLoaded(playlist);

            return playlist;
        }
        catch(FileNotFoundException fnf)
        {
            // A missing file is reported as NOT_FOUND rather than as a load error. This catch must
            // stay before the IOException one, since FileNotFoundException is its subclass.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException e)
        {
            e.printStackTrace();

            errorStatus = PlaylistStatus.ERROR_LOADING;
        }

        // Only reached through one of the catches, so errorStatus is always assigned here.
        setStatus(errorStatus);

        /* Load the playlist: end */

        return playlist;
    }

    /**
     * Returns the playlist status stored in the shared
     * preferences.
     *
     * @param con the context wrapper from which preferences will
     *            be retrieved
     *
     * @return the playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper con)
    {
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;

        // Must match the name used in setStatus, or the status written there is never read here.
        final String PREFNAME =
            "com.belrato.dangdutnewpallapa2019offline." +
                "Audio551090.PlaylistManager";
        SharedPreferences sp = con.getSharedPreferences(
                PREFNAME,
                Context.MODE_PRIVATE);

        // With no stored value the status is UNKNOWN. A stored name that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus.
                    valueOf(sp.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Returns the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist is currently being expanded
     * or false if not.
     *
     * @param con the context wrapper from which preferences will
     *            be retrieved
     *
     * @return the expanding status of this manager
     */
    static boolean isExpanding(ContextWrapper con)
    {
        // Reads the stored status, so it also answers for other components and after this service
        // has stopped.
        return getStatus(con) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being loaded
     * or expanded or false if not.
     *
     * @param con the context wrapper from which preferences will
     *            be retrieved
     *
     * @return the loading status
     */
    static boolean isLoadingOrExpanding(ContextWrapper con)
    {
        PlaylistStatus status =
            getStatus(con);

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being saved
     * or expanded or false if not.
     *
     * @param con the context wrapper from which preferences will
     *            be retrieved
     *
     * @return the saving status
     */
    static boolean isSavingOrExpanding(ContextWrapper con)
    {
        PlaylistStatus status =
            getStatus(con);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the current playlist.
     */
    static void setCurrentPlaylist(
        Playlist playlist)
    {
        // The field is static, so the playlist outlives service instances and is shared by every
        // caller in the process.
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the specified filename.
     *
     * @param playlist the playlist to save
     *
     * @param fileName the name of the file to which to
     *                 save the playlist
     */
    private void savePlaylist(
        Playlist playlist,
        String fileName)
    {
        // A null playlist or a null or empty name skips writing and ends in ERROR_SAVING with an
        // error broadcast.
        if (playlist != null &&
            fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(
                playlist);

            if (loader != null)
            {
                try
                {
                    // Keeps the IOException handler below valid
                    if (false)
                        throw (IOException) null;

                    loader.save(this, fileName);

                    // SAVED is set before PLAYLIST_SAVED is sent, so receivers that query
                    // getStatus see it.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(getActionPrefix() +
                                     "broadcast." +
                                     "PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.belrato.dangdutnewpallapa2019offline." +
                                    "PlaylistManager.extra.FILENAME",
                                    fileName);

                    broadcaster.sendBroadcast(intent);

                    return;
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
                return;
        }

        // Reached on invalid arguments and on a failed write. With a null fileName the error
        // broadcast carries no FILENAME extra.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileName, null);
    }

    //----------------------------------------------------------
    /* Instance methods: start */
    //----------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, since every path in onHandleIntent may
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles the load, expand and save actions and reports
     * the results through local broadcasts.
     *
     * @param intent the intent passed to this {@link IntentService}
     *               to indicate what action to perform
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        String fileName, playlistId, action;
        Intent playlistIntent;

        action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").
                equals(action))
        {
            // LOADING is stored before the filename is checked, so a missing name moves straight
            // from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            fileName = intent.getStringExtra(
                "com.belrato.dangdutnewpallapa2019offline." +
                    "PlaylistManager.extra.FILENAME");

            // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is used only when the
            // intent has no max-age extra.
            long MAX_AGE_MILLISECONDS =
                24 * 60 * 60 * 1000;
            long maxAgeMillis = intent.getLongExtra(
                "com.belrato.dangdutnewpallapa2019offline." +
                    "PlaylistManager.extra.MAX_AGE_MILLISECS",
                MAX_AGE_MILLISECONDS);

            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(fileName, null);

                return;
            }

            /* Load the playlist */
            Playlist playlist = loadPlaylist(
                fileName,
                maxAgeMillis);

            /* Check for cancellation */
            if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled()))
            {
                // A cancellation wins over a successful load: the playlist is dropped and never
                // made current.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);

                return;
            }

            if (playlist == null)
            {
                /* Broadcast intent */
                playlistIntent = new Intent();
                playlistIntent.setAction(
                    getActionPrefix() +
                        "broadcast." +
                        "PLAYLIST_NOT_LOADED");
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                playlistIntent.putExtra(
                    "com.belrato.dangdutnewpallapa2019offline." +
                        "PlaylistManager.extra.STATUS", status.name());
                playlistIntent.putExtra(
                    "com.belrato.dangdutnewpallapa2019offline." +
                        "PlaylistManager.extra.FILENAME", fileName);

                broadcaster.sendBroadcast(playlistIntent);
            }
            else
            {
                if (playlist != null)
                {
                    playlistIntent = new Intent();
                    playlistIntent.setAction(
                        getActionPrefix() +
                            "broadcast." +
                            "PLAYLIST_LOADED");
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is made current before PLAYLIST_LOADED is sent, so receivers
                    // can fetch it with getCurrentPlaylist.
                    setCurrentPlaylist(playlist);

                    playlistIntent.putExtra(
                        "com.belrato.dangdutnewpallapa2019offline." +
                            "PlaylistManager.extra.FILENAME",
                        fileName);
                    playlistIntent.putExtra(
                        "com.belrato.dangdutnewpallapa2019offline." +
                            "PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);

                    broadcaster.sendBroadcast(playlistIntent);
                }
            }

            return;
        }
        else if (
            (getActionPrefix() + "action.EXPAND").equals(action))
        {
            /* Variables */

            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            Resources res;
            String[] expandFiles, expandTitles, expandDescriptions, expandTrackTypes;
            String filename;
            Playlist expandedPlaylist;

            boolean saveAfterExpanding = false;

            /* Initialize the status and handler */

            setStatus(PlaylistStatus.EXPANDING);

            // Takes one snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot
            // change it mid-expansion.
            final Playlist playlist = currentPlaylist;

            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }

            playlistId = playlist.id;

            /* Retrieve the extras from the intent */

            filesResId = intent.getIntExtra(
                        "com.belrato.dangdutnewpallapa2019offline." +
                                "PlaylistManager.extra.FILES_RES_ID", 0);
            // Like filesResId, each resource ID is 0 when its extra is missing, so callers must
            // pass all four arrays.
            titlesResId = intent.getIntExtra(
                            "com.belrato.dangdutnewpallapa2019offline." +
                                    "PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResId = intent.getIntExtra(
                            "com.belrato.dangdutnewpallapa2019offline." +
                        "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId = intent.getIntExtra(
                                "com.belrato.dangdutnewpallapa2019offline." +
                        "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            filename = intent.getStringExtra(
                            "com.belrato.dangdutnewpallapa2019offline." +
                                "PlaylistManager.extra.FILENAME");

            // A null filename passes this test, so the save flag is still read. savePlaylist then
            // rejects the null name with ERROR_SAVING.
            if (!"".equals(filename))
                saveAfterExpanding = intent.getBooleanExtra(
                                    "com.belrato.dangdutnewpallapa2019offline." +
                                        "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);

            /* Expand the playlist */
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);

                expandedPlaylist = null;
            }
            else if ((res = getResources()) == null)
            {
                expandedPlaylist = null;
            }
            else
            {
                expander = new Playlist.PlaylistExpander(
                    playlist.id,
                    playlist.name);

                if (expander != null)
                {
                    expandFiles = res.
                        getStringArray(filesResId);
                    expandTitles = res.
                        getStringArray(titlesResId);
                    expandDescriptions = res.
                        getStringArray(descriptionsResId);
                    expandTrackTypes = res.
                        getStringArray(trackTypesResId);

                    /* Carry the playlist's properties over */
                    final Playlist.PlaylistExpander currentExpander = expander;
                    // The expander gets the source playlist's ID and name from its constructor,
                    // and these fields carry the rest over.
                    currentExpander.assetFolder = playlist.assetFolder;
                    currentExpander.description = playlist.description;
                    currentExpander.link = playlist.link;
                    currentExpander.userHomePage = playlist.userHomePage;

                    expandedPlaylist = currentExpander.addTracks(
                        expandFiles,
                        expandTitles,
                        expandDescriptions,
                        expandTrackTypes).build();
                }
                else
                    expandedPlaylist = null;
            }

            /* Save and broadcast */

            if (expander != null && expander.isCancelled())
            {
                // Checked after building, so a cancel that arrives during addTracks drops the
                // result instead of making it current.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

                return;
            }

            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null)
                {
                    playlistIntent = new Intent();
                    playlistIntent.setAction(
                        getActionPrefix() +
                            "broadcast." +
                            "PLAYLIST_EXPANDED");
                    playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one before PLAYLIST_EXPANDED is
                    // sent, so getCurrentPlaylist returns the expanded version to receivers.
                    setCurrentPlaylist(expandedPlaylist);

                    playlistIntent.putExtra(
                        "com.belrato.dangdutnewpallapa2019offline." +
                            "PlaylistManager.extra.PLAYLIST_ID",
                        expandedPlaylist.id);

                    broadcaster.sendBroadcast(playlistIntent);
                }

                // Saving happens only after the broadcast, and only when it was requested.
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }
        else if (
            (getActionPrefix() + "action.SAVE").equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist is current at this moment, which may be an expanded one.
            savePlaylist(currentPlaylist,
                intent.getStringExtra(
                    "com.belrato.dangdutnewpallapa2019offline." +
                        "PlaylistManager.extra.FILENAME"));

            return;
        }
        else if (
            (getActionPrefix() + "action.CANCEL")
                .equals(action))
        {
            /* Cancellation is handled in onStartCommand() */
        }
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId)
    {
        if (intent != null)
        {
            // CANCEL is handled here because onStartCommand runs on the main thread while a queued
            // load or expansion may be occupying the worker thread.
            if ((getActionPrefix() + "action.CANCEL").
                equals(intent.getAction()))
            {
                cancelled = true;

                if (loader != null)
                    loader.state =
                        Playlist.PlaylistLoader.CancelState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // then ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left running while the status is SAVING, so a save in progress is not
        // cancelled on destroy.
        if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isPending() || loader.isRunning()))
        {
            loader.state =
                Playlist.PlaylistLoader.CancelState.CANCELLED;
        }

        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    /**
     * Sets the playlist status.
     *
     * @param status the status to set
     */
    private void setStatus(PlaylistStatus status)
    {
        final String PREFNAME =
            "com.belrato.dangdutnewpallapa2019offline." +
                "Audio551090.PlaylistManager";
        SharedPreferences sp;

        // The field is set first because broadcastError reads it, so callers must call setStatus
        // before broadcastError.
        this.status = status;
        sp = getSharedPreferences(
            PREFNAME,
            Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor spe =
                sp.edit();

            boolean save = false;

            if (spe != null)
            {
                spe.putString("STATUS", status.name());
                save = true;
            }

            // commit() writes synchronously, so a getStatus call right after sees the new value.
            if (save)
                spe.commit();
        }
    }

    /**
     * Sends a broadcast that an error occurred, carrying
     * the current status and, where given, the filename
     * and playlist ID.
     *
     * @param filename the filename of the current
     *                 playlist
     *
     * @param playlistId the playlist ID of the current
     *                 playlist
     */
    private void broadcastError(
        String filename,
        String playlistId)
    {
        /* Initialize variables */

        final Intent intent = new Intent();

        /* Broadcast the error */

        intent.setAction(
            getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was last set, so setStatus must come before this call.
        intent.putExtra(
            "com.belrato.dangdutnewpallapa2019offline." +
                "PlaylistManager.extra.STATUS",
            status.name());

        if (filename != null)
            intent.putExtra(
                "com.belrato.dangdutnewpallapa2019offline." +
                    "PlaylistManager.extra.FILENAME",
                    filename);

        if (playlistId != null)
            intent.putExtra(
            "com.belrato.dangdutnewpallapa2019offline." +
                "PlaylistManager.extra.PLAYLIST_ID",
                playlistId);

        broadcaster.sendBroadcast(intent);
    }

    /* Instance methods: end */
}
