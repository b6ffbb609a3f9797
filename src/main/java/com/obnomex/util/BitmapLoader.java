/*
 * Renders a string to a bitmap. The string is set on an inflated TextView inside an off-screen
 * FrameLayout, the container is measured and laid out, and the view is drawn onto an ARGB_8888
 * canvas. Instances come from createHolder. TextRendererHolder.inflateRenderer must then fill in
 * container and textView before setWidth or renderText is called, because both lay out the
 * container.
 */
package com.obnomex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class BitmapLoader {
    protected FrameLayout container;
    protected int heightSpec;
    protected int widthSpec;
    protected TextView textView;
    int layoutId;
    /**
     * A negative width or height, the default -1, leaves that dimension to wrap its content; zero
     * or more fixes it in pixels.
     */
    int width = -1;
    int height = -1;

    public static TextRendererHolder createHolder(int l) {
        TextRendererHolder res = new TextRendererHolder();
        res.renderer = new BitmapLoader();
        res.renderer.layoutId = l;
        return res;
    }

    public final Bitmap renderText(String text) {
        this.textView.setText(text);
        layoutViews();
        // The bitmap takes the text view's size from the layout just done; a zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(this.textView.getWidth(), this.textView.getHeight(), Bitmap.Config.ARGB_8888);
        this.textView.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected final void layoutViews() {
        int i;
        int i2;
        int hM;
        int i3;
        // Width 300 and height -1 give a width spec of 300 in EXACTLY mode (1073741824) and a
        // height spec of 0 in UNSPECIFIED mode, so the text is fitted to 300 pixels wide and the
        // height follows the content.
        if (this.width < 0) {
            i = 0;
        } else {
            i = this.width;
        }
        if (this.width < 0) {
            i2 = 0;
        } else {
            i2 = 1073741824;
        }
        this.widthSpec = View.MeasureSpec.makeMeasureSpec(i, i2);
        if (this.height >= 0) {
            hM = this.height;
        } else {
            hM = 0;
        }
        if (this.height >= 0) {
            i3 = 1073741824;
        } else {
            i3 = 0;
        }
        this.heightSpec = View.MeasureSpec.makeMeasureSpec(hM, i3);
        // -2 is WRAP_CONTENT, used for any dimension left unconstrained.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(this.width >= 0 ? this.width : -2, this.height >= 0 ? this.height : -2);
        this.container.setLayoutParams(lp);
        this.container.measure(this.widthSpec, this.heightSpec);
        this.container.layout(0, 0, this.container.getMeasuredWidth(), this.container.getMeasuredHeight());
    }

    public final void setWidth(int width) {
        int oW;
        oW = this.width;
        this.width = width;
        // Re-lays out only when the width really changes, so repeating the same width does no
        // work.
        if (oW != width) {
            layoutViews();
        }
    }
}
