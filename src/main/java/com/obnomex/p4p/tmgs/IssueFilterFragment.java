/*
 * Shows two exclusive choice rows, one for issue scope and one for issue format; both are seeded
 * from filter, and each choice is written into filterState. Arguments can hide the bought-issues
 * row and show the mode row. A scope choice closes the dialog unless that mode row is shown, while
 * a format choice keeps it open.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.R;
import com.obnomex.uilib.ExclusiveSwitchGroup;
import com.obnomex.uilib.SwitchSelectListener;

public final class IssueFilterFragment extends TmgsFilterDialog implements SwitchSelectListener
{
	protected ExclusiveSwitchGroup typeFilter, formatFilter;

	protected View boughtIssuesRow;
	protected View modeIssuesRow;
	protected boolean showModeIssues = false;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View baseView = inflater.inflate(R.layout.tmgs_filter_issues, container, false);

		boughtIssuesRow = baseView.findViewById(R.id.filter_issues_accessible);
		modeIssuesRow = baseView.findViewById(R.id.filter_issues_mode);

		// The initial index is the enum's ordinal, while onOptionSelected maps indexes through its
		// switch. The view order here, the switch cases and the enum order must therefore agree.
		typeFilter = new ExclusiveSwitchGroup(filter.getIssueScope().ordinal(), baseView.findViewById(R.id.filter_issues_all), boughtIssuesRow, baseView.findViewById(R.id.filter_issues_downloaded));

		typeFilter.setOnSelectListener(this);

		formatFilter = new ExclusiveSwitchGroup(filter.getFormatFilter().ordinal(), baseView.findViewById(R.id.filter_format_all), baseView.findViewById(R.id.filter_format_pdf), baseView.findViewById(R.id.filter_format_html));

		formatFilter.setOnSelectListener(this);

		// Without arguments both flags keep their defaults: the bought row stays visible and the
		// mode row is hidden.
		if (getArguments() != null)
		{
			if (getArguments().getBoolean("HIDE_BOUGHT_ISSUES_OPTTION", false))
			{
				boughtIssuesRow.setVisibility(View.GONE);
			}

			showModeIssues = getArguments().getBoolean("SHOW_MODE_ISSUES_OPTTION", false);
		}

		if (showModeIssues)
		{
			modeIssuesRow.setVisibility(View.VISIBLE);
		}
		else
		{
			modeIssuesRow.setVisibility(View.GONE);
		}

		return baseView;
	}

	@Override
	public final boolean onOptionSelected(ExclusiveSwitchGroup group, int option)
	{
		if (group == typeFilter)
		{
			// Indexes outside 0 to 2 leave the scope unchanged, yet the dialog still closes below.
			switch (option)
			{
				case 0:
				{
					filterState.setIssueStatus(IssueScope.ALL_ISSUES);
					break;
				}
				case 1:
				{
					filterState.setIssueStatus(IssueScope.ACCESSIBLE_ISSUES);
					break;
				}
				case 2:
				{
					filterState.setIssueStatus(IssueScope.DOWNLOADED_ISSUES);
					break;
				}
			}

			if (!showModeIssues)
			{
				dismiss();
			}
		}
		else if (group == formatFilter)
		{
			switch (option)
			{
				case 0:
				{
					filterState.setIssueType(IssueType.ALL_ISSUES);
					break;
				}
				case 1:
				{
					filterState.setIssueType(IssueType.PDF_ISSUES);
					break;
				}
				case 2:
				{
					filterState.setIssueType(IssueType.HTML_ISSUES);
					break;
				}
			}
		}

		return true;
	}
}
