/*
 * Supplies template values by key, plus an object that keys the cache of rendered pages.
 */
package com.obnomex.p4p.media;

public interface ContentSource {
    String getValue(String key);

    Object getKey();
}
