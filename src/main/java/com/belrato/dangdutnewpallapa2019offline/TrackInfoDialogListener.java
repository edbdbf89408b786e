/*
 * Receives the tags TrackInfoTask read for one track and turns them into the track-info dialog. It
 * removes the progress dialog, clears the pending task and item, fills the activity's trackInfo
 * fields from the item and the tags, and then shows the info dialog.
 */
package com.belrato.dangdutnewpallapa2019offline;

final class TrackInfoDialogListener
    implements DialogListener
{

    @Override
    public final void onTrackInfoReady(TrackInfo info)
    {
        activity.removeDialog(Audio551093.DIALOG_GETTING_INFO);
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        
        activity.trackInfoTitle = item.title;
        // Without info, artist, album and year become empty strings, so these fields are never
        // null afterwards.
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The comment is cleared on every result, whether or not info was found.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset to 0 on every result, so no value left from an earlier track carries over.
        activity.trackInfoScrollY = 0;
        
        activity.showingTrackInfo = true;
        
        activity.showDialog(Audio551093.DIALOG_SHOW_INFO);
    }

    final Audio551093 activity;
    final AudioItem item;

    TrackInfoDialogListener(Audio551093 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
