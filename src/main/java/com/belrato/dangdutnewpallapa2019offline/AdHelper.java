package com.belrato.dangdutnewpallapa2019offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad helper. The ad network is not part of this build, so this shows nothing:
 * the screens' ad container stays in the layout as it is, empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would place a content ad in the container; shows nothing here. The container may be null.
     */
    static void showContentAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the ads shown before; there are none here.
     */
    static void refresh() {
    }
}
