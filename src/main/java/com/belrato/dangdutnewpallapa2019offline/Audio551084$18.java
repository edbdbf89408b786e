package com.belrato.dangdutnewpallapa2019offline;

final class Audio551084$18 implements Runnable {

    final Audio551084 owner;
    final AudioItem audioItem;

    Audio551084$18(Audio551084 owner,
            AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Path without track info: only title and description are filled. Unlike the listener path,
     * access$5500 runs here before the fields are written.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio551084.access$5300(owner);
        Audio551084.access$5500(owner);

        owner.trackInfoTitle = audioItem.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = audioItem.description;
        Audio551084.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
