package com.mivorio.dev625086.app610955;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onResult(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
