/*
 * Media browser service that wires the audio content classes into its base service: an
 * AudioContentManager as content loader, a no-op content updater and a TTS playback tracker.
 * onStartCommand handles two intent actions, matched by suffix. One starts a ContentDownloadTask
 * for a document; the other answers with the items already stored for a document as a content
 * broadcast. A static list of resolvers is searched by cache key when a download is requested, and
 * download tasks remove their resolver from it when they finish.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import com.obnomex.audio.content.listeners.PlaybackTracker;
import com.obnomex.audio.content.listeners.TtsPlaybackTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.MediaItem;
import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.PdfDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class P4PMediaBrowserService extends BaseMediaBrowserService
{
    /**
     * Shared by all instances; entries are found by cache key and taken out through
     * removeResolver.
     */
    private static List<P4PAudioItemContentResolver> resolvers = new ArrayList<>();

    public static void removeResolver(P4PAudioItemContentResolver res) {
        P4PMediaBrowserService.resolvers.remove(res);
    }

    /**
     * Prefix of the broadcast actions; it is also handed to AudioContentManager as its source id.
     */
    protected abstract String getContentPrefix();

    @Override
    public final PlaybackTracker createListener(BaseMediaBrowserService service)
    {
        return new TtsPlaybackTracker(service);
    }

    @Override
    public final PlaybackProgressTracker createContentLoader(final Context context)
    {
        final String devId = DeviceSettings.getCurrentAndroidId();
        // Both the cache file name and the cache id depend on the device: the name comes from a
        // device-bound hash, and the id from a string joined with the Android id.
        final String cacheKey = DeviceSettings.hashWithDeviceId("p4p_audio", "content_manager");
        final File targetFile = new File(context.getApplicationContext().getExternalFilesDir(null), cacheKey);
        return new AudioContentManager(context, this.getContentPrefix(), targetFile.getAbsolutePath(), AppConfig.instance.encryptJ("p4p_audio" + devId));
    }

    @Override
    public final ContentUpdater createContentSource(final Context context)
    {
        return new NoOpContentUpdater(context, this.getContentLoader());
    }

    @Override
    public final void onPlaybackEvent(final MediaMetadataCompat.Builder metadataBuilder, final MediaItem item) {
        super.onPlaybackEvent(metadataBuilder, item);

        if (item instanceof AudioItem) {
            // Only AudioItem entries get this extra key.
            metadataBuilder.putString("android.media.metadata.ARTICLE_ID", ((AudioItem)item).getMediaId());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && intent.getAction() != null && intent.getAction().endsWith(".p4pmediabrowser.action.UPDATE_DOCUMENT")) {
            final Bundle params = intent.getExtras();
            // The resolver id is matched against each stored cache key ignoring case, so "PDF_42"
            // finds "pdf_42"; with no match the task gets null and builds its own resolver.
            final String contentId = params.getString("contentResolverId");
            P4PAudioItemContentResolver contentResolver = null;
            if (contentId != null) {
                for (final P4PAudioItemContentResolver tmp : P4PMediaBrowserService.resolvers) {
                    if (tmp.getCacheKey().equalsIgnoreCase(contentId)) {
                        contentResolver = tmp;
                        break;
                    }
                }
            }

            // A missing documentId yields -1, and nothing is started.
            final int docId = intent.getExtras().getInt("documentId", -1);
            if (docId >= 0) {
                final AudioContentManager manager = (AudioContentManager) this.getContentLoader();
                PdfDocument doc = null;
                // The document is looked up in the current bundle and, if not found there, in the
                // archive store; an unknown id starts no task.
                if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getBundle() != null) {
                    doc = App.getInstance().getAppState().getBundle().getDocumentById(docId);
                }

                if (doc == null && App.getInstance().getArchStore() != null) {
                    doc = App.getInstance().getArchStore().getIssue(docId);
                }

                if (doc != null) {
                    // Runs on the app's background executor, so the download does not block
                    // onStartCommand.
                    new ContentDownloadTask(manager, contentResolver).executeOnExecutor(App.getBackgroundExecutor(), doc);
                }
            }
        }
        else if (intent != null && intent.getAction() != null && intent.getAction().endsWith(".p4pmediabrowser.action.GET_ITEMS")) {
            final int docId = intent.getExtras().getInt("documentId", -1);
            if (docId >= 0) {
                final AudioContentManager manager = (AudioContentManager) this.getContentLoader();
                // Answers only from what is stored in memory; a document with no stored list sends
                // no broadcast.
                final List<AudioItem> items = manager.getItemsForDocument(docId);

                if (items != null) {
                    try {
                        final JSONArray array = new JSONArray();
                        for (AudioItem a : items) {
                            array.put(a.toBaseJson());
                        }
                        // Same action and extra as ContentDownloadTask uses, so one
                        // P4PAudioContentReceiver handles both.
                        final Intent msg = new Intent(this.getContentPrefix() + ".p4paudio.CONTENT_RECEIVED");
                        msg.putExtra("p4paudio.content", array.toString());
                        msg.setPackage(this.getPackageName());
                        this.sendBroadcast(msg);
                    }
                    catch (final Throwable ex) {

                    }
                }
            }
        }

        // Both handled actions, and any other action, still reach the base service.
        return super.onStartCommand(intent, flags, startId);
    }
}
