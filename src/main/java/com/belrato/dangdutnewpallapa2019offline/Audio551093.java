package com.belrato.dangdutnewpallapa2019offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and the listener for the
 * track-list adapter: the adapter reports taps through onTrackSelected and asks for row context
 * menus through onCreateTrackMenu, whose entries come back in onContextItemSelected with the list
 * position as item id and the action as group id.
 */
public class Audio551093 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackActionListener
{
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the codes 1, 2 and 3 that requestRingtonePermission passes to requestPermissions,
     * which onRequestPermissionsResult maps to ringtone, notification and alarm sounds.
     */
    private static final int REQUEST_CODE_CHECK_WRITE_SETTINGS = 50;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; only the string values
     * matter, and a key changed on one side alone makes that value come back null, zero or false
     * after the next recreation.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds progressActive, the flag meaning the refresh spinner should start as soon as the
     * options menu exists.
     */
    private static final String START_PROGRESS_WHEN_REFRESH_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String NOW_PLAYING_TEXT_KEY = "StatusText";
    /**
     * Not a bundle key: savePlaylistPosition uses it to store the playlist's playback state name
     * in the activity's own preferences.
     */
    private static final String PLAYER_STATE = "playerState";
    /**
     * Ids for the showDialog machinery: onCreateDialog builds the dialog once per id and
     * onPrepareDialog fills it on each showing. DIALOG_GETTING_INFO shows a spinner while a fetch
     * runs; DIALOG_SHOW_INFO shows the results.
     */
    static final int DIALOG_SHOW_INFO = 2;
    static final int DIALOG_GETTING_INFO = 3;
    /**
     * Index into StringResolver used for the default share text; -1 until onCreate fills in
     * StringResolver.getDefaultIndex.
     */
    int accentIndex = -1;
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by all instances of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Carry a ringtone request across asynchronous steps (confirm dialog, write-settings screen,
     * permission prompt): pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm, and
     * pendingItemIndex is the list position. -1 in both means nothing is pending; the dialogs and
     * result callbacks reset them when a request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Colors applied to the controls; applyThemeColors replaces these starting values from the
     * toolbar theme or the swatch color. accentColor marks active controls and tintColor the
     * inactive mode indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * audioServiceBinding is set before bindService is called and audioServiceBound once the
     * connection arrives, so onStart skips a second bind while one is pending. onStop clears both
     * after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * A non-null receiver is a registered one: onStart registers only when the field is null and
     * onStop unregisters and nulls it, keeping registrations balanced across repeated start and
     * stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Switches for the row context-menu entries; onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * shareMenuVisible decides whether the toolbar share action is kept in onCreateOptionsMenu;
     * shareMenuEnabled gates the per-track share entry.
     */
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Toggled on each blinker tick so currentTimeView alternates between visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posted runnables run on the activity's main thread;
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * autoPlayTrack is the track index from the launching intent's AutoPlayTrack extra, -1 for
     * none. autoPlayPending asks for track 0 on a fresh launch. refreshAdapter consumes both once
     * a playlist and the service are present.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;
    /**
     * Receives the AudioService binder. Because bindService is asynchronous, this callback is
     * where the activity and service playlists are reconciled and where a pending auto-play is
     * started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Set the service
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioServiceBound = true;

            // Refresh the seek bar, times and buttons from the service's current state before
            // touching the playlists.
            updateControls();

            // If the service is paused on this screen's playlist, resume the blinking time display
            // that signals the pause.
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();

                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // At this point the connection should be established
            // and we can talk to the player via the service
            if ((playlist != null) && (audioService != null)) {
                // When the service already holds a non-empty list that isSameAs ours, the activity
                // adopts the service's object, so later index and order changes made by either
                // side are visible to both. An unrelated list is left untouched and the service
                // keeps it.
                Playlist svcPlaylist = audioService.getPlaylist();
                if ((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    // There already is a playlist available to us
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);

                        // Notify the list adapter...
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        TrackListAdapter trackListAdapter = (adapter != null) ? (TrackListAdapter)adapter : null;
                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // Apparently there is no playlist associated with the
                    // service. Give it what we have
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePending(false);
                }

                // A track named by the intent wins over the plain auto-play of track 0. Both are
                // cleared once used, so a later reconnection does not restart playback.
                // refreshAdapter starts either only when the service is stopped, or paused on
                // another playlist.
                if (autoPlayTrack >= 0) {
                    refreshAdapter();
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    refreshAdapter();
                    autoPlayPending = false;
                }
            }

            // The indicators read the persisted modes, so they show the stored state once the
            // service is reachable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private boolean cacheServiceBound;
    /**
     * Receives the AudioCacheService binder, names the cache files and starts a CacheSyncTask that
     * reconciles the list's cache marks.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Set the service
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // Both file names are set before the sync task starts, because the task reads cache
            // items through this service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio551093_cache.dat");

            // Brings the list's cache marks in line with the files and the player.
            if (cacheSyncTask != null) {
                // A connection arriving while an older sync is still running cancels that one
                // first, so only the newest task can redraw the list.
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The back-reference must be set before execute, since doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask.activity = Audio551093.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };
    // Blinks the current time while playback is paused
    private ProgressTimer blinker = new ProgressTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the time when timeVisible is true and hides it otherwise, then
                // flips the flag; stopTimeBlink ends the cycle and leaves the view visible.
                int visibility = (timeVisible) ?
                    View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Polls the service once a second: each run shows the current position and re-posts itself
     * only while the service reports playing, so a pause or stop ends the loop. onStop nulls
     * seekBar, which also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 comes back when no position is available; the time label then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Texts shown by the track-info dialog and the dialog's scroll offset, saved in
     * onSaveInstanceState so the dialog content can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, or null. It survives recreation through the bundle and is
     * cleared when a fetch completes, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    ProgressHolder trackInfoTask;
    /**
     * Last stream source whose info fetch failed, compared by isNewHtml so the same source is not
     * fetched again; volatile so a value written off the main thread is seen there.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether a stopped track's title is blanked.
     */
    private String statusText;

