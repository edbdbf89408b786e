/*
 * Static helpers that read attributes through TypedArrays, each recycled in a finally block, and
 * that build a derived theme. obtainTheme layers a style, such as one whose id getResourceId
 * finds, over the screen's theme. getTitleColor and getSecondaryColor then read text colours from
 * the resulting theme.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and resource ids from themes: the screen's own theme and the toolbar theme it
 * may name through an attribute.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour a theme attribute of the context's theme holds, e.g. colorPrimary; 0 when the
     * theme does not set it.
     */
    static int resolveColor(Context context, int attrRes) {
        // The one-element array makes index 0 of the TypedArray the requested attribute, which is
        // why the read uses index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attrRes});
        try {
            return a.getColor(0, 0);
        } finally {
            // Recycling returns the array for reuse. It must come after the read, and the finally
            // block makes it happen even when the read throws.
            a.recycle();
        }
    }

    /**
     * The resource id a reference attribute of the context's theme points to, e.g. the style
     * named by toolbar_theme; 0 when the theme does not set it.
     */
    static int getResourceId(Context context, int attrRes) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attrRes});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The context's theme with the given style applied on top of it.
     */
    static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // newTheme starts empty, so the context's theme is copied in first; without this step only
        // the style's own attributes would resolve.
        theme.setTo(context.getTheme());
        // force set to true lets the style's values replace values the context theme already sets,
        // e.g. a toolbar style's textColorPrimary.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /**
     * The primary text colour of the theme, the colour a toolbar draws its title in; -1 (no
     * colour) when the theme has none.
     */
    static int getTitleColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, -1);
        } finally {
            a.recycle();
        }
    }

    /**
     * The secondary text colour of the theme, or the fallback colour when the theme has none.
     */
    static int getSecondaryColor(Resources.Theme theme, int fallbackColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, fallbackColor);
        } finally {
            a.recycle();
        }
    }
}
