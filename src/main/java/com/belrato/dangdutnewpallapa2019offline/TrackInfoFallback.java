/*
 * Makes the same state changes as TrackInfoDialogListener does for null info: removes the progress
 * dialog, clears the pending task and item, takes the title and description from the item, empties
 * the other fields and then shows the info dialog.
 */
package com.belrato.dangdutnewpallapa2019offline;

/**
 * Used when no track info is available. It shows the same dialog as TrackInfoDialogListener with
 * only the title and description filled in.
 */
final class TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(Audio551093.DIALOG_GETTING_INFO);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        
        // The flag is set before showDialog, in the same order TrackInfoDialogListener uses.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio551093.DIALOG_SHOW_INFO);
    }

    final Audio551093 activity;
    final AudioItem item;

    TrackInfoFallback(Audio551093 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
