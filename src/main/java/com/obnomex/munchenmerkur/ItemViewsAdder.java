/*
 * Adds each of the fragment's supplement rows to its container in list order. getView runs before
 * loadDownload because download state is drawn only into views that getView has created.
 */
package com.obnomex.munchenmerkur;

final class ItemViewsAdder implements Runnable {
    final BuyReadFragment owner;

    ItemViewsAdder(final BuyReadFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            for (final SupplementItemHolder item : owner.supplementItems) {
                owner.supplementContainer.addView(item.getView());

                item.loadDownload();
            }
        } catch (final Throwable ignored) {
        }
    }
}
