/*
 * Holds one filter selection (issue scope, format, date range, selected group ids and two flags)
 * and carries it between the panel and its popups as a Parcelable. The no-arg constructor seeds
 * the dates and default groups from TmgsManager settings. With no manager it uses
 * App.getCurrentDate() and an empty group list. It keeps the starting dates so isDateRangeChanged
 * can tell whether the range moved. The parcel constructor must read fields in the exact order
 * writeToParcel writes them. The copy constructor gives the copy its own dates, id array and group
 * list.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.obnomex.base.App;
import com.obnomex.p4p.account.ProductGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TMGSFilter implements Parcelable {

    protected IssueScope issueScope;

    protected IssueType formatFilter;

    protected Date startDate;

    protected Date endDate;

    protected Date initialStartDate;

    protected Date initialEndDate;

    /**
     * Keys are group ids. getSelectedIdsString and getSelectedIds treat only keys whose value is
     * true as selected, but hasSelectedIds counts every stored entry.
     */
    protected SparseBooleanArray selectedIds;

    protected boolean hideBought;

    protected boolean showMode;

    /**
     * Default group ids, taken from settings group 0. getSelectedIds falls back to them when
     * selectedIds is empty.
     */
    protected ArrayList<Integer> groupIds;


    protected TMGSFilter() {
        super();

        issueScope = IssueScope.ALL_ISSUES;
        formatFilter = IssueType.ALL_ISSUES;

        // Without a manager, start and end each come from App.getCurrentDate().
        if (TmgsManager.getInstance() == null) {
            App.getInstance();
            startDate = App.getCurrentDate();
        } else {
            startDate = TmgsManager.getInstance().getSettings().getDefaultDate();
        }

        if (TmgsManager.getInstance() == null) {
            App.getInstance();
            endDate = App.getCurrentDate();
        } else {
            endDate = TmgsManager.getInstance().getSettings().getLatestDate();
        }

        // This snapshot is the baseline that isDateRangeChanged compares against.
        initialStartDate = startDate;
        initialEndDate = endDate;

        selectedIds = new SparseBooleanArray();

        hideBought = false;

        TmgsManager.getInstance();
        showMode = false;

        groupIds = TmgsManager.getInstance() == null ? new ArrayList<>() : ProductGroup.getIds(TmgsManager.getInstance().getSettings().getGroups(0));
    }

    /**
     * Reads in writeToParcel's order: scope, format, start, initial start, end, initial end, ids,
     * hideBought, showMode, groups. The date order differs from the field declaration order.
     */
    protected TMGSFilter(final Parcel in) {
        super();

        issueScope = IssueScope.values()[in.readInt()];
        formatFilter = IssueType.values()[in.readInt()];

        startDate = new Date(in.readLong());
        initialStartDate = new Date(in.readLong());
        endDate = new Date(in.readLong());
        initialEndDate = new Date(in.readLong());

        selectedIds = in.readSparseBooleanArray();

        hideBought = (Boolean) in.readValue(getClass().getClassLoader());
        showMode = (Boolean) in.readValue(getClass().getClassLoader());
        groupIds = (ArrayList<Integer>) in.readSerializable();
    }

    /**
     * New Date objects, a cloned id array and a new list mean later edits on the copy don't reach
     * the other filter.
     */
    protected TMGSFilter(final TMGSFilter other) {
        super();

        issueScope = other.issueScope;
        formatFilter = other.formatFilter;

        startDate = new Date(other.startDate.getTime());
        initialStartDate = new Date(other.initialStartDate.getTime());
        endDate = new Date(other.endDate.getTime());
        initialEndDate = new Date(other.initialEndDate.getTime());

        selectedIds = other.selectedIds.clone();

        hideBought = other.hideBought;
        showMode = other.showMode;

        groupIds = new ArrayList<>(other.groupIds);
    }

    public static final Parcelable.Creator<com.obnomex.p4p.tmgs.TMGSFilter> CREATOR = new Parcelable.Creator<com.obnomex.p4p.tmgs.TMGSFilter>() {

        @Override
        public com.obnomex.p4p.tmgs.TMGSFilter createFromParcel(Parcel source) {

            return new com.obnomex.p4p.tmgs.TMGSFilter(source);
        }

        @Override
        public com.obnomex.p4p.tmgs.TMGSFilter[] newArray(int size) {

            return new com.obnomex.p4p.tmgs.TMGSFilter[size];
        }
    };

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Enums travel as ordinals, so reordering IssueScope or IssueType constants makes existing
        // parcels decode to different values.
        dest.writeInt(issueScope.ordinal());
        dest.writeInt(formatFilter.ordinal());

        // Dates go out as epoch millis: start, then initial start, then end, then initial end.
        dest.writeLong(startDate.getTime());
        dest.writeLong(initialStartDate.getTime());
        dest.writeLong(endDate.getTime());
        dest.writeLong(initialEndDate.getTime());

        dest.writeSparseBooleanArray(selectedIds);

        dest.writeValue(hideBought);
        dest.writeValue(showMode);
        dest.writeSerializable(groupIds);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        final TMGSFilter filter = (TMGSFilter) o;

        // Initial dates, both flags and groupIds are ignored, so filters that differ only there
        // compare equal. hashCode uses the same five fields to stay consistent.
        return issueScope == filter.issueScope
                && formatFilter == filter.formatFilter
                && startDate.equals(filter.startDate)
                && endDate.equals(filter.endDate)
                && selectedIds.equals(filter.selectedIds);
    }

    @Override
    public int hashCode() {

        return issueScope.hashCode()
                ^ formatFilter.hashCode()
                ^ startDate.hashCode()
                ^ endDate.hashCode()
                ^ selectedIds.hashCode();
    }


    //////////////////////////////////////////////////////////////////////////////////


    public final boolean isAccessibleOnly() {

        return issueScope == IssueScope.ACCESSIBLE_ISSUES;
    }

    public final boolean isDownloadedOnly() {

        return issueScope == IssueScope.DOWNLOADED_ISSUES;
    }

    /**
     * Only scope and format count here. Date and group changes are reported by isDateRangeChanged
     * and hasSelectedIds.
     */
    public final boolean isFiltered() {

        return issueScope != IssueScope.ALL_ISSUES || formatFilter != IssueType.ALL_ISSUES;
    }

    /**
     * True even if every stored id maps to false.
     */
    public final boolean hasSelectedIds() {

        return selectedIds.size() > 0;
    }

    public final boolean isHideBought() {

        return hideBought;
    }

    public final boolean isShowMode() {

        return showMode;
    }


    //////////////////////////////////////////////////////////////////////////////////


    public final Date getStartDate() {

        return startDate;
    }

    public final Date getEndDate() {

        return endDate;
    }

    /**
     * Compares against the dates set at construction. A parcel or copy carries those initial dates
     * along, so the comparison survives the round trip.
     */
    public final boolean isDateRangeChanged() {

        return !startDate.equals(initialStartDate) || !endDate.equals(initialEndDate);
    }


    //////////////////////////////////////////////////////////////////////////////////


    public final String getSelectedIdsString() {

        // Example: 3→true, 7→false, 9→true gives "3,9". The trailing comma is cut off, and with no
        // true entry the result is an empty string.
        final StringBuilder builder = new StringBuilder();

        for (int i = 0; i < selectedIds.size(); i++) {
            if (selectedIds.valueAt(i)) {

                builder.append(selectedIds.keyAt(i));
                builder.append(',');
            }
        }

        return builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";
    }


    public final List<ProductGroup> getGroups() {

        return ProductGroup.fromIds(groupIds);
    }

    /**
     * With nothing stored, returns the ids of the default groups as resolved by
     * ProductGroup.fromIds. Otherwise it returns only keys mapped to true, which can be an empty
     * list when all are false.
     */
    public final List<Integer> getSelectedIds() {

        final List<Integer> ret = new ArrayList<>();

        if (selectedIds.size() == 0) {

            for (ProductGroup grp : ProductGroup.fromIds(groupIds))
                ret.add(grp.getId());
        } else {

            for (int i = 0; i < selectedIds.size(); i++) {
                if (selectedIds.valueAt(i))
                    ret.add(selectedIds.keyAt(i));
            }
        }

        return ret;
    }


    //////////////////////////////////////////////////////////////////////////////////


    public final IssueScope getIssueScope() {

        return issueScope;
    }

    public final IssueType getFormatFilter() {

        return formatFilter;
    }

    /**
     * PDF_ISSUES gives "pdf" and HTML_ISSUES gives "html"; any other format, ALL_ISSUES included,
     * gives null.
     */
    public final String getFormatName() {

        String ret = null;

        switch (formatFilter) {

            case PDF_ISSUES:
                ret = "pdf";
                break;

            case HTML_ISSUES:
                ret = "html";
                break;
        }

        return ret;
    }
}
