/*
 * Wires the date, group and mode buttons of a container to option popups and keeps a current and a
 * previous filter. A click marks its button active and opens a popup fragment under one shared
 * tag. The popup gets the current filter, a fresh close-event key and data from FilterData or
 * settings. Its result comes back through EventBus to onEvent, which swaps the filters, refreshes
 * the button highlights and informs the host. The date and mode buttons are used without null
 * checks, so the container must contain them; the group button may be absent.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.obnomex.R;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.account.ProductGroup;

/**
 * Managing the Filter buttons into the UI
 */

public final class TMGSFilterPanel implements View.OnClickListener, EventListener {

    protected ViewGroup container;

    protected View dateButton;

    protected View groupButton;

    protected View modeButton;

    protected FilterHost host;

    /**
     * Null until getCurrentFilter builds a default or a filter is set.
     */
    protected TMGSFilter currentFilter;

    /**
     * The filter displaced by the latest setFilter call or popup result; null before any
     * replacement.
     */
    protected TMGSFilter previousFilter;

    /**
     * Key of the most recently opened popup's close event. onEvent ignores every other key, so a
     * result from an earlier popup is dropped.
     */
    protected String closeEventKey;

    protected FilterData filterSource;

    /**
     * Fixed popup width in pixels, used when the popup is not full width.
     */
    protected int popupWidth;

    /**
     * Pixels by which a non-full-width popup is raised above the anchor's bottom edge.
     */
    protected int popupOffset;

    /**
     * Popups are positioned against this view's bottom edge.
     */
    protected View anchorView;


    public TMGSFilterPanel(final ViewGroup from, final FilterHost caller) {

        closeEventKey = null;

        container = from;
        host = caller;

        dateButton = container.findViewById(R.id.filter_date_button);

        dateButton.setOnClickListener(this);

        groupButton = container.findViewById(R.id.filter_group_button);

        if (groupButton != null)
            groupButton.setOnClickListener(this);

        modeButton = container.findViewById(R.id.filter_mode_button);

        modeButton.setOnClickListener(this);

        anchorView = container.findViewById(R.id.filter_popup_anchor);

        // The host fragment's resources are read here, so it must already be attached when the
        // panel is built.
        popupWidth = host.getHostFragment().getResources().getDimensionPixelSize(R.dimen.filter_popup_width);
        popupOffset = host.getHostFragment().getResources().getDimensionPixelSize(R.dimen.filter_popup_offset);

        // Settings decide per button. When onFragmentAction returns true for the host fragment,
        // that button turns INVISIBLE, which keeps its layout space.
        if (TmgsManager.getInstance()!=null && TmgsManager.getInstance().getSettings()!= null) {
            if (host != null) {

                if (groupButton != null && TmgsManager.getInstance().getSettings().onFragmentAction(host.getHostFragment(), FilterButton.GROUP)) {

                    groupButton.setVisibility(View.INVISIBLE);
                }

                if (modeButton != null && TmgsManager.getInstance().getSettings().onFragmentAction(host.getHostFragment(), FilterButton.MODE)) {

                    modeButton.setVisibility(View.INVISIBLE);
                }

                if (dateButton != null && TmgsManager.getInstance().getSettings().onFragmentAction(host.getHostFragment(), FilterButton.DATE)) {

                    dateButton.setVisibility(View.INVISIBLE);
                }

            }
        }
    }

