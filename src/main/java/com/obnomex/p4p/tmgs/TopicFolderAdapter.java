/*
 * RecyclerView adapter that lists topics under one fixed header row. Position 0 is always the
 * folder header, and position n shows topic n minus 1. Layout resource ids double as view types,
 * so onCreateViewHolder inflates the view type directly.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.resource.DimenIds;
import com.obnomex.resource.ResourceIds;

import java.util.List;

public final class TopicFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected SelectionBase host;
    protected List<TmgsTopic> items;

    protected int folderViewType;
    protected int topicViewType;
    protected int itemPaddingH;
    protected int itemPaddingV;

    private TopicFolderAdapter(int folderViewType, int topicViewType, SelectionBase host) {
        this.host = host;
        this.folderViewType = folderViewType;
        this.topicViewType = topicViewType;

        // Stable ids come from getItemId: topics use their id hash, and the header has no id.
        setHasStableIds(true);
        // Reads resources through the host, so the host must be non-null and able to supply
        // resources when the adapter is built.
        itemPaddingH = this.host.getResources().getDimensionPixelSize(DimenIds.topicPopupWidth);
        itemPaddingV = this.host.getResources().getDimensionPixelSize(DimenIds.topicPopupOffset);
    }

    public TopicFolderAdapter(SelectionBase host){
        this(ResourceIds.topicFolderHeader, ResourceIds.topicFolderItem, host);
    }

    @Override
    public final int getItemViewType(int position) {
        if (position == 0) return folderViewType;
        return topicViewType;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is itself the layout resource to inflate.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new TopicFolderViewHolder(view, viewType, this);
    }

    public final List<TmgsTopic> getItems() {
        return items;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TopicFolderViewHolder vh = (TopicFolderViewHolder) holder;
        // Position 0 is the header and is not bound to a topic.
        if (position > 0 && position < getItemCount()) {
            vh.bind(items.get(position - 1));
        }
    }

    public final void setItems(List<TmgsTopic> topics) {
        // Replaces the list and redraws every row, since no finer change events are sent.
        items = topics;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        // The extra row is the header, so the count is 1 even when items is null or empty.
        return (items == null ?  0 : items.size()) + 1;
    }

    @Override
    public final long getItemId(int position) {
        if (position > 0 && items != null && (position - 1) < items.size()) {
            return items.get(position - 1).getIdHash();
        }
        return RecyclerView.NO_ID;
    }
}
