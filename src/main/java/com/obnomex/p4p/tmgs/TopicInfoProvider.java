package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.account.ProductGroup;

import java.util.Date;
import java.util.List;

/**
 * Filter data that reads live from the topic source returned by TmgsManager settings on every
 * call, so values follow that source's caches. The start date comes from getDefaultDate, which the
 * base source returns as null.
 */
public class TopicInfoProvider implements FilterData {

    @Override
    public  Date                    getStartDate() {
        return TmgsManager.getInstance().getSettings().getDefaultDate();
    }

    @Override
    public final Date               getEndDate() {
        return TmgsManager.getInstance().getSettings().getLatestDate();
    }

    @Override
    public  List<ProductGroup>      getIssueGroups() {
        return TmgsManager.getInstance().getSettings().getItems();
    }

    @Override
    public final String             getRangeLimit() {
        return TmgsManager.getInstance().getSettings().getDateRangeLabel();
    }
}
