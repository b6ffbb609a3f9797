/*
 * Which issues a filter covers; TMGSFilter parcels store the ordinal, so the constant order
 * matters.
 */
package com.obnomex.p4p.tmgs;

public enum IssueScope {
    ALL_ISSUES, ACCESSIBLE_ISSUES, DOWNLOADED_ISSUES;
}
