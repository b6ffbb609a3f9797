/*
 * Receives content broadcasts sent by ContentDownloadTask or P4PMediaBrowserService. It turns the
 * JSON array in the extra into audio items, using a resolver built from the given catalog, and
 * passes them to the listener.
 */
package com.obnomex.audio.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.p4p.media.MediaCatalog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PAudioContentReceiver extends BroadcastReceiver
{
    /**
     * Held weakly so the receiver does not keep the listener alive; once the listener is
     * collected, broadcasts are parsed but delivered to no one.
     */
    protected WeakReference<ContentListener> listener;
    protected P4PAudioItemContentResolver resolver = null;

    public P4PAudioContentReceiver(final ContentListener listener, final MediaCatalog catalog, final int documentId)
    {
        super();
        this.listener = new WeakReference<ContentListener>(listener);

        // Without a catalog no resolver exists, and every broadcast is ignored.
        if (catalog != null) {
            this.resolver = new P4PAudioItemContentResolver(catalog, documentId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        // Only the suffix is checked, so matching broadcasts with any prefix are accepted.
        if (action.endsWith(".p4paudio.CONTENT_RECEIVED")) {
            final Bundle extras = intent.getExtras();
            final String docContent = extras.getString("p4paudio.content", null);
            if (docContent != null && this.resolver != null) {
                final List<AudioItem> audioItems = new ArrayList<>();
                try {
                    // A malformed array throws into the empty catch, and the listener is not
                    // called.
                    final JSONArray array = new JSONArray(docContent);
                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject obj = array.optJSONObject(i);
                        // Array entries that are not JSON objects are skipped.
                        if (obj != null) {
                            final AudioItem audio = new AudioItem(obj, this.resolver);
                            audioItems.add(audio);
                        }
                    }

                    if (this.listener.get() != null) {
                        this.listener.get().onItemsLoaded(audioItems);
                    }
                }
                catch (final Throwable ex) {
                }
            }
        }
    }
}
