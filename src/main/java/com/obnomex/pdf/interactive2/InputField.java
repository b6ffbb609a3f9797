/*
 * An edit text that only carries keyboard input: it draws nothing, ignores touches and has a
 * transparent background.
 */
package com.obnomex.pdf.interactive2;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

final class InputField extends AppCompatEditText {

    public InputField(Context context) {
        super(context);
        setBackgroundColor(0x00000000);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen editor.
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch unconsumed, so it goes on to the parent.
        return false;
    }

    @Override
    public void onDrawForeground(Canvas canvas) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Don't draw anything
    }
}
