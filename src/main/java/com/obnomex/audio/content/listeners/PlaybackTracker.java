/*
 * Tracks the one media item currently playing and turns item changes into start and stop reports
 * that subclasses implement. setCurrentItem stops the previous item when the id changes and starts
 * the new one, while stopItem ends tracking. Positions and durations arrive in milliseconds and
 * are reported in seconds, using the service's content loader when the caller has no value.
 */
package com.obnomex.audio.content.listeners;

import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.MediaItem;

public abstract class PlaybackTracker {
    protected MediaItem currentItem = null;
    protected long startedAtMillis = -1;
    protected BaseMediaBrowserService service;

    public PlaybackTracker(BaseMediaBrowserService service) {
        this.service = service;
    }

    protected static String getItemId(MediaItem currentItem) {
        return (currentItem != null) ? currentItem.getMediaId() : null;
    }

    protected static String getRessort(MediaItem currentItem) {
        return (currentItem != null && currentItem.getSection() != null) ? currentItem.getSection().toString() : "";
    }

    protected static String getTitle(MediaItem currentItem) {
        return (currentItem != null && currentItem.getTitle() != null) ? currentItem.getTitle().toString() : "";
    }

    /**
     * Asks the content loader for the item's position given its duration, both in ms, and converts
     * to whole seconds. Returns 0 when there is no item, no loader, or no positive position.
     */
    private long getPositionSeconds(MediaItem currentItem) {
        if (currentItem == null) {
            return 0;
        }
        if (service != null && service.getContentLoader() != null) {
            long duration = service.getContentLoader().getDuration(currentItem);
            long position = service.getContentLoader().getPosition(currentItem, duration);
            if (position > 0) {
                return position / 1000;
            }
        }
        return 0;
    }

    public final void setCurrentItem(MediaItem currentItem, long position, int playbackState) {
        // Ids are compared ignoring case. A changed id, or a null new item, stops the old item
        // with its loader position and playback state 0.
        if (this.currentItem != null && (currentItem == null || !this.currentItem.getMediaId().equalsIgnoreCase(currentItem.getMediaId()))) {
            reportStop(this.currentItem, getPositionSeconds(this.currentItem), 0);
        }
        // Setting the same item again does nothing, so repeated state updates do not produce
        // duplicate start reports.
        if (this.currentItem != null && currentItem != null && this.currentItem.getMediaId().equalsIgnoreCase(currentItem.getMediaId())) {
            return;
        }
        this.currentItem = currentItem;
        if (this.currentItem != null) {
            startedAtMillis = System.currentTimeMillis();
            reportStart(this.currentItem, position / 1000, playbackState);
        }
    }

    protected abstract int getVoiceType(MediaItem item);

    /**
     * A negative position means unknown and is replaced by the loader's position. A null item
     * stops the tracked one instead. For example, position 42500 reports 42 seconds.
     */
    public final void stopItem(MediaItem currentItem, long position, int playbackState) {
        long seconds = position / 1000;
        if (position < 0) {
            seconds = getPositionSeconds(currentItem);
        }
        reportStop((currentItem == null) ? this.currentItem : currentItem, seconds, playbackState);
        this.currentItem = null;
        startedAtMillis = -1;
    }

    protected abstract void reportStart(MediaItem currentItem, long positionSeconds, int playbackState);

    protected abstract void reportStop(MediaItem currentItem, long positionSeconds, int playbackState);


    /**
     * Prefers the item's own value, taken as seconds, then the loader duration in ms divided by
     * 1000, so 183000 gives 183. Returns -1 when neither is positive.
     */
    protected final long getDurationSeconds(MediaItem item) {
        if (item == null) {
            return -1;
        }
        if (item.getPlaybackPosition() > 0) {
            return item.getPlaybackPosition();
        }
        if (service != null && service.getContentLoader() != null) {
            long duration = service.getContentLoader().getDuration(item);
            if (duration > 0) {
                return duration / 1000;
            }
        }
        return -1;
    }
}
