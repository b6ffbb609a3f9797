/*
 * Sorts clicked links by URL scheme. findHandler returns null for schemes a web view loads itself,
 * and one shared handler for all other schemes. That handler passes the link to the system as an
 * intent. Apart from the fixed scheme list and that single handler instance there is no state, so
 * calls can come in any order and from any caller.
 */
package com.obnomex.engine;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.base.App;

import java.util.Locale;

/**
 * Finds the handler for links clicked in the app's web views. Links with a scheme a web view
 * cannot load (mailto:, tel:, market:, geo:, ...) go to the app the system picks; web links stay
 * with the web view.
 */
public final class HandlerRegistry {
    private static final String[] webSchemes =
            { "http", "https", "file", "about", "data", "javascript", "blob", "content" };
    private static final UrlHandler externalAppHandler = new ExternalAppHandler();

    private HandlerRegistry() {
    }

    /**
     * @return null when the web view should load the url itself
     */
    public static UrlHandler findHandler(final String url) {
        if (url == null) return null;
        final String scheme = Uri.parse(url).getScheme();
        // A relative link or a string without a colon has no scheme, so the web view keeps it.
        if (scheme == null || scheme.length() == 0) return null;
        // Schemes compare case-insensitively, and Locale.US keeps the lower-casing independent of
        // the device language; a link starting with HTTPS: maps to https and returns null.
        final String lower = scheme.toLowerCase(Locale.US);
        for (String webScheme : webSchemes) {
            if (webScheme.equals(lower)) return null;
        }
        return externalAppHandler;
    }

    private static final class ExternalAppHandler implements UrlHandler {
        @Override
        public void handleUrl(final String url) {
            final Uri uri = Uri.parse(url);
            // mailto opens a compose screen through ACTION_SENDTO; every other scheme, such as tel
            // or geo, goes out as ACTION_VIEW.
            final Intent intent = "mailto".equalsIgnoreCase(uri.getScheme())
                    ? new Intent(Intent.ACTION_SENDTO, uri)
                    : new Intent(Intent.ACTION_VIEW, uri);
            // The context below is the application, not an activity, so the new-task flag is
            // needed to start an activity from it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final Context context = App.getInstance();
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException noApp) {
                // no app for this kind of link; the web view still must not load it
            }
        }
    }
}
