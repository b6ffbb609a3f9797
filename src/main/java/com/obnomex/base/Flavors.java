/*
 * Plain int codes rather than an enum, so any flavor value other than DEBUG or SILENT counts as
 * release.
 */
package com.obnomex.base;

/**
 * Build flavors; AppConfig.flavor holds the one of this build. Any other value is a plain
 * release build.
 */
public final class Flavors {
    public static final int DEBUG = 1;
    /** Release build that writes no log output. */
    public static final int SILENT = 2;

    private Flavors() {
    }
}
