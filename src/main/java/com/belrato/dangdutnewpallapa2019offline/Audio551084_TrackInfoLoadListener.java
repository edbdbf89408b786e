/*
 * Receives TrackFetcher results for one AudioItem on behalf of an Audio551084. A ready track goes
 * to showTrackInfo, and a format or connection failure leaves the failing stream URL in the
 * owner's lastBadHtml.
 */
package com.belrato.dangdutnewpallapa2019offline;

/**
 * Listener bound to one AudioItem; it passes a ready track to the owner together with that item.
 */
final class Audio551084_TrackInfoLoadListener implements TrackFetcher.ItemListener {

    final Audio551084 owner;
    final AudioItem audioItem;

    Audio551084_TrackInfoLoadListener(Audio551084 owner,
            AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackReady(final Track track) {
        owner.showTrackInfo(audioItem, track);
    }

    @Override
    public final void onTrackError(String streamUrl, final int errorCode) {
        // Only ERROR_FORMAT and ERROR_CONNECTION keep the stream URL in lastBadHtml. Other
        // codes are ignored here.
        switch (errorCode) {
        case TrackFetcher.ERROR_FORMAT:
        case TrackFetcher.ERROR_CONNECTION:
            // A later failure overwrites this, so only the most recent failing URL is kept.
            owner.lastBadHtml = streamUrl;
            break;
        }
    }
}
