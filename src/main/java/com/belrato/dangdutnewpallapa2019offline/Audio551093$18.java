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
        this$0.removeDialog(3);
        Audio551093.access$5300(this$0);
        Audio551093.access$5500(this$0);
        
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio551093.access$5100(this$0);
        
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio551093 this$0;
    final AudioItem val$item;

    TrackInfoFallback(Audio551093 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
