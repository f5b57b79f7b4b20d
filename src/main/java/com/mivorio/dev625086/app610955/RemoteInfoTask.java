package com.mivorio.dev625086.app610955;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads a remote track's artist, album and year from its address; null when none could be read. */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
	private final InfoCallback cb;

	public RemoteInfoTask(InfoCallback cb) {
		this.cb = cb;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return AssetInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			AssetInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		cb.onInfo(info);
	}
}
