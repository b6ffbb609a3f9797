/*
 * A PushTask that confirms a received push message's trackId to the push server at
 * "/msg/pushmsg/confirm". canRun reads the base URL, application id and device id into fields and
 * checks that sending is possible, and send posts those fields with the trackId. Because send uses
 * what canRun stored, canRun must run first, which FlushTask always does before dispatching.
 * Equality and hashing use trackId alone.
 */
package com.obnomex.p4p.c;

import android.text.TextUtils;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.base.App;
import com.obnomex.base.AppState;
import com.obnomex.base.DeviceSettings;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import java.util.HashMap;

import org.json.JSONArray;

public final class PushConfirmTask extends PushTask {
    /**
     * These three are null until canRun has filled them.
     */
    protected String baseUrl;
    protected String applicationId;
    protected String udid;
    protected String trackId;

    public PushConfirmTask(String trackId) {
        this.trackId=trackId;
    }

    @Override
    public final boolean canRun() {
        // When tracking is off the task reports itself runnable without reading any fields, and
        // send() below then returns true at once.
        if (TrackingManager.getInstance().isTrackingOff()) {
            return true;
        }
        try {
            PushManager.getInstance();
            baseUrl=PushManager.getBaseUrl();
            applicationId=App.getInstance().getAppState().getAccount().getAppId();
            udid=DeviceSettings.getInstance().getStableDeviceId();
            AppState states=App.getInstance().getAppState();
            // Requires network, a non-null app state that is not restored, and a non-empty URL,
            // application id and device id; any exception while reading them gives false, so
            // FlushTask re-queues the task.
            return (DeviceSettings.isNetworkAvailable() && states != null && !states.isRestored() && (!TextUtils.isEmpty(baseUrl)) && (!TextUtils.isEmpty(applicationId)) && (!TextUtils.isEmpty(udid)));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    @Override
    public final boolean send() {
        if (TrackingManager.getInstance().isTrackingOff()) {
            return true;
        }
        try {
            final HashMap params=new HashMap();
            params.put("applicationId",applicationId);
            params.put("udid",udid);
            params.put("trackId",trackId);
            // A failed or unsuccessful post skips the parsing and returns false.
            final Result<String> response=NetUtil.postForm(baseUrl + "/msg/pushmsg/confirm", params);
            if (response.isSuccessful()) {
                final JSONArray jsonArray=new JSONArray(response.getBody());
                // The body must be a JSON array whose first object has "status"; any other shape
                // throws, and send returns false.
                final String responseStatus=jsonArray.getJSONObject(0).getString("status");
                if (responseStatus.equalsIgnoreCase("OK")) {
                    return true;
                }
                // "ERROR" also counts as finished, so the task is dropped instead of retried; any
                // other status returns false, and DispatchTask then spends a retry.
                if (responseStatus.equalsIgnoreCase("ERROR")) {
                    return true;
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final PushConfirmTask pushConfirmTask=(PushConfirmTask) obj;
        if (trackId != null) {
            return trackId.equals(pushConfirmTask.trackId);
        }
        return pushConfirmTask.trackId == null;
    }

    @Override
    public final int hashCode() {
        if (trackId != null) {
            return trackId.hashCode();
        }
        return 0;
    }
}
