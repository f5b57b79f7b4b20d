/*
 * Runnable that shows a playlist item's own title and description in the owner's track-info
 * dialog. It first closes the remote-lookup progress dialog and clears the artist, album, year and
 * Shoutcast fields so no values from an earlier lookup remain.
 */
package com.mivorio.dev625086.app610955;

final class Audio177572ShowItemInfo
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio177572.DIALOG_GETTING_REMOTE_TRACK_INFO);
        owner.resetTrackInfoState();
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio177572.DIALOG_TRACK_INFO);
    }

    final Audio177572 owner;
    final AudioItem item;

    Audio177572ShowItemInfo(Audio177572 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
