/*
 * Lazily created singleton that builds the widget URL from a base URL string resource, the
 * flavor's key and a region mapping loaded from app config. It also prepares WebViews to show the
 * widget with JavaScript, a transparent background and a blank page on load errors. loadConfig
 * must run before buildUrl; otherwise the base URL is empty and no region is mapped.
 */
package com.obnomex.munchenmerkur;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;

import de.wr.epaper.android.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import com.obnomex.p4p.account.AppConfig;
import com.obnomex.p4p.account.ProductGroup;

public final class WeekliWidget {

	private static WeekliWidget instance;
	private final Map<Integer, String> regionMappings = new HashMap<>();

	private String widgetUrl = "";

public static WeekliWidget getInstance() {
	if (instance == null) {
		instance = new WeekliWidget();
	}
	return instance;
}

public static void configureWebView(WebView webView) {
	webView.setWebViewClient(new BlankOnErrorWebViewClient());
	webView.addJavascriptInterface(new WeekliWebInterface (), "WeekliWebInterface");
	webView.getSettings().setJavaScriptEnabled(true);	
}

public static boolean isConfigured() {
	return AppFlavor.CURRENT.weekliKey != null && !AppFlavor.CURRENT.weekliKey.isEmpty();
}

/**
 * Returns an empty string when no key is configured or the current region has no mapping. For
 * example, mapping {"7":"north"}, current region id 7 and padding 12 append key, region=north,
 * paddingLeft=12 and paddingRight=12 to the base URL.
 */
public String buildUrl(int padding) {
	if (!isConfigured()) return "";

	android.net.Uri.Builder builder = Uri.parse(widgetUrl).buildUpon();
	builder.appendQueryParameter("key", AppFlavor.CURRENT.weekliKey);
	//Weekli-Widget Region abhängig der App-Region setzen (aus der Mapping-Tabelle).
	//Ohne gemappte Region wird keine URL geliefert.
	final ProductGroup region = MMApp.getInstance2().getCurrentRegion();
	final String weekliRegion = region != null ? regionMappings.get(region.getId()) : null;
	if (weekliRegion != null) {
		builder.appendQueryParameter("region", weekliRegion);
		builder.appendQueryParameter("paddingLeft", String.valueOf(padding));
		builder.appendQueryParameter("paddingRight", String.valueOf(padding));
	} else
		return "";
	return builder.build().toString();
}

public void loadConfig(Context context, AppConfig appConfig) {
	try {
		widgetUrl = context.getString(R.string.weekli_widget_url);

		String widgetMapping = appConfig.getParameter("weekliMapping");
		// An absent or empty mapping keeps the previous table. Otherwise keys are parsed as
		// integer region ids, and a non-numeric key aborts the rest of the load, leaving a partial
		// table.
		if ((widgetMapping != null) && !widgetMapping.isEmpty()) {
			//Region-Mapping setzen
			regionMappings.clear();
			final JSONObject mapping = new JSONObject(widgetMapping);
			final Iterator<String> keys = mapping.keys();
			while (keys.hasNext()) {
				final String key = keys.next();
				String value = mapping.getString(key);
				regionMappings.put(Integer.parseInt(key), value);
			}
		}
	} catch (Exception ex) {
		new StringBuilder("Init exception: ").append(ex.getClass());
		ex.printStackTrace();
	}
}

public void setupView(WebView webView) {
	webView.setBackgroundColor(Color.TRANSPARENT);
	configureWebView(webView);	
}
}
