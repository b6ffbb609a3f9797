package com.obnomex.p4p.media;

/**
 * Media that links to another page of the same issue.
 */
public interface PageLinkMedia {
    /**
     * The 0-based target page.
     */
    int getPage();
}
