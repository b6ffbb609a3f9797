/*
 * Keeps a single process-wide bitmap cache; the factory fills in its disk directory, two thread
 * pools and an in-memory LRU of load tasks.
 */
package com.obnomex.util.bitmap;

import android.content.Context;

import androidx.collection.LruCache;

import java.io.File;
import java.util.concurrent.ExecutorService;

public final class BitmapCache {

    protected static BitmapCache instance;
    protected static BitmapCacheFactory factory = new BitmapCacheFactory();
    protected File cacheDir;
    protected ExecutorService ioExecutor;
    protected ExecutorService loadExecutor;
    protected LruCache<String, BitmapLoadTask> memoryCache;

    public static void init(Context context, File diskCache){
        // Only the first call builds the cache; later calls keep it and ignore their directory.
        if(instance == null) {
            instance = BitmapCacheFactory.create(diskCache);
        }
    }
}
