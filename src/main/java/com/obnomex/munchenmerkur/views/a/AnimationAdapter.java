package com.obnomex.munchenmerkur.views.a;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.h.ac;
import androidx.recyclerview.widget.at;
import androidx.recyclerview.widget.bw;

/**
 * Delegates counts, view types and binding to the wrapped adapter. Subclass animators play only
 * when a position past the furthest animated one is bound.
 */
public abstract class AnimationAdapter extends at<bw> {

    private at<bw> wrapped;
    private int duration = 300;
    private Interpolator interpolator = new LinearInterpolator();
    /**
     * Starts at -1 so that position 0 animates on its first bind.
     */
    private int lastPosition = -1;
    private boolean shouldAnimate = true;

    public AnimationAdapter(at<bw> wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public final int a(int position) {
        return this.wrapped.a(position);
    }

    @Override
    public final bw a(ViewGroup parent, int viewType) {
        return this.wrapped.a(parent, viewType);
    }

    @Override
    public final void a(bw holder, int position) {
        this.wrapped.a(holder, position);
        // Positions at or before lastPosition have already animated, so their views get reset
        // instead. Scrolling back therefore never replays an animation.
        if (shouldAnimate && position <= lastPosition) {
            // 'View Recycler'-Workaround
            this.resetAnimation(holder.p);
        } else {
            Animator[] animators = this.createAnimators(holder.p);
            for (Animator anim : animators) {
                anim.setDuration(this.duration).start();
                anim.setInterpolator(this.interpolator);
            }
            // In this branch position is greater than lastPosition, so the value only grows.
            lastPosition = position;
        }
    }

    @Override
    public final int b() {
        return this.wrapped.b();
    }

    /**
     * Initializes and returns animators for the given view.
     */
    protected abstract Animator[] createAnimators(View view);

    /**
     * Work around for recycler-view problems
     */
    private void resetAnimation(View view) {
        // Workaround (Recycler???)
        ac.c(view, 1.0f);
        ac.h(view, 1.0f);
        ac.g(view, 1.0f);
        ac.b(view, 0.0f);
        ac.a(view, 0.0f);
        ac.d(view, 0.0f);
        ac.f(view, 0.0f);
        ac.e(view, 0.0f);
        view.setPivotY(view.getMeasuredHeight() / 2);
        ac.i(view, view.getMeasuredWidth() / 2);
        ac.m(view).a((Interpolator) null);
    }

}
