/*
 * Shows a list of PdfDocument issues in a RecyclerView with one item layout. setItems replaces the
 * whole list and redraws it. Each bound row gets a HomeIssueViewHolder, which fills itself from
 * its issue. Each bound row also gets a new HomeIssueClickListener that carries the row position
 * and the holder.
 */
package com.obnomex.munchenmerkur.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.munchenmerkur.MainActivity;
import com.obnomex.p4p.account.PdfDocument;

import de.wr.epaper.android.R;

import java.util.List;

public final class HomeIssueAdapter extends RecyclerView.Adapter<HomeIssueViewHolder> {

    protected List<PdfDocument> items;

    MainActivity activity;

    public HomeIssueAdapter(MainActivity activity) {

        this.activity = activity;
    }

    @Override
    public final int getItemViewType(int position) {

        // The layout resource id doubles as the view type, so onCreateViewHolder inflates viewType
        // directly.
        return R.layout.item_home_main_issue;
    }

    @Override
    public final HomeIssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new HomeIssueViewHolder(this, v);
    }

    @Override
    public final void onBindViewHolder(HomeIssueViewHolder holder, int position) {

        holder.bind(items.get(position));

        holder.itemView.setOnClickListener(new HomeIssueClickListener(this, position, holder));
    }

    public final void setItems(List<PdfDocument> items) {

        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        // Before setItems is called, or after it is given null, the list has zero rows.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public final long getItemId(int position) {

        return items.get(position).getId();
    }
}