    /**
     * All three popups share the fragment tag "TMGSFilterOptionsFragment". A fragment found under
     * that tag is reused only when it is of the popup's own type.
     */
    private void showOptionsPopup(final int whatFilter) {

        // Other popups are closed before the requested one is configured.
        host.dismissOthers();

        FragmentManager fragmentManger;

        DateRangeFragment optionsFragment;

        PdfGroupFragment pdfOptionsFragment;

        IssueFilterFragment issueFilterFragment;

        switch (whatFilter) {

            case FilterButton.DATE:

                // An existing fragment is reused and only gets fresh arguments; getSearchHolder
                // runs only when a new one is created.
                fragmentManger = host.getHostFragment().getChildFragmentManager();

                final Object existingDateFragment = fragmentManger.findFragmentByTag("TMGSFilterOptionsFragment");
                optionsFragment = existingDateFragment instanceof DateRangeFragment ? (DateRangeFragment) existingDateFragment : null;

                if (optionsFragment == null) {

                    TmgsManager.getInstance().getSettings().getSearchHolder();
                    optionsFragment = new DateRangeFragment();
                }

                // Arguments are rebuilt on every open with a new close-event key, so a reused
                // fragment also receives the latest filter.
                Bundle arguments = new Bundle();

                // Registers this panel on EventBus under the new key and makes that key the only
                // one onEvent accepts.
                attachCloseListener(arguments);

                arguments.putParcelable("FILTER_OBJ", getCurrentFilter());

                arguments.putString(
                        "PREDEF_OPTIONS_STR",
                        TmgsManager.getInstance().getSettings().getRangeOptions());

                // Bounds the date choice to the data source's range, passed as epoch millis.
                arguments.putLong("MIN_SEARCH_DATE_LONG", getFilterData().getStartDate().getTime());
                arguments.putLong("MAX_SEARCH_DATE_LONG", getFilterData().getEndDate().getTime());

                final String datesRangeLimit = getFilterData().getRangeLimit();

                // The limit key is left out entirely when the source has no limit.
                if (datesRangeLimit != null)
                    arguments.putString("SELECTED_DATES_RANGE_LIMIT", datesRangeLimit);

                optionsFragment.setArguments(arguments);
                optionsFragment.setGravity(Gravity.TOP | Gravity.LEFT);

                Rect anchor = new Rect();
                Rect screen = new Rect();
                int popupWidth_ = 0;

                // Both rects are in screen coordinates, so subtracting screen.left gives an x
                // relative to the visible window frame.
                anchorView.getGlobalVisibleRect(anchor);

                container.getWindowVisibleDisplayFrame(screen);

                // Full-width layout: the popup starts at the anchor's left edge, sits at its
                // bottom and spans the whole visible frame width.
                if (host.getHostFragment().getResources().getBoolean(R.bool.filter_popup_full_width)) {

                    optionsFragment.setRequestedX(anchor.left - screen.left, anchorView);
                    optionsFragment.setRequestedY(anchor.bottom, anchorView);
                    popupWidth_ = screen.width();
                } else {

                    optionsFragment.setRequestedY(anchor.bottom - popupOffset, anchorView);

                    final Rect buttonBounds = new Rect();
                    dateButton.getGlobalVisibleRect(buttonBounds);

                    // Centres the popup under the button. With button left 400, screen left 0,
                    // popupWidth 300 and button width 80, x is 400 - 150 + 40 = 290.
                    optionsFragment.setRequestedX(buttonBounds.left - screen.left
                            - (popupWidth >> 1) + (dateButton.getMeasuredWidth() >> 1), anchorView);
                    popupWidth_ = popupWidth;
                }

                optionsFragment.setRequestedWidth(popupWidth_);
                // A reused fragment that is already showing only takes the new arguments and
                // position. Calling show on it again would add it a second time.
                if (!optionsFragment.isAdded())
                    optionsFragment.show(fragmentManger, "TMGSFilterOptionsFragment");
                break;

            case FilterButton.GROUP:

                // Without a group button in the layout, clicking does nothing here.
                if (groupButton != null) {
                    fragmentManger = host.getHostFragment().getChildFragmentManager();

                    final Object existingGroupFragment = fragmentManger.findFragmentByTag("TMGSFilterOptionsFragment");
                    pdfOptionsFragment = existingGroupFragment instanceof PdfGroupFragment ? (PdfGroupFragment) existingGroupFragment : null;

                    if (pdfOptionsFragment == null) {

                        TmgsManager.getInstance().getSettings().getSearchHolder();
                        pdfOptionsFragment = new PdfGroupFragment();
                    }

                    arguments = new Bundle();

                    attachCloseListener(arguments);

                    arguments.putParcelable("FILTER_OBJ", getCurrentFilter());
                    // Offers the ids of the data source's issue groups as the choices.
                    arguments.putIntegerArrayList(
                            "PDF_GROUP_IDS_ARRAY_LIST", ProductGroup.getIds(getFilterData().getIssueGroups()));

                    pdfOptionsFragment.setArguments(arguments);

                    pdfOptionsFragment.setGravity(Gravity.TOP | Gravity.LEFT);

                    anchor = new Rect();
                    screen = new Rect();
                    popupWidth_ = 0;

                    anchorView.getGlobalVisibleRect(anchor);

                    container.getWindowVisibleDisplayFrame(screen);

                    if (host.getHostFragment().getResources().getBoolean(R.bool.filter_popup_full_width)) {

                        // Same placement rules as the date popup, measured against the group
                        // button.
                        pdfOptionsFragment.setRequestedY(anchor.bottom, anchorView);
                        pdfOptionsFragment.setRequestedX(anchor.left - screen.left, anchorView);
                        popupWidth_ = screen.width();
                    } else {

                        pdfOptionsFragment.setRequestedY(anchor.bottom - popupOffset, anchorView);

                        final Rect buttonBounds = new Rect();
                        groupButton.getGlobalVisibleRect(buttonBounds);

                        pdfOptionsFragment.setRequestedX(buttonBounds.left - screen.left
                                - (popupWidth >> 1) + (groupButton.getMeasuredWidth() >> 1), anchorView);
                        popupWidth_ = popupWidth;

                    }

                    pdfOptionsFragment.setRequestedWidth(popupWidth_);
                    //pdf
                    if (!pdfOptionsFragment.isAdded())
                        pdfOptionsFragment.show(fragmentManger, "TMGSFilterOptionsFragment");
                }
                break;

            case FilterButton.MODE:
                fragmentManger = host.getHostFragment().getChildFragmentManager();

                final Object existingFragment = fragmentManger.findFragmentByTag("TMGSFilterOptionsFragment");
                issueFilterFragment = existingFragment instanceof IssueFilterFragment ? (IssueFilterFragment) existingFragment : null;

                if (issueFilterFragment == null) {

                    TmgsManager.getInstance().getSettings().getSearchHolder();
                    issueFilterFragment = new IssueFilterFragment();
                }

                arguments = new Bundle();

                attachCloseListener(arguments);

                arguments.putParcelable("FILTER_OBJ", getCurrentFilter());
                // The two flags are passed both inside the filter and as separate booleans.
                arguments.putBoolean("HIDE_BOUGHT_ISSUES_OPTTION", getCurrentFilter().isHideBought());
                arguments.putBoolean("SHOW_MODE_ISSUES_OPTTION", getCurrentFilter().isShowMode());

                issueFilterFragment.setArguments(arguments);

                issueFilterFragment.setGravity(Gravity.TOP | Gravity.LEFT);

                anchor = new Rect();
                screen = new Rect();
                popupWidth_ = 0;

                anchorView.getGlobalVisibleRect(anchor);

                container.getWindowVisibleDisplayFrame(screen);

                if (host.getHostFragment().getResources().getBoolean(R.bool.filter_popup_full_width)) {

                    issueFilterFragment.setRequestedY(anchor.bottom, anchorView);
                    issueFilterFragment.setRequestedX(anchor.left - screen.left, anchorView);
                    popupWidth_ = screen.width();
                } else {

                    // Same placement rules again, measured against the mode button.
                    issueFilterFragment.setRequestedY(anchor.bottom - popupOffset, anchorView);

                    final Rect buttonBounds = new Rect();
                    modeButton.getGlobalVisibleRect(buttonBounds);

                    issueFilterFragment.setRequestedX(buttonBounds.left - screen.left
                            - (popupWidth >> 1) + (modeButton.getMeasuredWidth() >> 1), anchorView);
                    popupWidth_ = popupWidth;
                }

                issueFilterFragment.setRequestedWidth(popupWidth_);

                if (!issueFilterFragment.isAdded())
                    issueFilterFragment.show(fragmentManger, "TMGSFilterOptionsFragment");
                break;
        }
    }


