/*
 * Builds the CloudStore for the current account or reuses the old one. Service and content base
 * URLs come from the account parameters, with a slash added if absent, so "svc" becomes "svc/" and
 * endpoint names can be appended. A store whose appId and ssoId both match the device settings is
 * kept and synced; otherwise a new store gets a root directory named from md5Hex of the ssoId (or
 * appId) plus the primary id. When the old store had no ssoId and the new one has one with the
 * same appId, a server-side merge is queued. Any failure is posted and yields null.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.base.App;
import com.obnomex.base.BillingStrings;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.AppConfig;

import java.io.File;

public final class CloudStoreFactory {
    public static CloudStore create(CloudStore oldStore) {
        try {
            AppConfig appCfg = App.getInstance().getAppState().getAccount();
            final String cloudBaseUrl = appCfg.getParameter("PITCService");
            final String serviceUrl = cloudBaseUrl.endsWith("/") ? cloudBaseUrl : cloudBaseUrl + "/";
            final String cloudContentUrlSetting = appCfg.getParameter("PITCContentUrl");
            final String contentUrl = cloudContentUrlSetting.endsWith("/") ? cloudContentUrlSetting : cloudContentUrlSetting + "/";

            String appId = DeviceSettings.getInstance().getString(11, (String) null);
            String ssoId = DeviceSettings.getInstance().getString(15, (String) null);

            // Both ssoIds null, or both equal, counts as the same account.
            if(oldStore != null&& oldStore.getAppId().equals(appId) && (ssoId == null && oldStore.getSsoId() == null || (ssoId != null && ssoId.equals(oldStore.getSsoId())))) {
                oldStore.sync();
                return oldStore;
            }

            File appDir = App.getInstance().getExternalFilesRoot();
            String primId = com.obnomex.base.AppConfig.instance.getPrimaryId();
            File rootDir = new File(appDir, "cm" + DeviceSettings.md5Hex((ssoId == null ? appId : ssoId) + primId));
            if(!rootDir.exists()) {
                rootDir.mkdirs();
            }

            CloudStore result = new CloudStore(rootDir, BillingStrings.defaults.appName, com.obnomex.base.AppConfig.instance.jKey, serviceUrl, contentUrl, appId, ssoId);
            if(oldStore != null && oldStore.getAppId().equals(result.getAppId()) && oldStore.getSsoId() == null && result.getSsoId() != null) {
                result.syncWith(oldStore);
            }

            result.startLoad();
            return result;
        } catch (Throwable e) {
            CloudErrorEvent.postException(null, e);
            return null;
        }
    }
}
