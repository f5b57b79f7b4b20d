package com.mivorio.dev625086.app610955;

final class Audio177566$17 implements InfoCallback {

    final Audio177566 this$0;
    final AudioItem val$ai;

    Audio177566$17(Audio177566 this0, AudioItem audioitem) {
        this$0 = this0;
        val$ai = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo) {
        // The fields are rebuilt from scratch. Artist, album and year are blanked when no info
        // came back, and track info is marked shown before the dialog opens.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$ai.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.hideTrackInfoProgress();
        this$0.showDialog(2);
    }
}
