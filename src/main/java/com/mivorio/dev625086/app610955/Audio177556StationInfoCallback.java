/*
 * Passes a loaded station's info, with the item, to the owner's showTrackInfo. On error it records
 * the message in lastBadHtml only for codes -3 and -1, and shows nothing.
 */
package com.mivorio.dev625086.app610955;

  final class Audio177556StationInfoCallback implements StationInfoTask.LoadCallback {

    Audio177556StationInfoCallback(Audio177556 audio, AudioItem audioItem){
      owner = audio;
      item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
      owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int code) {
      if (code == -3 || code == -1)
        owner.lastBadHtml = message;
    }

    final Audio177556 owner;
    final AudioItem item;

}
