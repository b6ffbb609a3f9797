/*
 * AnimationAdapter subclass whose items grow from half size to full size. createAnimators returns
 * two ObjectAnimators, for scaleX and scaleY, each running from initialScale 0.5 to 1, and the
 * base class runs them with its duration and interpolator.
 */
package com.obnomex.munchenmerkur.views.a;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ScaleInAnimationAdapter extends AnimationAdapter {

    private final float initialScale = 0.5f;

    /**
     * Constructor
     *
     * @param adapter the wrapped adapter, typically the implementation defined by the user of the
     *                library.
     */
    public ScaleInAnimationAdapter(RecyclerView.Adapter adapter) {
        this(adapter, 0.5f);
    }

    private ScaleInAnimationAdapter(RecyclerView.Adapter wrapped, float scale) {
        super(wrapped);
    }

    @Override
    protected final Animator[] createAnimators(View view) {
        // ObjectAnimator calls setScaleX and setScaleY on View by these property names, so the
        // names must match those setters.
        Animator scaleX = ObjectAnimator.ofFloat(view, "scaleX", this.initialScale, 1f);
        Animator scaleY = ObjectAnimator.ofFloat(view, "scaleY", this.initialScale, 1f);
        return new Animator[]{scaleX, scaleY};
    }

}
