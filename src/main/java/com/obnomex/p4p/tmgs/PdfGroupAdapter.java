/*
 * Feeds the fragment's pdfGroups list into a RecyclerView, one PdfGroupViewHolder per group. The
 * list is read through the fragment on every call, so changes show after notifyDataSetChanged.
 */
package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.R;

public final class PdfGroupAdapter extends RecyclerView.Adapter
{
	final PdfGroupFragment fragment;

	protected PdfGroupAdapter(PdfGroupFragment fragment)
	{
		super();

		this.fragment = fragment;

		// Item ids come from each group's getId, so ids must be unique within the list for stable
		// ids to hold.
		setHasStableIds(true);
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new PdfGroupViewHolder(fragment, LayoutInflater.from(fragment.getContext()).inflate(R.layout.tmgs_filter_pdf_group_item, parent, false));
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		((PdfGroupViewHolder) holder).bind(fragment.pdfGroups.get(position));
	}

	@Override
	public final int getItemCount()
	{
		return (fragment.pdfGroups == null ? 0 : fragment.pdfGroups.size());
	}

	@Override
	public final long getItemId(int position)
	{
		return (fragment.pdfGroups == null ? 0 : fragment.pdfGroups.get(position).getId());
	}
}
