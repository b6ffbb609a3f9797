/*
 * Compares dotted version strings numerically by parsing each into a Version and comparing major,
 * then minor, then patch. The result is reversed from the usual comparator order: -1 when the
 * first is newer, 1 when the second is newer, 0 when they are equal.
 */
package com.obnomex.util;

public final class VersionComparator {
    /**
     * compareVersions("1.2.3", "1.2.10") reaches the patch step, where 3 is less than 10, and
     * returns 1; ("2.0", "1.9") returns -1 at the major step.
     */
    private static int compareParsed(Version a, Version b) {
        if (a.major == b.major && a.minor == b.minor && a.patch == b.patch) {
            return 0;
        }
        if (a.major > b.major) {
            return -1;
        }
        if (a.major < b.major) {
            return 1;
        }
        if (a.major == b.major && a.minor > b.minor) {
            return -1;
        }
        if (a.major == b.major && a.minor < b.minor) {
            return 1;
        }
        if (a.major == b.major && a.minor == b.minor && a.patch > b.patch) {
            return -1;
        }
        if (a.major != b.major || a.minor != b.minor || a.patch >= b.patch) {
            return 0;
        }
        return 1;
    }

    public static int compareVersions(String a, String b) {
        return compareParsed(parseVersion(a), parseVersion(b));
    }

    private static Version parseVersion(String str) {
        Version res = new Version();
        String[] parts = str.split("\\.");
        // An empty string yields one empty part that fails to parse, and a string of only dots
        // yields no parts; both end up as 0.0.0.
        if (parts.length > 0) {
            for (int i = 0; i < parts.length; i++) {
                if (i == 0) {
                    try {
                        res.major = Integer.parseInt(parts[i]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                        res.major = 0;
                    }
                } else if (i == 1) {
                    try {
                        res.minor = Integer.parseInt(parts[i]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                        res.minor = 0;
                    }
                } else if (i == 2) {
                    try {
                        res.patch = Integer.parseInt(parts[i]);
                    } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                        res.patch = 0;
                    }
                }
            }
        } else {
            res.major = 0;
            res.minor = 0;
            res.patch = 0;
        }
        return res;
    }
}
