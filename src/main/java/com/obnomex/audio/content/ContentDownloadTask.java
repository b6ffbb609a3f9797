/*
 * Fetches the audio item list for each given document from a server address taken from the
 * account, on a background executor. For each successful response it builds the items, sorts them,
 * stores them in the manager's map, refreshes the flat list, saves the cache and publishes the
 * list. onProgressUpdate then broadcasts that list within the app's own package. Start and end are
 * announced on the EventBus, and when the task finishes its resolver is removed from the service's
 * static list.
 */
package com.obnomex.audio.content;

import android.content.Intent;
import android.os.AsyncTask;

import com.obnomex.events.EventBus;
import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.p4p.media.MediaCatalog;
import com.obnomex.util.NetUtil;
import com.obnomex.util.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentDownloadTask extends AsyncTask<PdfDocument, List<AudioItem>, Object>
{
    final AudioContentManager manager;
    /**
     * Either the resolver the caller passed in or, when that was null, the one built for the first
     * successfully fetched document.
     */
    private P4PAudioItemContentResolver resolver = null;

    public ContentDownloadTask(final AudioContentManager manager, final P4PAudioItemContentResolver resolver) {
        super();
        this.manager = manager;
        this.resolver = resolver;
    }

    private Void downloadItems(final PdfDocument ... docs)
    {
        if (docs == null) {
            return null;
        }

        for (final PdfDocument doc : docs) {
            // Any failure for one document, including a failed parse, is swallowed and the loop
            // moves on to the next document.
            try {
                final int docId = doc.getId();

                String baseUrl = null;
                if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getAccount() != null) {
                    baseUrl = App.getInstance().getAppState().getAccount().getParameter("p4pAudio");
                }

                // A missing base address ends the whole run, not just the current document.
                if (baseUrl == null || baseUrl.length() == 0) {
                    return null;
                }

                // For document 42 and base address B the request goes to B + "download/list_v2/" +
                // app id + "/42", so any separating slash after B has to come from B itself.
                final String url = baseUrl + "download/list_v2/" + AppConfig.Intervals.getAppId() + "/" + doc.getId();

                final List<AudioItem> items = new ArrayList<>();
                final Result<String> result = NetUtil.fetchGet(url);
                if (result.isSuccessful()) {
                    // Each document gets its own resolver; the first one built is kept if none was given.
                    final MediaCatalog docCatalog = MediaCache.getInstance().loadCatalog(doc);
                    final P4PAudioItemContentResolver docResolver = new P4PAudioItemContentResolver(docCatalog, doc.getId());
                    if (this.resolver == null) {
                        this.resolver = docResolver;

                    }
                    final JSONArray array = new JSONArray(result.getBody());
                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject obj = array.optJSONObject(i);
                        final AudioItem audio = new AudioItem(obj, doc, docResolver);
                        items.add(audio);
                    }
                    // Sorting uses the document's own resolver, the same one the items were built
                    // with.
                    Collections.sort(items, new ItemOrderComparator(docResolver));

                    // saveCache runs only after both the map and the flat list are updated, so the
                    // written cache includes this document's new items.
                    this.manager.itemsByDocument.put(docId, items);
                    this.manager.replaceUpdatedItems(items);
                    this.manager.saveCache();
                    this.publishProgress(items);
                }
            }
            catch (Throwable t) {

            }
        }

        return null;
    }

    @Override
    protected final Object doInBackground(final PdfDocument ... params)
    {
        return this.downloadItems(params);
    }

    @Override
    protected final void onPostExecute(final Object o)
    {
        super.onPostExecute((Void) o);

        EventBus.postBroadcast("ContentUpdateFinished", (String) null);
        // Removal goes through equals, which compares cache keys.
        P4PMediaBrowserService.removeResolver(resolver);
    }

    @Override
    protected final void onPreExecute()
    {
        super.onPreExecute();

        // Runs on the main thread before doInBackground, so listeners hear of the start before any
        // request is made.
        EventBus.postBroadcast("ContentUpdateStarted", (String)null);
    }

    @Override
    protected final void onProgressUpdate(final List<AudioItem>[] values)
    {
        super.onProgressUpdate(values);

        if (values != null) {
            for (final List<AudioItem> item : values) {
                try {
                    final JSONArray array = new JSONArray();
                    for (AudioItem a : item) {
                        array.put(a.toBaseJson());
                    }
                    // The action carries the manager's prefix, and setPackage keeps the broadcast
                    // within this app's package.
                    final Intent msg = new Intent(this.manager.sourceId + ".p4paudio.CONTENT_RECEIVED");
                    msg.putExtra("p4paudio.content", array.toString());
                    msg.setPackage(this.manager.context.getPackageName());
                    this.manager.context.sendBroadcast(msg);
                }
                catch (final Throwable ex) {

                }
            }
        }
    }
}
