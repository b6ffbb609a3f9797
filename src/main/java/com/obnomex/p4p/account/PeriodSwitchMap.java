/*
 * Maps each product state to a switch code from 0 to 8 that chooses how a purchase period is
 * counted. For example, MONTHLY is state 3, so MAP[2] holds 4.
 */
package com.obnomex.p4p.account;

/**
 * How a product state extends a purchase, indexed by state minus one: 1 the group's probe days,
 * 2 one day, 3 the product's own period in days, 4 one month, 5 two months, 6 three months,
 * 7 six months, 8 one year, 0 not at all.
 */
final class PeriodSwitchMap {
    /**
     * Sized by the number of states (nine), so states 1 to 9 each have a slot; NONE is never set
     * and keeps the default 0.
     */
    static final int[] MAP = new int[ProductType.values().length];

    static {
        MAP[ProductType.PROBE - 1] = 1;
        MAP[ProductType.ONE_TIME - 1] = 2;
        MAP[ProductType.CUSTOM - 1] = 3;
        MAP[ProductType.MONTHLY - 1] = 4;
        MAP[ProductType.BIMONTHLY - 1] = 5;
        MAP[ProductType.QUARTERLY - 1] = 6;
        MAP[ProductType.HALF_YEARLY - 1] = 7;
        MAP[ProductType.YEARLY - 1] = 8;
    }

    private PeriodSwitchMap() {
    }
}
