package com.belrato.dangdutnewpallapa2019offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The download cache, driven from the screens' track menus. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String SD = "com.sampledev.dangdutnewpallapa2019offline.";
    private static final String SONG1 = "http://localhost:8765/song1.wav";

    private Host host;
    private AudioCacheService cache;
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.serve();
        host = new Host();
        cache = host.service(AudioCacheService.class);
        for (String name : new String[] {"audio_cache.dat", "other.dat"})
            AudioCacheService.putCache(name, null);
        Host.holds.clear();
        IntentFilter filter = filter();
        for (String a : "DOWNLOADED ERROR DELETED ALREADY_IN_CACHE SAVED".split(" "))
            filter.addAction(SD + "AudioCache.broadcast." + a);
        for (String a : "DOWNLOADING PROGRESS DOWNLOADED".split(" "))
            filter.addAction(SD + "FileDownloader.broadcast." + a);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String a : actions)
            filter.addAction(a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private <T extends Activity> T start(Class<T> c) throws Exception {
        return start(Robolectric.buildActivity(c).setup());
    }

    private <T extends Activity> T start(ActivityController<T> controller) throws Exception {
        T activity = controller.get();
        host.pump();
        await(() -> ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() > 0);
        return activity;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.pump();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Long-presses row {@code index} of the screen's list and picks the item of {@code group}. */
    private void menu(Activity activity, int index, int group) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu item of group " + group);
    }

    private List<Intent> saw(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : seen)
            if (i.getAction().equals(SD + action))
                list.add(i);
        return list;
    }

    private void action(String action, String url) {
        host.app.startService(new Intent(SD + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(SD + "extra.FROM_URI", url));
        host.pump();
    }

    private void assertForegroundEnded() {
        assertTrue(shadowOf(cache).isForegroundStopped());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    private String url(Activity activity, int index) {
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(index).uri;
    }

    /** The row's Download item fetches the track into the cache and saves the cache. */
    @Test
    public void download() throws Exception {
        Audio551093 activity = start(Audio551093.class);
        seen.clear();
        menu(activity, 1, 12);
        await(() -> cache.getItem(SONG1).status == CacheItem.ItemStatus.DOWNLOADED && !saw("AudioCache.broadcast.SAVED").isEmpty());
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED"}) {
            Intent i = saw("FileDownloader.broadcast." + a).get(0);
            assertEquals("audio_cache.dat", i.getStringExtra(SD + "extra.AUDIO_CACHE_FILENAME"));
            assertTrue(i.hasExtra(SD + "extra.AUTOPLAY"));
        }
        assertEquals("audio/*", Host.accepts.get("/song1.wav"));
        assertTrue(cache.isDownloaded(SONG1));
        assertArrayEquals(Host.pages.get("/song1.wav"), Files.readAllBytes(new File(cache.getFilePath(SONG1)).toPath()));
        assertEquals(1, saw("AudioCache.broadcast.DOWNLOADED").size());
        assertForegroundEnded();
        assertTrue(AudioCacheMap.readFile(host.app, "audio_cache.dat").isDownloaded(SONG1));
    }

    /** Errors: a refused Content-Type and an HTTP error end in ERROR. */
    @Test
    public void downloadErrors() throws Exception {
        start(Audio551093.class);
        String refused = "http://localhost:8765/refused.wav";
        Host.pages.put("/refused.wav", "<html></html>".getBytes());
        Host.types.put("/refused.wav", "text/html; charset=utf-8");
        for (String url : new String[] {refused, "http://localhost:8765/gone.wav"}) {
            seen.clear();
            action("DOWNLOAD", url);
            await(() -> cache.getItem(url).status == CacheItem.ItemStatus.ERROR);
            assertEquals(1, saw("AudioCache.broadcast.ERROR").size());
            assertFalse(cache.isDownloaded(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertForegroundEnded();
        }
    }

    /** Download and play plays the track from the downloaded file. */
    @Test
    public void downloadAndPlay() throws Exception {
        Audio551093 activity = start(Audio551093.class);
        String song2 = url(activity, 2);
        menu(activity, 2, 11);
        AudioService player = host.service(AudioService.class);
        await(() -> player.isPlaying() && song2.equals(player.getCurrentItem().uri));
        assertTrue(cache.isDownloaded(song2));
        assertFalse(player.isStreaming());
    }

    /** Cancel download while it runs. */
    @Test
    public void cancel() throws Exception {
        Audio551093 activity = start(Audio551093.class);
        CountDownLatch hold = new CountDownLatch(1);
        Host.holds.put("/song1.wav", hold);
        menu(activity, 1, 12);
        File part = new File(cache.getFilePath(SONG1) + ".part");
        await(() -> part.length() > 0);
        menu(activity, 1, 13);
        host.pump();
        hold.countDown();
        await(() -> cache.getItem(SONG1).status == CacheItem.ItemStatus.CANCELLED);
        assertFalse(part.exists());
        assertFalse(new File(cache.getFilePath(SONG1)).exists());
        assertForegroundEnded();
    }

    /** Delete download removes the file; a failed delete reports unable_to_delete_file. */
    @Test
    public void delete() throws Exception {
        Audio551093 activity = start(Audio551093.class);
        menu(activity, 1, 12);
        await(() -> cache.isDownloaded(SONG1));
        File file = new File(cache.getFilePath(SONG1));
        menu(activity, 1, 19);
        await(() -> !saw("AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(SONG1));
        assertEquals(CacheItem.ItemStatus.READY, cache.getItem(SONG1).status);

        action("DOWNLOAD", SONG1);
        await(() -> cache.isDownloaded(SONG1));
        File stuck = new File(cache.getFilePath(SONG1));
        assertTrue(stuck.delete() && stuck.mkdir() && new File(stuck, "x").createNewFile());
        seen.clear();
        action("DELETE", SONG1);
        await(() -> !saw("AudioCache.broadcast.ERROR").isEmpty());
        assertEquals(host.app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                saw("AudioCache.broadcast.ERROR").get(0).getStringExtra(SD + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isDownloaded(SONG1));
    }

    /** Restart resets the saved position and seeks the current track to 0. */
    @Test
    public void restart() throws Exception {
        Audio551090 activity = start(Audio551090.class);
        AudioService player = host.service(AudioService.class);
        List<Integer> seeks = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seeks.add(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
            }
        }, filter(AudioService.BROADCAST_POSITION_CHANGED));
        menu(activity, 1, 14);
        await(player::isPlaying);
        player.seekTo(600);
        cache.setItemProgress(url(activity, 1), 700);
        menu(activity, 1, 18);
        host.pump();
        assertEquals(0, cache.getItem(url(activity, 1)).progress);
        assertEquals(Arrays.asList(600, 0), seeks);
    }

    /** The screen's own cache file is merged once; SAVE_CACHE and LOAD_CACHE write and read the current one. */
    @Test
    public void cacheFiles() throws Exception {
        AudioCacheMap own = new AudioCacheMap(null);
        own.setStatus("x", CacheItem.ItemStatus.PAUSED);
        own.setProgress("x", 1234);
        own.writeFile(host.app, "Audio551090_cache.dat");
        cache.setItemProgress("z", 77);
        start(Audio551090.class);
        await(() -> cache.getItem("x").progress == 1234 && !host.app.getFileStreamPath("Audio551090_cache.dat").exists());
        // An entry made before any cache file was named survives the first switch.
        assertEquals(77, cache.getItem("z").progress);
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio551090_cache.dat", false));

        host.app.startService(new Intent(SD + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.pump();
        assertEquals(1234, AudioCacheMap.readFile(host.app, "audio_cache.dat").getItem("x").progress);

        AudioCacheMap disk = new AudioCacheMap(null);
        disk.setProgress("y", 55);
        disk.writeFile(host.app, "audio_cache.dat");
        host.app.startService(new Intent(SD + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.pump();
        assertEquals(55, cache.getItem("y").progress);
        assertEquals(1234, cache.getItem("x").progress);
    }

    /** IsForSelf: a download started for another cache file is recorded there by the updater. */
    @Test
    public void downloadForAnotherCacheFile() throws Exception {
        start(Audio551093.class);
        seen.clear();
        cache.requestDownload(SONG1);
        cache.setCurrentFile("other.dat");
        await(() -> !saw("AudioCache.broadcast.DOWNLOADED").isEmpty());
        assertTrue(AudioCacheMap.readFile(host.app, "audio_cache.dat").isDownloaded(SONG1));
        assertFalse(cache.hasItem(SONG1));
        assertForegroundEnded();
    }

    /** A downloaded track is not fetched again unless its file is gone. */
    @Test
    public void alreadyDownloaded() throws Exception {
        Audio551093 activity = start(Audio551093.class);
        menu(activity, 1, 12);
        await(() -> cache.isDownloaded(SONG1));
        File file = new File(cache.getFilePath(SONG1));
        menu(activity, 1, 12);
        host.pump();
        assertEquals(1, saw("AudioCache.broadcast.ALREADY_IN_CACHE").size());
        assertEquals(1, saw("FileDownloader.broadcast.DOWNLOADING").size());
        assertForegroundEnded();

        assertTrue(file.delete());
        menu(activity, 1, 12);
        await(() -> saw("FileDownloader.broadcast.DOWNLOADED").size() == 2);
        assertTrue(new File(cache.getFilePath(SONG1)).exists());
        assertEquals(1, saw("AudioCache.broadcast.ALREADY_IN_CACHE").size());
    }

    /** No network: Download fetches nothing and leaves nothing in the foreground. */
    @Test
    public void downloadWithoutNetwork() throws Exception {
        Audio551093 activity = start(Audio551093.class);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        menu(activity, 1, 12);
        host.pump();
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
        assertFalse(cache.getItem(SONG1).status == CacheItem.ItemStatus.QUEUED);
        assertFalse(cache.isDownloading(SONG1));
    }

    /** CacheSyncTask clears a downloaded flag without a file, stops stale PLAYING marks and redraws. */
    @Test
    public void cacheSync() throws Exception {
        for (Class<? extends Activity> c : new Class[] {Audio551090.class, Audio551093.class}) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c).setup();
            Activity activity = start(controller);
            String kept = url(activity, 0), gone = url(activity, 1), stale = url(activity, 2);
            File file = new File(cache.getFilePath("kept.wav"));
            file.getParentFile().mkdirs();
            new FileOutputStream(file).close();
            for (String key : new String[] {kept, gone}) {
                cache.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                cache.setItemCached(key, true);
            }
            cache.cache.setFilename(kept, "kept.wav");
            cache.cache.setFilename(gone, "gone.wav");
            cache.setItemStatus(stale, CacheItem.ItemStatus.PLAYING);
            boolean[] redrawn = new boolean[1];
            ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(
                    new RecyclerView.AdapterDataObserver() {
                        @Override
                        public void onChanged() {
                            redrawn[0] = true;
                        }
                    });
            controller.stop().start();
            await(() -> redrawn[0] && cache.getItem(stale).status == CacheItem.ItemStatus.STOPPED);
            assertTrue(c.getName(), cache.isDownloaded(kept));
            assertFalse(c.getName(), cache.isDownloaded(gone));
            controller.pause().stop().destroy();
        }
    }
}
