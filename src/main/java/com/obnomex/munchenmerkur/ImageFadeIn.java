/*
 * Runnable that puts a holder's bitmap into an image view and animates the view's alpha to fully
 * opaque, which gives a fade only if the alpha was lowered beforehand.
 */
package com.obnomex.munchenmerkur;

import android.widget.ImageView;

final class ImageFadeIn
        implements Runnable {
    final AdImageHolder source;
    final ImageView imageView;

    ImageFadeIn(final AdImageHolder source,
                final ImageView imageView) {

        super();
        this.source = source;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        this.imageView.setImageBitmap(this.source.bitmap);
        this.imageView.animate().alpha(1.0f);
    }
}
