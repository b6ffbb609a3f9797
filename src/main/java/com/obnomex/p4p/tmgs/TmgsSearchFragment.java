/*
 * Runs a topic-phrase search screen: an input box, a results list fed by a TmgsQuery, a filter
 * panel, and two switches that expand result rows or add/remove the typed phrase as a topic.
 * onCreateView builds the views, fills the static searchFilter from the manager's settings when it
 * is still null, and then either starts in the empty/progress state or restores the manager's
 * current query. runSearch asks TmgsManager for a new query and loads its first page. Results
 * arrive as EV_QUERY_RESULT_SET_UPDATED bus events, and onEvent renders them only when the event
 * carries the very object held in currentResult. The phrase switch follows whether the phrase is
 * already a topic, and setPhraseSwitchChecked changes it in code without re-entering
 * onCheckedChanged.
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.P4PActivity;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.resource.id;
import com.obnomex.resource.layout;
import com.obnomex.uilib.AppBarLockHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for text, clicks, switches, IME actions, bus events and filter
 * changes, and each handler tells sources apart by comparing against the stored view fields.
 */
public final class TmgsSearchFragment extends SelectionBase implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, EventListener, FilterHost
{

    protected AppCompatEditText searchEditText;
    protected View submitButton;
    protected View addButton;
    protected SwitchCompat filterSwitch;
    protected SwitchCompat phraseSwitch;
    protected View clearButton;

    protected View emptyView;
    protected View progressView;

    protected RecyclerView resultsList;

    protected TopicListAdapter adapter;
    protected TMGSFilterPanel filterPanel;

    /**
     * Static, so every instance shares it and it outlives view recreation: a filter chosen here is
     * applied to the panel the next time onCreateView runs, and it is rebuilt from settings only
     * while null.
     */
    protected static TMGSFilter searchFilter;
    /**
     * The query on screen; onEvent matches incoming queries to it by reference, not by content.
     */
    protected TmgsQuery currentResult;
    protected AppBarLockHelper appBarHelper;
    protected View rootView;
    protected View footerView;
    protected View toggleContainer;

