package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout that never measures larger than the bounds given to it, e.g. the space a
 * positioned dialog has left up to the screen edges. A bound of 0 (UNSPECIFIED) means none.
 */
public class StrictBoundsRelativeLayout extends RelativeLayout {
    private int widthMeasureSpec = 0;
    private int heightMeasureSpec = 0;

    public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWidthMeasureSpec(int spec) {
        widthMeasureSpec = spec;
        requestLayout();
    }

    public void setHeightMeasureSpec(int spec) {
        heightMeasureSpec = spec;
        requestLayout();
    }

    /**
     * The smaller size wins; the parent's mode is kept unless the parent sets no limit.
     */
    private static int restrict(int spec, int bound) {
        if (MeasureSpec.getMode(bound) == MeasureSpec.UNSPECIFIED) {
            return spec;
        }
        if (MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED) {
            return bound;
        }
        return MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(spec), MeasureSpec.getSize(bound)), MeasureSpec.getMode(spec));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(restrict(widthSpec, widthMeasureSpec), restrict(heightSpec, heightMeasureSpec));
    }
}
