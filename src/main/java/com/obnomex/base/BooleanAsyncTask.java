/*
 * Base for background jobs that yield a Boolean: start() runs the task with no parameters, on the
 * app's background executor from API 11 up, and doInBackground returns the result of compute().
 */
package com.obnomex.base;

import android.os.AsyncTask;
import android.os.Build;

public abstract class BooleanAsyncTask extends AsyncTask {
    // runs on the app's background executor where available
    public final void start() {
        if (Build.VERSION.SDK_INT <= 10) {
            this.execute((Object[]) null);
        } else {
            this.executeOnExecutor(App.getBackgroundExecutor(), (Object[]) null);
        }
    }

    protected abstract Boolean compute();

    @Override
    protected Object doInBackground(final Object[] arg0) {
        return this.compute();
    }
}
