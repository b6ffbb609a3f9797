/*
 * Lists the product groups whose ids arrive in the arguments and lets the user toggle them in
 * filterState. onCreate builds pdfGroups before onCreateView creates the adapter that reads it.
 * Select all marks every listed group and Clear empties the selection; both then rebind the rows
 * so their activated state follows filterState.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.R;
import com.obnomex.p4p.account.ProductGroup;

import java.util.ArrayList;
import java.util.List;

public final class PdfGroupFragment extends TmgsFilterDialog implements View.OnClickListener
{
	protected RecyclerView recyclerView;
	protected View selectAllButton;
	protected View clearButton;

	protected PdfGroupAdapter adapter;
	protected List<ProductGroup> pdfGroups;

	@Override
	public final void onResume()
	{
		super.onResume();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View baseView = inflater.inflate(R.layout.tmgs_filter_pdf_groups, container, false);

		recyclerView = baseView.findViewById(R.id.filter_pdf_groups_list);

		// Orientation 1 is LinearLayoutManager.VERTICAL, and false keeps the normal, not reversed,
		// order.
		final LinearLayoutManager manager = new LinearLayoutManager(getContext(), 1, false);

		recyclerView.setLayoutManager(manager);

		selectAllButton = baseView.findViewById(R.id.filter_pdf_groups_select_all);
		selectAllButton.setOnClickListener(this);

		clearButton = baseView.findViewById(R.id.filter_pdf_groups_clear);
		clearButton.setOnClickListener(this);

		recyclerView.removeAllViews();

		adapter = new PdfGroupAdapter(this);

		recyclerView.setAdapter(adapter);

		return baseView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		final ArrayList<Integer> groupIds = getArguments().getIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST");

		pdfGroups = ProductGroup.fromIds(groupIds);
	}

	@Override
	public final void onClick(View v)
	{
		if (v == selectAllButton)
		{
			for (ProductGroup group : pdfGroups)
			{
				filterState.setIssueSelected(group, true);
			}

			// Rows show their selection through setActivated in bind, so after changing many
			// groups at once a full rebind is needed.
			adapter.notifyDataSetChanged();
		}
		else if (v == clearButton)
		{
			filterState.clearIssueIds();

			adapter.notifyDataSetChanged();
		}
	}

}
