/*
 * LRU cache that weighs each stored load task by its bitmap, counting four bytes per pixel against
 * a fixed budget.
 */
package com.obnomex.util.bitmap;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public final class BitmapLruCache extends LruCache {
        public BitmapLruCache(int size) {
            super(20971520); //20 mb
        }
        @Override
        protected final int sizeOf(Object key, Object tsk) {
            Bitmap bmp = ((BitmapLoadTask)tsk).getBitmap();
            // A task with no bitmap yet weighs 0, and 100x50 pixels weigh 20000.
            return bmp == null ? 0 : bmp.getWidth() * bmp.getHeight() * 4;
        }
    }
