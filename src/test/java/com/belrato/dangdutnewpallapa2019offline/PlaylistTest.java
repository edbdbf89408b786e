/*
 * Drives the three playlist managers and the two screens under Robolectric and checks what each
 * step broadcasts, which status it stores and which playlist ends up current. setUp registers one
 * local receiver per manager index (0, 1, 2) that appends each broadcast's action suffix and
 * optional STATUS to heard[m]. The managers are reached through their static methods by reflection
 * (call), and intents are built with each manager's own action prefix and extra prefix (request,
 * expand). Expansion fetches the served .m3u on real threads, so tests poll with await, which
 * pumps between tries. Tests clear heard[m] before a step so that the asserted sequence holds only
 * that step's broadcasts.
 */
package com.belrato.dangdutnewpallapa2019offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Building, loading, expanding and saving playlists through the three managers and the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Joined after OWNERS[m] to form the extra prefix; for m = 2 this gives
     * "com.sampleapps.dangdutnewpallapa2019offline.PlaylistManager.extra.".
     */
    private static final String PKG = ".dangdutnewpallapa2019offline.";
    /**
     * Indexed by manager index, so the order must match manager(m).
     */
    private static final String[] OWNERS = {"com.exampledev", "com.belrato", "com.sampleapps"};
    /**
     * The asset folder given to every header from build(), and expected back after expanding and
     * reloading.
     */
    private static final String FOLDER93 = "Audio551093/playlist_980130_855081_551093";
    /**
     * One day in milliseconds (24 * 60 * 60 * 1000), used as a load's maximum age.
     */
    private static final long DAY = 86400000L;

    private Host host;
    /**
     * One list per manager index, holding entries such as "PLAYLIST_NOT_LOADED NOT_FOUND" or
     * "PLAYLIST_EXPANDED".
     */
    @SuppressWarnings("unchecked")
    private final List<String>[] heard = new List[] {new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};

    @Before
    public void setUp() throws Exception {
        Host.serve();
        host = new Host();
        // A separate receiver per manager keeps the broadcasts of different managers in separate
        // lists.
        for (int m = 0; m < 3; m++) {
            final List<String> list = heard[m];
            IntentFilter filter = new IntentFilter();
            // Each action is the manager's prefix, then "broadcast.", then the name, and it must
            // match the sent action exactly.
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix(m) + "broadcast." + b);
            // A broadcast that carries the default category only matches a filter that lists it,
            // and a broadcast without categories matches either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Captured by the receiver so that the STATUS key uses the same prefix the manager
            // uses for its extras.
            final String extras = extras(m);
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra(extras + "STATUS");
                    // Keeps only the text after the last dot, so an ERROR broadcast with status
                    // ERROR_EXPANDING is recorded as "ERROR ERROR_EXPANDING".
                    list.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                            + (status == null ? "" : " " + status));
                }
            }, filter);
        }
    }

    // A screen whose arrays are not expandable builds its playlist at once, without the manager.
    @Test
    public void buildsPlainScreenFromItsArrays() throws Exception {
        // The modes in these preferences show up in the built playlist, which proves the screen
        // reads them.
        host.app.getSharedPreferences("com.belrato.dangdutnewpallapa2019offline.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Activity screen = Robolectric.buildActivity(Audio551090.class).setup().get();
        host.pump();
        Playlist p = playlist(screen);
        assertEquals(3, p.size());
        AudioItem a = p.getItem(0);
        assertEquals("Collection Track 1|First song of the 2019 collection.|dangdut_01.wav|ASSET",
                a.title + "|" + a.description + "|" + a.uri + "|" + a.type);
        assertEquals(Audio551090.class.getName() + " Audio551090/playlist_980130_855081_551090 SHUFFLE ALL_TRACKS",
                p.id + " " + p.assetFolder + " " + p.shuffleMode + " " + p.repeatMode);
        // UNKNOWN shows that manager 1 was never involved in building this playlist.
        assertEquals(PlaylistStatus.UNKNOWN, status(1));
        // A screen that does not expand has no refresh item, so refresh returns null.
        assertNull(refresh(screen));
    }

    // Jobs 2, 7: the expandable screen finds no saved file, expands with the served .m3u and saves.
    @Test
    public void expandsRemotePlaylistOnFirstStart() throws Exception {
        // These modes are stored under a different owner prefix than the test above, and the
        // asserted modes show that this screen reads them from here.
        host.app.getSharedPreferences("com.sampleapps.dangdutnewpallapa2019offline.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Activity screen = Robolectric.buildActivity(Audio551093.class).setup().get();
        // Polled, because the .m3u is fetched on real threads outside the Robolectric loopers.
        await(() -> status(2) == PlaylistStatus.SAVED);
        // With no saved file the load fails first, and the expansion and the save follow.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard[2]);
        Playlist p = playlist(screen);
        assertEquals(4, p.size());
        AudioItem a = p.getItem(2);
        assertEquals("Online Song Two|http://localhost:8765/song2.wav|REMOTE", a.title + "|" + a.uri + "|" + a.type);
        assertEquals(TrackType.LIVE_STREAM, p.getItem(3).type);
        assertEquals(FOLDER93 + " SHUFFLE ONE_TRACK", p.assetFolder + " " + p.shuffleMode + " " + p.repeatMode);
        // The service holds the same instance the screen shows, not a copy.
        assertSame(p, host.service(AudioService.class).getPlaylist());
        assertTrue(new File(host.app.getFilesDir(), "Audio551093_playlist.json").exists());
    }

    // The saved file is loaded on the next start (FRESH) and the service keeps its place in it.
    @Test
    public void loadsSavedPlaylistAndKeepsServicePlace() throws Exception {
        ActivityController<Audio551093> first = Robolectric.buildActivity(Audio551093.class).setup();
        await(() -> status(2) == PlaylistStatus.SAVED);
        AudioService service = host.service(AudioService.class);
        // Plays track index 2 so that the second screen can be checked for keeping that place.
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        host.pump();
        assertEquals("Online Song Two", service.getCurrentItem().title);
        first.pause().stop().destroy();
        await(() -> status(2) == PlaylistStatus.SAVED);
        // Cleared so that the second start's broadcasts begin at index 0.
        heard[2].clear();
        JSONObject json = new JSONObject(read("Audio551093_playlist.json"));
        // The saved file carries a millisecond timestamp, and it must be under a minute old here.
        assertTrue(System.currentTimeMillis() - json.getLong("timestamp") < 60000);

        Activity second = Robolectric.buildActivity(Audio551093.class).setup().get();
        await(() -> heard[2].contains("PLAYLIST_SAVED"));
        // On the second start the saved file is loaded (FRESH) before anything is saved.
        assertEquals("PLAYLIST_LOADED", heard[2].get(0));
        Playlist p = playlist(second);
        assertEquals(4, p.size());
        // Index 2 comes from the play started above; a fresh playlist would not carry it.
        assertEquals(2, p.getCurrentIndex());
        assertSame(p, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    // The refresh item spins while the screen expands again and stops on PLAYLIST_EXPANDED or an error.
    @Test
    public void refreshItemSpinsUntilExpandedOrFailed() throws Exception {
        Activity screen = Robolectric.buildActivity(Audio551093.class).setup().get();
        await(() -> status(2) == PlaylistStatus.SAVED);
        MenuItem item = refresh(screen);
        assertFalse(item.isActionViewExpanded());
        // Without the .m3u the first pass must fail; it is put back at the end of each pass, so
        // the second pass expands.
        byte[] m3u = Host.pages.remove("/Audio551093.m3u");
        try {
            for (String outcome : new String[] {"ERROR ERROR_EXPANDING", "PLAYLIST_EXPANDED"}) {
                heard[2].clear();
                // Selecting refresh starts an expansion and expands the item's action view until a
                // result arrives.
                screen.onOptionsItemSelected(item);
                assertTrue(item.isActionViewExpanded());
                await(() -> heard[2].contains(outcome));
                assertFalse(item.isActionViewExpanded());
                Host.pages.put("/Audio551093.m3u", m3u);
            }
        } finally {
            // Host.pages is static, so the .m3u is restored even if an assertion fails, leaving it
            // in place for later tests.
            Host.pages.put("/Audio551093.m3u", m3u);
        }
    }

    // CANCEL reaches a queued load and a running expansion; neither result is installed.
    @Test
    public void cancelDropsQueuedLoadAndRunningExpansion() throws Exception {
        // First case: LOAD and CANCEL both wait behind a held worker.
        for (int m = 0; m < 3; m++) {
            Playlist header = build();
            setCurrent(m, header);
            // Writes the file the queued LOAD will read, so a missing file cannot explain the
            // failure.
            save(m, "cancel.json");
            // A queued load: the worker is held while LOAD and then CANCEL arrive.
            CountDownLatch hold = new CountDownLatch(1);
            IntentService manager = host.service(manager(m));
            // Blocks the manager's worker so that both commands below queue up behind this
            // runnable.
            new Handler(Host.workerLooper(manager)).post(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            // Calls onStartCommand directly with start ids 1 and 2, so both commands arrive before
            // the worker runs.
            manager.onStartCommand(request(m, "LOAD", "FILENAME", "cancel.json"), 0, 1);
            manager.onStartCommand(request(m, "CANCEL"), 0, 2);
            hold.countDown();
            heard[m].clear();
            host.pump();
            // CANCEL takes effect although LOAD was still queued: the load reports
            // CANCELLED_LOADING and the header set just before stays current.
            assertEquals(List.of("ERROR CANCELLED_LOADING"), heard[m]);
            assertSame(header, current(m));
        }
        // Second case: the expansion is already running when CANCEL arrives.
        for (int m = 0; m < 3; m++) {
            // Dropping the manager from host.services makes host.service hand out a new instance,
            // so the first loop's manager is not reused.
            host.services.remove(manager(m));
            Playlist header = build();
            setCurrent(m, header);
            heard[m].clear();
            IntentService manager = host.service(manager(m));
            // The .m3u arrives half way and the rest waits until the expansion is cancelled.
            CountDownLatch rest = new CountDownLatch(1);
            Host.holds.put("/Audio551093.m3u", rest);
            try {
                manager.onStartCommand(expand(m, ""), 0, 1);
                // Runs the worker looper on its own thread, because the expansion blocks on the
                // held .m3u while this thread still has to send CANCEL.
                Thread runner = new Thread(() -> shadowOf(Host.workerLooper(manager)).idle());
                runner.start();
                // Waits up to 250 × 20 ms = 5 s for the stored status to turn EXPANDING.
                for (int i = 0; i < 250 && status(m) != PlaylistStatus.EXPANDING; i++)
                    Thread.sleep(20);
                // Gives the expansion time to reach the held part of the fetch before it is
                // cancelled.
                Thread.sleep(200);
                manager.onStartCommand(request(m, "CANCEL"), 0, 2);
                rest.countDown();
                runner.join(20000);
            } finally {
                Host.holds.remove("/Audio551093.m3u");
            }
            // Delivers the broadcasts that were posted to the main looper while the worker ran.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("ERROR CANCELLED_EXPANDING"), heard[m]);
            assertSame(header, current(m));
        }
    }

    // The status lives in each manager's preferences; a screen reads it on start and on restart.
    @Test
    public void screenFollowsStoredStatus() throws Exception {
        // The manager's preference file where the screen looks up the stored status.
        String prefs = "com.belrato.dangdutnewpallapa2019offline.Audio551093.PlaylistManager";
        // A stored EXPANDING makes the starting screen believe an expansion is running: it sends
        // nothing and spins the refresh item.
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDING").commit();
        ActivityController<Audio551093> c = Robolectric.buildActivity(Audio551093.class).setup();
        host.pump();
        assertTrue(heard[2].isEmpty());
        assertTrue(refresh(c.get()).isActionViewExpanded());
        c.pause().stop();
        host.pump();
        // Stopping the screen leaves the stored status as it was.
        assertEquals(PlaylistStatus.EXPANDING, status(2));
        // With EXPANDED stored, the restarted screen goes on to save, and heard shows
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        host.app.getSharedPreferences(prefs, 0).edit().putString("STATUS", "EXPANDED").commit();
        c.restart().resume();
        await(() -> heard[2].contains("PLAYLIST_SAVED"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard[2]);
        assertEquals(PlaylistStatus.SAVED, status(2));
        heard[2].clear();
        c.pause().stop();
        host.pump();
        // With SAVED stored, the next restart loads the file instead.
        c.restart().resume();
        await(() -> heard[2].contains("PLAYLIST_LOADED"));
    }

    // Rules of load: missing file, staleness (age < 0, age > max, max 0), in each manager.
    @Test
    public void loadReportsMissingStaleAndFresh() throws Exception {
        long now = System.currentTimeMillis();
        for (int m = 0; m < 3; m++) {
            load(m, "none.json", DAY);
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last(m));
            setCurrent(m, build());
            save(m, "p.json");
            // A timestamp one minute in the future gives a negative age, which counts as stale.
            stamp("p.json", now + 60000);
            load(m, "p.json", DAY);
            assertEquals("PLAYLIST_NOT_LOADED STALE", last(m));
            // Two days old against a one-day maximum is stale.
            stamp("p.json", now - 2 * DAY);
            load(m, "p.json", DAY);
            assertEquals("PLAYLIST_NOT_LOADED STALE", last(m));
            // Cleared so that the assertions below can only see what the load installed.
            setCurrent(m, null);
            // A maximum age of 0 loads the same two-day-old file, so 0 turns the age check off.
            load(m, "p.json", 0);
            assertEquals("PLAYLIST_LOADED", last(m));
            assertEquals(PlaylistStatus.FRESH, status(m));
            assertEquals(3, current(m).size());
            assertEquals("Collection Track 2", current(m).getItem(1).title);
        }
    }

    // Rule of save after expanding: EXPANDING, EXPANDED, SAVING, SAVED, and the file holds the expanded list.
    @Test
    public void savesAfterExpandingInEachManager() throws Exception {
        for (int m = 0; m < 3; m++) {
            // The header has 3 tracks; expanding it with Audio551093's arrays gives 4, with
            // "Online Song One" at index 1.
            setCurrent(m, build());
            final int mm = m;
            host.app.startService(expand(m, "x.json"));
            await(() -> status(mm) == PlaylistStatus.SAVED);
            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard[m]);
            // Cleared and then reloaded with max age 0, so p is what was written to x.json, not
            // the list kept in memory.
            setCurrent(m, null);
            load(m, "x.json", 0);
            Playlist p = current(m);
            assertEquals(4, p.size());
            assertEquals("Online Song One", p.getItem(1).title);
            // The header's id and asset folder survive expansion and the save.
            assertEquals(Audio551093.class.getName() + " " + FOLDER93, p.id + " " + p.assetFolder);
        }
    }

    // A play waiting for its playlist takes the expanded one, not the list saved before expanding.
    @Test
    public void pendingPlayTakesTheExpandedPlaylist() throws Exception {
        AudioService service = host.service(AudioService.class);
        for (int m = 0; m < 3; m++) {
            // With no playlist the service cannot play yet and has to wait for one.
            service.setPlaylist(null);
            // The service gets this LOAD of old.json to run for the playlist it lacks; the request
            // code m keeps each loop's PendingIntent separate.
            PendingIntent load = PendingIntent.getService(host.app, m, request(m, "LOAD", "FILENAME", "old.json"), 0);
            host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 1).putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio551093.class.getName())
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load));
            host.pump();
            // old.json is saved only after the play is queued, and the expansion below then
            // replaces that list.
            setCurrent(m, build());
            save(m, "old.json");
            host.app.startService(expand(m, ""));
            await(() -> service.getPlaylist() != null);
            // Index 1 of the expanded list is "Online Song One", whereas index 1 of old.json is
            // "Collection Track 2", so this shows which list the play took.
            assertEquals("Online Song One", service.getNowPlayingText());
            // Deleted so that the next manager's iteration starts without old.json.
            host.app.deleteFile("old.json");
        }
    }

    // ---- the managers, by index 0 = 551084, 1 = 551090, 2 = 551093

    private static Class<? extends IntentService> manager(int m) {
        return m == 0 ? Audio551084_PlaylistManager.class : m == 1 ? Audio551090_PlaylistManager.class : Audio551093_PlaylistManager.class;
    }

    private static String prefix(int m) {
        return (String) call(m, "getActionPrefix");
    }

    private static String extras(int m) {
        return OWNERS[m] + PKG + "PlaylistManager.extra.";
    }

    /**
     * Reads the status the manager keeps in its preferences, so it needs a Context.
     */
    private PlaylistStatus status(int m) {
        return (PlaylistStatus) call(m, "getStatus", host.app);
    }

    private static Playlist current(int m) {
        return (Playlist) call(m, "getCurrentPlaylist");
    }

    private static void setCurrent(int m, Playlist p) {
        call(m, "setCurrentPlaylist", new Object[] {p});
    }

    /** A static method of a manager, by name. */
    private static Object call(int m, String name, Object... args) {
        try {
            for (Method method : manager(m).getDeclaredMethods())
                if (method.getName().equals(name) && method.getParameterCount() == args.length)
                    return method.invoke(null, args);
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Audio551090's tracks under Audio551093's id and folder: a list to save, or a header to expand. */
    private Playlist build() {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(host.app);
        e.playlistId = Audio551093.class.getName();
        e.assetFolder = FOLDER93;
        e.addTracks(host.app, R.array.Audio551090_track_files, R.array.Audio551090_track_titles,
                R.array.Audio551090_track_descriptions, R.array.Audio551090_track_types);
        return e.build();
    }

    /**
     * Extras come in name/value pairs, and each name gets the manager's extra prefix; for example
     * request(m, "LOAD", "FILENAME", "x") sets extras(m) + "FILENAME" = "x". An odd count throws,
     * and any value that is not a Long, Integer or Boolean is cast to String.
     */
    private Intent request(int m, String action, Object... extras) {
        Intent i = new Intent(prefix(m) + "action." + action, null, host.app, manager(m));
        for (int k = 0; k < extras.length; k += 2) {
            String name = extras(m) + extras[k];
            Object v = extras[k + 1];
            if (v instanceof Long)
                i.putExtra(name, (long) v);
            else if (v instanceof Integer)
                i.putExtra(name, (int) v);
            else if (v instanceof Boolean)
                i.putExtra(name, (boolean) v);
            else
                i.putExtra(name, (String) v);
        }
        return i;
    }

    /**
     * Expands with Audio551093's arrays and asks for a save afterwards under the given file name.
     */
    private Intent expand(int m, String file) {
        return request(m, "EXPAND", "FILES_RES_ID", R.array.Audio551093_track_files, "TITLES_RES_ID",
                R.array.Audio551093_track_titles, "DESCRIPTIONS_RES_ID", R.array.Audio551093_track_descriptions,
                "TRACK_TYPES_RES_ID", R.array.Audio551093_track_types, "FILENAME", file, "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Waits for the save and insists that the stored status is SAVED.
     */
    private void save(int m, String file) {
        host.app.startService(request(m, "SAVE", "FILENAME", file));
        host.pump();
        assertEquals(PlaylistStatus.SAVED, status(m));
    }

    /**
     * Asserts nothing; callers read the outcome with last(m) or status(m).
     */
    private void load(int m, String file, long maxAge) {
        host.app.startService(request(m, "LOAD", "FILENAME", file, "MAX_AGE_MILLISECS", maxAge));
        host.pump();
    }

    /**
     * Throws if nothing has been heard for that manager.
     */
    private String last(int m) {
        return heard[m].get(heard[m].size() - 1);
    }

    /**
     * Rewrites only the timestamp field and leaves the saved tracks as they were.
     */
    private void stamp(String file, long timestamp) throws Exception {
        JSONObject json = new JSONObject(read(file)).put("timestamp", timestamp);
        try (OutputStream out = new FileOutputStream(new File(host.app.getFilesDir(), file))) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read(String file) throws Exception {
        try (InputStream in = host.app.openFileInput(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * getDeclaredField looks only on the screen's own class, so the field has to be declared
     * there.
     */
    private static Playlist playlist(Activity screen) throws Exception {
        Field f = screen.getClass().getDeclaredField("playlist");
        f.setAccessible(true);
        return (Playlist) f.get(screen);
    }

    /**
     * Idling the main looper first lets the toolbar menu be built; returns null when the menu has
     * no refresh item.
     */
    private static MenuItem refresh(Activity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(R.id.refresh);
    }

    /** Pumps until done, up to 5 s (real threads fetch the .m3u). */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 250 tries 20 ms apart, about 5 s; the last pump and check decide the result.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            host.pump();
            Thread.sleep(20);
        }
        host.pump();
        assertTrue(done.getAsBoolean());
    }
}
