/*
 * Keeps audio items grouped by document id plus a separate flat list of media items, and persists
 * both through the ContentCache built in the constructor. Download tasks fill the per-document map
 * and call replaceUpdatedItems to refresh matching entries in the flat list. findItem looks an id
 * up in the map first and in the flat list second. Playback progress handling comes from the
 * PlaybackProgressTracker base class.
 */
package com.obnomex.audio.content;

import android.content.Context;

import com.obnomex.audio.media.MediaItem;
import com.obnomex.events.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final public class AudioContentManager extends PlaybackProgressTracker
{
    /**
     * Prefix of the broadcast actions that ContentDownloadTask sends, for example this value
     * followed by ".p4paudio.CONTENT_RECEIVED".
     */
    String sourceId;
    Map<Integer, List<AudioItem>> itemsByDocument;

    /**
     * Null until ContentCache.readCache finds the second cache block; every use in this class
     * checks for null first.
     */
    List<MediaItem> items;

    private ContentCache cache;

    public AudioContentManager(final Context context, final String sourceId, final String cacheKey, final byte[] cacheId)
    {
        super(context);
        this.sourceId = sourceId;
        this.itemsByDocument = new HashMap<>();
        this.cache = new ContentCache(this, cacheKey, cacheId);
    }

    // Replaces stored items by their counterparts from the updated list when the ids differ.
    void replaceUpdatedItems(final List<AudioItem> updatedItems)
    {
        if (this.items != null) {
            boolean dataUpdated = false;

            for (int i = 0; i < this.items.size(); i++) {
                final MediaItem item = this.items.get(i);

                // Matching relies on the equals of the stored item, so an entry is refreshed only
                // when indexOf finds an equal item in the updated list.
                final int iIndex = updatedItems.indexOf(item);
                if (iIndex != -1) {
                    final AudioItem tmpItem = updatedItems.get(iIndex);

                    // Matched entries that are not AudioItem are always replaced; AudioItem
                    // entries are replaced only on a case-insensitive media id mismatch.
                    if (item instanceof AudioItem ? !((AudioItem) item).getMediaId().equalsIgnoreCase(tmpItem.getMediaId()) : true) {
                        this.items.set(i, tmpItem);
                        dataUpdated = true;
                    }
                }
            }

            if (dataUpdated) {
                EventBus.postBroadcast("ev_downloads_changed", (String) null);
            }
        }
    }

    public final List<AudioItem> getItemsForDocument(final int documentId) {
        // Returns the stored list itself, or null when nothing is stored for that document.
        return this.itemsByDocument.get((Integer)documentId);
    }

    @Override
    public final boolean loadCache()
    {
        return this.cache.readCache();
    }

    public final boolean saveCache()
    {
        return this.cache.writeCache();
    }

    @Override
    public final MediaItem findItem(final String itemId)
    {
        if (itemId == null || itemId.length() == 0) {
            return null;
        }

        // HashMap iteration order decides which document wins when the same id matches items in
        // several documents.
        for (final Integer docId : this.itemsByDocument.keySet()) {
            for (final AudioItem item : this.itemsByDocument.get(docId)) {
                if (item.matchesId(itemId)) {
                    return item;
                }
            }
        }

        if (this.items != null) {
            for (final MediaItem item : this.items) {
                if (itemId.equalsIgnoreCase(item.getMediaId())) {
                    return item;
                } else if (item instanceof AudioItem && ((AudioItem) item).matchesId(itemId)) {
                    return item;
                }
            }
        }

        return null;
    }
}
