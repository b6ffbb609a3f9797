/*
 * Integer codes for the result of a login check, held in a class that cannot be instantiated.
 */
package com.obnomex.p4p.account;

/**
 * Answers of a login status check.
 */
public final class LoginStatus {
    public static final int LOGGED_OUT = 0;
    public static final int LOGGED_IN = 1;
    /** The status could not be checked, e.g. without network. */
    public static final int CHECK_FAILED = 2;

    private LoginStatus() {
    }
}
