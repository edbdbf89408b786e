/*
 * Finishes a track-info request for the owning Audio551084 using only the AudioItem it was built
 * with. It clears the owner's pending request state, overwrites every track-info field the owner
 * keeps and then swaps dialog 3 for dialog 2.
 */
package com.belrato.dangdutnewpallapa2019offline;

final class Audio551084_TrackInfoFallback implements Runnable {

    final Audio551084 owner;
    final AudioItem audioItem;

    Audio551084_TrackInfoFallback(Audio551084 owner,
            AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Path without track info: only title and description are filled.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Both are cleared before any field is written, so no request is recorded once the dialog
        // opens.
        owner.pendingItem = null;
        owner.infoTask = null;

        owner.trackInfoTitle = audioItem.title;
    	// The other fields are set to empty strings so that values left by an earlier item do not
    	// carry over.
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
