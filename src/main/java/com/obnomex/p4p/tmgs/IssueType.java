/*
 * Three format choices at ordinals 0, 1 and 2: any format, PDF only, HTML only.
 */
package com.obnomex.p4p.tmgs;

/**
 * Issue format filter. TMGSFilter parcels these by ordinal, and IssueFilterFragment maps its
 * switches to them by ordinal, so the declaration order must stay fixed.
 */
public enum IssueType {
    ALL_ISSUES, PDF_ISSUES, HTML_ISSUES;
}
