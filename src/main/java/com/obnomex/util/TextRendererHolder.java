/*
 * Completes a BitmapLoader made by createHolder. A FrameLayout on the App context becomes its
 * container and is laid out before anything is inflated into it. The layout is then inflated into
 * the container with PdfReaderActivity's instance as the inflater context, and the
 * text_renderer_text view becomes the view that renderText draws.
 */
package com.obnomex.util;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnomex.R;
import com.obnomex.base.App;
import com.obnomex.pdf.PdfReaderActivity;

public final class TextRendererHolder {
    BitmapLoader renderer;

    public final BitmapLoader inflateRenderer() {
        this.renderer.container = new FrameLayout(App.getInstance());
        this.renderer.layoutViews();
        View rootView2 = LayoutInflater.from(PdfReaderActivity.getInstance()).inflate(this.renderer.layoutId, this.renderer.container);
        this.renderer.textView = (TextView) rootView2.findViewById(R.id.text_renderer_text);
        return this.renderer;
    }
}
