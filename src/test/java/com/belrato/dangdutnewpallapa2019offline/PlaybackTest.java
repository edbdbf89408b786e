package com.belrato.dangdutnewpallapa2019offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;

/** Playback through AudioService from the screens: rows, buttons, seek, modes, auto-play, notification, errors. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String V1 = "Collection Track 1", V2 = "Collection Track 2";
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio551090.class, Audio551093.class);
    private static final String SONG1 = "http://localhost:" + Host.PORT + "/song1.wav";
    private Host host;
    private AudioService service;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.serve();
        host = new Host();
        media(0, -1);
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                events.add(state != null ? state : intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
            }
        }, filter);
    }

    /** Every source lasts 90 s, is prepared after prepareDelay ms and fails errorAt ms into playback (-1 never). */
    private static void media(int prepareDelay, int errorAt) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(90_000, prepareDelay);
            if (errorAt >= 0)
                info.scheduleErrorAtOffset(errorAt, 1, -1004);
            return info;
        });
    }

    private <T extends Activity> T launch(Class<T> c, Intent intent) {
        T a = Robolectric.buildActivity(c, intent).setup().get();
        host.pump();
        return a;
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        host.pump();
    }

    private void menu(Activity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        host.pump();
    }

    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String playing() {
        return service.isPlaying() ? service.getNowPlayingText() : service.getPlaybackState().name();
    }

    private static Intent extra(String name, Object value) {
        Intent i = new Intent();
        return value instanceof Integer ? i.putExtra(name, (Integer) value) : i.putExtra(name, (Boolean) value);
    }

    @Test
    public void tapOnRowPlaysItsTrack() {
        Audio551090 a = launch(Audio551090.class, null);
        events.clear();
        a.onTrackSelected(1);
        host.pump();
        assertEquals(Arrays.asList(V2, "Preparing", "Playing"), events);
        assertEquals(V2, text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals("1:30", text(a, R.id.time_total));
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(90_000, bar.getMax());
        // Audio551093's expanded playlist: a remote entry plays from its URL.
        Audio551093 b = launch(Audio551093.class, null);
        b.onTrackSelected(1);
        host.pump();
        assertEquals("Online Song One", text(b, R.id.track_title));
        assertEquals(SONG1, service.getCurrentItem().uri);
        assertTrue(service.isPlaying() && service.isStreaming());
    }

    private String title(int index) {
        return service.getPlaylist().getItem(index).title;
    }

    private static String prefs(Activity a, String key) {
        return a.getSharedPreferences("com." + (a instanceof Audio551093 ? "sampleapps" : "belrato")
                + ".dangdutnewpallapa2019offline.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void buttonsAndStopMenuDriveTheService() {
        for (Class<? extends Activity> c : SCREENS) {
            Activity a = launch(c, null);
            assertEquals(title(0), playing());
            click(a, R.id.pause);
            assertTrue(service.isPaused());
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
            elapse(500);
            assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
            click(a, R.id.play);
            assertEquals(title(0), playing());
            assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
            click(a, R.id.next);
            assertEquals(title(1), playing());
            click(a, R.id.prev);
            assertEquals(title(0), playing());
            elapse(2000);
            assertEquals("0:02", text(a, R.id.time_current));
            menu(a, R.id.stop);
            assertTrue(service.isStopped());
            assertEquals("0:00", text(a, R.id.time_current));
            assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void prevAndNextOffTheServicePlaylistOnlyMoveTheSelection() {
        launch(Audio551090.class, null);
        Audio551093 b = launch(Audio551093.class, null);
        Playlist list = Audio551093_PlaylistManager.getCurrentPlaylist();
        click(b, R.id.next);
        click(b, R.id.next);
        assertEquals(1, list.getCurrentIndex());
        click(b, R.id.prev);
        assertEquals(0, list.getCurrentIndex());
        assertEquals(V1, playing());
        Audio551093 early = Robolectric.buildActivity(Audio551093.class).setup().get();
        early.findViewById(R.id.next).performClick();
        assertEquals(host.app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarSeeksAndPositionMovesBarAndTime() {
        for (Class<? extends Activity> c : SCREENS) {
            Activity a = launch(c, null);
            SeekBar bar = a.findViewById(R.id.seekbar);
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65_000, true);
            host.pump();
            assertEquals(65_000, service.getCurrentPosition());
            assertEquals(65_000, bar.getProgress());
            assertEquals("1:05", text(a, R.id.time_current));
            menu(a, R.id.stop);
        }
    }

    @Test
    public void repeatModesFromButtonAndMenuAreStoredShownAndObeyed() {
        for (Class<? extends Activity> c : SCREENS) {
            Activity a = launch(c, null);
            ImageView indicator = a.findViewById(R.id.indicator_repeat);
            click(a, R.id.indicator_repeat);
            assertEquals("ONE_TRACK", prefs(a, "REPEAT_MODE"));
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            events.clear();
            elapse(90_500);
            assertEquals(Arrays.asList(title(0), "Preparing", "Playing"), events);
            menu(a, R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            int last = service.getPlaylist().size() - 1;
            ((TrackListAdapter.TrackSelectionListener) a).onTrackSelected(last);
            host.pump();
            elapse(90_500);
            assertEquals(title(0), playing());
            menu(a, R.id.repeat_mode_off);
            assertEquals("OFF", prefs(a, "REPEAT_MODE"));
            ((TrackListAdapter.TrackSelectionListener) a).onTrackSelected(last);
            host.pump();
            elapse(90_500);
            assertTrue(service.isStopped());
            assertEquals("", text(a, R.id.track_title));
        }
    }

    @Test
    public void shuffleFromButtonAndMenuPlaysTheShuffledOrder() throws Exception {
        for (Class<? extends Activity> c : SCREENS) {
            Activity a = launch(c, null);
            click(a, R.id.indicator_shuffle);
            assertEquals("SHUFFLE", prefs(a, "PLAYLIST_MODE"));
            Playlist list = service.getPlaylist();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
            Field f = Playlist.class.getDeclaredField("order");
            f.setAccessible(true);
            int[] order = (int[]) f.get(list);
            assertEquals(0, order[0]);
            for (int i = 1; i < order.length; i++) {
                elapse(90_500);
                assertEquals(order[i], list.getCurrentIndex());
                assertEquals(title(order[i]), playing());
            }
            menu(a, R.id.shuffle_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
            assertEquals("SEQUENTIAL", prefs(a, "PLAYLIST_MODE"));
            menu(a, R.id.stop);
        }
    }

    @Test
    public void autoPlayOnFreshLaunchOrAutoPlayTrackUnlessBusyOnAnotherPlaylist() throws Exception {
        Audio551090 a = launch(Audio551090.class, null);
        assertEquals(V1, playing());
        click(a, R.id.pause);
        launch(Audio551093.class, extra("AutoPlayTrack", 1));
        assertEquals("Online Song One", playing());
        launch(Audio551090.class, null);
        assertEquals("Online Song One", playing());
        // A fresh launch of the screen whose playlist is playing leaves it playing, also when the
        // player connects only after the playlist has loaded.
        launch(Audio551093.class, null);
        assertEquals("Online Song One", playing());
        shadowOf(host.app).declareActionUnbindable(Host.START);
        Audio551093 late = launch(Audio551093.class, null);
        Field connection = Audio551093.class.getDeclaredField("audioServiceConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(late)).onServiceConnected(null, new ServiceBinder<>(service));
        host.pump();
        assertEquals("Online Song One", playing());
    }

    @Test
    public void notificationOpensThePlayingScreenWithoutAutoPlay() {
        Audio551093 b = launch(Audio551093.class, null);
        assertEquals("Studio Opener", playing());
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent intent = shadowOf(tap).getSavedIntent();
        assertEquals(Audio551093.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("fromNotification", false));
        menu(b, R.id.stop);
        assertTrue(shadowOf(service).isForegroundStopped());
        launch(Audio551093.class, intent);
        assertTrue(service.isStopped());
    }

    @Test
    public void playIntentOfADownloadLoadsItsPlaylistAndPlaysTheDownloadedCopy() {
        launch(Audio551090.class, null);
        Audio551093 b = launch(Audio551093.class, null);
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(11);
        b.onContextItemSelected(item);
        for (int i = 0; i < 250 && !SONG1.equals(uri()); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { }
            host.pump();
        }
        assertEquals("Online Song One", playing());
        assertEquals(Audio551093.class.getName(), service.getPlaylist().id);
        assertFalse(service.isStreaming());
    }

    private String uri() {
        return service.getCurrentItem() != null ? service.getCurrentItem().uri : null;
    }

    @Test
    public void playerErrorIsShownInTheTitle() {
        media(0, 1000);
        for (Class<? extends Activity> c : SCREENS) {
            Activity a = launch(c, null);
            String name = title(0);
            elapse(1500);
            assertTrue(service.isStopped());
            assertEquals("Unable to play " + name + ": (1, -1004)", text(a, R.id.track_title));
        }
    }

    @Test
    public void pauseWhilePreparingHoldsAndPlayOfTheSameTrackResumesWithoutRestart() {
        media(500, -1);
        Audio551090 a = launch(Audio551090.class, null);
        assertEquals("Preparing", playing());
        click(a, R.id.pause);
        elapse(600);
        assertTrue(service.isPaused());
        events.clear();
        a.onTrackSelected(0);
        host.pump();
        assertEquals(Arrays.asList("Playing"), events);
        a.onTrackSelected(0);
        host.pump();
        assertEquals(Arrays.asList("Playing"), events);
    }
}
