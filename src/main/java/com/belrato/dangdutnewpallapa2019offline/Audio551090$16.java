package com.belrato.dangdutnewpallapa2019offline;

/**
 * Listener bound to one AudioItem; it passes a ready track to the owner together with that item.
 */
final class Audio551090$16 implements TrackFetcher.ItemListener {

    final Audio551090 owner;
    final AudioItem audioItem;

    Audio551090$16(Audio551090 owner,
            AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackReady(final Track track) {
        Audio551090.access$3300(owner, audioItem, track);
    }

    @Override
    public final void onTrackError(String html, final int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are ignored
        // here.
        switch (errorCode) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }
}
