/*
 * Edits a private copy of a TMGSFilter, keeping the starting filter so hasChanges can compare the
 * two. Date setters copy their arguments, dayOf builds local midnights, and applyFromRange and
 * applyToRange adjust one end of the range through a DateOffset. Scope, format, group list and
 * selection edits write straight to the copy. getFilter hands out snapshots.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.account.ProductGroup;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Edits a copy of a TMGSFilter. Setters that are chained return this builder; getFilter returns a
 * new copy each time, so later edits never change a filter already handed out.
 */
public final class TMGSFilterBuilder {

    /**
     * The filter the builder started from. It is never changed here, and hasChanges uses it as the
     * baseline.
     */
    protected final TMGSFilter original;

    /**
     * The working copy that every setter writes to.
     */
    protected final TMGSFilter filter;

    public TMGSFilterBuilder() {
        this(new TMGSFilter());
    }

    public TMGSFilterBuilder(final TMGSFilter source) {
        original = source;
        // Copying first means edits never reach the caller's filter, even if it is held elsewhere.
        filter = new TMGSFilter(source);
    }

    public final TMGSFilter getFilter() {
        return new TMGSFilter(filter);
    }

    /**
     * True once the edited filter no longer equals the one the builder started from.
     */
    public final boolean hasChanges() {
        return !filter.equals(original);
    }

    //////////////////////////////////////////////////////////////////////////////////

    public final Date getFromDate() {
        return filter.startDate;
    }

    public final Date getToDate() {
        return filter.endDate;
    }

    public final TMGSFilterBuilder setFromDate(final Date date) {
        // Stores a copy, so changing the caller's Date afterwards does not change the filter; a
        // null date throws NullPointerException.
        filter.startDate = new Date(date.getTime());
        return this;
    }

    /**
     * Returns nothing, unlike setFromDate, so it cannot be chained.
     */
    public final void setToDate(final Date date) {
        filter.endDate = new Date(date.getTime());
    }

    /**
     * Month is 0-based, as in Calendar and DatePicker; the date is the start of that day.
     */
    public final void setFromDateParts(final int year, final int month, final int day) {
        filter.startDate = dayOf(year, month, day);
    }

    public final void setToDateParts(final int year, final int month, final int day) {
        filter.endDate = dayOf(year, month, day);
    }

    private static Date dayOf(final int year, final int month, final int day) {
        final Calendar cal = Calendar.getInstance();
        // clear wipes the time fields, so the result is 00:00:00.000 local time. Calendar is
        // lenient by default, so month 12 rolls over into January of the next year.
        cal.clear();
        cal.set(year, month, day);
        return cal.getTime();
    }

    /**
     * After the from-date changed: pulls the to-date back so the range is no longer than the limit.
     */
    public final void applyFromRange(final DateOffset range) {
        // Only endDate is replaced, with whatever the offset returns for the current pair;
        // startDate stays as it is.
        filter.endDate = range.addClamped(filter.startDate, filter.endDate);
    }

    /**
     * After the to-date changed: moves the from-date up so the range is no longer than the limit.
     */
    public final void applyToRange(final DateOffset range) {
        // Only startDate is replaced; endDate is left as it is.
        filter.startDate = range.subtractClamped(filter.startDate, filter.endDate);
    }

    /**
     * The current dates become the filter's initial ones, so isDateRangeChanged starts out false.
     */
    public final TMGSFilterBuilder copyDatesToFilter() {
        // Both dates must be set before this call, or it throws NullPointerException.
        filter.initialStartDate = new Date(filter.startDate.getTime());
        filter.initialEndDate = new Date(filter.endDate.getTime());
        return this;
    }

    //////////////////////////////////////////////////////////////////////////////////

    public final void setIssueStatus(final IssueScope scope) {
        filter.issueScope = scope;
    }

    public final void setIssueType(final IssueType type) {
        filter.formatFilter = type;
    }

    /**
     * The reverse of TMGSFilter.getFormatName: "pdf" and "html" select a format, anything else
     * all issues.
     */
    public final void setIssueTypeByName(final String name) {
        // Matched exactly and case-sensitively, so "PDF" or null selects ALL_ISSUES.
        if ("pdf".equals(name)) {
            filter.formatFilter = IssueType.PDF_ISSUES;
        } else if ("html".equals(name)) {
            filter.formatFilter = IssueType.HTML_ISSUES;
        } else {
            filter.formatFilter = IssueType.ALL_ISSUES;
        }
    }

    /**
     * Turning the flag off only resets a scope that was set by it.
     */
    public final void setAccessibleOnly(final boolean accessibleOnly) {
        // Example: turning the flag on always sets ACCESSIBLE_ISSUES. Turning it off while the
        // scope is DOWNLOADED_ISSUES leaves that scope unchanged.
        if (accessibleOnly) {
            filter.issueScope = IssueScope.ACCESSIBLE_ISSUES;
        } else if (filter.issueScope == IssueScope.ACCESSIBLE_ISSUES) {
            filter.issueScope = IssueScope.ALL_ISSUES;
        }
    }

    public final void setDownloadedOnly(final boolean downloadedOnly) {
        if (downloadedOnly) {
            filter.issueScope = IssueScope.DOWNLOADED_ISSUES;
        } else if (filter.issueScope == IssueScope.DOWNLOADED_ISSUES) {
            filter.issueScope = IssueScope.ALL_ISSUES;
        }
    }

    /**
     * Hides the bought-issues option in the issue filter popup, for lists that hold only bought
     * issues.
     */
    public final TMGSFilterBuilder enableExtraFlag(final boolean hideBought) {
        filter.hideBought = hideBought;
        return this;
    }

    //////////////////////////////////////////////////////////////////////////////////

    /**
     * The groups the filter chooses from.
     */
    public final TMGSFilterBuilder setIssueIds(final List<ProductGroup> groups) {
        // Replaces the set of groups to choose from; the current selection in selectedIds stays as
        // it is.
        filter.groupIds = ProductGroup.getIds(groups);
        return this;
    }

    /**
     * Replaces the selection with the given groups.
     */
    public final TMGSFilterBuilder setSelectedIssues(final List<ProductGroup> groups) {
        // Clearing first drops every earlier entry, so only the given groups are marked, all as
        // true.
        filter.selectedIds.clear();
        for (ProductGroup group : groups) {
            filter.selectedIds.put(group.getId(), true);
        }
        return this;
    }

    public final TMGSFilterBuilder setIssueSelected(final ProductGroup group, final boolean selected) {
        // Stores false as an explicit entry rather than removing the id.
        filter.selectedIds.put(group.getId(), selected);
        return this;
    }

    public final void setIssueIdSelected(final int id, final boolean selected) {
        filter.selectedIds.put(id, selected);
    }

    public final boolean isIssueSelected(final ProductGroup group) {
        // A group with no entry counts as unselected.
        return filter.selectedIds.get(group.getId(), false);
    }

    /**
     * With no selection left, the filter no longer restricts the groups.
     */
    public final void clearIssueIds() {
        // Removes every entry, including explicit false ones left by setIssueSelected.
        filter.selectedIds.clear();
    }
}
