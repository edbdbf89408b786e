/*
 * Drives the Track info context-menu action of two screens end to end. The helpers pick the menu
 * item, capture the progress dialog it opens and then poll with host.pump until the info dialog
 * replaces it. Asset tags are registered with Robolectric's MediaMetadataRetriever shadow, and the
 * live stream's status comes from the /7.html page in Host.pages, which tests replace or remove.
 * The ManagedDialogs shadow routes showDialog, dismissDialog and removeDialog to Activity's own
 * code, which the dismissal and recreation checks rely on. setUp and tearDown restore the shared
 * page and the descriptor transform so state does not leak between tests.
 */
package com.belrato.dangdutnewpallapa2019offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The track info dialog, opened from a row's context menu (group 6) through the progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Parsed as 12 current listeners, status 1, peak 40, max 100, 9 unique, 128 kbps and the song
     * "Live Hit", which liveStreamShowsTheStatusPage expects line by line.
     */
    private static final String GOOD_7_HTML = "<html><body>12,1,40,100,9,128,Live Hit</body></html>";
    private Host host;

    @Before
    public void setUp() throws Exception {
        Host.serve();
        // Host.pages is static and shared by all tests, so every test starts from the good page,
        // and tearDown puts it back after tests that replace or remove it.
        Host.pages.put("/7.html", GOOD_7_HTML.getBytes());
        host = new Host();
        // Each openFd gives a new FileDescriptor: key an asset's tags by its place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void tearDown() {
        Host.pages.put("/7.html", GOOD_7_HTML.getBytes());
        // Undoes the offset-keyed descriptor transform installed in setUp.
        DataSource.reset();
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Row 1 of Audio551090 plays this asset, and its artist, album and year must appear in the
        // dialog.
        tag("Audio551090/playlist_980130_855081_551090/dangdut_02.wav", "Test Band", "First Album", "2019");
        Activity a = start(Audio551090.class, 3).get();
        Dialog info = trackInfo(a, 1);
        assertEquals("Collection Track 2", text(info, R.id.title_text));
        assertEquals("Test Band", text(info, R.id.artist_text));
        assertEquals("First Album", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("Second song of the 2019 collection.", text(info, R.id.description_text));
        // An asset has no stream status, so the status heading stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());

        // The empty album checks that a blank tag hides the album heading instead of showing an
        // empty value.
        tag("Audio551093/playlist_980130_855081_551093/dangdut_01.wav", "Test Singer", "", "2018");
        info = trackInfo(start(Audio551093.class, 4).get(), 0);
        assertEquals("Studio Opener", text(info, R.id.title_text));
        assertEquals("Test Singer", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2018", text(info, R.id.year_text));
        assertEquals("Studio recording.", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheStatusPage() throws Exception {
        // Row 3 is the Local Radio stream, and its title gets the current song from the status
        // page after a blank line.
        Dialog info = trackInfo(start(Audio551093.class, 4).get(), 3);
        // The dialog joins its lines with the platform separator, so the expected text is built
        // the same way.
        String eol = System.getProperty("line.separator");
        assertEquals("Local Radio" + eol + eol + "Live Hit", text(info, R.id.title_text));
        // Built from GOOD_7_HTML: status 1 reads "Stream is online", the 12 current and 9 unique
        // listeners share one line, then come peak 40, max 100 and 128 kbps.
        assertEquals("Stream is online" + eol + "Listeners: 12 (9 unique)" + eol + "Peak listeners: 40" + eol
                + "Max listeners: 100" + eol + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals("Live radio stream.", text(info, R.id.description_text));
    }

    @Test
    public void bad7HtmlIsNotFetchedAgain() throws Exception {
        // A page without the comma-separated fields fails as a format error, and the dialog falls
        // back to the plain title and description.
        Host.pages.put("/7.html", "<html><body>Server busy</body></html>".getBytes());
        Activity a = start(Audio551093.class, 4).get();
        // Round 0 sees the bad page. Round 1 is served the good page but must still show no
        // status, because the format failure is remembered.
        for (int round = 0; round < 2; round++) {
            Dialog info = trackInfo(a, 3);
            assertEquals("Local Radio", text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals("Live radio stream.", text(info, R.id.description_text));
            // button1 is the dialog's positive button, pressed to leave the dialog before the next
            // pick.
            info.findViewById(android.R.id.button1).performClick();
            // The good page now served is not read: the stream's page failed once.
            Host.pages.put("/7.html", GOOD_7_HTML.getBytes());
        }
    }

    @Test
    public void missingPageIsFetchedAgain() throws Exception {
        // A missing page is a response failure, unlike a bad page, and it is not remembered, so
        // the next pick fetches again and succeeds.
        Host.pages.remove("/7.html");
        Activity a = start(Audio551093.class, 4).get();
        assertNull(text(trackInfo(a, 3), R.id.shoutcast_text));
        Host.pages.put("/7.html", GOOD_7_HTML.getBytes());
        assertTrue(text(trackInfo(a, 3), R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void statusPageRuleAndErrorCodes() throws Exception {
        // The fields come in this order: current listeners, status, peak, max, unique, bitrate and
        // title. The title keeps its own commas, while the surrounding spaces and the html tags
        // are stripped.
        Track t = TrackFetcher.parse("<html><body> 3,0,5,50,2,64,Song, with comma </body></html>");
        assertEquals("3 0 5 50 2 64 Song, with comma", t.currentListeners + " " + t.streamStatus + " "
                + t.peakListeners + " " + t.maxListeners + " " + t.uniqueListeners + " " + t.bitrate + " "
                + t.getSongTitle());
        // Exactly six fields give an empty title. Five fields, or a field that is not a number,
        // make parse return null.
        assertEquals("", TrackFetcher.parse("1,1,1,1,1,1").getSongTitle());
        assertNull(TrackFetcher.parse("1,1,1,1,1"));
        assertNull(TrackFetcher.parse("1,1,x,1,1,1,title"));

        // Fetching this stream URL reads /7.html from the same local server, as swapping that page
        // in the following asserts shows.
        String stream = "http://localhost:" + Host.PORT + "/live";
        // getErrorCode is 0 after a successful fetch.
        assertEquals(12, fetch(stream, 0).currentListeners);
        Host.pages.put("/7.html", "<html>Server busy</html>".getBytes());
        // The fetch returns null with ERROR_FORMAT for a page that is not fields, ERROR_RESPONSE
        // for a missing page, and ERROR_CONNECTION for an unreachable port or a non-http URL.
        assertNull(fetch(stream, TrackFetcher.ERROR_FORMAT));
        Host.pages.remove("/7.html");
        assertNull(fetch(stream, TrackFetcher.ERROR_RESPONSE));
        assertNull(fetch("http://localhost:1/live", TrackFetcher.ERROR_CONNECTION));
        assertNull(fetch("ftp://localhost/live", TrackFetcher.ERROR_CONNECTION));
    }

    @Test
    public void unopenableAssetOrCancelledProgressLeavesNothingSpinning() throws Exception {
        Activity a = start(Audio551090.class, 3).get();
        // Pointing the adapter's item at a nonexistent asset makes reading its tags fail.
        item(a, 0).uri = "missing.wav";
        ProgressDialog progress = pick(a, 0);
        host.pump();
        // After the failure the progress dialog is closed and a toast is shown, and no info dialog
        // opens, so the progress dialog is still the latest dialog.
        assertFalse(progress.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(progress, ShadowDialog.getLatestDialog());

        // Audio551093's own code shows the dialog with the item's title and description instead.
        Activity b = start(Audio551093.class, 4).get();
        item(b, 0).uri = "missing.wav";
        Dialog info = trackInfo(b, 0);
        assertEquals("Studio Opener", text(info, R.id.title_text));
        assertEquals("Studio recording.", text(info, R.id.description_text));

        // A cancelled progress dialog cancels the task, so no result opens the info dialog.
        List<Runnable> queued = new ArrayList<>();
        // Tasks are queued instead of run, so the progress dialog can be cancelled before the
        // task's work starts.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        for (Activity screen : new Activity[] {a, b}) {
            progress = pick(screen, 1);
            progress.cancel();
            host.pump();
            assertFalse(progress.isShowing());
            // Running the queued work after the cancel shows that a cancelled task delivers no
            // result.
            queued.forEach(Runnable::run);
            host.pump();
            assertEquals(progress, ShadowDialog.getLatestDialog());
        }
    }

    /**
     * The 320×240 dp screen is small enough for the dialog's ScrollView to scroll 30 pixels, and
     * recreate checks that this scroll survives.
     */
    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void recreationKeepsTheDialogAndItsScroll() throws Exception {
        tag("Audio551090/playlist_980130_855081_551090/dangdut_02.wav", "Test Band", "First Album", "2019");
        tag("Audio551093/playlist_980130_855081_551093/dangdut_01.wav", "Test Singer", "Second Album", "2018");
        recreate(start(Audio551090.class, 3), 1);
        recreate(start(Audio551093.class, 4), 0);
    }

    /** A progress dialog restored while the screen's playlist is still loading reads the asset's tags. */
    @Test
    public void progressRestoredBeforeThePlaylistLoadsStillShowsTheTags() throws Exception {
        tag("Audio551090/playlist_980130_855081_551090/dangdut_02.wav", "Test Band", "First Album", "2019");
        tag("Audio551093/playlist_980130_855081_551093/dangdut_01.wav", "Test Singer", "Second Album", "2018");
        ActivityController<? extends Activity> a = start(Audio551090.class, 3), b = start(Audio551093.class, 4);
        // Only the preference file named after Audio551090's PlaylistManager is marked LOADING,
        // and commit writes it at once, so the recreated activity reads it.
        host.app.getSharedPreferences("com.belrato.dangdutnewpallapa2019offline.Audio551090.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        // Each case holds a controller, the row to pick and the artist its info dialog must show.
        Object[][] cases = {{a, 1, "Test Band"}, {b, 0, "Test Singer"}};
        for (Object[] c : cases) {
            ActivityController<?> controller = (ActivityController<?>) c[0];
            List<Runnable> queued = new ArrayList<>();
            // Queuing the tasks keeps the tag lookup from finishing before recreate, so the
            // progress dialog is what gets restored.
            ShadowPausedAsyncTask.overrideExecutor(queued::add);
            ProgressDialog progress = pick((Activity) controller.get(), (Integer) c[1]);
            controller.recreate();
            // Resetting the executor lets tasks started by the recreated activity run normally,
            // while the tasks queued earlier are replayed by hand.
            ShadowPausedAsyncTask.reset();
            new ArrayList<>(queued).forEach(Runnable::run);
            // The wait skips the old progress dialog and the restored one, and stops at the info
            // dialog.
            await(() -> ShadowDialog.getLatestDialog() != progress && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            assertEquals(c[2], text(ShadowDialog.getLatestDialog(), R.id.artist_text));
        }
    }

    /** Helpers ------------------------------------------------------------------------------- */

    private void recreate(ActivityController<? extends Activity> c, int row) throws Exception {
        // Checks that the info dialog survives recreation as a new dialog with the same texts and
        // the same 30-pixel scroll.
        Dialog info = trackInfo(c.get(), row);
        ScrollView scroll = info.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 30);
        assertEquals(30, scroll.getScrollY());
        String[] shown = texts(info);
        // recreate destroys the activity and builds a new one from its saved state, and the
        // managed dialog comes back through ManagedDialogs.
        c.recreate();
        host.pump();
        Dialog again = ShadowDialog.getLatestDialog();
        // The restored dialog must be a new instance that is showing, while the old one is closed.
        assertTrue(again != info && again.isShowing() && !info.isShowing());
        assertEquals(Arrays.asList(shown), Arrays.asList(texts(again)));
        assertEquals(30, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
    }

    /**
     * Collects the six detail texts in a fixed order, with hidden fields as null, so a field that
     * changes visibility also fails the comparison.
     */
    private static String[] texts(Dialog d) {
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text};
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            texts[i] = text(d, ids[i]);
        return texts;
    }

    /**
     * Runs one fetch and checks the fetcher's error code before returning the track, which is null
     * on failure.
     */
    private static Track fetch(String stream, int errorCode) {
        TrackFetcher fetcher = new TrackFetcher(stream);
        Track track = fetcher.fetch();
        assertEquals(errorCode, fetcher.getErrorCode());
        return track;
    }

    /**
     * Returns the adapter's own item, so changing its uri changes what the next pick reads.
     */
    private static AudioItem item(Activity a, int i) {
        return ((TrackListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(i);
    }

    /**
     * Registers artist, album and year under the asset's offset in the package, the key the setUp
     * transform produces. Any later openFd of the same asset therefore finds these tags.
     */
    private static void tag(String asset, String artist, String album, String year) throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor is needed only for its offset and length, so it is closed at once.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    /** Starts a screen and waits until its list shows the given number of tracks. */
    private <T extends Activity> ActivityController<T> start(Class<T> c, int tracks) throws Exception {
        // setup runs the activity through create, start and resume. The list may fill later, so
        // await polls until it holds the given row count.
        ActivityController<T> controller = Robolectric.buildActivity(c).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks);
        return controller;
    }

    /** Picks "Track info" in row i's context menu; returns the progress dialog it opens. */
    private ProgressDialog pick(Activity a, int i) {
        // Layout is needed so that findViewHolderForAdapterPosition has a holder for row i.
        RecyclerView list = a.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // A ContextMenuBuilder stands in for the long-press menu and is filled by the row's own
        // createContextMenu.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        list.findViewHolderForAdapterPosition(i).itemView.createContextMenu(menu);
        MenuItem item = null;
        // Group 6 holds the Track info item, whose id must equal the row position.
        for (int k = 0; k < menu.size(); k++)
            if (menu.getItem(k).getGroupId() == 6)
                item = menu.getItem(k);
        assertEquals(i, item.getItemId());
        // The selection goes straight to onContextItemSelected, and the dialog shown right after
        // it is taken as the progress dialog.
        a.onContextItemSelected(item);
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks "Track info" of row i and waits for the info dialog; the progress dialog is gone. */
    private Dialog trackInfo(Activity a, int i) throws Exception {
        ProgressDialog progress = pick(a, i);
        // Waits for any newer dialog, then checks that the progress dialog has closed and the new
        // one is showing.
        await(() -> ShadowDialog.getLatestDialog() != progress);
        assertFalse(progress.isShowing());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return info;
    }

    private static String text(Dialog d, int id) {
        TextView t = d.findViewById(id);
        // Hidden views read as null, so callers can assert that a field was left out.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        host.pump();
        // Polls at most 250 rounds of 20 ms, about five seconds, pumping between sleeps, and the
        // final assert fails the test on timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            host.pump();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Robolectric's Activity shadow keeps its own map of managed dialogs: its removeDialog dismisses
     * nothing and recreation restores none. This one runs Android's own managed-dialog code.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity being shadowed, which the reflector calls run against.
         */
        @RealObject private Activity real;

        @Implementation
        protected void showDialog(int id) {
            // The one-argument form goes through the two-argument one, so both reach Activity's
            // own code.
            showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // The @Direct call runs the real Activity method rather than this shadow, so it does
            // not recurse.
            return reflector(Android.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Android.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Android.class, real).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Android {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
