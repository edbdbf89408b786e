/*
 * Fills the owning Audio551090's track-info fields when a TrackInfo lookup for one AudioItem
 * completes, and then replaces dialog 3 with dialog 2. The owner's pendingItem and infoTask are
 * cleared first, so no request is left recorded.
 */
package com.belrato.dangdutnewpallapa2019offline;

final class Audio551090_TrackInfoDialogListener implements DialogListener {

    final Audio551090 owner;
    final AudioItem audioItem;

    Audio551090_TrackInfoDialogListener(Audio551090 owner,
            AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Title and description always come from the audio item. A null trackInfo leaves artist, album
     * and year as empty strings rather than null.
     */
    @Override
    public final void onTrackInfoReady(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingItem = null;
        owner.infoTask = null;

        owner.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
        	owner.trackInfoArtist = trackInfo.artist;
        	owner.trackInfoAlbum = trackInfo.album;
        	owner.trackInfoYear = trackInfo.year;
        }
        else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        // The shoutcast field is emptied on both branches, so a value left by an earlier item is
        // never kept.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        // Reset to 0 so that no offset carries over from the previous item.
        owner.trackInfoScrollY = 0;
        // Set only after every field is written, and before showDialog(2) runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
