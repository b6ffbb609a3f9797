/*
 * Shows monitored topics: a horizontal strip of topic chips, a list of monitor hits, a filter
 * panel, and a search box that passes the phrase to settings.openSearch instead of searching in
 * place. onResume registers three bus events, reloads the monitor query, fills the chips from the
 * manager's topics and starts a topics query through refreshTopics, storing its creation time in
 * lastResultTs. onEvent renders TM_GET results that have new hits, otherwise only refreshes chips
 * and filter, drops folder updates created before lastResultTs, and reruns the query on folder
 * state changes. Whether the empty or results layout shows depends on whether the manager has any
 * topics, not on the query.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.resource.PrimaryIds;
import com.obnomex.resource.id;
import com.obnomex.resource.layout;
import com.obnomex.uilib.AppBarLockHelper;

import java.util.List;

public final class TmgsTopicListFragment extends SelectionBase implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, EventListener, FilterHost
{
    protected TopicListAdapter adapter;
    protected TopicFolderAdapter chipAdapter;
    /**
     * Creation time of the latest topics query; EV_TOPIC_FOLDERS_UPDATED payloads created earlier
     * are ignored.
     */
    protected long lastResultTs = 0;

    protected RecyclerView resultsList;
    protected RecyclerView chipList;

    protected AppCompatEditText searchEditText;
    protected View submitButton;
    protected View filterBar;
    protected SwitchCompat toggleSwitch;

    protected View clearButton;

    protected View emptyView;
    protected TMGSFilterPanel filterPanel;

    protected TmgsQuery currentResult;
    protected AppBarLockHelper appBarHelper;
    protected boolean isSelectMode;
    protected View rootView;
    /**
     * true means no topics: headers hidden and noTopicsInfo shown. Uses getView(), so it is only
     * called from onResume and onEvent, after onCreateView has returned.
     */
    private void showState(final boolean emptyState)
    {
        if(emptyState)
        {
            emptyView.setVisibility(View.GONE);
            resultsList.setVisibility(View.INVISIBLE);
            if(filterBar != null)
            {
                filterBar.setVisibility(View.INVISIBLE);
            }
            hideViews(getView(), new int[]{id.resultsHeader,id.topicsTitle,id.topicsActions});
            showView(getView(),id.noTopicsInfo);
            if(appBarHelper != null)
            {
                appBarHelper.setDragEnabled(true, true);
            }
        }
        else
        {
            if(currentResult == null || currentResult.getLoader() == null || currentResult.getLoader().getResultItems().size() == 0)
            {
                emptyView.setVisibility(View.VISIBLE);
                if(filterBar != null)
                {
                    filterBar.setVisibility(View.GONE);
                    // Assumes a layout with the filter bar also has the expand switch.
                    toggleSwitch.setVisibility(View.GONE);
                }
                showViews(getView(), new int[]{id.resultsHeader,id.topicsTitle,id.topicsActions});
                makeInvisible(getView(), id.noTopicsInfo);
                if(appBarHelper != null)
                {
                    appBarHelper.setDragEnabled(true, true);
                }
            }
            else
            {
                emptyView.setVisibility(View.GONE);
                resultsList.setVisibility(View.VISIBLE);
                if(filterBar != null)
                {
                    filterBar.setVisibility(View.VISIBLE);
                    toggleSwitch.setVisibility(View.VISIBLE);
                }
                showViews(getView(), new int[]{id.resultsHeader,id.topicsTitle,id.topicsActions});
                makeInvisible(getView(),id.noTopicsInfo);
                if(appBarHelper != null)
                {
                    appBarHelper.setDragEnabled(false, true);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        EventBus.register("EV_QUERY_RESULT_SET_UPDATED",this);
        EventBus.register("EV_TOPIC_FOLDERS_UPDATED",this);
        EventBus.register("EV_TOPIC_FOLDERS_STATE_CHANGED",this);
        // The monitor query is always fetched again on onResume(), so state from a previous view is
        // replaced.
        currentResult = TmgsManager.getInstance().getMonitorQuery();
        // The adapter and filter panel take the monitor query only when it has new results and a
        // loader; otherwise the list keeps its old data.
        if(currentResult != null && currentResult.hasNewResults() && currentResult.getLoader() != null)
        {
            adapter.setData(currentResult);
            TMGSFilter currentFilter = currentResult.getLoader().getFilter();
            if(currentFilter != null)
            {
                filterPanel.setFilter(currentFilter, false);
            }
        }

        List<TmgsTopic> topics = TmgsManager.getInstance().getTopics();
        if(topics != null)
        {
            chipAdapter.setItems(topics);
        }
        // Runs after the chips are filled because refreshTopics builds its query from
        // chipAdapter's items.
        refreshTopics();

        if(BaseTopicSource.isTabletLayout())
        {
            View abLayout = rootView.findViewById(id.appBarLayout);
            appBarHelper= AppBarLockHelper.attach((AppBarLayout)abLayout);
        }
        // The layout choice comes from the topic list, so even with no query loaded, having topics
        // shows the results layout.
        updateEmptyState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        rootView = inflater.inflate(layout.topicListFragment, container, false);
        // Read from a boolean resource, so it can differ per device configuration.
        isSelectMode = getResources().getBoolean(PrimaryIds.thirdId);
        adapter =  new TopicListAdapter(this);
        resultsList = (RecyclerView) rootView.findViewById(id.resultsList);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsList.setAdapter(adapter);
        filterPanel = new TMGSFilterPanel((ViewGroup)rootView,this);
        toggleSwitch = (SwitchCompat) rootView.findViewById(id.expandSwitch);
        if(toggleSwitch != null)
        {
            toggleSwitch.setOnCheckedChangeListener(this);
            adapter.setExpanded(toggleSwitch.isChecked());
        }
        else
        {
            adapter.setExpanded(false);
        }
        filterBar = rootView.findViewById(id.switchContainer);

        chipList = (RecyclerView) rootView.findViewById(id.folderList);
        LinearLayoutManager chipLayout = new LinearLayoutManager(getContext());
        chipLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
        chipList.setLayoutManager(chipLayout);
        chipAdapter = new TopicFolderAdapter(this);
        chipList.setAdapter(chipAdapter);

        emptyView = rootView.findViewById(id.emptyView);

        submitButton = rootView.findViewById(id.searchButton);
        submitButton.setOnClickListener(this);
        searchEditText = (AppCompatEditText) rootView.findViewById(id.searchInput);
        searchEditText.setOnEditorActionListener(this);
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchEditText.addTextChangedListener(this);
        clearButton = rootView.findViewById(id.clearButton);
        clearButton.setOnClickListener(this);
        // Empty text fires onTextChanged, which hides the clear button from the start.
        searchEditText.setText("");
        return rootView;
    }

    @Override
    public void onFilterChanged(TMGSFilter filter)
    {
        if(TmgsManager.getInstance().getSettings().isSearchBlocked())
        {
            if(filterPanel.getPreviousFilter() != null)
            {
                filterPanel.setFilter(filterPanel.getPreviousFilter(),false);
            }
            return;
        }
        // With search allowed, a filter change reruns the topics query with the panel's current
        // filter.
        refreshTopics();
    }

    @Override
    public boolean onEvent(String event, Object data)
    {
        if(!isReadyToShow())
        {
            return false;
        }
        if(event.equals("EV_QUERY_RESULT_SET_UPDATED"))
        {
            TmgsQuery dataResult = (TmgsQuery)data;
            // Only topic-monitor queries matter here; search queries are acknowledged and ignored.
            if(dataResult.getQueryType() != QueryType.TM_GET)
            {
                return true;
            }

            // Without new hits or a loader the list stays as is; only the chips and, if a query
            // with a loader is held, the panel filter are refreshed.
            if(!dataResult.hasNewResults() || dataResult.getLoader() == null)
            {
                List<TmgsTopic> folders = TmgsManager.getInstance().getTopics();
                chipAdapter.setItems(folders);
                // The filter is only synced when currentResult and its loader exist.
                TMGSFilter currentFilter = (currentResult == null || currentResult.getLoader() == null) ? null : currentResult.getLoader().getFilter();
                if(currentFilter != null)
                {
                    filterPanel.setFilter(currentFilter, false);
                }
            }
            else
            {
                // Unlike the search screen, any TM_GET query with hits replaces currentResult,
                // without an identity check.
                currentResult = dataResult;
                adapter.setData(dataResult);
                showState(false);
                if(currentResult.getLoader().isFirstPage())
                {
                    resultsList.scrollToPosition(0);
                }
                TMGSFilter currentFilter = currentResult.getLoader().getFilter();
                // The panel filter is synced only while the query is still loading.
                if(!currentResult.isDone() && currentFilter != null)
                {
                    filterPanel.setFilter(currentFilter, false);
                }
            }
        }
        else
        if(event.equals("EV_TOPIC_FOLDERS_UPDATED"))
        {
            TmgsQuery update = (TmgsQuery)data;
            // For example, if refreshTopics last started a query created at 100, an update created
            // at 90 returns here without touching the chips.
            if(update.getCreatedAt() < lastResultTs)
            {
                return true;
            }
            List<TmgsTopic> folders = TmgsManager.getInstance().getTopics();
            chipAdapter.setItems(folders);

        }
        else
        {
            // A folder state change reruns the topics query and returns without updateEmptyState;
            // any other event is acknowledged and ignored.
            if(event.equals("EV_TOPIC_FOLDERS_STATE_CHANGED"))
            {
                refreshTopics();
            }
            return true;
        }
        updateEmptyState();
        return true;
    }

    private void updateEmptyState()
    {
        List<TmgsTopic> topics = TmgsManager.getInstance().getTopics();
        // A null or empty topic list selects the empty state.
        showState(topics == null || topics.size() == 0);
    }

    @Override
    public Fragment getHostFragment()
    {
        return TmgsTopicListFragment.this;
    }

    @Override
    public void dismissOthers()
    {
        hideKeyboard(searchEditText);
    }

    @Override
    public void refresh()
    {
        if(currentResult == null)
        {
            return;
        }
        if(!TmgsManager.getInstance().getSettings().isSearchBlocked())
        {
            currentResult.loadNextPage();
        }
        else
        {
            currentResult.loadNextPage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if(currentResult != null)
        {
            outState.putLong("tmgsLastResultTs",currentResult.getCreatedAt());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(buttonView == toggleSwitch)
        {
            adapter.setExpanded(isChecked);
        }
    }

    @Override
    public void onClick(View v)
    {
        if(v == submitButton)
        {
            submitSearch();
        }
        else
        if(v == clearButton)
        {
            searchEditText.setText("");
            searchEditText.performClick();
        }
    }
    /**
     * The phrase must pass the length check and search must not be blocked; this screen then hands
     * the phrase to settings.openSearch and shows no results itself.
     */
    private void submitSearch()
    {
        String searchPhrase = searchEditText.getText().toString();
        if(!TmgsManager.getInstance().isValidLength(searchPhrase))
        {
            return;
        }
        if(TmgsManager.getInstance().getSettings().isSearchBlocked())
        {
            return;
        }
        TmgsManager.getInstance().getSettings().openSearch(searchPhrase);
        hideKeyboard(searchEditText);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if(actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            submitSearch();
            return true;
        }
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {

        if(s != null && s.length() > 0)
        {
            clearButton.setVisibility(View.VISIBLE);
        }
        else
        {
            clearButton.setVisibility(View.GONE);
        }
    }

    // Requests the topic monitor results for the current folders and filter
    private void refreshTopics()
    {
        // While settings are inactive no query is started and lastResultTs keeps its old value.
        if(!TmgsManager.getInstance().getSettings().isActive())
        {
            return;
        }
        // The query covers exactly the topics now shown as chips; with no chip list nothing is
        // requested.
        List<TmgsTopic> folder = chipAdapter.getItems();
        if(folder != null)
        {
            TmgsQuery foldersQuery = TmgsManager.getInstance().createTopicsQuery(filterPanel.getCurrentFilter(),folder);
            // Recorded before loading starts, so folder updates from queries created earlier than
            // this one are dropped in onEvent.
            lastResultTs = foldersQuery.getCreatedAt();
            foldersQuery.startLoad("TOPIC_MONITOR_GET");
            // A new-hits count fetch follows each started topics query.
            TmgsManager.getInstance().fetchNewHitsCount();
        }
    }



    @Override
    public void afterTextChanged(Editable s)
    {

    }


}