    /**
     * refreshNeeded keeps the refresh action in the options menu; progressActive means the refresh
     * spinner must start once that menu exists; playlistExpandable means the track list comes from
     * the playlist manager rather than straight from resources.
     */
    private boolean refreshNeeded;
    private boolean progressActive;
    private boolean playlistExpandable;
    /**
     * The refresh menu item while it is in the menu, otherwise null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the instance is handed over for a configuration change and reset in onPause.
     */
    private boolean retainedInstance;

    /**
     * This screen's playlist; null until built in onCreate or delivered by the playlist manager,
     * and it can be the very object the service holds after onServiceConnected.
     */
    private Playlist playlist;
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Kept after unbinding in onStop and cleared only in onDestroy, so it can refer to a service
     * the activity is no longer bound to.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551093_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout is inflated into the stub once; NO_ID leaves the inflated root
            // with the id from its own layout instead of one supplied by the stub.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedLayout = stub.inflate();
            if (inflatedLayout == null) {
                // Unable to inflate. Hide the layout
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons route to onClick, which dispatches on the view id; a button absent from the
        // layout is simply not wired.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check here and in
        // several later methods.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentIndex == -1) {
            accentIndex = StringResolver.getDefaultIndex(this);
        }

        Bundle data = null;
        boolean tempShowingTrackInfo = false;
        // Restoring state: tempShowingTrackInfo also becomes true when an info fetch was in
        // progress, while showingTrackInfo keeps the saved value; the temporary flag only affects
        // the load age chosen below.
        if (savedInstanceState != null) {
            data = savedInstanceState;

            tempShowingTrackInfo = data.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = tempShowingTrackInfo;
            lastBadHtml = data.getString(LAST_BAD_HTML);

            // Restore the item whose track info was being fetched
            pendingTrackInfoItem = data.getParcelable(GETTING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                tempShowingTrackInfo = true;
            }

            trackInfoTitle = data.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = data.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = data.getString(TRACK_INFO_ARTIST);
            trackInfoYear = data.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = data.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = data.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = data.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Shows the last title at once, before the service connection can supply a fresh one.
            String titleText = data.getString(NOW_PLAYING_TEXT_KEY);
            if (titleText != null) {
                setTrackTitle(titleText);
            }

            progressActive = data.getBoolean(START_PROGRESS_WHEN_REFRESH_READY);
            refreshNeeded = data.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = data.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Intent extras: AutoPlayTrack names a track to start, and fromNotification marks a launch
        // from the playback notification.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is wanted only on a first creation not started from the
        // notification. Example: a rotation supplies saved state, so autoPlayPending is false and
        // nothing restarts; a plain launch sets it true and playback starts once the service
        // connects, if the service is stopped.
        autoPlayPending = (data == null) && !fromNotification;

        // When the playlist manager is already loading or expanding, no second request is sent and
        // its broadcast delivers the playlist. On a fresh creation the flags are still computed so
        // the refresh item appears in the menu.
        if (Audio551093_PlaylistManager.isLoadingOrExpanding(this)) {
            if (data == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio551093_track_types,
                    R.array.Audio551093_track_files
                );
                refreshNeeded = playlistExpandable;
            }

            // An expansion in progress shows the spinner; since the menu does not exist yet,
            // showRefreshProgress only records that it should start later.
            if (Audio551093_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Manager idle: decide from the track types and files arrays whether the list needs
            // the manager at all.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio551093_track_types,
                R.array.Audio551093_track_files
            );

            if (!playlistExpandable) {
                // Expand right away
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The list is built synchronously from the files, titles, descriptions and types
                // arrays with the persisted modes; playlistId is the class name, the same id
                // expandPlaylist sets.
                expander.assetFolder = "Audio551093/playlist_980130_855081_551093";
                expander = expander.addTracks(this, R.array.Audio551093_track_files,
                                 R.array.Audio551093_track_titles,
                                 R.array.Audio551093_track_descriptions,
                                 R.array.Audio551093_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                // audioService is still null during onCreate of a new instance, since binding
                // starts in onStart, so this only installs the adapter and scrolls; auto-play
                // waits for onServiceConnected.
                refreshAdapter();
            } else {
                // Manager-based lists are loaded from the saved file: the maximum age is 86400000
                // ms (24 hours), or 0 when the track-info dialog was open or being fetched before
                // recreation.
                refreshNeeded = true;
                if (!showingTrackInfo && !tempShowingTrackInfo) {
                    startLoadingPlaylist(86400000L);
                } else {
                    startLoadingPlaylist(0);
                }
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady may
        // later call it with a real color.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Bind once per start; the START action and player type 0 travel with the binding intent,
        // and BIND_AUTO_CREATE creates the service if it is not running.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent bindIntent = new Intent("com.belrato.dangdutnewpallapa2019offline.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard; onStop unbinds it
        // unconditionally, keeping the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Player broadcasts for state, now-playing text, position, track changes and errors, all
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belrato.dangdutnewpallapa2019offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belrato.dangdutnewpallapa2019offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belrato.dangdutnewpallapa2019offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belrato.dangdutnewpallapa2019offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belrato.dangdutnewpallapa2019offline.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, intentFilter
                );
            }
        }

