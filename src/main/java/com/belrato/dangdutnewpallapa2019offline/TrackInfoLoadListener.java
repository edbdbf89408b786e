/*
 * Connects a stream-statistics fetch for one track to the activity. A result goes with the item to
 * activity.showTrackInfo. A failure only records the stream URL for some error codes and shows
 * nothing itself.
 */
package com.belrato.dangdutnewpallapa2019offline;

final class TrackInfoLoadListener
    implements TrackFetcher.ItemListener
{

    @Override
    public final void onTrackReady(Track track)
    {
        activity.showTrackInfo(item, track);
    }

    @Override
    public final void onTrackError(String streamUrl, int code)
    {
        // ERROR_FORMAT and ERROR_CONNECTION store the stream URL in lastBadHtml. ERROR_RESPONSE and
        // every other code are ignored.
        switch(code)
        {
        // Listing ERROR_RESPONSE beside default makes a non-200 answer leave lastBadHtml
        // unchanged.
        case TrackFetcher.ERROR_RESPONSE: 
        default:
            return;

        case TrackFetcher.ERROR_FORMAT: 
        case TrackFetcher.ERROR_CONNECTION: 
            activity.lastBadHtml = streamUrl;
            break;
        }
    }

    final Audio551093 activity;
    final AudioItem item;

    /**
     * Captures the activity and the item that the loaded track is passed on with.
     */
    TrackInfoLoadListener(Audio551093 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
