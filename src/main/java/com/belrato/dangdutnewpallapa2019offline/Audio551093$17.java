package com.belrato.dangdutnewpallapa2019offline;

final class TrackInfoDialogListener
    implements DialogListener
{

    @Override
    public final void onTrackInfoReady(TrackInfo info)
    {
        this$0.removeDialog(3);
        Audio551093.access$5300(this$0);
        
        this$0.trackInfoTitle = val$item.title;
        // Without info, artist, album and year become empty strings, so these fields are never
        // null afterwards.
        if(info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The comment is cleared on every result, whether or not info was found.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio551093.access$5100(this$0);
        
        // showingTrackInfo is already true when showDialog(2) is called.
        this$0.showingTrackInfo = true;
        Audio551093.access$5500(this$0);
        
        this$0.showDialog(2);
    }

    final Audio551093 this$0;
    final AudioItem val$item;

    TrackInfoDialogListener(Audio551093 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
