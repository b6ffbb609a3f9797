/*
 * Glide target that takes a bitmap requested by ThumbsManager.getThumb2, stores it in the url's
 * cached Thumb or in a new one, notifies the caller and updates the manager's RAM accounting.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

final class ThumbTarget extends com.bumptech.glide.request.target.SimpleTarget
{

    final String url;
    final String tag;
    final ThumbFilter callback;

    final ThumbsManager manager;

    ThumbTarget( ThumbsManager m, String url, String tag, ThumbFilter callback ) {
        super();
        this.manager = m;

        this.url = url;
        this.tag = tag;
        this.callback = callback;
    }


    @Override
    public final void onLoadFailed( Drawable errorDrawable )
    {

    }

    @Override
    public final void onResourceReady( Object drawable, com.bumptech.glide.request.transition.Transition transition )
    {
        Bitmap bmp = (Bitmap) drawable;

        Thumb thumb = manager.cache.get( url );
        if( thumb == null )
            thumb = new Thumb( url, tag );

        thumb.setBitmap( bmp );
        callback.accept( thumb );
        manager.addUsedRam( thumb.getByteCount() );
        manager.touchThumb( thumb );
        // ensureFreeRam2 recounts usage from the LRU list, so touching the thumb first makes it
        // count toward the total. Because it now sits at the tail, it is released only if the
        // older thumbs do not free enough.
        manager.ensureFreeRam2( thumb.getSizeBytes() );

    }




}
