/*
 * Scrolls the handler's container to the selected cell's left and top pixel position once the
 * keyboard has been raised.
 */
package com.obnomex.pdf.interactive2;

final class ScrollToCellTask implements Runnable {
    final FocusKeyboardTask task;

    ScrollToCellTask(FocusKeyboardTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.handler.currentObject != null && task.handler.container != null) {
            int scrollToX = task.handler.currentObject.getLeftPx();
            if (task.handler.currentObject.getCrossword() != null
                    && task.handler.currentObject.getCrossword().isMirrored()) {
                // For a mirrored crossword, the crossword's scaled width is added to the cell's
                // left edge.
                scrollToX = task.handler.currentObject.getLeftPx() + task.handler.currentObject.getCrossword().getScaledWidth();
            }
            task.handler.container.scrollTo(scrollToX, task.handler.currentObject.getTopPx());
        }
    }
}
