package com.mivorio.dev625086.app610955;

/**
 * Station info callback tied to one activity and audio item.
 */
final class Audio177566$16 implements StationInfoTask.LoadCallback {

    final Audio177566 this$0;
    final AudioItem val$ai;

    Audio177566$16(Audio177566 this0, AudioItem audioitem) {
        this$0 = this0;
        val$ai = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        this$0.showTrackInfo(val$ai, shoutcastinfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML. Other codes are ignored.
        if (code == -3 || code == -1)
            this$0.lastBadHtml = html;
    }
}
