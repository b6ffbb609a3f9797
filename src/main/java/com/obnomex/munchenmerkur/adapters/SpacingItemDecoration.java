/*
 * Gives every RecyclerView item a fixed right offset and gives a left offset only to the item at
 * adapter position 0. With (8, 4), the first item gets 8 left and 4 right, and later items get 0
 * left and 4 right.
 */
package com.obnomex.munchenmerkur.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int leftSpacing, rightSpacing;

    public SpacingItemDecoration(int leftSpacing, int rightSpacing) {
        this.leftSpacing = leftSpacing;
        this.rightSpacing = rightSpacing;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.right = rightSpacing;

        // Left spacing only before the first item
        if (parent.getChildAdapterPosition(view) == 0)
            outRect.left = leftSpacing;
    }
}
