/*
 * Non-instantiable helper. Each method takes the context it reads from, and getString turns an
 * index, such as the one getDefaultIndex returns, into text.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Texts a screen falls back on when it has nothing else to share: the index is a string
 * resource id, and the default one is the application's label.
 */
final class StringResolver {

    private StringResolver() {
    }

    /**
     * The string resource id of the application's label; 0 when the label is not a resource.
     */
    static int getDefaultIndex(Context context) {
        // labelRes is 0 when the manifest label is literal text; getString then loads that literal
        // through the package manager.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given resource id. An index that names no string (0 or -1) gives the
     * application's label as the package manager reports it.
     */
    static String getString(Context context, int index) {
        if (index != 0 && index != -1) {
            return context.getString(index);
        }
        ApplicationInfo info = context.getApplicationInfo();
        // loadLabel returns a CharSequence, which String.valueOf turns into a String.
        return String.valueOf(info.loadLabel(context.getPackageManager()));
    }
}
