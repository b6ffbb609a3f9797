/*
 * Builds per-account, per-device encryption keys and file names, and opens EncryptedCache stores
 * from them. Every loader takes the account uid from PayLib and derives the key by passing uid
 * plus keySalt to AppConfig.instance's encryptH, encryptI or encryptJ. Each store's file name is
 * md5Hex of uid, deviceKey and a fixed suffix. loadCache and loadSettingsCache open through the
 * application context with the encryptH key. The am, arch and push stores sit under the app's
 * external files root with the encryptI or encryptJ key. Each loader returns null when load
 * reports false or anything throws, so callers must check for null.
 */
package com.obnomex.base;

import com.obnomex.paylib.PayLib;
import com.obnomex.util.EncryptedCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class AppContext {

    private static AppContext instance;
    /**
     * Both values are read once, when the singleton is built: keySalt is the Android ID followed
     * by the eMMC CID line, and deviceKey is the Wi-Fi MAC. Later changes in the same process are
     * not picked up.
     */
    private final String keySalt, deviceKey;

    protected AppContext() {

        // If the CID cannot be read, readEmmcCid returns null, and Java string concatenation then
        // appends the text null in its place.
        this.keySalt = DeviceSettings.getAndroidId(App.getInstance().getApplicationContext()) + readEmmcCid();
        this.deviceKey = DeviceSettings.getWifiMacAddress(App.getInstance().getApplicationContext());
    }

    public static AppContext getInstance() {

        // App.getInstance must already supply an application context here, because the constructor
        // reads the device ids through it.
        if (instance == null) {
            instance = new AppContext();
        }

        return instance;
    }

    public final EncryptedCache loadCache(final String filename) {

        EncryptedCache cache = null;

        try {
            final String uid = PayLib.getInstance().getAccountUid();
            final String acctName = uid + this.deviceKey + ".p4pcache";
            // Example: uid u1, deviceKey m and filename news give md5Hex of u1m.p4pcache.news, so
            // each filename maps to its own store under the same key.
            final String cname = DeviceSettings.md5Hex(acctName + "." + filename);

            final byte[] key = AppConfig.instance.encryptH(uid + keySalt);

            cache = new EncryptedCache(App.getInstance().getApplicationContext(), cname, key);

            // A failed load yields null rather than an empty cache, so callers cannot tell a
            // missing file from an unreadable one.
            if (!cache.load()) {
                cache = null;
            }
        }
        catch (Throwable t) {
            // kill fehler
            cache = null;
        }

        return cache;
    }

    /**
     * The key older versions wrote the issue archive with (the one of loadArchCache); null
     * when it cannot be made.
     */
    public final byte[] getFallbackKey() {

        try {
            final String uid = PayLib.getInstance().getAccountUid();

            // Same derivation as the key that loadArchCache and loadPushCache use.
            return AppConfig.instance.encryptJ(uid + keySalt);
        }
        catch (Throwable t) {
            return null;
        }
    }

    public final EncryptedCache loadSettingsCache() {

        EncryptedCache cache = null;

        try {
            final String uid = PayLib.getInstance().getAccountUid();

            final byte[] key = AppConfig.instance.encryptH(uid + keySalt);

            final String acctName = DeviceSettings.md5Hex(uid + this.deviceKey + ".settings");

            cache = new EncryptedCache(App.getInstance().getApplicationContext(), acctName, key);

            if (!cache.load()) {
                cache = null;
            }
        }
        catch (Throwable t) {
            cache = null;
        }

        return cache;
    }

    public final EncryptedCache loadAmCache() {

        EncryptedCache cache = null;

        try {
            final String uid = PayLib.getInstance().getAccountUid();

            final byte[] key = AppConfig.instance.encryptI(uid + keySalt);

            final String acctName = DeviceSettings.md5Hex(uid + this.deviceKey + ".am");

            // Unlike loadSettingsCache, the file is placed explicitly under the external files
            // root and handed over as an absolute path.
            final File cacheFile = new File(App.getInstance().getExternalFilesRoot(), acctName);

            cache = new EncryptedCache(cacheFile.getAbsolutePath(), key);

            if (!cache.load()) {
                cache = null;
            }
        }
        catch (Throwable t) {
            cache = null;
        }

        return cache;
    }

    public final EncryptedCache loadArchCache() {

        EncryptedCache cache = null;

        try {
            final String uid = PayLib.getInstance().getAccountUid();

            final byte[] key = AppConfig.instance.encryptJ(uid + keySalt);

            final String acctName = DeviceSettings.md5Hex(uid + this.deviceKey + ".arch");

            final File cacheFile = new File(App.getInstance().getExternalFilesRoot(), acctName);

            cache = new EncryptedCache(cacheFile.getAbsolutePath(), key);

            if (!cache.load()) {
                cache = null;
            }
        }
        catch (Throwable t) {
            cache = null;
        }

        return cache;
    }

    public final EncryptedCache loadPushCache() {

        EncryptedCache cache = null;

        try {
            final String uid = PayLib.getInstance().getAccountUid();

            final byte[] key = AppConfig.instance.encryptJ(uid + keySalt);

            final String acctName = DeviceSettings.md5Hex(uid + this.deviceKey + ".push");

            final File cacheFile = new File(App.getInstance().getExternalFilesRoot(), acctName);

            cache = new EncryptedCache(cacheFile.getAbsolutePath(), key);

            if (!cache.load()) {
                cache = null;
            }
        }
        catch (Throwable t) {
            cache = null;
        }

        return cache;
    }

    private static String readEmmcCid() {

        try {
            // Only the first line of the sysfs CID file is read. A missing or unreadable file, or
            // an empty one where readLine gives null, makes the method return null.
            final File emmcCid = new File("/sys/block/mmcblk0/device/cid");
            final BufferedReader reader = new BufferedReader(new FileReader(emmcCid));
            final String emmcCidString = reader.readLine();

            return emmcCidString;
        }
        catch (Throwable t) {
        }

        return null;
    }
}
