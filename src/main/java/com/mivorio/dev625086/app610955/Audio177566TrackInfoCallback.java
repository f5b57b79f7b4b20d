/*
 * Moves the owner from the getting-info dialog to the showing-info dialog, taking the title and
 * description from the item and the artist, album and year from the tags it receives.
 */
package com.mivorio.dev625086.app610955;

final class Audio177566TrackInfoCallback implements InfoCallback {

    final Audio177566 owner;
    final AudioItem item;

    Audio177566TrackInfoCallback(Audio177566 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo) {
        owner.removeDialog(Audio177566.DIALOG_GETTING_TRACK_INFO);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // Null means no tag could be read, so all three become blank; otherwise a single tag may
        // still be null, since readTags keeps the info when any one of them is present.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoProgress();
        owner.showDialog(Audio177566.DIALOG_SHOWING_TRACK_INFO);
    }
}
