package com.mivorio.dev625086.app610955;

import android.os.AsyncTask;

/**
 * The common type of the screens' track-info fetches (StationInfoTask, AssetInfoTask,
 * RemoteInfoTask), so that one field can hold and cancel whichever is running.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
