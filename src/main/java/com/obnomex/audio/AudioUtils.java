/*
 * Final class with no members and nothing to call.
 */
package com.obnomex.audio;

public final class AudioUtils {
}
