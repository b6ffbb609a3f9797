/*
 * Lists supplement PdfDocuments in a RecyclerView using one layout id chosen at construction. That
 * id is also reported as the view type, so onCreateViewHolder inflates it directly. Each bound row
 * gets a SupplementViewHolder and a SupplementClickListener that carries its position, and
 * setItems replaces the list and redraws it. findIssueWithSameDate supplies the click listener's
 * fallback issue.
 */
package com.obnomex.munchenmerkur.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.munchenmerkur.MMApp;
import com.obnomex.munchenmerkur.MainActivity;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.util.DateUtil;

import java.util.Iterator;
import java.util.List;

public final class SupplementAdapter extends RecyclerView.Adapter<SupplementViewHolder> {

    MainActivity activity;
    protected List<PdfDocument> items;
    /**
     * Layout resource used for every row; SupplementViewHolder compares it with
     * item_home_prospekts to pick the date format.
     */
    protected int layoutId;

    public SupplementAdapter(MainActivity activity, int layoutId) {

        this.activity = activity;
        this.layoutId = layoutId;
    }

    // Finds an issue with the same release date, first in the current region, then in all regions
    PdfDocument findIssueWithSameDate(PdfDocument issue) {
        // In each pass the first same-day candidate wins, following list order; null means no
        // region has a document released that day.
        for (PdfDocument candidate : MMApp.getInstance2().getCurrentRegion().getDocuments()) {
            if (DateUtil.isSameDay(candidate.getReleaseDateFull(), issue.getReleaseDateFull())) {
                return candidate;
            }
        }
        Iterator<ProductGroup> iterator = MMApp.getInstance2().getRegions().iterator();
        while (iterator.hasNext()) {
            for (PdfDocument candidate : iterator.next().getDocuments()) {
                if (DateUtil.isSameDay(candidate.getReleaseDateFull(), issue.getReleaseDateFull())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    @Override
    public final int getItemViewType(int position) {

        return layoutId;
    }

    @Override
    public final SupplementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new SupplementViewHolder(this, v);
    }

    @Override
    public final void onBindViewHolder(SupplementViewHolder holder, int position) {

        holder.bind(items.get(position));
        holder.itemView.setOnClickListener(new SupplementClickListener(this, position, holder));
    }

    public final void setItems(List<PdfDocument> items) {

        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        // No list, or a null one passed to setItems, gives zero rows.
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public final long getItemId(int position) {

        return items.get(position).getId();
    }
}