    /**
     * Gives the popup a key to report its closing under and subscribes this panel to it. The key
     * embeds the current time in milliseconds.
     */
    private void attachCloseListener(final Bundle arguments) {

        final String eventKey = "EV_FILTER_POPUP_CLOSED-" + System.currentTimeMillis();

        arguments.putString("FILTER_POPUP_CLOSE_EVENT", eventKey);
        EventBus.register(eventKey, this);

        closeEventKey = eventKey;
    }


    /**
     * Falls back to TopicInfoProvider, created lazily, when no data source has been set.
     */
    private FilterData getFilterData() {

        if (filterSource == null)
            filterSource = new TopicInfoProvider();

        return filterSource;
    }


    /**
     * Highlights follow the filter: date when the range moved, group when any id is stored, mode
     * when scope or format is not ALL_ISSUES. A null filter clears all three, replacing the
     * highlight set on click.
     */
    private void refreshButtons() {

        dateButton.setActivated(currentFilter != null && currentFilter.isDateRangeChanged());

        if (groupButton != null) {
            groupButton.setActivated(currentFilter != null && currentFilter.hasSelectedIds());
        }

        modeButton.setActivated(currentFilter != null && currentFilter.isFiltered());
    }


    ///////////////////////////////////////////////////////////////////////


    public final TMGSFilter getCurrentFilter() {

        // The first call builds a default filter with TMGSFilterBuilder and keeps it for later
        // calls.
        if (currentFilter == null) {

            currentFilter = new TMGSFilterBuilder().getFilter();
        }

        return currentFilter;
    }


