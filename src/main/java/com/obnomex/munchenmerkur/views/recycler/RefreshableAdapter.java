/*
 * Serves a RecyclerView from the wrapped adapter by forwarding each item query to it: view type,
 * holder creation, binding, count and id. The wrapped adapter's own notify calls go to its
 * observers and not to this adapter's list, so refresh is the only way to make the list read
 * again.
 */
package com.obnomex.munchenmerkur.views.recycler;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the items of the wrapped adapter. Changes the wrapped adapter reports reach no list, so
 * they are shown only after refresh.
 */
public class RefreshableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final RecyclerView.Adapter<VH> wrapped;

    public RefreshableAdapter(RecyclerView.Adapter<VH> wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * Tells the list that everything may have changed, so it asks the wrapped adapter again for
     * count, types and bindings.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        wrapped.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount();
    }

    /**
     * Forwarded ids are used only when stable ids are enabled on this adapter itself, because
     * hasStableIds is not forwarded.
     */
    @Override
    public long getItemId(int position) {
        return wrapped.getItemId(position);
    }
}
