/*
 * Moves the dialog one message back or forward on a previous or next click, updating currentIndex
 * and currentMessage before calling showCurrentMessage.
 */
package com.obnomex.uilib;

import android.view.View;

final class PageNavClickListener implements View.OnClickListener {
    final InappMessageDialog dialog;

    PageNavClickListener(final InappMessageDialog dlg) {
        dialog = dlg;
    }

    @Override
    public final void onClick(final View view) {
        if (view == this.dialog.previousButton) {
            if (this.dialog.isValidIndex(this.dialog.currentIndex - 1)) {
                // Clicks past either end do nothing: with three messages at index 0, previous is
                // ignored.
                dialog.currentMessage = dialog.messages.get(--dialog.currentIndex);
                dialog.showCurrentMessage();
            }
        }
        else if (view == this.dialog.nextButton) {
            if (this.dialog.isValidIndex(this.dialog.currentIndex + 1)) {
                dialog.currentMessage = dialog.messages.get(++dialog.currentIndex);
                dialog.showCurrentMessage();
            }
        }
    }
}
