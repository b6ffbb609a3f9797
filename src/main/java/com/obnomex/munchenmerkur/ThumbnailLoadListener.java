/*
 * Glide listener for supplement row covers. On success it replaces the fixed cover size set in
 * bind() with wrap_content and fades the cover in from alpha 0. Both callbacks return false, so
 * Glide still handles the target itself. On failure the cover stays invisible.
 */
package com.obnomex.munchenmerkur;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

final class ThumbnailLoadListener implements RequestListener {

    final DownloadItemViewHolder holder;

    ThumbnailLoadListener(DownloadItemViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSrc, boolean isFirstResource) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.holder.coverImage.setLayoutParams(params);
        this.holder.coverImage.animate().alpha(1f);
        return false;
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        return false;
    }
}