    public final TMGSFilter getPreviousFilter() {

        return previousFilter;
    }


    /**
     * Replaces the current filter, keeps the old one as previousFilter and redraws the buttons.
     * Unlike a popup result, it does not call host.onFilterChanged. Passing null clears the
     * highlights, and the next getCurrentFilter then builds a fresh default.
     */
    public final void setFilter(final TMGSFilter filter, final boolean force) {

        if (currentFilter != filter && currentFilter != null && !currentFilter.equals(filter)) {

        }

        previousFilter = currentFilter;
        currentFilter = filter;

        refreshButtons();
    }


    public final void setFilterData(final FilterData dataSource) {

        filterSource = dataSource;
    }


    @Override
    public final boolean onEvent(String key, Object obj) {

        // A null payload means the popup closed without a new filter. The buttons are still
        // refreshed, which drops the highlight set on click.
        if (key.equals(closeEventKey)) {

            if (obj != null) {

                final TMGSFilter newFilter = (TMGSFilter) obj;
                // Using getCurrentFilter means a default filter is built and stored as previous
                // when none existed yet.
                previousFilter = getCurrentFilter();
                currentFilter = newFilter;

                refreshButtons();
                // The host is called after the buttons are redrawn, with the filter now stored as
                // current.
                host.onFilterChanged(currentFilter);
            }

            refreshButtons();
        }

        // Returns false for every event, matched or not.
        return false;
    }


    /**
     * Marks the clicked button active at once; refreshButtons later resets it to what the filter
     * implies. Clicks from any other view are ignored.
     */
    @Override
    public final void onClick(View v) {

        final int whichToOpen;

        if (v == dateButton) {
            dateButton.setActivated(true);
            whichToOpen = FilterButton.DATE;
            showOptionsPopup(whichToOpen);
        } else if (v == groupButton) {
            groupButton.setActivated(true);
            whichToOpen = FilterButton.GROUP;
            showOptionsPopup(whichToOpen);
        } else if (v == modeButton) {
            modeButton.setActivated(true);
            whichToOpen = FilterButton.MODE;
            showOptionsPopup(whichToOpen);
        }

    }

}
