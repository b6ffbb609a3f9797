/*
 * Four calendar units, ordered from the shortest to the longest.
 */
package com.obnomex.p4p.tmgs;

/**
 * Units of a DateOffset.
 */
public enum DateUnit {
    DAY, WEEK, MONTH, YEAR;
}
