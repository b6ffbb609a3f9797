/*
 * Runs the activity's content loader on a background thread and passes its outcome to the
 * activity's trackOpen on the main thread.
 */
package com.obnomex.html;

import android.os.AsyncTask;

final class ContentLoadTask extends AsyncTask<Void, Void, Boolean> {

    final HtmlReaderActivity activity;

    ContentLoadTask(final HtmlReaderActivity activity) {
        super();
        this.activity = activity;
    }

    private Boolean loadContent() {
        try {
            return activity.contentLoader.load();
        } catch (final Throwable err) {
            err.printStackTrace();
            return false;
        }
    }

    @Override
    protected final Boolean doInBackground(final Void... params) {
        return loadContent();
    }

    @Override
    protected final void onPostExecute(final Boolean result) {
        activity.trackOpen(result);
    }
}
