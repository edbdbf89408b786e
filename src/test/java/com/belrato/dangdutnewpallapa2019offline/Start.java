/*
 * Starts one screen, named by the screen system property, in Robolectric with native graphics on a
 * 360×640 dp configuration, then lays out its whole window at 1080×1920 pixels. It prints the
 * action bar title, the visible texts of each list row and of the player controls, and then draws
 * the window into a PNG file under target/. The recursive texts helper walks a view tree
 * depth-first and skips hidden branches.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: {@code mvn -q test -Dtest=Start -Dscreen=Audio551090} starts the named screen
 * in Robolectric, prints what it shows and writes target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Dscreen the Audio551090 screen is used, and the name must be a class in this
        // test's package, or Class.forName throws.
        String screen = System.getProperty("screen", "Audio551090");
        Host.serve();
        Host host = new Host();
        Class<? extends Activity> c = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(c).setup().get();
        // host.pump runs before layout, so rows that are added after setup can still be printed.
        host.pump();
        // The decor view is measured rather than the list alone, so the action bar and the player
        // controls are laid out and show up in the picture too.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);

        System.out.println("== " + screen + ": " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  row " + i + ": " + texts(list.getChildAt(i)));
        System.out.println("  player: " + texts(activity.findViewById(R.id.music_controls)));

        // The bitmap matches the layout size, so the drawn window fills it exactly.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if target/ does not exist, and try-with-resources closes the
        // file even when compress fails.
        try (OutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  picture: target/" + screen + ".png");
    }

    /** The visible texts and button descriptions of a view tree, in order. */
    private static String texts(View view) {
        // A hidden view hides its whole subtree, and a null check covers a screen where
        // findViewById finds no music_controls.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return "";
        // Text views and image buttons are treated as leaves. TextView is tested first, so a
        // Button, which is a TextView, shows its text in brackets.
        if (view instanceof TextView)
            return "[" + ((TextView) view).getText() + "] ";
        if (view instanceof ImageButton)
            return "(" + view.getContentDescription() + ") ";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
