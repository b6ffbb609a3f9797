/*
 * Keeps per-user device settings in an encrypted store and derives a device identity from the
 * Wi-Fi MAC address. activateAccount creates the single shared instance, naming its file and key
 * after the user name and Android ID, and getInstance returns null until it has run. The MAC comes
 * from WifiManager, the sysfs wlan0 file or the wlan0 network interface. Its letter case is chosen
 * by probing which hashed settings file already exists, and the result and a hash suffix are kept
 * in static fields shared by every caller. getStableDeviceId turns that MAC into an MD5 id and
 * persists it. The static helpers also cover language choice, network checks, server URL order and
 * a ready flag that ReadyDelayPolicy updates while polling.
 */
package com.obnomex.base;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.account.ContentCache;
import com.obnomex.p4p.account.GroupProperties;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.cloud.CloudStore;
import com.obnomex.paylib.PayLib;
import com.obnomex.util.EncryptedSettings;
import com.obnomex.util.NetUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DeviceSettings extends EncryptedSettings
{
    /**
     * Public and mutable. defaultLanguage is the fallback of getLanguage2 and the cache language
     * passed to ContentCache.create. defaultLocale is what getLocale returns for any code it does
     * not map.
     */
    public static String defaultLanguage = "de";
    public static String defaultLocale = "de_DE";

    /**
     * The single shared instance, assigned only by activateAccount, so getInstance returns null
     * before the first activation.
     */
    private static DeviceSettings instance;

    /**
     * Languages that getSupportedLanguage returns unchanged; setSupportedLanguages replaces the
     * whole array.
     */
    private static String[] supportedLanguages = new String[] { "de", "en", "fr", "cs", "es", "pl", "tr" };
    private static String fallbackLanguage = "de";

    /**
     * Starts true; blockWithMessage clears it and ReadyDelayPolicy sets it from each polling
     * result.
     */
    static AtomicBoolean ready = new AtomicBoolean(true);

    private String deviceId = null;
    private String userName;
    private String language = "de";
    private String serverUrl = AppConfig.instance.httpUrl;
    private String wifiMac;


    private Calendar calendar = Calendar.getInstance();

    /**
     * Holds the first non-null MAC that readWifiMac finds, so later calls skip all probing; a null
     * result leaves it null and probing is retried.
     */
    private static String cachedWifiMac = null;
    /**
     * MD5 of the MAC in the opposite letter case plus the package name. It is set as a side effect
     * of resolving the MAC or restored from the stored property, and getDeviceDisplayName appends
     * it.
     */
    private static String macHashSuffix = null;

    /**
     * Integer keys into the encrypted store, one per stored property.
     */
    private static final int PROPERTY_LANGUAGE_CODE = 1;
    private static final int PROPERTY_ACCOUNT_UID = 11;
    private static final int PROPERTY_WIFI_MAC_HASH = 18;
    private static final int PROPERTY_APP_CODE = 201;
    private static final int PROPERTY_ANDROID_ID = 17;

    private static final int PROPERTY_SSO_ID = 15;
    private static final int PROPERTY_DEVICE_CODE = 16;


    /**
     * Shared diagnostic log that only isNetworkAvailable fills; it is emptied at the start of
     * every check.
     */
    private static StringBuffer logBuffer = new StringBuffer();

    private static void appendLog(String logLine)
    {
        logBuffer.append(logLine);
        logBuffer.append('\n');
    }

    /*
     * Checks the active network and records the details in the log buffer.
     */
    public static boolean isNetworkAvailable()
    {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean result = false;

        logBuffer.setLength(0);
        appendLog("NI: " + (activeNetworkInfo == null ? "NULL" : "OK"));

        if (activeNetworkInfo != null)
        {
            appendLog("Available: " + activeNetworkInfo.isAvailable());
            appendLog("isConnected: " + activeNetworkInfo.isConnected());
            appendLog("isConnecting: " + activeNetworkInfo.isConnectedOrConnecting());
        }

        // Counts as online only when a network exists and reports both connected and available, so
        // a network that is only connecting gives false.
        if ((activeNetworkInfo != null) && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable())
        {
            result = true;
        }

        appendLog("netResult: " + result);
        return result;
    }

    public static String getSupportedLanguage()
    {
        String lang = Locale.getDefault().getLanguage();
        // An empty or missing device language is treated as the fallback language before the list
        // check.
        if ((lang == null) || (lang.length() == 0))
        {
            lang = fallbackLanguage;
        }

        // Catalan locales are served Spanish.
        if (lang.equals("ca"))
        {
            lang = "es";
        }

        boolean found = false;
        for (int i = 0; i < supportedLanguages.length; i++)
        {
            if (supportedLanguages[i].equals(lang))
            {
                found = true;
                break;
            }
        }

        // Example: a device language of "ca" becomes "es", which is in the list and is returned;
        // "it" is not in the list, so fallbackLanguage (initially "de") is returned.
        if (found)
        {
            return lang;
        }
        else
        {
            return fallbackLanguage;
        }
    }

    /**
     * Built only by activateAccount. load runs inside the constructor, so the stored properties
     * are readable once construction returns.
     */
    private DeviceSettings(String fileName, byte[] key)
    {
        super(App.getInstance().getApplicationContext(), fileName, key);

        long time = System.currentTimeMillis();

        load();
    }

    public static void setSupportedLanguages(String languages[])
    {
        supportedLanguages = languages;
    }

    public static void setFallbackLanguage(String language)
    {
        fallbackLanguage = language;
    }

    public void setServerUrl(String httpUrl)
    {
        serverUrl = httpUrl;
    }

    /**
     * Clears ready, then starts polling with the message; ReadyDelayPolicy writes each poll's
     * result back into ready.
     */
    public static void blockWithMessage(String message)
    {
        ready.set(false);
        NetUtil.startPolling(message, true, new ReadyDelayPolicy());
    }

    /**
     * Returns false and keeps the current instance when the same user name is activated again and
     * either no MAC can be read or the remembered MAC is unknown or unchanged. In every other
     * case, including the first call, another user name or a changed MAC for the same user, it
     * opens a new settings instance and content cache and returns true.
     */
    public static boolean activateAccount(Context context, String newUserName)
    {
        String wifiMacAddress = getWifiMacAddress(context);
        String deviceId = getAndroidId(App.getInstance());

       
            if (instance == null)
            {
            }
            else
            {
                // userName is always set here, because it is assigned right after each
                // construction below.
                if (instance.userName.equals(newUserName))
                {
                    if (wifiMacAddress == null)
                    {
                        // we have no wifi
                        return false;
                    }
                    else if ((instance.wifiMac == null) || instance.wifiMac.equals(wifiMacAddress))
                    {
                        return false;
                    }
                }
            }

            AppConfig.instance.resetUserAgent();

            // The file name and the encryption key both derive from the user name and Android ID,
            // so another user or device opens a different store.
            String fn = hashWithDeviceId(newUserName, "settings");
            instance = new DeviceSettings(fn, AppConfig.instance.encryptH(newUserName + deviceId));
            instance.userName = newUserName;
            instance.wifiMac = wifiMacAddress;
            // The MAC read at activation is also written into the store under this key.
            instance.putString(PROPERTY_APP_CODE, wifiMacAddress);

            // The content cache uses the same key material but its own hashed name, built from the
            // user and "p4pcache".
            ContentCache.create(hashWithDeviceId(newUserName, "p4pcache"), defaultLanguage, AppConfig.instance.encryptH(newUserName + deviceId));

        return true;
    }
    /**
     * Returns the 32-character MD5 hex of userName + Android ID + key, so the same inputs on the
     * same device always give the same name.
     */
    public static String hashWithDeviceId(String userName, String key)
    {

        String deviceId = DeviceSettings.getAndroidId(App.getInstance());

        String hx = userName + deviceId + key;
        hx = DeviceSettings.md5Hex(hx);
        return hx;

    }

    /**
     * Returns two server URLs, not languages. When the group's print subscription country is "ch"
     * in any letter case the alternate URL comes first; otherwise the primary URL comes first.
     */
    public static String[] getLanguageOrder(ProductGroup product)
    {
        GroupProperties properties = product.getProperties();
        String countryCode = properties.getPrintAboCountry();
        if ((countryCode != null) && (countryCode.equalsIgnoreCase("ch")))
        {
            return new String[] { AppConfig.instance.httpAltUrl, AppConfig.instance.httpUrl };
        }
        else
        {
            return new String[] { AppConfig.instance.httpUrl, AppConfig.instance.httpAltUrl };
        }
    }

    /*
     * Get the Android ID to identify the device.
     */
    public static String getAndroidId(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCurrentAndroidId()
    {
        return getAndroidId(App.getInstance());
    }

    /**
     * If no MAC can be read, switches Wi-Fi on and polls up to 50 times at 50 ms intervals (about
     * 2.5 seconds in all), then restores the earlier enabled state. Nothing is toggled when
     * setWifiEnabled(true) returns false. The result may be null.
     */
    public static String getWifiMacAddress(Context context)
    {
        WifiManager wifiService = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        String mac = readWifiMac(wifiService);
        boolean currentState = wifiService.isWifiEnabled();

        if (mac == null)
        {

            if (wifiService.setWifiEnabled(true))
            {
                int i = 50;
                // The MAC is read after every sleep, and the loop stops at the first non-null
                // value or after the 50th read.
                do
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception e)
                    {
                    }

                    mac = readWifiMac(wifiService);

                }
                while ((mac == null) && (--i > 0));

                wifiService.setWifiEnabled(currentState);
            }
        }

        return mac;
    }

    /**
     * Returns the cached MAC when there is one. On API 22 or lower with a real address, the
     * WifiManager value is used as it is. Otherwise the sysfs file and then the wlan0 interface
     * are tried, and the letter case is resolved against existing settings files.
     */
    private static String readWifiMac(WifiManager wifiManager)
    {
        String mac;

        if (cachedWifiMac != null)
        {
            return cachedWifiMac;
        }

        try
        {
            mac = wifiManager.getConnectionInfo().getMacAddress();

            // On API 22 or lower the placeholder address also sends the lookup down this path; on
            // newer versions the WifiManager value is always ignored.
            if ((Build.VERSION.SDK_INT > 22) || (mac.equalsIgnoreCase("02:00:00:00:00:00")))
            {
                String originalMac = null;
                String cleanMac = null;

                originalMac = readSysWifiMac();
                if (originalMac != null)
                {
                    cleanMac = resolveWifiMac(originalMac);
                }

                // A MAC whose case matches an existing settings file is used and cached at once.
                if (cleanMac != null)
                {
                    cachedWifiMac = cleanMac;
                    return cleanMac;
                }

                String interfaceMac = readWlanInterfaceMac();
                if (interfaceMac != null)
                {
                    originalMac = interfaceMac;
                    cleanMac = resolveWifiMac(interfaceMac);
                }

                // Reached when neither case matched a file. The raw interface value is used, or
                // the sysfs value if the interface gave nothing. Samsung devices get the
                // upper-case MAC and other makers the lower-case one, and in both cases the suffix
                // hashes the opposite case plus the package name.
                if ((cleanMac == null) && (originalMac != null))
                {
                    String manufacturer = Build.MANUFACTURER;

                    // differentiate samsung
                    if ((manufacturer != null) && manufacturer.toLowerCase().contains("samsung"))
                    {
                        cleanMac = originalMac.toUpperCase();
                        macHashSuffix = cleanMac.toLowerCase();
                        macHashSuffix += (AppConfig.instance.packageName);
                        macHashSuffix = md5Hex(macHashSuffix);
                    }
                    else
                    {
                        cleanMac = originalMac.toLowerCase();
                        macHashSuffix = cleanMac.toUpperCase();
                        macHashSuffix += (AppConfig.instance.packageName);
                        macHashSuffix = md5Hex(macHashSuffix);
                    }
                }

                mac = cleanMac;
            }

            // Any exception, such as a null connection info, skips this line, so null is returned
            // and nothing is cached.
            cachedWifiMac = mac;
            return mac;
        }
        catch (Exception e)
        {
        }

        return null;
    }

    /**
     * Chooses the letter case of the MAC by checking which of two settings files exists in the
     * app's private files, lower case first. Each file name is the MD5 of the account uid, the MAC
     * and ".settings". With no PayLib instance, the literal "NULL_ACCOUNT_UID" takes the place of
     * the uid. Returns null when neither file can be opened.
     */
    private static String resolveWifiMac(String wifiMac)
    {
        String localAccountUid = null;

        if (PayLib.getInstance() == null)
        {
            localAccountUid = "NULL_ACCOUNT_UID";
        }
        else
        {
            localAccountUid = PayLib.getInstance().getAccountUid();
        }

        try
        {
            // try lower case first
            String testMac = wifiMac.toLowerCase();
            String fileName = settingsFileName(localAccountUid, testMac);

            // try file
            InputStream inputStream = App.getInstance().openFileInput(fileName);

            // this file exists - we should have the correct MAC
            inputStream.close();

            // The suffix always hashes the opposite case of the matched MAC, here upper case, plus
            // the package name.
            macHashSuffix = testMac.toUpperCase();
            macHashSuffix += (AppConfig.instance.packageName);
            macHashSuffix = md5Hex(macHashSuffix);

            return testMac;
        }
        catch (Throwable t)
        {
            // ignore
        }

        try
        {
            // try upper case next
            String testMac = wifiMac.toUpperCase();
            String fileName = settingsFileName(localAccountUid, testMac);

            // try file
            InputStream inputStream = App.getInstance().openFileInput(fileName);

            // this file exists - we should have the correct MAC
            inputStream.close();
            macHashSuffix = testMac.toLowerCase();
            macHashSuffix += (AppConfig.instance.packageName);
            macHashSuffix = md5Hex(macHashSuffix);
            return testMac;
        }
        catch (Throwable t)
        {
            // ignore
        }

        // we have a problem

        return null;
    }

    /**
     * Formats wlan0's hardware address as lower-case, colon-separated hex. Six bytes give 6 × 3 −
     * 1 = 17 characters. With fewer bytes, substring throws and null is returned. There is no
     * result when no interface is named wlan0 or it has no address.
     */
    private static String readWlanInterfaceMac()
    {
        try
        {
            List<NetworkInterface> networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : networkInterfaces)
            {
                if (networkInterface.getName().equalsIgnoreCase("wlan0"))
                {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if (macBytes == null)
                    {
                        return null;
                    }

                    StringBuilder stringBuilder = new StringBuilder();
                    for (byte b : macBytes)
                    {
                        // %02X on a byte prints two hex digits even for negative values, for
                        // example -1 becomes "FF".
                        stringBuilder.append(String.format("%02X:", b));
                    }

                    if (stringBuilder.length() > 0)
                    {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                    }

                    return stringBuilder.toString().toLowerCase().substring(0, 17);
                }
            }
        }
        catch (Exception timeConsuming)
        {
            // ignore
        }
        return null;
    }

    /**
     * Reads the first line of the sysfs address file and keeps its first 17 characters. A missing
     * or unreadable file gives null. An empty or too-short file throws an unchecked exception,
     * which readWifiMac's catch turns into a null MAC.
     */
    private static String readSysWifiMac()
    {
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/wlan0/address"));
            String sys = reader.readLine();
            sys = sys.substring(0, 17);
            reader.close();
            return sys;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The same hash scheme that resolveWifiMac probes for, MD5 of uid + MAC + ".settings"; the
     * first parameter receives the account uid there.
     */
    private static String settingsFileName(String userName, String wifiMac)
    {
        String fileName = userName;
        fileName += wifiMac;
        fileName += ".settings";

        fileName = md5Hex(fileName);
        return fileName;
    }

    /**
     * Stores and saves the id, then notifies App only when a non-null id replaces a different one
     * (letter case ignored) or fills an empty slot. Example: "A1" to "a1" gives no callback, null
     * to "A1" gives one, and "A1" to null gives none.
     */
    public void setAccountId(String accountUid)
    {
        String oldId = getString(PROPERTY_ACCOUNT_UID, (String) null);

        putString(PROPERTY_ACCOUNT_UID, accountUid);
        save();

        if ((accountUid != null) && (oldId != null) && (!oldId.equalsIgnoreCase(accountUid)))
        {
            App.getInstance().onAppIdChanged(accountUid, oldId);
        }
        else if ((accountUid != null) && (oldId == null))
        {
            App.getInstance().onAppIdChanged(accountUid, oldId);
        }

    }

    @Override
    public synchronized boolean load()
    {
        if (super.load())
        {
            return true;
        }
        else
        {
            // When loading the encrypted file returns false, the settings come from the cache that
            // AppContext supplies instead.
            return loadFallback(AppContext.getInstance().loadSettingsCache());
        }
    }

    public static DeviceSettings getInstance()
    {
        return instance;
    }

    public String getStableDeviceId()
    {
        App.getInstance();
        // The id is computed once per instance. Reading a stored id also restores the static
        // macHashSuffix used by getDeviceDisplayName.
        if (deviceId == null)
        {
            if (contains(PROPERTY_ANDROID_ID))
            {
                deviceId = readString(PROPERTY_ANDROID_ID);
                if (contains(PROPERTY_WIFI_MAC_HASH))
                {
                    macHashSuffix = readString(PROPERTY_WIFI_MAC_HASH);
                }
            }
            else
            {
                String wifiMac = getWifiMacAddress(App.getInstance().getApplicationContext());
                // A null MAC yields the hash of "null" plus package name.
                deviceId = md5Hex(wifiMac + AppConfig.instance.packageName);
                // An id built from a missing or the placeholder MAC is used but not stored, so it
                // is recomputed next time.
                if (wifiMac != null && !wifiMac.equalsIgnoreCase("02:00:00:00:00:00"))
                {
                    putString(PROPERTY_ANDROID_ID, deviceId);
                    if (macHashSuffix != null)
                    {
                        putString(PROPERTY_WIFI_MAC_HASH, macHashSuffix);
                    }

                    save();
                }
            }
        }

        return deviceId;
    }

    /**
     * Hashes the string's bytes in the default charset and returns 32 lower-case hex characters.
     * Each byte is padded to two digits, for example 0x0a gives "a" and then "0a". Returns null
     * when MD5 is not available.
     */
    public static String md5Hex(String message)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            byte[] hash = md.digest();

            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++)
            {
                String hexChar = Integer.toHexString(hash[i] & 0xff);
                while (hexChar.length() < 2)
                {
                    hexChar = "0" + hexChar;
                }

                hex.append(hexChar);
            }

            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            AppConfig app = AppConfig.instance;
        }
        return null;
    }

    /**
     * Example: id "abc" with a suffix "def" gives "abc ( def )"; without a suffix only the id is
     * returned.
     */
    public String getDeviceDisplayName()
    {
        if (macHashSuffix == null)
        {
            return getStableDeviceId();
        }
        else
        {
            return getStableDeviceId() + " ( " + macHashSuffix + " )";
        }
    }

    public String getLanguage2()
    {
        // Returns the stored language code, or defaultLanguage when none has been stored.
        return getString(PROPERTY_LANGUAGE_CODE, defaultLanguage);
    }

    public static Date getCurrentDate()
    {
        return App.getInstance().getCurrentDate();
    }

    /**
     * Maps the stored code to a locale: "ch" and "at" give German regional locales and "cz" gives
     * "cs_CZ". Any other code, including "en" and "fr", gives defaultLocale (initially "de_DE").
     */
    public String getLocale()
    {
        String language = getLanguage2();
        if (language.equals("de"))
        {
            return "de_DE";
        }
        else if (language.equals("ch"))
        {
            return "de_CH";
        }
        else if (language.equals("at"))
        {
            return "de_AT";
        }
        else if (language.equals("cz"))
        {
            return "cs_CZ";
        }
        else if (language.equals("es"))
        {
            return "es_ES";
        }
        else if (language.equals("pl"))
        {
            return "pl_PL";
        }
        if (language.equals("tr"))
        {
            return "tr_TR";
        }
        else
        {
            return defaultLocale;
        }
    }

    /**
     * Returns the package's versionName, or an empty string when the package is not found.
     */
    public static String getAppVersion(Context context)
    {
        PackageManager manager = context.getPackageManager();
        String appVersion = "";
        try
        {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return appVersion;
    }

    @Override
    public synchronized void reset()
    {
        // a ten character account id survives the reset
        String accountId = getString(PROPERTY_ACCOUNT_UID, (String) null);
        super.reset();
        // The id is only put back in memory; reset itself does not call save.
        if ((accountId != null) && (accountId.length() == 10))
        {
            putString(PROPERTY_ACCOUNT_UID, accountId);
        }
    }

    /**
     * Saves the SSO id. When the value changes, including to or from null, it rebuilds the cloud
     * store if cloud sync is enabled and posts "evSsoIdChanged" with the new id. Example: null to
     * null or "x" to "x" posts nothing, while "x" to null posts null.
     */
    public void setSsoId(String id)
    {
        String oldId = getString(PROPERTY_SSO_ID, (String) null);
        putString(PROPERTY_SSO_ID, id);
        save();

        if (((id != null) || (oldId != null)) && ((id == null) || (!id.equals(oldId))))
        {
            App.getInstance();
            if (AppConfig.cloudSyncEnabled)
            {
                CloudStore.rebuild();
            }
            
                EventBus.post("evSsoIdChanged", id);
            
        }
    }

    /**
     * Stores the registration code and saves at once, with no change notification.
     */
    public void setDeviceCode(String regCode)
    {
        putString(PROPERTY_DEVICE_CODE, regCode);
        save();
    }
}
