/*
 * Builds a BitmapCache with an LRU budget of 20971520 units, the given disk directory, and
 * separate cached thread pools for I/O and loading.
 */
package com.obnomex.util.bitmap;

import java.io.File;
import java.util.concurrent.Executors;

public final class BitmapCacheFactory {

    public static BitmapCache create(File diskCache) {
        BitmapCache bc = new BitmapCache();
        bc.memoryCache = new BitmapLruCache(20971520);
        bc.cacheDir = diskCache;
        bc.ioExecutor = Executors.newCachedThreadPool();
        bc.loadExecutor = Executors.newCachedThreadPool();
        return bc;
    }
}
