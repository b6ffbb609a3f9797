package com.obnomex.util.thumbs;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

/**
 * Thumb caching configuration. Glide's disk (file) cache is placed in ".gthumbs" and its size is
 * taken from {@link ThumbsManager#maxDiskKb}.
 *
 */
public class GlideConfigurationModul implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions( Context context, GlideBuilder builder ) {

        // Uses 1000 per KB, while ThumbsManager uses 1024, so the disk sizes differ: 100000 KB
        // gives 100,000,000 bytes here.
        int diskCacheSizeBytes = ThumbsManager.maxDiskKb * 1000;

        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, ".gthumbs", diskCacheSizeBytes));
    }

    @Override
    public final void registerComponents( Context context, com.bumptech.glide.Glide glide, com.bumptech.glide.Registry inst ) {
        // We don't add any module to glide at the moment.
    }
}
