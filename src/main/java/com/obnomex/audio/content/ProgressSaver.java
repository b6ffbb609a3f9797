/*
 * Runnable posted by PlaybackProgressTracker that writes the tracker's progress to preferences
 * when it runs.
 */
package com.obnomex.audio.content;

final class ProgressSaver implements Runnable
{
    final PlaybackProgressTracker tracker;

    ProgressSaver(final PlaybackProgressTracker tracker) {
        super();
        this.tracker = tracker;
    }

    @Override
    public final void run() {
        this.tracker.saveProgress();
    }
}
