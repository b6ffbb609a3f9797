/*
 * Sends one GET to the store's merge endpoint with its appId/ssoId query and only reports
 * problems: a transport failure, a reply whose errorCode is ERROR in any letter case, or any
 * exception is posted as an error, and local data is not touched.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import org.json.JSONObject;

final class SsoMergeTask implements Runnable {
    final CloudStore manager;
    CloudStore callback;

    SsoMergeTask(CloudStore manager, CloudStore callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            Result<String> commStatus = NetUtil.fetchGet(manager.mergeUrl + "?" + manager.getQuery());
            if (!commStatus.isValid()) {
                CloudErrorEvent.postError(manager, "MergeToSsoTask", "commStatus NOT Ok", commStatus.getError());
                return;
            }

            JSONObject js = new JSONObject(commStatus.getBody());

            // getString throws when errorCode is missing, which lands in the catch as a run()
            // error; a missing error text becomes "No Error Msg".
            String msg_system_code = js.getString("errorCode");
            String msg_sc_desc = js.optString("error", "No Error Msg");

            if(msg_system_code.equalsIgnoreCase("ERROR")) {
                CloudErrorEvent.postError(manager, "MergeToSsoTask: " + msg_system_code, msg_sc_desc, commStatus.getError());
            }
        } catch (Throwable e) {
            CloudErrorEvent.postError(manager, "MergeToSsoTask", "run() Error", e);
        }

    }
}
