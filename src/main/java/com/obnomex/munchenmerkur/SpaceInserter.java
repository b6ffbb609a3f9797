/*
 * Fills the purchase options container with each option's view in list order and puts an empty
 * Space before every option except the first, so three options give option, gap, option, gap,
 * option.
 */
package com.obnomex.munchenmerkur;

import android.widget.LinearLayout;
import android.widget.Space;

import de.wr.epaper.android.R;

final class SpaceInserter implements Runnable {
    final BuyReadFragment owner;

    SpaceInserter(final BuyReadFragment owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            final int n = 0;

            for (int i = n; i < owner.purchaseOptions.size(); ++i) {

                if (i > 0) {
                    final LinearLayout purchaseOptionsContainer = owner.purchaseOptionsContainer;
                    final Space space = new Space(((MainActivity) owner.getActivity()));
                    // -1 is MATCH_PARENT. In landscape the buyItemVerticalSpace size becomes the
                    // gap's width, otherwise it becomes the gap's height.
                    space.setLayoutParams(MMApp.getInstance2().isLandscape() ? new LinearLayout.LayoutParams(owner.getResources().getDimensionPixelSize(R.dimen.buyItemVerticalSpace), -1) : new LinearLayout.LayoutParams(-1, owner.getResources().getDimensionPixelSize(R.dimen.buyItemVerticalSpace)));
                    purchaseOptionsContainer.addView(space);
                }

                owner.purchaseOptionsContainer.addView(owner.purchaseOptions.get(i).getView());
            }
        } catch (final Throwable ignored) {
        }
    }
}
