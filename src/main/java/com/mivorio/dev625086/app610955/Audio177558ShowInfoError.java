package com.mivorio.dev625086.app610955;

import android.widget.Toast;

  final class Audio177558ShowInfoError implements Runnable {

    Audio177558ShowInfoError(Audio177558 audio){
      owner = audio;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      // Dialog 3 is closed and no other dialog is opened.
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio177558 owner;

}
