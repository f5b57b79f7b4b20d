package com.mivorio.dev625086.app610955;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev625086.app610955:
//            Audio177572

final class Audio177572$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    final Audio177572 owner;

    Audio177572$19(Audio177572 owner)
    {
        this.owner = owner;
    }
}
