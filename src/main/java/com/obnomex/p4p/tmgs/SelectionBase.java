/*
 * Base for fragments that let the user select issue items. It keeps a set of selected items,
 * reports them only while selection is enabled, and can carry a selection over to a new item list
 * by key.
 */
package com.obnomex.p4p.tmgs;

import android.view.View;

import com.obnomex.base.P4PFragment;

import java.util.HashSet;
import java.util.List;

public abstract class SelectionBase extends P4PFragment
{
	/**
	 * IssueItem defines no equals or hashCode, so membership is by instance; this is why
	 * retainSelection swaps in the new list's items.
	 */
	protected HashSet<IssueItem> selected = new HashSet<>();
	protected boolean selectionEnabled = false;

	public static TopicViewHolder createViewHolder(final TopicListAdapter adapter, final View view, final int spanWidth)
	{
		return new TopicViewHolder(adapter, view, spanWidth);
	}

	public static void select(TopicViewHolder holder, final IssueItem item)
	{
		if(holder != null)
		{
			holder.bind(item);
		}
	}

	public synchronized void setSelected(IssueItem item, boolean yes)
	{
		if(yes)
		{
			selected.add(item);
		}
		else
		{
			selected.remove(item);
		}
	}

	public final boolean isSelected(IssueItem item)
	{
		if(!selectionEnabled)
		{
			return false;
		}

		return selected.contains(item);
	}

	public final boolean isEnabled()
	{
		return selectionEnabled;
	}

	/**
	 * Keeps only the selected items whose keys are present in the given list, replacing them with the list's items.
	 */
	protected final synchronized boolean retainSelection(List<IssueItem> list)
	{
		if(selected != null && selected.size() > 0)
		{
			final HashSet<IssueItem> tmp = new HashSet<>(selected);

			selected.clear();

			for (int i = 0; i < list.size(); ++i)
			{
				final IssueItem item = list.get(i);

				for(IssueItem selected : tmp)
				{
					if(selected.getKey() == item.getKey())
					{
						this.selected.add(item);
						break;
					}
				}
			}

			// Returns true whenever a selection existed before, even if no key matched and the set
			// ends up empty.
			return true;
		}

		return false;
	}

	public abstract void refresh();
}
