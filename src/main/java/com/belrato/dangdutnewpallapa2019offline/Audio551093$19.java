package com.belrato.dangdutnewpallapa2019offline;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be retrieved.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio551093 this$0;

    TrackInfoErrorRunnable(Audio551093 audio)
    {
        this$0 = audio;
    }
}
