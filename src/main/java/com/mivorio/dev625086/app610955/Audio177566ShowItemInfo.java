/*
 * Shows an item's own title and description in the owner's track-info dialog after closing the
 * getting-info dialog, with artist, album, year and the Shoutcast field left blank.
 */
package com.mivorio.dev625086.app610955;

final class Audio177566ShowItemInfo implements Runnable {

    final Audio177566 owner;
    final AudioItem item;

    Audio177566ShowItemInfo(Audio177566 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio177566.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfoState();
        owner.hideTrackInfoProgress();
        // Every field is set before updateTrackInfoViews and showDialog, so the dialog opens
        // showing this item's texts.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio177566.DIALOG_SHOWING_TRACK_INFO);
    }
}
