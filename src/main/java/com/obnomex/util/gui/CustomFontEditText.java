/*
 * EditText that takes its typeface from a font name given in its layout attributes. Both
 * constructors resolve that name and apply the result, and they keep the default typeface when no
 * font is named or none loads.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.obnomex.resource.Styleable;
import com.obnomex.util.FileUtil;

public class CustomFontEditText extends AppCompatEditText {

    public CustomFontEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final Typeface typeface = resolveFont(context, attrs);
        if (typeface != null) {
            this.setTypeface(typeface);
        }
    }

    public CustomFontEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final Typeface typeface = resolveFont(context, attrs);
        if (typeface != null) {
            this.setTypeface(typeface);
        }
    }

    private static Typeface resolveFont(final Context context, final AttributeSet attrs){
        String font = null;
        if(attrs != null) {
            // Reads only the font attribute of the CustomFont styleable from the XML attributes.
            // The array is recycled right after, as TypedArray requires.
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, Styleable.CustomFont, 0, 0);
            font = a.getString(Styleable.CustomFont_font);
            a.recycle();
        }
        // Missing attributes or a missing font attribute give null, so the caller keeps the
        // default typeface.
        if(font == null) return null;
        // FileUtil loads the named font; if it returns null, the constructors also leave the
        // default typeface in place.
        return FileUtil.loadTypeface(context, font);
    }
}
