package com.obnomex.util.thumbs;

import android.content.Context;

import com.bumptech.glide.d_2;
import com.bumptech.glide.load.b.b.k;

/**
 * Thumb caching configuration. Glide's disk (file) cache is placed in ".gthumbs" and its size is
 * taken from {@link ThumbsManager#maxDiskKb}.
 *
 */
public class GlideConfigurationModul implements com.bumptech.glide.d.c {

    @Override
    public final void a( Context context, d_2 builder ) {

        // Uses 1000 per KB, while ThumbsManager uses 1024, so the disk sizes differ: 100000 KB
        // gives 100,000,000 bytes here.
        int diskCacheSizeBytes = ThumbsManager.maxDiskKb * 1000;

        builder.a(new k(context, ".gthumbs", diskCacheSizeBytes));
    }

    @Override
    public final void a( com.bumptech.glide.k inst ) {
        // We don't add any module to glide at the moment.
    }
}
