/*
 * Sticky-header RecyclerView adapter for issue rows taken from a query's loader. Each row's
 * download status, together with the expanded flag, picks a layout resource id, which is also used
 * as the view type. Binding goes through SelectionBase, and binding a new available row asks the
 * host to refresh.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.resource.ResourceIds;
import com.obnomex.uilib.StickyHeaderAdapter;

import java.util.List;

public final class TopicListAdapter extends StickyHeaderAdapter {
    protected List<IssueItem>   rows;
    protected SelectionBase     host;

    protected int defaultLayoutId;
    protected int expandedLayoutId;
    protected boolean expanded;
    protected long lastHeaderId;

    private TopicListAdapter(int defaultLayoutId, int expandedLayoutId, SelectionBase host) {
        this.host = host;
        this.defaultLayoutId = defaultLayoutId;
        this.expandedLayoutId = expandedLayoutId;
        setHasStableIds(true);
    }

    public TopicListAdapter(SelectionBase host) {
        this(ResourceIds.issueItemDownloading, ResourceIds.issueItemDownloadingExpanded, host);
    }

    @Override
    public final int getItemViewType(int position) {
        // Positions past the end get view type 0.
        if (position >= rows.size()) return 0;
        IssueItem item = rows.get(position);
        switch (item.getStatus()) {
            case DOWNLOADING:
                // While not expanded, a downloading row that already has a file uses the with-file
                // layout. When expanded, it always uses the expanded downloading layout.
                if (item.getFilePath() != null && !expanded) return ResourceIds.issueItemWithFile;
                return expanded ? ResourceIds.issueItemDownloadingExpanded : ResourceIds.issueItemDownloading;
            case PARTIAL:
                if (item.getFilePath() != null && !expanded) return ResourceIds.issueItemWithFile;
                return expanded ? ResourceIds.issueItemPartialExpanded : ResourceIds.issueItemPartial;
            case LOCAL:
                return expanded ? ResourceIds.issueItemLocalExpanded : ResourceIds.issueItemLocal;
            case CLOUD:
                return expanded ? ResourceIds.issueItemCloudExpanded : ResourceIds.issueItemCloud;
            // Header, available and free rows have a single layout, whatever the expanded flag.
            case HEADER:
                return ResourceIds.issueItemHeader;
            case AVAILABLE:
                return ResourceIds.issueItemAvailable;
            case FREE:
                return ResourceIds.issueItemFree;
        }
        return 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // Holder creation is delegated to SelectionBase, which receives the view type, meaning the
        // layout id.
        return SelectionBase.createViewHolder(this, view, viewType);
    }
    
    public final SelectionBase getHost() {
        return host;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final TopicViewHolder vh = (TopicViewHolder) holder;
        IssueItem row = rows.get(position);
        // host.refresh runs only when an available row's key differs from the last one seen.
        // Rebinding the same row does not trigger another refresh.
        if (row.getStatus() == DownloadStatus.AVAILABLE && row.getKey() != lastHeaderId) {
            lastHeaderId = row.getKey();
            host.refresh();
        }
        // With a host, binding goes through SelectionBase.select; without one, the holder binds
        // the row itself.
        if (host != null) SelectionBase.select(vh, row);
        else vh.bind(row);
    }

    public final void setData(TmgsQuery result) {
        // Rows become null when the query has no loader, and getItemCount then reports 0.
        rows = result.getLoader() != null ? result.getLoader().getDisplayItems() : null;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public final long getItemId(int position) {
        // Row keys serve as stable ids, and positions past the end get 0.
        if (position >= rows.size()) return 0;
        return rows.get(position).getKey();
    }

    @Override
    public final boolean isHeaderPosition(int position) {
        // Tells the sticky-header logic which rows are section headers.
        return rows.get(position).getStatus() == DownloadStatus.HEADER;
    }

    public final void setExpanded(boolean isExpanded) {
        // Changing the flag changes the view types of most rows, so every row is rebound.
        expanded = isExpanded;
        notifyDataSetChanged();
    }
}
