/*
 * Glide listener for a supplement cover. It leaves failures to Glide, and once an image is ready
 * it swaps the fixed-size params from SupplementItemHolder.getView for wrap-content ones.
 */
package com.obnomex.munchenmerkur;

import android.widget.FrameLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

final class SupplementCoverListener implements RequestListener {
    final SupplementItemHolder item;

    SupplementCoverListener(final SupplementItemHolder item) {
        super();
        this.item = item;
    }

    @Override
    public final boolean onLoadFailed(final GlideException e, final Object model, final Target target, final boolean isFirstResource) {
        // Returning false lets Glide carry on with its normal failure handling.
        return false;
    }

    // the cover has loaded, let it take its own size again
    @Override
    public final boolean onResourceReady(final Object resource, final Object model, final Target target, final DataSource dataSource, final boolean isFirstResource) {
        // -2 is WRAP_CONTENT, the height that getView checks before it sets the fixed size again.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
        item.coverView.setLayoutParams(params);
        return false;
    }
}
