/*
 * Saves each window-insets update on the activity's insets field, then passes the insets to the
 * view's default handling and returns that result.
 */
package com.obnomex.pdf;

import android.view.View;

final class InsetsListener implements androidx.core.view.OnApplyWindowInsetsListener {

    final PdfReaderActivity activity;

    InsetsListener(PdfReaderActivity activity){
        this.activity=activity;
    }

    @Override
    public final androidx.core.view.WindowInsetsCompat onApplyWindowInsets(View view, androidx.core.view.WindowInsetsCompat insets) {
        activity.insets = insets;

        return androidx.core.view.ViewCompat.onApplyWindowInsets(view, insets);
    }
}
