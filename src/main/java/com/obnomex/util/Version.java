/*
 * Holds parsed version numbers, each zero until VersionComparator's parser sets it.
 */
package com.obnomex.util;

public final class Version {
    int major;
    int minor;
    int patch;

    public Version() {
    }
}
