/*
 * Base for objects that refresh content for a playback progress tracker whenever update is called.
 */
package com.obnomex.audio.content;

abstract public class ContentUpdater
{
    protected PlaybackProgressTracker manager;

    protected ContentUpdater(final PlaybackProgressTracker manager) {
        super();
        this.manager = manager;
    }

    public abstract void update();
}
