/*
 * Base for runnable load jobs that keep the bitmap they produce and integer flags.
 */
package com.obnomex.util.bitmap;

import android.graphics.Bitmap;

public abstract class BitmapLoadTask implements Runnable  {
    protected Bitmap bitmap;
    public final Bitmap getBitmap() {
        return bitmap;
    }

    protected int flags = 0;
}
