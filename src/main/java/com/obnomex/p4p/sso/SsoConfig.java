/*
 * Holds the single sign-on URLs read from the account's SSO settings and starts the background
 * tasks that log in, refresh and switch accounts. Construction fails unless the base URL, login
 * path and logout path are all set, so an instance exists only when SSO is configured. The tasks
 * run on the app executor and report back through the evSsoStateChanged event. The WebView flow
 * gets device parameters injected into its pages and hands redirect URLs to handleWebviewUrl.
 */
package com.obnomex.p4p.sso;

import android.os.Build;
import android.webkit.WebView;

import com.obnomex.events.EventBus;
import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.AppState;
import com.obnomex.base.DeviceSettings;

import java.net.URLEncoder;

public final class SsoConfig
{
	/**
	 * The paths are appended to baseUrl as they are. loginEndpoint is used on its own as the POST
	 * target, and a null value disables login.
	 */
	protected final String baseUrl, loginPath, logoutPath, registerPath, lostPasswordPath, loginEndpoint;

	public SsoConfig(final AppState appState) throws Exception
	{
		baseUrl = appState.getAccount().getSettings().getSetting("SSO", "baseUrl", null);
		loginPath = appState.getAccount().getSettings().getSetting("SSO", "login", null);
		logoutPath = appState.getAccount().getSettings().getSetting("SSO", "logout", null);

		if (baseUrl == null || loginPath == null || logoutPath == null)
			throw new Exception("SSO Not enabled");

		// These entries are optional and are null when absent.
		registerPath = appState.getAccount().getSettings().getSetting("SSO", "register", null);
		lostPasswordPath = appState.getAccount().getSettings().getSetting("SSO", "lost-password", null);
		loginEndpoint = appState.getAccount().getSettings().getSetting("SSO", "loginEndpoint", null);
	}

	public static void injectParams(WebView webView)
	{
		try
		{
			// Each value is URL-encoded, so quotes and spaces cannot break the string literals in
			// the javascript: call.
			final String udid = URLEncoder.encode(DeviceSettings.getInstance().getStableDeviceId(), "utf-8");
			final String vendor = (App.get().getLazyHelper().getVendor() != null) ? URLEncoder.encode(App.get().getLazyHelper().getVendor(), "utf-8") : null;
			final String country = (App.get().getLazyHelper().getCountry2() != null) ? URLEncoder.encode(App.get().getLazyHelper().getCountry2(), "utf-8") : null;
			final String appId = URLEncoder.encode(AppConfig.instance.getSecondaryId(), "utf-8");

			final String platform = URLEncoder.encode(App.get().getLazyHelper().getPlatform(), "utf-8");
			final String oskey = URLEncoder.encode(App.get().getLazyHelper().getPlatform(), "utf-8");
			final String language = URLEncoder.encode(App.get().getLazyHelper().getLanguage3(), "utf-8");
			App.get().getLazyHelper();
			final String osVersion = URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");
			final String screenSize = URLEncoder.encode(App.get().getLazyHelper().getScreenSize(), "utf-8");
			App.get().getLazyHelper();
			final String appVersion = URLEncoder.encode(AppConfig.instance.getVersion(), "utf-8");
			final String buildNumber = URLEncoder.encode(Integer.toString(App.get().getLazyHelper().getVersionCode()), "utf-8");
			// The argument order is udid, app version, app id, OS version, screen size, oskey,
			// language, and the page's setParams must expect that same order.
			final String params = "javascript:setParams('" + udid + "','" + appVersion + "','" + appId + "','" + osVersion + "','" + screenSize + "','" + oskey + "','" + language + "')";

			webView.loadUrl(params);
		}
		catch (Throwable t)
		{
		}
	}

	public static boolean isLoggedIn()
	{
		// Logged in means device setting 15 holds any non-null value.
		return DeviceSettings.getInstance().getValue(15, (String) null) != null;
	}

	public final String getLoginUrl()
	{
		// This is plain concatenation, so the stored base and path must agree on the slash between
		// them.
		return baseUrl + loginPath;
	}

	public final void updateSsoId(String ssoId)
	{
		// The current value is read before writing so the event fires only on a change between no
		// id and some id. Replacing one id with another posts nothing.
		final String currentId = DeviceSettings.getInstance().getValue(15, (String) null);
		DeviceSettings.getInstance().setSsoId(ssoId);
		if (ssoId != null && currentId == null)
			EventBus.post("evSsoStateChanged", this);
		else if (ssoId == null && currentId != null)
			EventBus.post("evSsoStateChanged", this);
	}

	public final boolean login(String username, String password)
	{
		// With no endpoint configured, nothing is started and the caller gets false.
		if (loginEndpoint == null)
			return false;
		// True only means the task was queued; the outcome arrives later as evSsoStateChanged.
		App.getExecutor().execute(new SsoLoginTask(this, username, password));
		return true;
	}

	public final void refreshState()
	{
		// No refresh is scheduled while logged out.
		if (!isLoggedIn())
			return;
		App.getExecutor().execute(new SsoStateRefresher(this));
	}

	public final boolean handleWebviewUrl(final String url)
	{
		try
		{
			// Expects ".../webview/<appId>/<ssoId>[/<token>]". The match must not be at index 0,
			// and the 8 skips the length of "webview/".
			final int idx = url.indexOf("webview/");
			if (idx > 0)
			{
				final String[] params = url.substring(idx + 8).split("/");
				final String appId = params[0];
				// A URL with fewer than two segments throws here and the method returns false.
				final String ssoId = params[1];

				if (params.length > 2)
				{
					String p4pssoToken = params[2];
					DeviceSettings.getInstance().setDeviceCode(p4pssoToken);
				}

				// Returning true makes the WebView client cancel the load and close the activity.
				App.getExecutor().execute(new SsoSwitchTask(this, appId, ssoId));
				return true;
			}
		}
		catch (Throwable t)
		{
		}
		return false;
	}
}
