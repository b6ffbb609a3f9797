/*
 * Integer product states from 1 to 9, with SINGLE_ISSUE as another name for ONE_TIME. values()
 * lists them in code order.
 */
package com.obnomex.p4p.account;

/**
 * Kinds of subscription products, held as the state of a product. A state is its position in
 * values() plus one, which is how products store it.
 */
public final class ProductType {
    public static final int NONE = 1;
    public static final int ONE_TIME = 2;
    public static final int MONTHLY = 3;
    public static final int BIMONTHLY = 4;
    public static final int QUARTERLY = 5;
    public static final int HALF_YEARLY = 6;
    public static final int YEARLY = 7;
    public static final int PROBE = 8;
    public static final int CUSTOM = 9;

    /**
     * A single dated issue, bought once.
     */
    public static final int SINGLE_ISSUE = ONE_TIME;

    /**
     * Position i holds state i + 1; adding a state means appending it here in code order so that
     * this rule still holds.
     */
    private static final int[] VALUES = { NONE, ONE_TIME, MONTHLY, BIMONTHLY, QUARTERLY, HALF_YEARLY, YEARLY, PROBE, CUSTOM };

    private ProductType() {
    }

    public static int[] values() {
        // Returns a copy, so a caller that changes the array cannot change the shared list.
        return VALUES.clone();
    }
}
