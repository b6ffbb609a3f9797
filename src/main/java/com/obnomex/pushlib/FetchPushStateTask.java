/*
 * Asks the push server whether this app is registered for push, stores the answer in the
 * PushManager and announces it. It runs on a plain thread that PushManager starts, and it does
 * nothing when no account push server URL is set. On an OK reply it sets owner.registered, saves
 * it, and posts evPushStateUpdated with the new value; PushChannelManager listens for that event
 * to schedule retries.
 */
package com.obnomex.pushlib;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import java.net.URLEncoder;

import org.json.JSONObject;

final class FetchPushStateTask implements Runnable {
    final PushManager owner;
    final PushStateCallback callback;

    FetchPushStateTask(PushManager owner, PushStateCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // Every link in the chain is checked, so a missing app, state, account or URL exits
            // quietly instead of throwing.
            if (App.getInstance() == null || App.getInstance().getAppState() == null || App.getInstance().getAppState().getAccount() == null || App.getInstance().getAppState().getAccount().getPushServerUrl() == null || App.getInstance().getAppState().getAccount().getPushServerUrl().length() == 0) {
                return;
            }
            // newsstand is "1" when the config's enabled flag is set, else "0".
            String newsstand = AppConfig.instance.enabled ? "1" : "0";
            String query = "opcode=getpushstate&appid=" + URLEncoder.encode(AppConfig.instance.getPrimaryId(), "utf-8") + "&newsstand=" + newsstand;
            Result<String> reply = NetUtil.fetchGet(App.getInstance().getAppState().getAccount().getPushServerUrl() + "?" + query);
            if (reply.isValid()) {
                String replyJsonString = reply.getBody();
                JSONObject json = new JSONObject(replyJsonString);
                // errorCode is compared ignoring case, and any other value leaves the stored state
                // unchanged. A missing key throws JSONException, which the catch below logs.
                if (json.getString("errorCode").equalsIgnoreCase("OK")) {
                    // Only a state of "true", in any case, counts as registered.
                    owner.registered = json.getString("state").equalsIgnoreCase("true");
                    owner.save();
                    EventBus.post("evPushStateUpdated", new Boolean(owner.registered));
                    if (callback != null) {
                        boolean registered = owner.registered;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("GCMPushManager", "getCurrentPushState FAILED", e);
        }
        return;
    }

}
