/*
 * Receives a StationInfoTask result for one item: on success it passes the Shoutcast info to the
 * owner's track-info display; on error types -3 or -1 it keeps the returned content in
 * lastBadHtml.
 */
package com.mivorio.dev625086.app610955;

final class Audio177572StationInfoCallback
    implements StationInfoTask.LoadCallback
{

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String content, int type)
    {
        if(type == -3 || type == -1)
            owner.lastBadHtml = content;
    }

    final Audio177572 owner;
    final AudioItem item;

    Audio177572StationInfoCallback(Audio177572 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
