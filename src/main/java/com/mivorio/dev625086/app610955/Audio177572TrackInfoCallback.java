/*
 * Fills and shows the owner's track-info dialog once a remote track lookup answers, taking title
 * and description from the playlist item and artist, album and year from the lookup. A null lookup
 * result blanks those three fields, and the Shoutcast field is always cleared because this path
 * carries no station data.
 */
package com.mivorio.dev625086.app610955;

final class Audio177572TrackInfoCallback
    implements InfoCallback
{

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        // The progress dialog is removed before the track info dialog is shown.
        owner.removeDialog(Audio177572.DIALOG_GETTING_REMOTE_TRACK_INFO);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoProgress();
        owner.showDialog(Audio177572.DIALOG_TRACK_INFO);
    }

    final Audio177572 owner;
    final AudioItem item;

    Audio177572TrackInfoCallback(Audio177572 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
