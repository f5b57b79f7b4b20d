/*
 * Runnable that swaps dialog 3 for dialog 2 on its owner and fills the track-info fields from the
 * item alone.
 */
package com.mivorio.dev625086.app610955;

  final class Audio177558ShowItemInfo implements Runnable {

    Audio177558ShowItemInfo(Audio177558 audio, AudioItem audioItem){
      owner = audio;
      item = audioItem;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      owner.resetTrackInfoState();
      owner.hideTrackInfoProgress();
      owner.trackInfoTitle = item.title;
      // Artist, album, year and shoutcast are blanked, so only the item's title and description
      // show.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.showDialog(2);
    }

    final Audio177558 owner;
    final AudioItem item;

}
