/*
 * Deletes files in an AsyncTask background step and hands one combined result to the listener in
 * onPostExecute. The result is false if any path is null or empty, or if a file still exists after
 * delete.
 */
package com.belrato.dangdutnewpallapa2019offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on the main thread whether every one
 * of them is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteFileListener {
		void onFinished(boolean result);
	}

	private final DeleteFileListener listener;

	public DeleteFileTask(DeleteFileListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// With no paths at all the result stays true.
		boolean result = true;
		if (paths != null) {
			for (String path : paths) {
				// A null or empty entry counts as a failure but does not stop the remaining
				// deletions.
				if (path == null || path.length() == 0) {
					result = false;
					continue;
				}
				File file = new File(path);
				// A file that was already absent counts as deleted, because delete fails but
				// exists is false.
				if (!file.delete() && file.exists())
					result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (listener != null)
			listener.onFinished(result != null && result);
	}
}