        // Results from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.RINGTONE_SET"
            );
            intentFilter.addAction("com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, intentFilter
                );
            }
        }

        // Playlist manager results. These actions use a different prefix from the player's
        // broadcasts; a broadcast whose action string is absent from this filter is never
        // delivered here.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            intentFilter.addAction("com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, intentFilter
                );
            }
        }

        // On a first start the service is not connected yet, so this shows the disabled state; on
        // a restart audioService may still refer to the earlier service and the controls show its
        // state.
        updateControls();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-based lists are refreshed on return: an EXPANDED status triggers a new
        // expansion, a SAVED status reloads the file with a 24-hour maximum age, and other
        // statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio551093_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startLoadingPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * First step of the ringtone flow when writing system settings is not allowed: remember the
     * request, ask for confirmation, and on OK open the system page for this package.
     * onActivityResult picks the flow up again; declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS
                        );
                        intent.setData(Uri.parse(
                            "package:" + getPackageName()
                        ));
                        startActivityForResult(intent, REQUEST_CODE_CHECK_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The result code is not used; the permission is checked again directly. When granted and
        // a request is stored, the flow continues to the storage-permission step.
        if (requestCode == REQUEST_CODE_CHECK_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestRingtonePermission(pendingRequestCode,
                                              pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        // Play hands the activity playlist to the service first, then sends the service's play
        // action with the playlist's current index (0 without a playlist) and player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                String action = audioService.getPlayAction();
                Intent serviceIntent = new Intent(action, null, Audio551093.this, audioService.getClass());
                int pos = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.TRACK_INDEX", pos);
                serviceIntent.putExtra(
                    "com.belrato.dangdutnewpallapa2019offline.extra.PLAYER_TYPE", 0
                );
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent serviceIntent = new Intent(action, null, Audio551093.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                String action = audioService.getStopAction();
                Intent serviceIntent = new Intent(action, null, Audio551093.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                String action = audioService.getPrevAction();
                Intent serviceIntent = new Intent(action, null, Audio551093.this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                String action = audioService.getNextAction();
                Intent serviceIntent = new Intent(action, null, Audio551093.this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on)
                );
            } else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off)
                );
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)
                    );
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs)
                    );
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off)
                    );
                    break;
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Builds the toolbar menu; this runs after onCreate, so refresh progress recorded earlier is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while refreshNeeded is set. If progressActive was recorded
        // before the menu existed, showRefreshProgress now expands the item and clears the flag.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private boolean canWriteSettings()
    {
        // Before Marshmallow the permission is granted at install time
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Checks the submenu entries matching the persisted modes each time the menu opens; repeat
     * falls back to the off entry for OFF and any other value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem sub = menu.findItem(R.id.shuffle_mode);
        if (sub != null) {
            SubMenu shuffleMode = sub.getSubMenu();
            if (shuffleMode != null) {
                MenuItem item = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = shuffleMode.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleMode.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        sub = menu.findItem(R.id.repeat_mode);
        if (sub != null) {
            SubMenu repeatMode = sub.getSubMenu();
            if (repeatMode != null) {

                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatMode.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent = null;

        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share text while a track is loaded: the service's now-playing text wrapped in
                // listening_to, unless it is empty or the no_track text, followed by the URI for
                // remote items. Example: text X on a remote item gives the listening_to text for
                // X, a space and the URI.
                String nowPlayingText = "";

                if ((audioService != null) && audioService.isTrackLoaded()) {
                    String trackText = audioService.getNowPlayingText();
                    if ((trackText != null) && (trackText.length() > 0) &&
                        !trackText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackText);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += item1.uri;
                    }
                } else {
                    // Not playing
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem item1 = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(item1);
                    }
                }

                // Falls back to listening_to with the string chosen by accentIndex when both paths
                // produced nothing.
                if (nowPlayingText.length() == 0) {
                    // Default share text
                    nowPlayingText = getString(R.string.listening_to,
                                               StringResolver.getString(this, accentIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    intent = new Intent(action, null, Audio551093.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle entries set the mode without a toast and leave processed false, so the
            // base class also sees the item and decides the return value.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                processed = false;
                break;
            }

            // Repeat entries change the mode only when a playlist exists; without one they are
            // passed to the base class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    processed = false;
                }
                break;
            }

            default:
                 processed = false;
        }

        // Unprocessed items return whatever the base class returns.
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the text for state saving and title checks, then writes it to the lazily found title
     * view; onStop and playTrackAt null the view so the next call looks it up again.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Stops the blinking and leaves the time visible; before currentTimeView has been found it
     * does nothing.
     */
    private void stopTimeBlink()
    {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pause is shown only when playing is true and the service's list isSameAs this one; otherwise
     * play is shown. Example: the service is playing another screen's list, so playing is true but
     * this screen still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean thisPlaylistPlaying = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio for the ringtone type; each failure shows a toast. On success
     * SetRingtoneService does the work, receiving the item, the playlist's asset folder and the
     * ringtone type.
     */
    private void setAsRingtoneOrSound(int itemIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        // External storage has to be mounted for this
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // No can do with a live stream
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                      getTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            // Can't offer ringtone functionality on a non-phone
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        } else {
                            // Set the ringtone. Start a service to do the work.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                "com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.AUDIO_ITEM", item
                            );
                            intent.putExtra(
                                "com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder
                            );
                            intent.putExtra(
                                "com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType
                            );
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage,
                          getTypeName(ringtoneType)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws, so callers
     * pass only those three.
     */
    private String getTypeName(int ringtoneType)
    {
        int resId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType
                );
        }

        return getString(resId);
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, read by getRepeatMode and
     * getShuffleMode and written by setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
            "com.sampleapps.dangdutnewpallapa2019offline.AudioActivity",
            Context.MODE_PRIVATE
        );
    }

    /**
     * The stored name defaults to OFF; valueOf throws on an unknown name and never returns null,
     * so the playlist, service and OFF fallbacks below are reached only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()
            );
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode with SEQUENTIAL as the default; the playlist and service
     * fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Active modes are tinted with accentColor; OFF and unknown modes use tintColor. ONE_TRACK
     * switches to the repeat-one icon, and the other modes restore the plain repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * SHUFFLE is tinted with accentColor and every other mode with tintColor. SHUFFLE keeps
     * whatever drawable is currently set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL and unknown modes reset the drawable to the plain shuffle icon before
            // tinting.
            int shColor = (shuffle == Playlist.ShuffleMode.SHUFFLE) ?
                accentColor : tintColor;
            switch (shuffle) {
                case SHUFFLE: {
                    indicator.setColorFilter(shColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicator.setColorFilter(shColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    indicator.setColorFilter(shColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the activity playlist, repaints the indicator, persists
     * it with a synchronous commit, and toasts only for a non-empty message; menu paths pass null
     * and button paths pass text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the activity playlist on each call, even when it was already
     * shuffling.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            // Set the mode to match the activity's
            svcPlaylist.shuffleMode = mode;

            // Shuffle the service playlist unless it already has
            // the same order as the activity playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !svcPlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }

        // Indicator and stored mode are updated even when neither playlist exists, so the choice
        // applies to the next list built.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * -1 means no color was given. accentColor is the main control color, and tintColor is a
     * secondary color derived from it, so tintColor must be computed after accentColor. As an
     * ARGB int, -1 is opaque white, so white passed in is treated as no color.
     */
    private void applyThemeColors(int titleColor)
    {
        if (titleColor == -1) {
            // No color provided, so use the toolbar theme's color if available
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and no color given, accentColor keeps its previous value.
            if (theme != 0) {
                titleColor = ThemeUtils.getTitleColor(ThemeUtils.obtainTheme(this, theme));
                accentColor = titleColor;
            }
        } else {
            accentColor = titleColor;
        }

        // tintColor equals accentColor unless a toolbar theme supplies a secondary color.
        tintColor = accentColor;
        // The theme id is looked up again, since the first lookup only runs when no color was
        // passed.
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), accentColor);
        }

        // Playback buttons, the title and both time labels use accentColor.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators get tintColor here whatever the active mode; updateShuffleIndicator
        // and updateRepeatIndicator switch active modes to accentColor when they next run.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Writes the keys onCreate restores. The pending item goes in only when non-null; the dialog's
     * scroll offset is read from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);

        if (pendingTrackInfoItem != null) {
            outBundle.putParcelable(GETTING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }

        outBundle.putString(LAST_BAD_HTML, lastBadHtml);
        outBundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outBundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outBundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outBundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outBundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        outBundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outBundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outBundle.putBoolean(START_PROGRESS_WHEN_REFRESH_READY, progressActive);
        outBundle.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outBundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outBundle.putString(NOW_PLAYING_TEXT_KEY, statusText);
    }

    /**
     * Marks that this instance was retained for a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Indicate that we have retained our instance
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds.
     * The answer is a PLAYLIST_LOADED broadcast, whose playlist is fetched from the manager's
     * static current playlist, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void startLoadingPlaylist(long maxAge)
    {
        Intent intent = new Intent(
            "com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.action.LOAD",
            null,
            this,
            Audio551093_PlaylistManager.class
        );
        intent.putExtra(
            "com.sampleapps.dangdutnewpallapa2019offline.PlaylistManager.extra.FILENAME",
            "Audio551093_playlist.json"
        );
        intent.putExtra("com.sampleapps.dangdutnewpallapa2019offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Requests a rebuild of the track list from resources. The builder handed over carries the
     * asset folder, modes and id but no tracks; the manager gets the files, titles, descriptions
     * and types arrays in the intent and is told to save the result to the same JSON file.
     * PLAYLIST_EXPANDED reports completion.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio551093_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetFolder = "Audio551093/playlist_980130_855081_551093";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        // The playlist passes through a static field of the manager, so it must be set before the
        // service is started.
        Audio551093_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.sampleapps.dangdutnewpallapa2019offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551093_track_files);
        intent.putExtra("com.sampleapps.dangdutnewpallapa2019offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551093_track_titles);
        intent.putExtra("com.sampleapps.dangdutnewpallapa2019offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551093_track_descriptions);
        intent.putExtra("com.sampleapps.dangdutnewpallapa2019offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551093_track_types);

        intent.putExtra(
            "com.sampleapps.dangdutnewpallapa2019offline.PlaylistManager.extra.FILENAME",
            "Audio551093_playlist.json"
        );

        intent.putExtra(
            "com.sampleapps.dangdutnewpallapa2019offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
        );
        startService(intent);

        showRefreshProgress();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Expands the refresh item when the menu exists; otherwise sets progressActive so
     * onCreateOptionsMenu starts the spinner. Example: called from onCreate, refreshMenuItem is
     * null and progressActive becomes true; once the menu is created the item is expanded and the
     * flag drops to false.
     */
    private void showRefreshProgress()
    {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // The menu isn't there yet; start once it is
            startWhenReady = true;
        }
        progressActive = startWhenReady;
    }

    /**
     * Collapses the spinner if the item exists and clears the pending flag.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Manager-based lists are saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio551093_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads services and views through the activity, so it is cancelled before
        // they are released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens whether or not the connection completed. The audioService reference
        // stays set until onDestroy.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // Paired with the unguarded bind in onStart.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        // Unregister the receivers registered in onStart and null them, so the next onStart
        // registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                audioServiceReceiver
            );
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                setRingtoneReceiver
            );
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                playlistManagerReceiver
            );
            playlistManagerReceiver = null;
        }

        // Dropping the cached views forces fresh lookups; with seekBar null the progress updater
        // also stops re-posting itself.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed while stopped; a later start shows it only if something calls
        // showRefreshProgress again.
        hideRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through its static field and asks it to write the
     * same JSON file used for loading.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.action.SAVE",
            null,
            this,
            Audio551093_PlaylistManager.class
        );
        intent.putExtra(
            "com.sampleapps.dangdutnewpallapa2019offline.PlaylistManager.extra.FILENAME",
            "Audio551093_playlist.json"
        );
        Audio551093_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the list position on each pause so refreshAdapter can scroll back to it.
        savePlaylistPosition();

        retainedInstance = false;
    }

    /**
     * Saves the first fully visible row, 0 when none is, into the activity's own preferences
     * rather than getPrefs, along with the playback state name and current track index when a
     * playlist exists.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null) {
            int index = 0;
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = index;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString(
                            PLAYER_STATE,
                            playlist.playbackState.name()
                        );
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Installs the adapter on first use and later just swaps its playlist, scrolls to the saved
     * row, and then decides auto-play. Auto-play needs a playlist and the service; when either is
     * missing the flags stay set so a later call can use them.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            Context context = this;
            TrackListAdapter adapter = new TrackListAdapter(
                this,
                context,
                this,
                playlist,
                R.layout.audio_list_row_audio551093
            );
            recyclerView.setAdapter(adapter);
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            TrackListAdapter trackListAdapter = (adapter != null) ? (TrackListAdapter)adapter : null;
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist, so playback already running on this list is not interrupted. Example:
            // AutoPlayTrack 3 with the service stopped plays track 3; with the service playing
            // nothing starts, but the request is still consumed.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending: return before clearing autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Sets the current index, takes the item from the adapter at the same position, and when both
     * it and the service exist hands the playlist to the service and sends the play action with
     * that index. Without a binding it binds again with the play intent, so onServiceConnected
     * updates the controls; with one, the controls are updated here.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        TrackListAdapter trackListAdapter = (adapter != null) ?
            (TrackListAdapter)adapter : null;
        AudioItem item = (trackListAdapter != null) ?
            trackListAdapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            Intent intent = null;
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePending(false);
            String action = audioService.getPlayAction();
            intent = new Intent(action, null, Audio551093.this, audioService.getClass());
            intent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions are ignored; others start playback of that row.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the analytics event name audio_event from the type string.
     */
    private static String getEventName()
    {
        final String type = "Audio";
        return type.toLowerCase() + "_event";
    }

    /**
     * Menu items use the track's list position as item id and the action as group id: 6 for track
     * info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. The info entry is added only
     * when the item exists, and the ringtone entry only on devices with a phone radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                String title = getString(R.string.audio_context_menu_title);
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    title = item.title;

                    contextMenu.setHeaderTitle(title);
                    String itemText = getString(
                        R.string.audio_context_menu_track_info
                    );
                    contextMenu.add(
                        6, position, Menu.NONE, itemText
                    );
                } else {
                    contextMenu.setHeaderTitle(title);
                }

                if (ringtoneMenuEnabled && hasPhoneService()) {
                    contextMenu.add(
                        1, position, Menu.NONE, R.string.audio_context_menu_ringtone
                    );
                }
                if (notificationMenuEnabled) {
                    contextMenu.add(
                        2, position, Menu.NONE, R.string.audio_context_menu_notification_sound
                    );
                }
                if (alarmMenuEnabled) {
                    contextMenu.add(
                        3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound
                    );
                }

                if (shareMenuEnabled) {
                    contextMenu.add(
                        4, position, Menu.NONE, R.string.audio_context_menu_share
                    );
                }
            }
        }
    }

    /**
     * A device without a TelephonyManager counts as having a phone; otherwise any phone type other
     * than NONE does.
     */
    private boolean hasPhoneService()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int position = menuItem.getItemId();
        boolean retVal = true;
        // The item id is the list position; -1 marks an item not added by onCreateTrackMenu, and
        // such items go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Groups 1 to 3 go straight to the storage-permission step when system settings can be
        // written, and first through the write-settings dialog when not; the group number becomes
        // the request code.
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Share builds its text from the chosen row, not the playing track, falling back to
            // the default text.
            case 4: {
                Intent intent = null;

                if (shareMenuEnabled) {
                    String nowPlayingText = "";

                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            nowPlayingText = buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                // Default share text
                                nowPlayingText =
                                    getString(
                                        R.string.listening_to, StringResolver.getString(this, accentIndex)
                                    );
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Track info: remembering the item and showing the progress dialog lets
            // onPrepareDialog start the actual fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();

                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }
            // Download, then play: a play intent for this position and playlist, carrying a
            // pending intent that reloads the playlist file, is wrapped in a PendingIntent the
            // cache service fires when the download completes. Live streams and non-downloadable
            // items are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            int flags = 0;
                            int notificationId = NotificationIds.nextId();

                            // The local copy shadows the field for the rest of this case.
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            Intent intent = new Intent(
                                "com.belrato.dangdutnewpallapa2019offline.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                            );
                            intent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.TRACK_INDEX", position);
                            intent.putExtra(
                                "com.belrato.dangdutnewpallapa2019offline.extra.PLAYER_TYPE",
                                0
                            );
                            if (playlist != null) {
                                intent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra(
                                "com.belrato.dangdutnewpallapa2019offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio551093_PlaylistManager.getActionPrefix()
                            );
                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("com.belrato.dangdutnewpallapa2019offline.extra.TITLE", title);
                            }
                            String fileName = "Audio551093_playlist.json";
                            Intent loadPlaylistIntent = Audio551093_PlaylistManager.createLoadIntent(
                                this,
                                fileName
                            );
                            // The two PendingIntents use request codes from separate
                            // NotificationIds.nextId calls and flags 0.
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                                this,
                                NotificationIds.nextId(),
                                loadPlaylistIntent,
                                flags
                            );
                            intent.putExtra(
                                "com.belrato.dangdutnewpallapa2019offline.extra.PLAYLIST_LOAD_INTENT",
                                loadPlaylistPendingIntent
                            );
                            flags = 0;

                            PendingIntent playPendingIntent = PendingIntent.getService(
                                this,
                                notificationId,
                                intent,
                                flags
                            );
                            if (playPendingIntent != null) {
                                // Request a download, requesting that
                                // the play pending intent be fired when done
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                        item.uri,
                                        false,
                                        true,
                                        playPendingIntent
                                    );
                                } else {
                                    intent = new Intent(
                                        "com.sampledev.dangdutnewpallapa2019offline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class
                                    );
                                    intent.putExtra(
                                        "com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI",
                                        item.uri
                                    );
                                    intent.putExtra(
                                        "com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY",
                                        true
                                    );
                                    intent.putExtra(
                                        "com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY_INTENT", playPendingIntent
                                    );
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Download only: the same bound-or-intent choice without auto-play.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            // Request a download
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri);
                            } else {
                                Intent intent = new Intent(
                                    "com.sampledev.dangdutnewpallapa2019offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI", item.uri);
                                intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Pause and stop act only when this row is the current track of the list the service
            // holds.
            case 16: {
                if ((audioService != null) && (playlist != null)) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(svcPlaylist);
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        // Pause the track if it's the current one
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        String action = audioService.getPauseAction();
                        Intent svcIntent = new Intent(
                            action,
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(svcIntent);
                    }
                }
                break;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(svcPlaylist);
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        // Stop the track if it's the current one
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        String action = audioService.getStopAction();
                        Intent svcIntent = new Intent(
                            action,
                            null,
                            this,
                            audioService.getClass()
                        );
                        startService(svcIntent);
                    }
                }
                break;
            }
            // Both groups play the row, like a tap.
            case 14:
            case 15: {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Rewind: the current track seeks to 0 and its saved progress is reset; another track
            // only has its saved progress reset, which needs the cache service. The list is
            // redrawn when something changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean found = false;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(svcPlaylist);
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        // Rewind the track
                        audioService.startPosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        found = true;
                    } else {
                        if (audioCacheService != null) {
                            // Not the current track, but it may still
                            // have a saved position in the cache
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                            found = true;
                        }
                    }

                    if (found) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deleting the cached file goes to the bound cache service, or as a DELETE intent when
            // unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent(
                                "com.sampledev.dangdutnewpallapa2019offline.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.sampledev.dangdutnewpallapa2019offline.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                retVal = super.onContextItemSelected(menuItem);
        }

        return retVal;
    }

    /**
     * Second step of the ringtone flow: with storage access granted the sound is set at once and
     * the pending request cleared. Otherwise a rationale dialog may come first, then the system
     * prompt with request code 1, 2 or 3, answered in onRequestPermissionsResult.
     */
    private void requestRingtonePermission(int requestCode,
                                           final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                // Explain to the user why storage access is needed
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio551093.this,
                                    new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    };
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // Request the write permission
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode
                );
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm sound; any other
            // code does nothing.
            switch (requestCode) {
                case 1:
                    // User selected "Set as Ringtone"
                    setAsRingtoneOrSound(
                        itemIndex, RingtoneManager.TYPE_RINGTONE
                    );
                    break;
                case 2:
                    // User selected "Set as Notification Sound"
                    setAsRingtoneOrSound(
                        itemIndex, RingtoneManager.TYPE_NOTIFICATION
                    );
                    break;
                case 3:
                    // User selected "Set as Alarm Sound"
                    setAsRingtoneOrSound(
                        itemIndex, RingtoneManager.TYPE_ALARM
                    );
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and switches on the button id; the cancel listener covers
     * dismissal by back or outside touch.
     */
    private void showConfirmDialog(
        String msg,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Grants for codes 1 to 3 set the sound for the remembered position; an empty result array, as
     * for an interrupted request, counts as denial. The pending request is cleared afterwards for
     * each code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(
                        pendingItemIndex,
                        RingtoneManager.TYPE_RINGTONE
                    );
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(
                        pendingItemIndex,
                        RingtoneManager.TYPE_NOTIFICATION
                    );
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(
                        pendingItemIndex,
                        RingtoneManager.TYPE_ALARM
                    );
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults
                );
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * True only when both the service and the playlist exist and the service's list isSameAs this
     * one; AudioServiceReceiver ignores player broadcasts whenever it is false.
     */
    private boolean isPlaylistActive()
    {
        boolean active = (audioService != null) && (playlist != null);
        if (active) {
            // Did the service get its list from us?
            Playlist svcPlaylist = audioService.getPlaylist();
            active = playlist.isSameAs(svcPlaylist);
        }

        return active;
    }

    /**
     * Called after a loaded or expanded playlist replaced the activity's. Both callers assign it
     * to playlist first, so playlist and loadedPlaylist are the same object here. If the service
     * holds a list that is not equal to the loaded one but isSameAs it, the loaded list's current
     * index is moved to the service's track; an unrelated service list makes the method return
     * without changes.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkState();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    // Align the current track of the loaded playlist
                    // with the one the service is playing
                    int svcTrackIndex = svcPlaylist.getCurrentIndex();
                    if ((svcTrackIndex == -1) ||
                        !AudioItem.areSame(svcPlaylist.getItem(svcTrackIndex),
                                           audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            svcTrackIndex = loadedPlaylist.indexOfItem(activeItem);
                            if (svcTrackIndex == -1) {
                                svcTrackIndex = loadedPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            svcTrackIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(svcTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(svcTrackIndex);
                    }
                }

                // The loaded list takes over the service's playback state; then the service gets
                // the loaded list.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Set it on the service so we can discover it
            // if necessary
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False without the cache service or for a null or empty path; otherwise checks for the file
     * at the path the service gives for it.
     */
    private boolean cacheFileExists(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio551093_activity_title);
    }

    /**
     * Re-reads everything from the service. For an active playlist it enables seeking, sets the
     * maximum to the duration, fills in the title if missing or no_track, shows position and
     * total, starts polling while playing, and installs a new seek listener each call. Otherwise
     * the controls are reset to 0:00 and no_track and the rows are redrawn.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean playlistActive = (audioService != null) && isPlaylistActive();
            if (playlistActive) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if ((trackTitleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                        // Update the track title
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Nothing loaded yet: the bar rests at 0 but stays enabled.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this list is active; the time label
                        // follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // Force the list to refresh one more time
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The body is empty and does not call the base method.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Shows the content ad again in the same layout once the base class reports a delayed
        // load.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, adLayout);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info fetch and drops the pending item and the service reference before
        // the base teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Formats an item as its title with a parenthesised detail of artist, album and year in that
     * order, skipping empty parts, then the URI for remote items; with no title the URI alone is
     * used. Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). The result is
     * always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                nowPlayingText = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.belrato.dangdutnewpallapa2019offline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles manager results. Loaded and expanded lists replace the activity's playlist after
     * taking over the persisted modes; a failed load starts an expansion; an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new list only if
                // it has none or its list isSameAs the old one. Example: the service holds another
                // screen's list, so it keeps that list.
                boolean updatePlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) : false;

                // Retain the repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio551093_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved again right away.
                    savePlaylist();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls and blinking are brought in line with the new list.
                    updateControls();

                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list: build it from resources instead.
                expandPlaylist();
            } else if ("com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylist = (audioService != null) ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) : false;

                // Retain the repeat and shuffle settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio551093_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager supplied no playlist.
                hideRefreshProgress();
            } else if ("com.sampleapps.dangdutnewpallapa2019offline.Audio551093.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws if the status extra names no PlaylistStatus constant; load and
                // save errors leave the screen unchanged.
                String statusName = intent.getStringExtra(
                    "com.sampleapps.dangdutnewpallapa2019offline.PlaylistManager.extra.STATUS"
                );
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Player broadcasts update the controls only while the service holds this playlist;
            // others are dropped.
            if (isPlaylistActive()) {
                if ("com.belrato.dangdutnewpallapa2019offline.broadcast.STATE_CHANGED".equals(action)) {
                    AudioService.PlaybackState state = null;
                    String sState = intent.getStringExtra(
                        "com.belrato.dangdutnewpallapa2019offline.extra.STATE"
                    );
                    intent.getIntExtra(
                        "com.belrato.dangdutnewpallapa2019offline.extra.PLAYER_TYPE",
                        0
                    );
                    // The STATE extra must be present and must name an AudioService.PlaybackState
                    // constant. Enum.valueOf throws NullPointerException for a missing extra and
                    // IllegalArgumentException for an unknown name.
                    state = AudioService.PlaybackState.valueOf(sState);

                    switch (state) {
                        // Preparing shows the pause button and resets the position before playback
                        // begins.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);

                            stopTimeBlink();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            {
                                // Playing refreshes everything, which also restarts the progress
                                // poll.
                                updateControls();
                                updatePlayPauseButtons(true);

                                stopTimeBlink();
                                break;
                            }
                        case Paused:
                            // Paused shows play and starts the blinking time.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Stopped:
                            // Stopped resets position and buttons and clears the title unless it
                            // already reads no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // Blank out the track title
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                    }

                    // Rows are redrawn after any state change so they show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belrato.dangdutnewpallapa2019offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position updates use SEEK_POSITION, defaulting to 0.
                        int seekPosition = intent.getIntExtra(
                            "com.belrato.dangdutnewpallapa2019offline.extra.SEEK_POSITION", 0
                        );

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.belrato.dangdutnewpallapa2019offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra(
                        "com.belrato.dangdutnewpallapa2019offline.extra.NOW_PLAYING_TEXT"
                    );
                    // Empty text turns into no_track; while stopped, a real title is replaced by
                    // an empty one unless the current title is no_track.
                    if ((trackTitle == null) || (trackTitle.length() == 0)) {
                        trackTitle = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        // Blank out the track title
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitle(trackTitle);
                } else if ("com.belrato.dangdutnewpallapa2019offline.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.belrato.dangdutnewpallapa2019offline.broadcast.ERROR".equals(action)) {
                    // Errors are shown in place of the track title.
                    String errorMessage = intent.getStringExtra(
                        "com.belrato.dangdutnewpallapa2019offline.extra.ERROR_MESSAGE"
                    );
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache state of the playlist's tracks in line with the
    // cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; all reads go through it.
         */
        Audio551093 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used as the
                    // current item, so no track of this list matches it.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded mark whose file is missing, or with storage
                                    // unavailable, is cleared. Example: a track marked downloaded
                                    // whose file was deleted becomes uncached and changed is set.
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.ItemStatus state = cacheItem.status;
                                if (autoDownload && (state == CacheItem.ItemStatus.QUEUED)) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(track.uri);
                                    }
                                } else if (((state == CacheItem.ItemStatus.PLAYING) || (state == CacheItem.ItemStatus.STREAMING))
                                    && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other player state its status is left alone.
                            if (samePlaylist && isCurrent) {
                                CacheItem.ItemStatus newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.ItemStatus.STREAMING;
                                    } else {
                                        newState = CacheItem.ItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.ItemStatus.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // Without the player only the file checks apply; entries that need
                                // no update skip to the next track before changed is set.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemCached(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemCached(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result says whether any status changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Back on the main thread, the list is redrawn only when something changed and the
            // task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates the two managed dialogs once; their contents are filled in onPrepareDialog.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SHOW_INFO:
            {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Dismissing by OK or cancel clears showingTrackInfo, so
                        // onSaveInstanceState records the dialog as closed.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    };

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setOnCancelListener(cancelListener);

                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running fetch and removes the dialog so the next showing
                // builds a fresh one; with no fetch running nothing is done.
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        }
                    }
                );

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the dialog each time it is shown.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_INFO) {
            // Artist, album, year, shoutcast and description each show heading, divider and text
            // when the value is non-empty and hide all three otherwise; an empty title shows
            // track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View labelView2 = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (labelView2 != null) {
                        labelView2.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView2 != null) {
                        labelView2.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                labelView2 = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (labelView2 != null) {
                        labelView2.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView2 != null) {
                        labelView2.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                labelView2 = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (labelView2 != null) {
                        labelView2.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView2 != null) {
                        labelView2.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                labelView2 = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (labelView2 != null) {
                        labelView2.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView2 != null) {
                        labelView2.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                labelView2 = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (labelView2 != null) {
                        labelView2.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored after layout, and only when a
                        // description is shown; the early return ends the method.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (labelView2 != null) {
                        labelView2.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Starts the fetch for the remembered item. Live streams use MetadataFetchTask unless
            // the source is the last one that failed, in which case TrackInfoFallback is posted;
            // assets are read through a file descriptor; other items through LocalTrackInfoTask
            // with the URI. Without an item TrackInfoErrorRunnable is posted.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // We are streaming. Shoutcast or Icecast
                    String streamUrl = item.uri;
                    if (isNewHtml(streamUrl)) {
                        pendingTrackInfoItem = item;
                        TrackFetcher.ItemListener progressListener = new TrackInfoLoadListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(progressListener);
                        trackInfoTask = fetchTask;
                        String[] params = new String[]{ item.uri };
                        fetchTask.execute(params);
                        return;
                    }
                    handler.post(new TrackInfoFallback(this, item));
                    return;
                }

                // Playlist item: read the info from the asset or file
                pendingTrackInfoItem = item;
                DialogListener listener = new TrackInfoDialogListener(this, item);

                if (item.isAsset()) {
                    TrackInfoTask fileTask = new TrackInfoTask(listener);
                    trackInfoTask = fileTask;
                    try {
                        // Plays from the assets
                        String assetFile = item.uri;
                        // The asset path joins the playlist's asset folder, or the fixed folder
                        // without a playlist, with the item URI; an empty folder leaves the URI
                        // alone. Example: folder F and URI a.mp3 give F/a.mp3.
                        String assetFolder = playlist != null ? playlist.assetFolder : "Audio551093/playlist_980130_855081_551093";
                        String assetPath = ((assetFolder != null) && !"".equals(assetFolder))
                            ? assetFolder + "/" + assetFile : assetFile;
                        fileTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException ioEx) {
                        ioEx.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(
                                new TrackInfoFallback(this, item)
                            );
                        }
                        return;
                    }
                }
                LocalTrackInfoTask infoTask = new LocalTrackInfoTask(
                    listener
                );
                trackInfoTask = infoTask;
                infoTask.execute(new String[]{ item.uri });
                return;
            }
            if (handler != null) {
                handler.post(
                    new TrackInfoErrorRunnable(this)
                );
            }
        }
    }

    /**
     * Called by the fetch listeners with the result; clears the task and pending item and builds
     * the texts on the handler's thread before showing the info dialog.
     */
    void showTrackInfo(final AudioItem item, final Track info)
    {
        // Display the track info
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run()
                    {
                        String aText = "";

                        removeDialog(DIALOG_GETTING_INFO);

                        String eol = System.getProperty("line.separator");
                        // Track.empty() is compared by identity. Only a real result adds the song
                        // title and the listener statistics. Example title: the item title, two
                        // line separators, then the song title.
                        if ((info != null) && (info != Track.empty())) {
                            trackInfoTitle = item.title;
                            if ((info.getSongTitle().length() > 0)) {
                                trackInfoTitle += eol + eol + info.getSongTitle();
                            }

                            // The stream status and listener statistics become the shoutcast
                            // section, one line each; artist, album and year are cleared and the
                            // description comes from the item.
                            aText = getString(info.streamStatus != 0 ? R.string.metadata_status_online :
                                                                 R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                        }

                        trackInfoShoutcast = aText;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_SHOW_INFO);

                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    private boolean isNewHtml(String uri)
    {
        // True if the given source differs from the last one that failed
        // A null source never counts as new.
        return (uri != null) &&
            (!uri.equals(lastBadHtml));
    }

    @Override
    protected void onToolbarSwatchReady(final int backColor, final int titleColor) {
        // -1 as background means no color, so the controls' background keeps its color; the title
        // color is passed on, where -1 again selects the toolbar theme's colors.
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout innerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (innerLayout != null) {
                innerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

}
