package com.obnomex.p4p.tmgs;

/**
 * Row kinds of the result lists; TopicListAdapter picks the row layout by them.
 */
public enum DownloadStatus {
    // search hit
    DOWNLOADING,
    // saved bookmarks: page bookmark, cut-out and article bookmark
    PARTIAL, LOCAL, CLOUD,
    // date header
    HEADER,
    // "load more" row
    AVAILABLE,
    // second search notice
    FREE;
}
