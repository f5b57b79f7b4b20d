/*
 * Removes the remote track-info progress dialog and shows a long toast that track info could not
 * be obtained; no other dialog is opened.
 */
package com.mivorio.dev625086.app610955;

import android.widget.Toast;

final class Audio177572ShowInfoError
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio177572.DIALOG_GETTING_REMOTE_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio177572 owner;

    Audio177572ShowInfoError(Audio177572 owner)
    {
        this.owner = owner;
    }
}
