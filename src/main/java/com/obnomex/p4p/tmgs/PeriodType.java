/*
 * Seven period kinds, with CUSTOM at ordinal 0 and the fixed periods after it.
 */
package com.obnomex.p4p.tmgs;

/**
 * Kinds of predefined date periods; CUSTOM is the whole range between the given dates.
 */
public enum PeriodType {
    CUSTOM, TODAY, YESTERDAY, LAST_DAYS, LAST_WEEKS, LAST_MONTHS, LAST_YEARS;
}
