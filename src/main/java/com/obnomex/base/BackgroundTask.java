/*
 * Routes the final compute() of BooleanAsyncTask to doInBackground(), the one method subclasses
 * implement.
 */
package com.obnomex.base;

/**
 * BooleanAsyncTask whose work method is doInBackground().
 */
public abstract class BackgroundTask extends BooleanAsyncTask {

    protected abstract Boolean doInBackground();

    @Override
    protected final Boolean compute() {
        return this.doInBackground();
    }
}
