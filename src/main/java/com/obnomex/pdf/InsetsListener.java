package com.obnomex.pdf;

import android.view.View;

final class InsetsListener implements androidx.core.h.y {

    final PdfReaderActivity activity;

    InsetsListener(PdfReaderActivity activity){
        this.activity=activity;
    }

    @Override
    public final androidx.core.h.ax a(View view, androidx.core.h.ax insets) {
        // Keeps the latest insets on the activity before applying the default handling, so the
        // activity reads the values last dispatched.
        activity.insets = insets;

        return androidx.core.h.ac.a(view, insets);
    }
}
