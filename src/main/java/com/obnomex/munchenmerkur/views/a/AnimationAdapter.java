/*
 * Abstract RecyclerView adapter that wraps another adapter and delegates item count, view types,
 * view creation and binding to it. It plays createAnimators' animators on an item only when its
 * position goes beyond the furthest position animated so far. Subclasses supply only
 * createAnimators; the duration of 300 ms and the linear interpolator are applied here.
 */
package com.obnomex.munchenmerkur.views.a;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public abstract class AnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped;
    private int duration = 300;
    private Interpolator interpolator = new LinearInterpolator();
    /**
     * Starts at -1 so that position 0 animates on its first bind.
     */
    private int lastPosition = -1;
    private boolean shouldAnimate = true;

    public AnimationAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public final int getItemViewType(int position) {
        return this.wrapped.getItemViewType(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.wrapped.onBindViewHolder(holder, position);
        // Example: binding positions 0 to 5 animates each one and leaves lastPosition at 5.
        // Scrolling back and rebinding position 3 gives 3 <= 5, so the view is only reset and not
        // animated again.
        if (shouldAnimate && position <= lastPosition) {
            // 'View Recycler'-Workaround
            this.resetAnimation(holder.itemView);
        } else {
            Animator[] animators = this.createAnimators(holder.itemView);
            for (Animator anim : animators) {
                // Each animator gets the same duration, so all properties of an item finish
                // together.
                anim.setDuration(this.duration).start();
                anim.setInterpolator(this.interpolator);
            }
            lastPosition = position;
        }
    }

    @Override
    public final int getItemCount() {
        return this.wrapped.getItemCount();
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
        ViewCompat.setAlpha(view, 1.0f);
        // A recycled item view can still carry the values its last animation left, such as scale
        // 0.5 from a scale-in; these calls return every animated property to its resting value.
        ViewCompat.setScaleY(view, 1.0f);
        ViewCompat.setScaleX(view, 1.0f);
        ViewCompat.setTranslationY(view, 0.0f);
        ViewCompat.setTranslationX(view, 0.0f);
        ViewCompat.setRotation(view, 0.0f);
        ViewCompat.setRotationY(view, 0.0f);
        ViewCompat.setRotationX(view, 0.0f);
        // The pivot goes to the measured centre; for a view not yet measured that is 0,0.
        view.setPivotY(view.getMeasuredHeight() / 2);
        ViewCompat.setPivotX(view, view.getMeasuredWidth() / 2);
        // Clears any interpolator left on the view's property animator.
        ViewCompat.animate(view).setInterpolator((Interpolator) null);
    }

}
