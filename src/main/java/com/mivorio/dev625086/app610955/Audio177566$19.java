package com.mivorio.dev625086.app610955;

import android.widget.Toast;

final class Audio177566$19 implements Runnable {
    final Audio177566 this$0;

    Audio177566$19(Audio177566 audio){
        this$0  =audio;
    }

    @Override
    public final void run(){
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG, so the failure message stays up longer.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
