package com.obnomex.munchenmerkur;

/**
 * Values of the build flavor. The Weekli widget is shown only with a partner key; this build has
 * none.
 */
public final class AppFlavor {

    public static final AppFlavor CURRENT = new AppFlavor("");

    public final String weekliKey;

    private AppFlavor(String weekliKey) {
        this.weekliKey = weekliKey;
    }
}
