package com.obnomex.util;

import android.content.Context;

import java.nio.charset.Charset;

/**
 * Encrypted settings file with string and boolean values under int keys.
 */
public class EncryptedSettings extends EncryptedCache {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public EncryptedSettings(final Context context, final String name, final byte[] key) {
        super(context, name, key);
    }

    public EncryptedSettings(final String path, final byte[] key) {
        super(path, key);
    }

    /**
     * Takes over the values of an older store; false when there is none.
     */
    public synchronized boolean loadFrom(final EncryptedCache legacy) {
        return copyRecords(legacy);
    }

    public synchronized boolean loadFallback(final EncryptedCache fallback) {
        return copyRecords(fallback);
    }

    public synchronized String getString(final int key, final String defaultValue) {
        final byte[] value = getRecord(key);
        return value == null ? defaultValue : new String(value, UTF8);
    }

    public synchronized String readString(final int key) {
        return getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public synchronized void putString(final int key, final String value) {
        putRecord(key, value == null ? null : value.getBytes(UTF8));
    }

    public synchronized boolean contains(final int key) {
        return hasRecord(key);
    }

    public synchronized boolean getBoolean(final int key, final boolean defaultValue) {
        final byte[] value = getRecord(key);
        return value == null || value.length == 0 ? defaultValue : value[0] != 0;
    }

    public synchronized void putBoolean(final int key, final boolean value) {
        putRecord(key, new byte[] { (byte) (value ? 1 : 0) });
    }

    // the names below are used by DeviceSettings' callers for the same operations

    public synchronized String getSetting(final int key) {
        return getString(key, null);
    }

    public synchronized String getSetting(final int key, final String defaultValue) {
        return getString(key, defaultValue);
    }

    public synchronized String getValue(final int key, final String defaultValue) {
        return getString(key, defaultValue);
    }

    public synchronized String getPref(final int key, final String defaultValue) {
        return getString(key, defaultValue);
    }

    public synchronized void setSetting(final int key, final String value) {
        putString(key, value);
    }

    public synchronized boolean hasSetting(final int key) {
        return hasRecord(key);
    }

    public synchronized void removeSetting(final int key) {
        removeRecord(key);
    }

    public synchronized boolean commit() {
        return save();
    }
}
