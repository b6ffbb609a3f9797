/*
 * Registers a push token with the account's push server on a background thread and keeps it only
 * after an OK reply. The request carries the token, the URL-encoded primary app id and the
 * newsstand flag. Without a push server URL nothing is sent. Network, JSON and encoding errors are
 * swallowed, leaving the previously stored token in place.
 */
package com.obnomex.pushlib;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import java.net.URLEncoder;

import org.json.JSONObject;

final class RegisterTokenTask implements Runnable {
    final PushManager owner;
    final String token;

    RegisterTokenTask(PushManager owner, String token) {
        this.owner = owner;
        this.token = token;
    }

	@Override
	public final void run() {
		try {
            if (App.getInstance() == null ||
                    App.getInstance().getAppState() == null ||
                    App.getInstance().getAppState().getAccount() == null ||
                    App.getInstance().getAppState().getAccount().getPushServerUrl() == null ||
                    App.getInstance().getAppState().getAccount().getPushServerUrl().length() == 0) {
                return;
            }
            // newsstand is "1" when the config's enabled flag is set, else "0".
            String newsstand = AppConfig.instance.enabled ? "1" : "0";
            String appid = URLEncoder.encode(AppConfig.instance.getPrimaryId(), "utf-8");
            String query = "opcode=register&token=" + URLEncoder.encode(token) + "&appid=" + appid + "&newsstand=" + newsstand;
            Result<String> reply = NetUtil.fetchGet(App.getInstance().getAppState().getAccount().getPushServerUrl() + "?" + query);
            if (reply.isValid()) {
                String replyJsonString = reply.getBody();
                JSONObject json = new JSONObject(replyJsonString);
                // errorCode is compared ignoring case. Any other reply leaves the stored token
                // unchanged.
                if (json.getString("errorCode").equalsIgnoreCase("OK")) {
                    // Only the token changes. save writes registered back with its current value.
                    owner.token = token;
                    owner.save();
                }
            }
		} catch (Exception ignored) {
		}
		return;
	}
}
