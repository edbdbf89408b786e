/*
 * Checks setting a track as ringtone, notification or alarm sound, and sharing, from the track
 * context menus and the options menus of both screens. setUp starts every test from the allowed
 * path (external storage mounted, WRITE_SETTINGS allowed through app ops, storage permission
 * granted), and each test then removes one condition. menu long-presses a row, pick chooses an
 * entry, confirm presses a button of the screen's confirm dialog, and answer plays back the
 * system's reply to the permission request. assertSet reads the file behind the system's default
 * URI for a type and compares its bytes with the expected track.
 */
package com.belrato.dangdutnewpallapa2019offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Set as ringtone / notification / alarm sound, the permission flow and its refusals, and sharing,
 * from the screens' track menus and options menus, through SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * The asset folder prefix of Audio551090's tracks, with its trailing slash.
     */
    private static final String TONE90 = "Audio551090/playlist_980130_855081_551090/";
    /**
     * Paired by index with ITEMS, so ITEMS[i] must set the sound of TYPES[i].
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final int[] ITEMS = {R.string.audio_context_menu_ringtone,
            R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
    @SuppressWarnings("unchecked")
    private static final Class<? extends Activity>[] SCREENS = new Class[] {Audio551090.class, Audio551093.class};
    private Host host;

    @Before
    public void setUp() throws Exception {
        Host.serve();
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
    }

    /** WRITE_SETTINGS as the user sets it on the system settings screen. */
    private void canWrite(boolean allowed) {
        // Refusal uses MODE_ERRORED rather than MODE_IGNORED.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private Activity start(Class<? extends Activity> c) {
        return start(c, new Intent());
    }

    private Activity start(Class<? extends Activity> c, Intent intent) {
        // setup() creates, starts and resumes the screen, and the pump lets its start-up work
        // finish.
        Activity a = Robolectric.buildActivity(c, intent).setup().get();
        host.pump();
        return a;
    }

    /** Long-presses a track row; the context menu shows as a list dialog. */
    private ListView menu(Activity a, int row) {
        // Scrolling first matters because findViewHolderForAdapterPosition returns null for a row
        // that has no view.
        RecyclerView list = a.findViewById(R.id.recycler);
        list.scrollToPosition(row);
        host.pump();
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The context menu shows as a framework AlertDialog, while confirm expects the support
        // library's AlertDialog.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Picks the entry of that text from an open context menu; false when the menu lacks it. */
    private boolean pick(ListView menu, int text) {
        // Entries are matched by their text, resolved through the menu's context, so a missing
        // entry returns false instead of failing.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getContext().getString(text).equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, i);
                host.pump();
                return true;
            }
        }
        return false;
    }

    private void choose(Activity a, int row, int text) {
        assertTrue(pick(menu(a, row), text));
    }

    /** Answers the confirm dialog the screen shows. */
    private void confirm(int button) {
        // Takes the latest dialog, so it has to be called straight after the step that shows the
        // confirm dialog.
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(button).performClick();
        host.pump();
    }

    /** The system's answer to the storage permission request the screen made under that code. */
    private void answer(Activity a, int code, int result) {
        // Takes the next started activity-for-result, checks that it is a request for storage
        // permission alone under the given code, and then returns the chosen result to the screen.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertEquals(code, request.requestCode);
        assertArrayEquals(new String[] {STORAGE}, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        host.pump();
    }

    private void assertSet(int type, byte[] bytes) throws Exception {
        // Expects a URI with a file path, and compares the whole file with the expected bytes.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertArrayEquals(bytes, Files.readAllBytes(new File(uri.getPath()).toPath()));
    }

    /** The first track of a screen. */
    private static byte[] tone(Class<?> c) throws Exception {
        // Row 0 of either screen plays dangdut_01.wav from that screen's folder.
        return Host.asset((c == Audio551090.class ? TONE90 : "Audio551093/playlist_980130_855081_551093/") + "dangdut_01.wav");
    }

    private void assertNotSet(int type) {
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    /** The track a row shows (tags read by the track info land in the same fields). */
    private static AudioItem item(Activity a, int row) {
        // The screen's own AudioItem, so fields changed on it show up in what the screen shares.
        return ((TrackListAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    private static String sharedText(Activity a) {
        // Consumes the next started activity, so each share has to be read before the next one.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void setsEachSoundTypeFromTheTrackMenu() throws Exception {
        Activity a = start(Audio551090.class);
        for (int i = 0; i < 3; i++) {
            // Row i is set as sound type i, so for i = 1 the notification sound must hold
            // dangdut_02.wav.
            choose(a, i, ITEMS[i]);
            assertSet(TYPES[i], Host.asset(TONE90 + "dangdut_0" + (i + 1) + ".wav"));
        }
        a = start(Audio551093.class);
        for (int i = 0; i < 3; i++) {
            choose(a, 0, ITEMS[i]);
            assertSet(TYPES[i], tone(Audio551093.class));
        }
    }

    @Test
    public void setsTheDownloadedCopyOfARemoteTrack() throws Exception {
        Activity a = start(Audio551093.class);
        // The remote track shown in row 1 of Audio551093.
        String uri = "http://localhost:" + Host.PORT + "/song1.wav";
        // Not downloaded yet: the service has nothing to copy and sets nothing.
        choose(a, 1, R.string.audio_context_menu_alarm_sound);
        assertNotSet(RingtoneManager.TYPE_ALARM);
        choose(a, 1, R.string.audio_context_menu_download);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Waits up to 250 × 20 ms = 5 s for the download, which runs on a real thread.
        for (int i = 0; i < 250 && !cache.isDownloaded(uri); i++) {
            Thread.sleep(20);
            host.pump();
        }
        assertTrue(cache.isDownloaded(uri));
        choose(a, 1, R.string.audio_context_menu_alarm_sound);
        // The file that was set is the downloaded copy, byte for byte the same as the served page.
        assertSet(RingtoneManager.TYPE_ALARM, Host.pages.get("/song1.wav"));
    }

    @Test
    public void writeSettingsRoundTripGoesOnOnlyWithThePermission() throws Exception {
        for (Class<? extends Activity> c : SCREENS) {
            // Writing settings starts out refused, so choosing a sound leads through the confirm
            // dialog and the system settings screen.
            canWrite(false);
            Activity a = start(c);
            ShadowActivity sa = shadowOf(a);
            // Declined in the system screen: nothing is set, and a later return does nothing.
            choose(a, 0, R.string.audio_context_menu_notification_sound);
            confirm(DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult request = sa.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
            // The settings screen is opened for this package only.
            assertEquals("package:" + a.getPackageName(), request.intent.getDataString());
            sa.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            host.pump();
            assertNotSet(RingtoneManager.TYPE_NOTIFICATION);
            // Cancel in the confirm dialog drops the request.
            choose(a, 0, R.string.audio_context_menu_alarm_sound);
            confirm(DialogInterface.BUTTON_NEGATIVE);
            // Cancel starts nothing, and the old request's late OK result, now with the permission
            // allowed, still sets no alarm.
            assertNull(sa.getNextStartedActivityForResult());
            canWrite(true);
            sa.receiveResult(request.intent, Activity.RESULT_OK, null);
            host.pump();
            assertNotSet(RingtoneManager.TYPE_ALARM);
            // Granted there: on return the flow goes on and the sound is set.
            canWrite(false);
            choose(a, 0, R.string.audio_context_menu_alarm_sound);
            confirm(DialogInterface.BUTTON_POSITIVE);
            request = sa.getNextStartedActivityForResult();
            canWrite(true);
            // Once the permission is granted in the settings screen, the pending choice goes on as
            // soon as the result arrives.
            sa.receiveResult(request.intent, Activity.RESULT_OK, null);
            host.pump();
            assertSet(RingtoneManager.TYPE_ALARM, tone(c));
            // Cleared so that the next screen's assertNotSet for the alarm starts from no alarm
            // sound.
            RingtoneManager.setActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM, null);
        }
    }

    @Test
    public void storagePermissionRequestSetsOnlyWhenGranted() throws Exception {
        for (Class<? extends Activity> c : SCREENS) {
            // Storage permission is denied, so the screen must ask for it.
            shadowOf(host.app).denyPermissions(STORAGE);
            Activity a = start(c);
            // Without a rationale the screen asks at once, under request code 1 for the ringtone.
            shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            choose(a, 0, R.string.audio_context_menu_ringtone);
            answer(a, 1, PackageManager.PERMISSION_DENIED);
            assertNotSet(RingtoneManager.TYPE_RINGTONE);
            // With a rationale first: its OK asks again under the alarm's request code 3.
            shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            choose(a, 0, R.string.audio_context_menu_alarm_sound);
            confirm(DialogInterface.BUTTON_POSITIVE);
            answer(a, 3, PackageManager.PERMISSION_GRANTED);
            assertSet(RingtoneManager.TYPE_ALARM, tone(c));
        }
    }

    @Test
    public void refusesLiveStreamAndMissingStorage() {
        // Row 3 of Audio551093 is the live stream, which the screen refuses to set with a toast
        // that names the sound type.
        Activity a = start(Audio551093.class);
        choose(a, 3, R.string.audio_context_menu_notification_sound);
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // With storage removed, both screens refuse and set nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        for (Class<? extends Activity> c : SCREENS) {
            a = start(c);
            choose(a, 0, R.string.audio_context_menu_alarm_sound);
            assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            assertNotSet(RingtoneManager.TYPE_ALARM);
        }
    }

    @Test
    public void ringtoneNeedsAPhoneRadio() throws Exception {
        for (Class<? extends Activity> c : SCREENS) {
            Activity a = start(c);
            TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
            // The menu is opened while the phone radio is still present, so it still lists the
            // ringtone entry.
            ListView open = menu(a, 0);
            shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            // A menu opened before the radio went away: the ringtone is refused, other sounds are set.
            assertTrue(pick(open, R.string.audio_context_menu_ringtone));
            assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
            assertNotSet(RingtoneManager.TYPE_RINGTONE);
            // A menu opened without a radio leaves the ringtone entry out, yet the notification
            // sound still works.
            assertFalse(pick(menu(a, 0), R.string.audio_context_menu_ringtone));
            choose(a, 0, R.string.audio_context_menu_notification_sound);
            assertSet(RingtoneManager.TYPE_NOTIFICATION, tone(c));
            // The radio is restored so that the next screen starts with the ringtone entry in its
            // menu.
            shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        }
    }

    @Test
    public void sharesATrackFromItsMenu() {
        Activity a = start(Audio551090.class);
        choose(a, 1, R.string.audio_context_menu_share);
        // With no tags only the title is shared.
        assertEquals("Listening to Collection Track 2", sharedText(a));
        AudioItem song = item(a, 1);
        song.artist = "Band";
        song.year = "1999";
        choose(a, 1, R.string.audio_context_menu_share);
        // Tags are added in parentheses, separated by commas, and the empty album is left out.
        assertEquals("Listening to Collection Track 2 (Band, 1999)", sharedText(a));
        a = start(Audio551093.class);
        song = item(a, 1);
        song.artist = "Band";
        song.album = "Hits";
        song.year = "1999";
        choose(a, 1, R.string.audio_context_menu_share);
        // For a remote track the URI is added after the title and tags.
        assertEquals("Listening to Online Song One (Band, Hits, 1999) " + song.uri, sharedText(a));
    }

    @Test
    public void sharesPlayingSelectedOrDefaultFromOptionsMenu() {
        for (Class<? extends Activity> c : SCREENS) {
            // Opened from the notification a screen does not auto-play: no track, none selected.
            Activity a = start(c, new Intent().putExtra("fromNotification", true));
            shadowOf(a).clickMenuItem(R.id.share);
            // With nothing playing or selected, the text names the app label.
            assertEquals(a.getString(R.string.listening_to, a.getPackageManager().getApplicationLabel(a.getApplicationInfo())),
                    sharedText(a));
            // Next starts the first track, so sharing names it.
            a.findViewById(R.id.next).performClick();
            host.pump();
            shadowOf(a).clickMenuItem(R.id.share);
            String first = c == Audio551090.class ? "Collection Track 1" : "Studio Opener";
            assertEquals("Listening to " + first, sharedText(a));
            ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(c == Audio551090.class ? 2 : 1)
                    .itemView.performClick();
            host.pump();
            shadowOf(a).clickMenuItem(R.id.share);
            assertEquals(c == Audio551090.class ? "Listening to Collection Track 3"
                    : "Listening to Online Song One http://localhost:" + Host.PORT + "/song1.wav", sharedText(a));
            // Stops playback so that the next screen does not start with a track already playing.
            shadowOf(a).clickMenuItem(R.id.stop);
            host.pump();
        }
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        for (Class<? extends Activity> c : SCREENS) {
            Activity a = start(c);
            shadowOf(a).clickMenuItem(R.id.goto_current_track);
            // Nothing is playing yet, so the screen shows the no-current-track toast instead of
            // moving.
            assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }
}
