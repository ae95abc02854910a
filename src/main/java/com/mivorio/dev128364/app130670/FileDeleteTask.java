/*
 * Deletes the file at the first given path on a worker thread, then tells the listener on the main
 * thread whether the file is gone.
 */
package com.mivorio.dev128364.app130670;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file in the background and reports the outcome on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onComplete(boolean success);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already missing also counts as success: delete() fails, but exists() is
        // false.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onComplete(success);
        }
    }
}
