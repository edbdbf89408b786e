package com.belrato.dangdutnewpallapa2019offline;

final class Audio551084$17 implements DialogListener {

    final Audio551084 owner;
    final AudioItem audioItem;

    Audio551084$17(Audio551084 owner,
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
        Audio551084.access$5300(owner);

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
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio551084.access$5100(owner);
        // Set only after every field is written, and before access$5500 and showDialog(2) run.
        owner.showingTrackInfo = true;
        Audio551084.access$5500(owner);
        owner.showDialog(2);
    }
}
