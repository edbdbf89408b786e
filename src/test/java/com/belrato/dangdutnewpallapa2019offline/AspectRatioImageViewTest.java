package com.belrato.dangdutnewpallapa2019offline;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.Config;

/**
 * AspectRatioImageView built from compiled attributes as the layout inflater builds it (view and
 * layout params from one attribute set), inside a frame sized as the README's (300 x 400, mdpi),
 * measured as that frame's parent would. No app layout holds the view, so none is inflated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Compiled attributes of a match_parent x wrap_content child, with the adjust flags and more attr/value pairs. */
    private static AttributeSet attrs(String adjust, String... more) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "wrap_content");
        if (adjust != null)
            b.addAttribute(R.attr.adjust, adjust);
        for (int i = 0; i < more.length; i += 2)
            b.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
        return b.build();
    }

    private static String arg(int attr) {
        return String.valueOf(attr);
    }

    /** Puts the view in a 300 x 400 frame (through an inner frame), measures and lays out the frame. */
    private View measure(ImageView view, AttributeSet attrs) {
        FrameLayout frame = new FrameLayout(context);
        frame.setId(R.id.recycler);
        frame.setLayoutParams(new ViewGroup.LayoutParams(300, 400));
        FrameLayout inner = new FrameLayout(context);
        frame.addView(inner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        inner.addView(view, inner.generateLayoutParams(attrs));
        frame.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 300, 400);
        return view;
    }

    private static String size(View v) {
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void widthAdjustSizesHeightFromDrawableRatio() {
        AttributeSet attrs = attrs("width", arg(android.R.attr.padding), "10px");
        ImageView view = new AspectRatioImageView(context, attrs);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // 280 px inside the padding at 2:1 gives 140, plus 20 of padding
        assertEquals("300x160", size(measure(view, attrs)));
    }

    @Test
    public void bothFlagsFitDrawableInBox() {
        AttributeSet attrs = attrs("width|height");
        ImageView view = new AspectRatioImageView(context, attrs);
        view.setImageBitmap(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888));
        // a 1:2 drawable in 300 x 400 is bound by the height
        assertEquals("200x400", size(measure(view, attrs)));
    }

    @Test
    public void parentIdWithRatioCapsSpaceByThatAncestor() {
        // The README example: a square icon, both flags, half the frame's height
        AttributeSet attrs = attrs("width|height", arg(android.R.attr.src), "@drawable/ic_share_black_24dp",
                arg(R.attr.parentId), "@id/recycler", arg(R.attr.heightRatio), "0.5");
        assertEquals("200x200", size(measure(new AspectRatioImageView(context, attrs), attrs)));
        attrs = attrs("width|height", arg(android.R.attr.src), "@drawable/ic_share_black_24dp",
                arg(R.attr.parentId), "@id/recycler", arg(R.attr.widthRatio), "0.5", arg(R.attr.heightRatio), "0.25");
        assertEquals("100x100", size(measure(new AspectRatioImageView(context, attrs), attrs)));
        // ratios of 1 skip the ancestor; an id no ancestor has leaves the space as it was
        attrs = attrs("width|height", arg(android.R.attr.src), "@drawable/ic_share_black_24dp",
                arg(R.attr.parentId), "@id/recycler");
        assertEquals("300x300", size(measure(new AspectRatioImageView(context, attrs), attrs)));
        attrs = attrs("width|height", arg(android.R.attr.src), "@drawable/ic_share_black_24dp",
                arg(R.attr.parentId), "@id/music_controls", arg(R.attr.heightRatio), "0.5");
        assertEquals("300x300", size(measure(new AspectRatioImageView(context, attrs), attrs)));
    }

    @Test
    public void drawableWithoutIntrinsicSizeFallsBackToDefaultMeasure() {
        for (String adjust : new String[] {"width", "height", "width|height"}) {
            AttributeSet attrs = attrs(adjust, arg(android.R.attr.src), "#ff00ff00");
            String plain = size(measure(new ImageView(context, attrs), attrs));
            assertEquals(adjust, plain, size(measure(new AspectRatioImageView(context, attrs), attrs)));
        }
    }
}
