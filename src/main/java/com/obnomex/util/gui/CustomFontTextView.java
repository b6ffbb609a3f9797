/*
 * Both constructors run the same font lookup after the superclass is built, so any typeface set by
 * style or theme is overridden only when the layout names a font. The lookup reads the CustomFont
 * styleable's font entry, and FileUtil turns that name into a Typeface.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obnomex.resource.Styleable;
import com.obnomex.util.FileUtil;

/**
 * TextView with a Typeface taken from its layout attributes.
 *
 */
public class CustomFontTextView extends TextView {

    public CustomFontTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final Typeface typeface = resolveFont(context, attrs);
        if (typeface != null) {
            this.setTypeface(typeface);
        }
    }

    public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final Typeface typeface = resolveFont(context, attrs);
        if (typeface != null) {
            this.setTypeface(typeface);
        }
    }

    private static Typeface resolveFont(final Context context, final AttributeSet attrs){
        String font = null;
        if(attrs != null) {
            // The styled-attribute array is recycled as soon as the string is read, as TypedArray
            // requires.
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleable.CustomFont, 0, 0);
            font = a.getString(Styleable.CustomFont_font);
            a.recycle();
        }
        // With no attribute set or no font entry there is nothing to load, so the caller leaves
        // the current typeface alone.
        if(font == null) return null;
        return FileUtil.loadTypeface(context, font);
    }
}
