/*
 * Reports a failed track-info lookup on the owning Audio551084, which serves both as the host of
 * dialog 3 and as the toast's Context.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.widget.Toast;

final class Audio551084_TrackInfoErrorRunnable implements Runnable {

    final Audio551084 owner;

    Audio551084_TrackInfoErrorRunnable(Audio551084 owner) {
        this.owner = owner;
    }

    /**
     * Removes dialog 3 and shows a long toast. No track-info fields are changed.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Toast.makeText needs a thread with a Looper, so this runnable has to run on one, such as
        // the main thread.
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
