/*
 * Gives ProductType.ONE_TIME a second name; it is the same integer, 2.
 */
package com.obnomex.p4p.account;

/**
 * Product states by the period they cover.
 */
final class PeriodType {
    /**
     * A purchase that covers one day.
     */
    static final int SINGLE_DAY = ProductType.ONE_TIME;

    private PeriodType() {
    }
}
