/*
 * Finds every launcher activity of the app through the package manager and starts each one in
 * Robolectric. It then lays out the screen's track list at 1080×1920 pixels and joins the title
 * text of every row into one string, keyed by the activity's local class name. The whole TreeMap
 * is compared with the expected map, so an extra, missing or reordered screen or row fails the
 * test.
 */
package com.belrato.dangdutnewpallapa2019offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each screen starts through its launcher entry in the manifest and lists its track titles. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void eachLauncherScreenListsItsTracks() throws Exception {
        // Host.serve runs before the Host is built, the same order every test here uses.
        Host.serve();
        Host host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        Map<String, String> shown = new TreeMap<>();
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
            // Each activity gets a copy of the launcher intent aimed at its own class, so it
            // starts the way a launcher tap would start it.
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name)
                    .asSubclass(Activity.class), new Intent(main).setClassName(host.app, info.activityInfo.name))
                    .setup().get();
            // Rows are read only after host.pump, which gives work queued during setup a chance to
            // fill the list.
            host.pump();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // A RecyclerView creates child views only during layout, and the exact size sets how
            // many rows exist, so getChildCount counts only rows that fit in 1920 pixels.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            StringBuilder rows = new StringBuilder();
            for (int i = 0; i < list.getChildCount(); i++)
                rows.append(((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText()).append('|');
            // Every title is followed by '|', so a screen with an empty list maps to an empty
            // string rather than disappearing from the map.
            shown.put(activity.getLocalClassName(), rows.toString());
        }
        Map<String, String> expected = new TreeMap<>();
        expected.put("Audio551084", "Hits Track 1|Hits Track 2|Hits Track 3|");
        expected.put("Audio551090", "Collection Track 1|Collection Track 2|Collection Track 3|");
        // the remote .m3u entry is expanded into the songs it lists
        expected.put("Audio551093", "Studio Opener|Online Song One|Online Song Two|Local Radio|");
        assertEquals(expected, shown);
    }
}
