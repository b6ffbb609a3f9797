/*
 * Shows the bookmarks query results in a list, with a filter panel and a selection mode that has a
 * delete action. onCreateView builds the views and seeds the panel from the static sharedFilter.
 * onResume registers for query-update events and adopts the current bookmarks query. A filter
 * change starts a new query load, and onEvent applies the updates that arrive, keeping the
 * adapter, selection buttons and empty-state views in step. Selection lives in the inherited
 * selected collection and selectionEnabled flag, and ConfirmDeleteListener ends it through
 * clearSelection.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.R;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.uilib.AppBarLockHelper;

public final class OrganizeFragment extends SelectionBase
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, EventListener, FilterHost {

	protected RecyclerView recyclerView;
	protected TopicListAdapter adapter;
	protected TmgsQuery queryResult;
	protected View emptyState, headerView, toolbarView, footerView;
	protected SwitchCompat switchView;
	protected View rootView;
	protected TMGSFilterPanel filterPanel;
	protected AppBarLockHelper appBarController;

	protected TextView selectAllText;
	protected View selectButton, deleteButton, cancelButton;

	protected long lastUpdate = 0l;

	@Override
	public final void onResume() {
		super.onResume();
		EventBus.register("EV_QUERY_RESULT_SET_UPDATED", this);

		// A missing manager leaves queryResult null, which takes the empty branch below. Inside
		// the other branch a non-null query means the manager exists, so getInstance needs no
		// check there.
		queryResult = TmgsManager.getInstance() != null ?
				TmgsManager.getInstance().getBookmarksQuery() : null;
		if (queryResult != null && queryResult.getLoader() != null) {
			// The provider's emptiness is read here, before the provider is cleared further down
			// in this method.
			updateVisibility(TmgsManager.getInstance().getSettings().getBookmarkProvider().values().isEmpty());
			adapter.setData(queryResult);
			final TMGSFilter filter =  queryResult.getLoader().getFilter();
			if (filter != null) {
				// The loader's filter replaces the shared one, so the panel shows the filter the
				// current results were loaded with.
				sharedFilter = filter;
				filterPanel.setFilter(filter, false);
			}
		} else {
			updateVisibility(true);
		}

		if (TmgsManager.getInstance() != null) {
			TmgsManager.getInstance().getSettings().getBookmarkProvider().clear();
			// appBarController is set only here, on tablet layouts; updateVisibility checks it for
			// null before each use.
			if (BaseTopicSource.isTabletLayout()) {
				final AppBarLayout appBarLayout = rootView.findViewById(R.id.appbar);
				appBarController = AppBarLockHelper.attach(appBarLayout);
			}
		}
	}

	/**
	 * Static, so the last filter outlives this fragment's views and is shared by every instance.
	 * It is seeded from settings in onCreateView when unset, and replaced in onResume and
	 * onFilterChanged.
	 */
	protected static TMGSFilter sharedFilter;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.organize_bookmarks, container, false);

		adapter = new TopicListAdapter(this);
		recyclerView = rootView.findViewById(R.id.bookmark_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);


		filterPanel = new TMGSFilterPanel((ViewGroup) rootView, this);
		filterPanel.setFilterData(new ActiveFilterSource(OrganizeFragment.this));

		if (sharedFilter == null && TmgsManager.getInstance() != null) {
			sharedFilter = TmgsManager.getInstance().getSettings().createFilter();
		}
		filterPanel.setFilter(sharedFilter, false);

		switchView = rootView.findViewById(R.id.expand_switch);
		// Without the switch in the layout, rows start collapsed. With it, the switch's state
		// decides, and later toggles arrive through onCheckedChanged.
		if (switchView != null) {
			switchView.setOnCheckedChangeListener(this);
			adapter.setExpanded(switchView.isChecked());
		} else {
			adapter.setExpanded(false);
		}

		toolbarView = rootView.findViewById(R.id.list_toolbar);
		footerView = rootView.findViewById(R.id.list_footer);
		emptyState = rootView.findViewById(R.id.empty_view);
		headerView = rootView.findViewById(R.id.header);

		selectButton = rootView.findViewById(R.id.select_button);
		selectButton.setOnClickListener(this);
		selectAllText = (TextView) rootView.findViewById(R.id.select_all);
		selectAllText.setOnClickListener(this);
		selectAllText.setVisibility(View.INVISIBLE);
		cancelButton = rootView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this);
		cancelButton.setVisibility(View.INVISIBLE);
		deleteButton = rootView.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(this);
		deleteButton.setVisibility(View.INVISIBLE);
		return rootView;
	}

	@Override
	public final void onFilterChanged(TMGSFilter filter) {
		// While search is blocked, the panel reverts to its previous filter and no query starts.
		// With no previous filter, the panel keeps the rejected one.
		if (TmgsManager.getInstance().getSettings().isSearchBlocked()) {
			if (filterPanel.getPreviousFilter() != null) {
				filterPanel.setFilter(filterPanel.getPreviousFilter(), false);
			}
		} else {
			// The argument becomes the shared filter, but the query is built from the panel's
			// current filter. Nothing is displayed here; updates are applied in onEvent.
			this.sharedFilter = filter;
			final TMGSFilter f = filterPanel.getCurrentFilter();
			TmgsQuery tmgsQuery = TmgsManager.getInstance().createBookmarksQuery(f);
			lastUpdate = tmgsQuery.getCreatedAt();
			tmgsQuery.startLoad("BOOKMARKS_ORGANIZE");
		}
	}

	@Override
	public final void setSelected(IssueItem item, boolean selected) {
		super.setSelected(item, selected);
		adapter.notifyDataSetChanged();
		refreshSelectionUi();
	}

	/**
	 * Delete is enabled only when at least one item is selected. The label switches to
	 * deselect-all once the selection matches the result count: 5 results with 5 selected shows
	 * deselect all, and with 4 selected shows select all. Without loaded results, delete stays
	 * disabled.
	 */
	private void refreshSelectionUi() {
		if (queryResult == null || queryResult.getLoader() == null || queryResult.getLoader().getResultItems() == null) {
			deleteButton.setEnabled(false);
			selectAllText.setText(R.string.select_all);
		} else {
			deleteButton.setEnabled(selected.size() > 0);
			if (selected.size() < queryResult.getLoader().getResultItems().size()) {
				selectAllText.setText(R.string.select_all);
			} else {
				selectAllText.setText(R.string.deselect_all);
			}
		}
	}

	@Override
	public final boolean onEvent(String tag, Object sender) {
		// Until the fragment is ready, events are refused with false. Once it is ready, every tag
		// returns true, handled or not.
		if (!isReadyToShow()) {
			return false;
		}
		if (tag.equals("EV_QUERY_RESULT_SET_UPDATED")) {
			TmgsQuery result = (TmgsQuery) sender;
			if (result.getQueryType() == QueryType.BOOKMARKS) {
				// Fresh results replace the adapter data and prune the selection to the new items.
				// The buttons are refreshed only when retainSelection returns true.
				if (result.hasNewResults() && result.getLoader() != null) {
					queryResult = result;
					adapter.setData(result);
					if (retainSelection(queryResult.getLoader().getResultItems())) {
						refreshSelectionUi();
					}
					updateVisibility(TmgsManager.getInstance().getSettings().getBookmarkProvider().values().isEmpty());
				} else {
					// Without new results only the panel is synced, preferring the query's own
					// filter over its loader's.
					TMGSFilter filter = result.getFilter();
					if (filter == null && result.getLoader() != null) {
						filter = result.getLoader().getFilter();
					}
					if (filter != null) {
						filterPanel.setFilter(filter, false);
					}
				}
			}
		}

		return true;
	}

	@Override
	public final Fragment getHostFragment() {
		return this;
	}


	@Override
	public final void dismissOthers() {
	}

	/**
	 * Shared exit from selection mode for the cancel button and the delete dialog. It empties the
	 * selection and swaps the selection controls back for the browse actions.
	 */
	protected final synchronized void clearSelection() {
		selectionEnabled = false;
		selected.clear();
		hideAllViews(new View[]{selectAllText, deleteButton, cancelButton});
		showViews(rootView, new int[]{R.id.browse_action_start, R.id.browse_action_middle, R.id.browse_action_end, R.id.select_button});
		adapter.notifyDataSetChanged();
	}

	@Override
	public final void refresh() {
		if (queryResult == null) {
			return;
		}
		TmgsManager.getInstance().getSettings().isSearchBlocked();
		queryResult.loadNextPage();
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == switchView) {
			adapter.setExpanded(isChecked);
		}
	}

	@Override
	public final void onClick(View v) {
		if (v == selectButton) {
			// Selection mode starts from an empty selection, with delete disabled until an item is
			// chosen.
			selectionEnabled = true;
			hideViews(rootView, new int[]{R.id.browse_action_start, R.id.browse_action_middle, R.id.browse_action_end, R.id.select_button});
			showAllViews(new View[]{selectAllText, deleteButton, cancelButton});
			deleteButton.setEnabled(false);
			selected.clear();
		} else if (v == selectAllText) {
			if (queryResult != null && queryResult.getLoader() != null && queryResult.getLoader().getResultItems() != null) {
				// When fewer items are selected than there are results, every result is added; an
				// equal or larger selection is cleared instead. This matches the label set by
				// refreshSelectionUi.
				if (queryResult.getLoader().getResultItems().size() > selected.size()) {
					selected.addAll(queryResult.getLoader().getResultItems());
				} else {
					selected.clear();
				}
			}
		} else if (v == cancelButton) {
			clearSelection();
			// Cancel and delete return early and skip the redraw below. clearSelection redraws on
			// its own, and delete only opens the dialog, whose confirm button runs
			// ConfirmDeleteListener.
			return;
		} else if (v == deleteButton) {
			AlertDialog.Builder deleteConfirm = new AlertDialog.Builder(getContext());
			deleteConfirm.setMessage(R.string.delete_confirm_message);
			deleteConfirm.setPositiveButton(R.string.delete, new ConfirmDeleteListener(this));
			deleteConfirm.setNegativeButton(R.string.cancel, null);
			deleteConfirm.create().show();
			return;
		} else {
			return;
		}

		adapter.notifyDataSetChanged();
		refreshSelectionUi();
	}

	private void updateVisibility(boolean empty) {
		// With no bookmarks, the empty header replaces the list, the toolbar and footer are
		// hidden, and the app bar's drag flag is set to true.
		if (empty) {
			hideView(rootView, R.id.header);
			showView(rootView, R.id.empty_header);
			hideView(rootView, R.id.results_header);
			makeInvisible(rootView, R.id.result_info);

			emptyState.setVisibility(View.GONE);
			recyclerView.setVisibility(View.INVISIBLE);
			if (toolbarView != null) {
				toolbarView.setVisibility(View.INVISIBLE);
			}
			if (footerView != null) {
				footerView.setVisibility(View.INVISIBLE);
			}
			if (appBarController != null) {
				appBarController.setDragEnabled(true, true);
			}
		} else if (queryResult != null && queryResult.getLoader() != null && queryResult.getLoader().getResultItems().size() > 0) {
			showView(rootView, R.id.results_header);
			hideView(rootView, R.id.header);
			hideView(rootView, R.id.empty_header);

			emptyState.setVisibility(View.INVISIBLE);
			recyclerView.setVisibility(View.VISIBLE);
			if (toolbarView != null) {
				toolbarView.setVisibility(View.VISIBLE);
				if (switchView != null) {
					switchView.setVisibility(View.VISIBLE);
				}
			}
			if (footerView != null) {
				footerView.setVisibility(View.VISIBLE);
			}
			if (appBarController != null) {
				appBarController.setDragEnabled(false, true);
			}
		} else {
			// With no query, no loader or no rows, the headers are shown without the toolbar or
			// switch, and the list's visibility is left as it was.
			emptyState.setVisibility(View.GONE);
			if (toolbarView != null) {
				toolbarView.setVisibility(View.GONE);
				if (switchView != null) {
					switchView.setVisibility(View.GONE);
				}
			}
			makeInvisible(rootView, R.id.result_info);
			showView(rootView, R.id.header);
			hideView(rootView, R.id.empty_header);
			showView(rootView, R.id.results_header);
			makeInvisible(rootView, R.id.result_info);
			if (appBarController != null) {
				appBarController.setDragEnabled(true, true);
			}
		}
	}
}
