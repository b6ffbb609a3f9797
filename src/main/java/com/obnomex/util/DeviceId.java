/*
 * Builds one identifier per instance at construction by joining five values with hyphens: the
 * Android ID, the DeviceSettings stable id, and the build manufacturer, model and device.
 * getDeviceId returns that stored string.
 */
package com.obnomex.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.obnomex.base.DeviceSettings;

public final class DeviceId {
    protected String deviceId;

    public DeviceId(Context context) {

        String sAndroidId        = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String sDeviceSettingsId = DeviceSettings.getInstance().getStableDeviceId();
        String sManufacturer     = Build.MANUFACTURER;
        String sModel            = Build.MODEL;
        String sDevice           = Build.DEVICE;

        // String concatenation writes a null part as "null".
        deviceId = sAndroidId + "-" + sDeviceSettingsId + "-" + sManufacturer + "-" + sModel + "-" + sDevice;
    }

    public final String getDeviceId() {
        return deviceId;
    }
}
