/*
 * Passes station-info results for one audio item to its Audio177566 owner: a successful load shows
 * the track info, and an error with code -3 or -1 stores the returned HTML on the owner.
 */
package com.mivorio.dev625086.app610955;

final class Audio177566StationInfoCallback implements StationInfoTask.LoadCallback {

    final Audio177566 owner;
    final AudioItem item;

    Audio177566StationInfoCallback(Audio177566 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1)
            owner.lastBadHtml = html;
    }
}
