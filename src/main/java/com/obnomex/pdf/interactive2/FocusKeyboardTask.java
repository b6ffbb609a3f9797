/*
 * Moves input focus to the handler's invisible input field and opens the soft keyboard for it.
 * InteractiveInputHandler posts this task 200 ms after a cell is selected. On wide screens running
 * API 21 or later, and only while a cell is still selected, it also switches the soft-input
 * adjustment and schedules ScrollToCellTask.
 */
package com.obnomex.pdf.interactive2;

import android.os.Build;

import com.obnomex.pdf.PdfReaderActivity;

final class FocusKeyboardTask implements Runnable {

    final InteractiveInputHandler handler;

    FocusKeyboardTask(InteractiveInputHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        //Focus
        if (PdfReaderActivity.getInstance().getCurrentFocus() != null)
            PdfReaderActivity.getInstance().getCurrentFocus().clearFocus();
        handler.inputField.requestFocus();
        handler.inputField.performClick();

        PdfReaderActivity.getInstance().showKeyboard(handler.inputField);

        //On wide screens adjust for the keyboard and scroll the cell into view
        if (PdfReaderActivity.getInstance().isWideScreen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && handler.currentObject != null) {
            PdfReaderActivity.getInstance().setSoftInputAdjust(true);
            handler.container.postInvalidate();
            // Scrolling runs half a second later, after the invalidate requested just above.
            handler.inputField.postDelayed(new ScrollToCellTask(this), 500L);
        }
    }
}
