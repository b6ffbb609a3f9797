/*
 * Holds the single flavor instance, built at class load, whose only value is a fixed key string.
 */
package com.obnomex.munchenmerkur;

/**
 * Values of the build flavor. The Weekli widget is shown only with a partner key; this build has
 * a placeholder key.
 */
public final class AppFlavor {

    public static final AppFlavor CURRENT = new AppFlavor("musterverlag");

    public final String weekliKey;

    private AppFlavor(String weekliKey) {
        this.weekliKey = weekliKey;
    }
}
