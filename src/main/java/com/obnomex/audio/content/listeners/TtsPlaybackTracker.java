/*
 * Reports text-to-speech playback to Analytics as "start_tts" and "stop_tts" events. Each event
 * sends the item id, document id, voice type, title, ressort, a fixed 0, duration and position in
 * seconds, and the playback state. Document id and voice type come from the item's tag when it is
 * a PdfDocument and are -1 otherwise; nothing is sent while Analytics has no instance.
 */
package com.obnomex.audio.content.listeners;

import com.obnomex.analytics.Analytics;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.MediaItem;
import com.obnomex.p4p.account.PdfDocument;

public final class TtsPlaybackTracker extends PlaybackTracker {

    public TtsPlaybackTracker(BaseMediaBrowserService service) {
        super(service);
    }

    /**
     * Returns -1 for a null item or a tag that is not a PdfDocument, including the null tag of
     * items built without a document.
     */
    private static int getDocumentId(MediaItem currentItem) {
        if (currentItem != null) {
            Object tag = currentItem.getTag();
            if (tag instanceof PdfDocument) {
                return ((PdfDocument) tag).getId();
            }
        }
        return -1;
    }

    @Override
    protected final void reportStart(MediaItem currentItem, long positionSeconds, int playbackState) {
        if (Analytics.getInstance() != null) {
            Analytics.getInstance().trackEventWithParams(
                    "start_tts",
                    getItemId(currentItem),
                    getDocumentId(currentItem),
                    getVoiceType(currentItem),
                    getTitle(currentItem),
                    getRessort(currentItem),
                    0,
                    getDurationSeconds(currentItem),
                    positionSeconds,
                    playbackState
            );
        }
    }

    @Override
    protected final void reportStop(MediaItem currentItem, long positionSeconds, int playbackState) {
        if (Analytics.getInstance() != null) {
            Analytics.getInstance().trackEventWithParams(
                    "stop_tts",
                    getItemId(currentItem),
                    getDocumentId(currentItem),
                    getVoiceType(currentItem),
                    getTitle(currentItem),
                    getRessort(currentItem),
                    0,
                    getDurationSeconds(currentItem),
                    positionSeconds,
                    playbackState
            );
        }
    }

    @Override
    protected final int getVoiceType(MediaItem item) {
        if (item != null) {
            Object tag = item.getTag();
            if (tag instanceof PdfDocument) {
                PdfDocument document = (PdfDocument) tag;
                if (document.isPdf()) {
                    return 0;
                }
                if (document.isHtml()) {
                    return 1;
                }
            }
        }
        return -1;
    }
}
