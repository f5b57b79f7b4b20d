/*
 * Handles a track lookup for one item by filling the owner's track-info fields and replacing
 * dialog 3 with dialog 2, whatever the lookup returned.
 */
package com.mivorio.dev625086.app610955;

  final class Audio177558TrackInfoCallback implements InfoCallback {

    Audio177558TrackInfoCallback(Audio177558 audio, AudioItem audioItem){
      owner = audio;
      item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
      owner.removeDialog(3);
      owner.resetTrackInfoState();
      owner.trackInfoTitle = item.title;
      // A null result still shows the dialog, with artist, album and year blank; the title and
      // description always come from the item.
      if (trackInfo != null) {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      // showingTrackInfo is set only after the views are updated and before dialog 2 is shown.
      owner.showingTrackInfo = true;
      owner.hideTrackInfoProgress();
      owner.showDialog(2);
    }

    final Audio177558 owner;
    final AudioItem item;

}
