package com.mivorio.dev625086.app610955;

import android.widget.Toast;

  final class Audio177558$19 implements Runnable {

    Audio177558$19(Audio177558 audio){
      owner = audio;
    }

    @Override
    public final void run() {
      owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed and no other dialog is opened.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio177558 owner;

}
