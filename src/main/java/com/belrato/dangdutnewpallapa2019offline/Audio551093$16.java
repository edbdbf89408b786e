package com.belrato.dangdutnewpallapa2019offline;

final class TrackInfoLoadListener
    implements TrackFetcher.ItemListener
{

    @Override
    public final void onTrackReady(Track track)
    {
        Audio551093.access$3300(this$0, val$item, track);
    }

    @Override
    public final void onTrackError(String message, int code)
    {
        // Codes -3 and -1 store the message in lastBadHtml. Code -2 and every other code are
        // ignored.
        switch(code)
        {
        case -2: 
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastBadHtml = message;
            break;
        }
    }

    final Audio551093 this$0;
    final AudioItem val$item;

    /**
     * Captures the activity and the item that the loaded track is passed on with.
     */
    TrackInfoLoadListener(Audio551093 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
