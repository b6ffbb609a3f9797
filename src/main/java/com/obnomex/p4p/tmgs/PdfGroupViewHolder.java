/*
 * Shows one product group's name and toggles its selection in the fragment's filterState on click,
 * using the row's activated state as the current value.
 */
package com.obnomex.p4p.tmgs;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.R;
import com.obnomex.p4p.account.ProductGroup;

public final class PdfGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
	final PdfGroupFragment fragment;

	protected ProductGroup group;

	protected View itemView;
	protected TextView nameText;

	public PdfGroupViewHolder(final PdfGroupFragment fragment, final View item)
	{
		super(item);

		this.fragment = fragment;
		this.itemView = item;

		this.itemView.setOnClickListener(this);

		nameText = item.findViewById(R.id.filter_pdf_group_name);
	}

	public final void bind(ProductGroup group)
	{
		this.group = group;

		nameText.setText(group.getName());

		itemView.setActivated(fragment.filterState.isIssueSelected(group));
	}

	@Override
	public final void onClick(View v)
	{
		// The activated state, set from filterState in bind, stands for the current selection, so
		// one click flips both the state and the view together.
		final boolean isSelected = itemView.isActivated();

		fragment.filterState.setIssueSelected(group, !isSelected);

		itemView.setActivated(!isSelected);
	}
}
