/*
 * Runs deletion through AsyncTask, so the file work happens on a background thread and the result
 * is delivered on the UI thread.
 */
package com.sellevel.haruskahakumatimp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback on the main thread
 * whether every one of them is gone.
 */
class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    interface FileCheckCallback {
        void onChecked(boolean success);
    }

    private final FileCheckCallback callback;

    FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // The result is true when there are no paths at all. A path with no file counts as
        // deleted, and one failed delete makes the result false without stopping the rest.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onChecked(success);
    }
}
