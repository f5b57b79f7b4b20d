/*
 * Closes the getting-track-info dialog and shows a long toast saying track info could not be
 * fetched; no other dialog opens.
 */
package com.mivorio.dev625086.app610955;

import android.widget.Toast;

final class Audio177566ShowInfoError implements Runnable {
    final Audio177566 owner;

    Audio177566ShowInfoError(Audio177566 audio){
        owner = audio;
    }

    @Override
    public final void run(){
        owner.removeDialog(Audio177566.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
