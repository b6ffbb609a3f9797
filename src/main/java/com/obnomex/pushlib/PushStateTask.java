package com.obnomex.pushlib;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.events.EventBus;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends the push on/off state for the primary app id to the configured push URL and reports the
 * outcome through EventBus events.
 */
final class PushStateTask implements Runnable
{
	final PushManager manager;
	final boolean pushOn;
	final PushStateCallback listener;
	
	PushStateTask(PushManager manager, boolean pushOn, PushStateCallback listener)
	{
		this.manager = manager;
		this.pushOn = pushOn;
		this.listener = listener;
	}

	@Override
	public final void run()
	{
		try
		{
			// Without a configured push URL there is nothing to send, so the task returns silently
			// and posts neither the saved nor the failed event.
			if(App.getInstance() == null || App.getInstance().getAppState() == null || App.getInstance().getAppState().getAccount() == null
				|| App.getInstance().getAppState().getAccount().getPushServerUrl() == null || App.getInstance().getAppState().getAccount().getPushServerUrl().length() == 0) return;

			String nsStr = AppConfig.instance.enabled ? "1" : "0";

			String eAppId = URLEncoder.encode(AppConfig.instance.getPrimaryId(), "utf-8");
			String opCode = pushOn ? "setpushstateon" : "setpushstateoff";
			String eVal = "opcode=" + opCode + "&appid=" + eAppId + "&newsstand=" + nsStr;

			// Fetch request
			Result<String> result = NetUtil.fetchGet(App.getInstance().getAppState().getAccount().getPushServerUrl() + "?" + eVal);
			if(result.isValid())
			{
				String data = result.getBody();
				// Parse json
				JSONObject obj = new JSONObject(data);
				// Only an "OK" errorCode counts as success. A missing errorCode throws, and that
				// lands in the catch, which then posts the failed event.
				if(obj.getString("errorCode").equalsIgnoreCase("OK"))
				{
					// Update registered flag
					manager.registered = pushOn;
					manager.save();

					// Everything went well now. Notify listeners through the event.
					EventBus.post("evPushStateSaved", new Boolean(manager.registered));
					if(listener != null)
					{
						boolean saved = manager.registered;
					}
					// Returning here skips the failure event below. Every other path, including an
					// exception, posts evPushStateSaveFailed with the unchanged registered flag.
					return;
				}
			}
		}
		catch(Exception e)
		{
			// Ignore
		}
		// If code runs through to here, an error occured but because the request is being handled async there is no result to return. The caller should register and listen for the events if he wants to get saved or fails notifications.
		EventBus.post("evPushStateSaveFailed", new Boolean(manager.registered));
	}
}
