package com.mivorio.dev625086.app610955;

final class Audio177566$18 implements Runnable {

    final Audio177566 this$0;
    final AudioItem val$ai;

    Audio177566$18(Audio177566 this0, AudioItem audioitem) {
        this$0 = this0;
        val$ai = audioitem;
    }

    @Override
    public final void run() {
        // Fills the fields from the audio item alone, with every fetched field blank. Unlike the
        // info callback, the dialog is refreshed before the fields are set.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.hideTrackInfoProgress();
        this$0.trackInfoTitle = val$ai.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$ai.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
