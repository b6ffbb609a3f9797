/*
 * Keeps playback progress per media id as a fraction plus a duration, loaded lazily from shared
 * preferences as a JSON array and written back some time after changes. Subclasses supply cache
 * loading and item lookup. getPosition and getDuration read the map. setProgress updates it, posts
 * an EventBus event and schedules ProgressSaver, which calls saveProgress.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.core.util.Pair;

import com.obnomex.audio.media.MediaItem;
import com.obnomex.events.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PlaybackProgressTracker
{
    protected Context context;

    /**
     * Keyed by media id; the pair holds the progress fraction and the duration. Null until the
     * first read or write loads it.
     */
    private Map<String, Pair<Double, Long>> progressMap;

    protected PlaybackProgressTracker(Context context)
    {
        this.context = context;
    }

    private void loadProgress()
    {
        // Loads only once: the map is created before parsing, so a failed parse is not retried,
        // and the entries read before the error are kept.
        if (this.progressMap == null) {
            this.progressMap = new HashMap<>();
            final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            final String progressJson = prefs.getString("prefs_playback_progress", null);
            if (progressJson != null && progressJson.length() > 0) {
                try {
                    final JSONArray array = new JSONArray(progressJson);
                    for (int i = 0; i < array.length(); i++) {
                        final JSONObject progressObj = array.getJSONObject(i);
                        Double progress = progressObj.getDouble("progress");
                        // Entries without a duration get 0.
                        Long duration = progressObj.optLong("duration", 0);
                        String id = progressObj.getString("id");

                        this.progressMap.put(id, new Pair<Double, Long>(progress, duration));
                    }
                } catch (Throwable ex) {
                }
            }
        }
    }

    private Handler handler = null;
    private boolean scheduled = false;
    /**
     * ProgressSaver only calls saveProgress, so each delayed post ends in a write to preferences.
     */
    private final Runnable saveTask = new ProgressSaver(this);
    final synchronized void saveProgress()
    {
        if (this.progressMap != null) {
            final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            try {
                final JSONArray array = new JSONArray();
                for (final String key : this.progressMap.keySet()) {
                    final JSONObject progressObj = new JSONObject();
                    progressObj.put("id", key);
                    progressObj.put("progress", this.progressMap.get(key).first.doubleValue());
                    progressObj.put("duration", this.progressMap.get(key).second.longValue());
                    array.put(progressObj);
                }
                // apply writes the preferences asynchronously.
                prefs.edit().putString("prefs_playback_progress", array.toString()).apply();
            }
            catch (final Throwable t) {

            }
        }

        if (this.handler != null) {
            // Drops any other pending post of the save task, so queued saves do not write again
            // right after this one.
            this.handler.removeCallbacks(this.saveTask);
        }

        this.scheduled = false;
    }

    public abstract boolean loadCache();

    public final int getPosition(final MediaItem item, final long duration)
    {
        if (item == null) {
            return -1;
        }

        if (this.progressMap == null) {
            this.loadProgress();
        }

        if (this.progressMap != null && this.progressMap.get(item.getMediaId()) != null) {
            final Double progress = this.progressMap.get(item.getMediaId()).first;
            if (progress != null) {
                // The stored fraction scales the given duration: 0.25 with a duration of 200000
                // gives 50000.
                return (int) (progress.doubleValue() * (float) duration);
            }
        }

        // -1 means no progress is stored for this item.
        return -1;
    }

    public final long getDuration(final MediaItem item)
    {
        if (item == null) {
            return 0;
        }

        if (this.progressMap == null) {
            this.loadProgress();
        }

        if (this.progressMap != null && this.progressMap.get(item.getMediaId()) != null) {
            return this.progressMap.get(item.getMediaId()).second;
        }

        // An unknown item gives -1, while a null item gives 0.
        return -1;
    }

    public abstract MediaItem findItem(final String itemId);

    public final synchronized void setProgress(final MediaItem item, final float progress, final long duration)
    {
        if (item == null) {
            return;
        }

        if (this.progressMap == null) {
            this.loadProgress();
        }
        this.progressMap.put(item.getMediaId(), new Pair<Double, Long>((double)progress, duration));

        EventBus.postBroadcast("ContentPlaybackProgressChanged", item.getMediaId());

        if (!scheduled) {
            if (this.handler == null) {
                // The no-argument Handler binds to the calling thread's Looper, so the first
                // setProgress that reaches this point must run on a thread that has one.
                this.handler = new Handler();
            }

            // The save runs 10 seconds later.
            this.handler.postDelayed(this.saveTask, 10000L);
        }
    }
}