    @Override
    public void onResume()
    {
        super.onResume();
        // Listeners are registered on every call to onResume(), so the bus decides what a repeated
        // registration of the same listener does.
        EventBus.register("EV_QUERY_RESULT_SET_UPDATED",this);
        EventBus.register("EV_TOPIC_FOLDERS_UPDATED",this);
        // onCreateView assigns currentResult but never passes it to the adapter, so this is where
        // a restored query first reaches the list.
        if(currentResult != null)
        {
            adapter.setData(currentResult);
        }
        // appBarHelper stays null on phone layouts or without a manager, and showState checks for
        // null before toggling app bar dragging.
        if(TmgsManager.getInstance() != null && BaseTopicSource.isTabletLayout())
        {
            View abLayout = rootView.findViewById(id.appBarLayout);
            appBarHelper=AppBarLockHelper.attach((AppBarLayout)abLayout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        rootView = inflater.inflate(layout.searchFragment, container, false);
        adapter =  new TopicListAdapter(this);
        resultsList = (RecyclerView) rootView.findViewById(id.resultsList);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsList.setAdapter(adapter);
        filterPanel = new TMGSFilterPanel((ViewGroup)rootView,this);
        if(searchFilter == null && TmgsManager.getInstance() != null)
        {
            // The first group list in settings (index 0) becomes the selected issues of the
            // initial filter.
            List<ProductGroup> selected = TmgsManager.getInstance()==null?new ArrayList<ProductGroup>():TmgsManager.getInstance().getSettings().getGroups(0);
            TMGSFilterBuilder builder = new TMGSFilterBuilder().setSelectedIssues(selected);
            searchFilter = builder.getFilter();
        }

        filterPanel.setFilter(searchFilter,false);
        filterSwitch = (SwitchCompat) rootView.findViewById(id.expandSwitch);
        if(filterSwitch != null)
        {
            filterSwitch.setOnCheckedChangeListener(this);
            // Row expansion mirrors the expand switch; layouts without that switch always get
            // collapsed rows.
            adapter.setExpanded(filterSwitch.isChecked());
        }
        else
        {
            adapter.setExpanded(false);
        }
        phraseSwitch = (SwitchCompat) rootView.findViewById(id.phraseSwitch);
        if(phraseSwitch != null && TmgsManager.getInstance() != null)
        {
            phraseSwitch.setOnCheckedChangeListener(this);

        }
        addButton = rootView.findViewById(id.addButton);
        addButton.setOnClickListener(this);
        submitButton = rootView.findViewById(id.searchButton);
        submitButton.setOnClickListener(this);
        searchEditText = (AppCompatEditText) rootView.findViewById(id.searchInput);
        searchEditText.setOnEditorActionListener(this);
        // Makes the keyboard show a search action, which onEditorAction turns into runSearch.
        searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        searchEditText.addTextChangedListener(this);
        clearButton = rootView.findViewById(id.clearButton);
        clearButton.setOnClickListener(this);

        toggleContainer = rootView.findViewById(id.switchContainer);
        footerView = rootView.findViewById(id.footer);
        progressView = rootView.findViewById(id.progress);
        emptyView = rootView.findViewById(id.emptyView);
        // Three cases start in the empty state: opened to add a topic, no manager, or no current
        // query; otherwise the manager's current query is restored and its key put back into the
        // input.
        if(getArguments().getBoolean("CALLED_TO_ADD_TOPIC") || TmgsManager.getInstance() == null || TmgsManager.getInstance().getCurrentQuery() == null)
        {
            showState(true);
            // setText fires onTextChanged, which also resyncs the phrase switch and the clear
            // button.
            searchEditText.setText("");
            searchEditText.requestFocus();

        }
        else
        {
            currentResult = TmgsManager.getInstance().getCurrentQuery();
            searchEditText.setText(currentResult.getKey());
            showState(false);
        }
        // A phrase passed in arguments is searched at once, but only when the manager accepts its
        // length.
        String searchPhrase = getArguments().getString("PHRASE_TO_FILL_IN");
        if(TmgsManager.getInstance() != null && TmgsManager.getInstance().isValidLength(searchPhrase))
        {
            searchEditText.setText(searchPhrase);
            runSearch();
            hideKeyboard(searchEditText);
        }
        // Runs last so the switch reflects currentResult's key after any restore or prefilled
        // search above.
        updatePhraseSwitch();
        return rootView;
    }

    // Changes the switch state without triggering onCheckedChanged
    private void setPhraseSwitchChecked(boolean checked)
    {
        phraseSwitch.setOnCheckedChangeListener(null);
        phraseSwitch.setChecked(checked);
        phraseSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onFilterChanged(TMGSFilter filter)
    {
        // While search is blocked the panel is set back to its previous filter, so it never shows
        // a filter that was not applied; searchFilter keeps its old value.
        if(TmgsManager.getInstance().getSettings().isSearchBlocked())
        {
            if(filterPanel.getPreviousFilter() != null)
            {
                filterPanel.setFilter(filterPanel.getPreviousFilter(),false);
            }
            return;
        }
        // Stored in the static field for later instances; runSearch itself reads the panel's
        // current filter.
        searchFilter = filter;
        runSearch();
    }

    @Override
    public boolean onEvent(String event, Object data)
    {
        // Returns false without touching views when the fragment is not ready to show.
        if(!isReadyToShow())
        {
            return false;
        }
        if(event.equals("EV_QUERY_RESULT_SET_UPDATED"))
        {
            TmgsQuery dataResult = (TmgsQuery)data;
            // A query other than currentResult is not rendered. For search queries: in add-topic
            // mode with new results the add button is clicked for the user, otherwise a query
            // without new results turns the phrase switch off. This path returns before
            // updatePhraseSwitch.
            if(currentResult != dataResult)
            {
                if(dataResult.getQueryType() == QueryType.SEARCH)
                {
                    if(getArguments().getBoolean("CALLED_TO_ADD_TOPIC") && dataResult.hasNewResults())
                    {
                        addButton.performClick();
                    }
                    else
                    {
                        if(!dataResult.hasNewResults())
                        {
                            setPhraseSwitchChecked(false);
                        }
                    }
                }
                return true;
            }
            // The event is for the displayed query, but without a loader there are no items to
            // show yet.
            if(currentResult.getLoader() == null)
            {
                return true;
            }
            adapter.setData(currentResult);
            showState(false);


            // Only the first page jumps to the top; later pages leave the scroll position where it
            // is.
            if(currentResult.getLoader().isFirstPage())
            {
                resultsList.scrollToPosition(0);
            }
        }
        else
        if(event.equals("EV_TOPIC_FOLDERS_UPDATED"))
        {

        }
        else
        {
            return true;
        }
        // Reached after a displayed-result update or a folder update, since either can change
        // whether currentResult's key exists as a topic.
        updatePhraseSwitch();
        return true;
    }

    /**
     * Checks the switch exactly when a topic named like currentResult's key exists; with no
     * current query it does nothing.
     */
    private void updatePhraseSwitch()
    {
        if(currentResult == null)
        {
            return;
        }
        String searchKey = currentResult.getKey();
        boolean exists = TmgsManager.getInstance().getTopicByName(searchKey) != null;
        if(phraseSwitch != null)
        {
           setPhraseSwitchChecked(exists);
        }
    }

    @Override
    public Fragment getHostFragment()
    {
        return TmgsSearchFragment.this;
    }

    @Override
    public void dismissOthers()
    {
        // Hiding the keyboard is the only thing this fragment dismisses.
        hideKeyboard(searchEditText);
    }

    @Override
    public void refresh()
    {
        if(currentResult == null)
        {
            return;
        }
        // Both branches load the next page, so isSearchBlocked has no effect here.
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
            // Only the query's creation timestamp is saved, not the query itself.
            outState.putLong("tmgsLastResultTs",currentResult.getCreatedAt());
        }
    }

    /**
     * true means waiting/empty: progress visible, list INVISIBLE (it keeps its layout space),
     * switches and footer hidden, and in add-topic mode the add-topic info replaces the results
     * header. false picks between the no-items layout and the results layout from currentResult's
     * loader items.
     */
    private void showState(final boolean emptyState)
    {
        if(emptyState)
        {
            emptyView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.INVISIBLE);
            // toggleContainer holds the switches; phraseSwitch is hidden by itself only in layouts
            // without that container.
            if(toggleContainer != null)
            {
                toggleContainer.setVisibility(View.INVISIBLE);
            }
            else
            if(phraseSwitch != null)
            {
                phraseSwitch.setVisibility(View.INVISIBLE);
            }
            if(footerView != null)
            {
                footerView.setVisibility(View.INVISIBLE);
            }
            if(!getArguments().getBoolean("CALLED_TO_ADD_TOPIC"))
            {
                progressView.setVisibility(View.VISIBLE);
                hideView(rootView, id.addTopicInfo);
            }
            else
            {
                hideView(rootView, id.resultsHeader);
                showView(rootView, id.addTopicInfo);
            }
            if(appBarHelper != null)
            {
                appBarHelper.setDragEnabled(true, true);
            }
        }
        else
        {
            // For example a loader with 0 result items takes this branch: progress gone, empty
            // view shown, switches row shown but the expand switch hidden because there is nothing
            // to expand.
            if(currentResult == null || currentResult.getLoader() == null || currentResult.getLoader().getResultItems().size() == 0)
            {
                progressView.setVisibility(View.GONE);
                if(toggleContainer != null)
                {
                    toggleContainer.setVisibility(View.VISIBLE);
                    // Assumes any layout with the switch container also contains the expand
                    // switch.
                    filterSwitch.setVisibility(View.GONE);
                }
                else
                if(phraseSwitch != null)
                {
                    phraseSwitch.setVisibility(View.VISIBLE);
                }
                emptyView.setVisibility(View.VISIBLE);
                showView(rootView,id.resultsHeader);
                hideView(rootView,id.addTopicInfo);
                if(appBarHelper != null)
                {
                    appBarHelper.setDragEnabled(true, true);
                }
            }
            else
            {
                emptyView.setVisibility(View.GONE);
                progressView.setVisibility(View.INVISIBLE);
                resultsList.setVisibility(View.VISIBLE);
                if(toggleContainer != null)
                {
                    toggleContainer.setVisibility(View.VISIBLE);
                    filterSwitch.setVisibility(View.VISIBLE);
                }
                else
                if(phraseSwitch != null)
                {
                    phraseSwitch.setVisibility(View.VISIBLE);
                }
                if(footerView != null)
                {
                    footerView.setVisibility(View.VISIBLE);
                }
                showView(rootView,id.resultsHeader);
                hideView(rootView,id.addTopicInfo);
                if(appBarHelper != null)
                {
                    // App bar dragging is turned off only while results are listed; both empty
                    // states turn it on.
                    appBarHelper.setDragEnabled(false, true);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(buttonView == filterSwitch)
        {
            adapter.setExpanded(isChecked);
        }
        else
        if(buttonView == phraseSwitch)
        {
            // Uses the text currently typed, which can differ from currentResult's key.
            String searchPhrase = searchEditText.getText().toString();
            if(TmgsManager.getInstance().getSettings().isSearchBlocked() || !TmgsManager.getInstance().isValidLength(searchPhrase))
            {
                // When search is blocked or the phrase length is rejected, the user's toggle is
                // undone silently, e.g. switching on while blocked puts it back to off.
                setPhraseSwitchChecked(!phraseSwitch.isChecked());
            }
            else
            if(phraseSwitch.isChecked())
            {
                TmgsManager.getInstance().addTopic(searchPhrase);
            }
            else
            {
                TmgsManager.getInstance().deleteTopic(searchPhrase);
            }

        }
    }

    @Override
    public void onClick(View v)
    {
        if(v == addButton)
        {
            // In add-topic mode the current query is cleared after the hand-off, so the next plain
            // opening of this screen finds no current query and starts empty.
            TmgsManager.getInstance().getSettings().replaceFragment(this,(P4PActivity)getActivity());
            if(getArguments().getBoolean("CALLED_TO_ADD_TOPIC"))
            {
                TmgsManager.getInstance().clearCurrentQuery();
            }
            hideKeyboard(searchEditText);
        }
        else
        if(v == submitButton)
        {
            runSearch();
        }
        else
        if(v == clearButton)
        {
            // Emptying the text fires onTextChanged, which hides the clear button and resyncs the
            // phrase switch.
            searchEditText.setText("");
            searchEditText.performClick();
        }
    }

    private void showInfoDialog()
    {
        // Any Throwable while showing the info dialog is caught and dropped, so the search that
        // called it carries on.
        try
        {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            TmgsSearchInfoDialog searchInfo = new TmgsSearchInfoDialog();
            // Tablet layouts put the dialog into dialogContainer as a plain fragment; phones show
            // it as a floating dialog under the same tag.
            if(BaseTopicSource.isTabletLayout())
            {
                fm.beginTransaction().replace(id.dialogContainer,searchInfo,"TMGSSearchInfoDialogFragment").commit();
            }
            else
            {
                searchInfo.show(fm, "TMGSSearchInfoDialogFragment");

            }
        }
        catch (Throwable t)
        {

        }
    }

    private void runSearch()
    {
        // Checks run in order: blocked search, then phrase length; either one returning leaves
        // currentResult and the list untouched.
        if(TmgsManager.getInstance().getSettings().isSearchBlocked())
        {
            return;
        }

        String searchPhrase = searchEditText.getText().toString();

        if(!TmgsManager.getInstance().isValidLength(searchPhrase))
        {
            return;
        }
        // currentResult is replaced before loading starts, so the result event for this query
        // matches the identity check in onEvent and gets rendered.
        currentResult = TmgsManager.getInstance().search(searchPhrase,filterPanel.getCurrentFilter());
        currentResult.loadNextPage();
        hideKeyboard(searchEditText);
        if(TmgsManager.getInstance().shouldShowSearchInfo())
        {
            showInfoDialog();
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Only the search action is consumed; other actions return false to keep the default
        // editor handling.
        if(actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            runSearch();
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
        // On every keystroke the switch is set to whether a topic with exactly this text exists.
        if(phraseSwitch != null && TmgsManager.getInstance()!=null)
        {
            setPhraseSwitchChecked(TmgsManager.getInstance().getTopicByName(s.toString()) != null);
        }
        if(s != null && s.length() > 0)
        {
            clearButton.setVisibility(View.VISIBLE);
        }
        else
        {
            clearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }


}
