/*
 * A one-shot AsyncTask: execute it with one path, and the callback runs on the main thread.
 */
package com.bravenix.batak.romantis;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file named by its one argument off the main thread and reports on the main thread
 * whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onFinished(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(final FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		// Only paths[0] is used; a missing file gives false.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		callback.onFinished(success);
	}
}
