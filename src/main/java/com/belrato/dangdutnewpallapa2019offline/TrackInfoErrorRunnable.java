/*
 * Unlike TrackInfoFallback, this leaves trackInfoTask and pendingTrackInfoItem as they are and
 * opens no info dialog; the failure is shown only as a long toast.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.widget.Toast;

/**
 * Removes the progress dialog and reports that track info could not be retrieved.
 */
final class TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audio551093.DIALOG_GETTING_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio551093 activity;

    TrackInfoErrorRunnable(Audio551093 activity)
    {
        this.activity = activity;
    }
}
