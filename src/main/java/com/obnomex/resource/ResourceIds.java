package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * Integers of the reader, and the row layouts of the topic lists (their view types are the layouts).
 */
public final class ResourceIds {
    public static final int doubleTapZoomWidth = R.integer.double_tap_zoom_inches;
    public static final int maxZoomWidth = R.integer.max_zoom_inches;
    public static final int dpiFactor = R.integer.dpiFactor;
    public static final int exportHeight = R.integer.exportHeight;
    public static final int exportHighWidth = R.integer.exportHighWidth;
    public static final int exportLowWidth = R.integer.exportLowWidth;
    public static final int screenColumns = R.integer.screenColumns;
    public static final int issueItemHeader = R.layout.date_header_item;
    public static final int issueItemDownloading = R.layout.tmgs_issue_item;
    public static final int issueItemDownloadingExpanded = R.layout.tmgs_issue_item_expanded;
    public static final int issueItemWithFile = R.layout.tmgs_issue_item_thumb;
    public static final int issueItemPartial = R.layout.tmgs_issue_item;
    public static final int issueItemPartialExpanded = R.layout.tmgs_issue_item_expanded;
    public static final int issueItemLocal = R.layout.tmgs_issue_item_thumb;
    public static final int issueItemLocalExpanded = R.layout.tmgs_issue_item_expanded;
    public static final int issueItemCloud = R.layout.tmgs_issue_item;
    public static final int issueItemCloudExpanded = R.layout.tmgs_issue_item_expanded;
    /** The row that loads the next page when it is shown. */
    public static final int issueItemAvailable = R.layout.tmgs_issue_dynamic_row;
    /** The notice row above the hits of a second search. */
    public static final int issueItemFree = R.layout.tmgs_issue_fixed_row;
    public static final int topicFolderHeader = R.layout.tmgs_topic_folder_header;
    public static final int topicFolderItem = R.layout.tmgs_topic_folder_item;

    private ResourceIds() {
    }
}
