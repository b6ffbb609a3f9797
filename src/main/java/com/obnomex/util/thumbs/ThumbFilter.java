package com.obnomex.util.thumbs;

/**
 * Callback notified by the {@link ThumbsManager} once the bitmap of a {@link Thumb} has been loaded.
 *
 * This interface is used only internally.
 *
 */
public interface ThumbFilter {

    /**
     * Callback for a loaded {@link Thumb}.
     *
     * @param info  The loaded thumb
     * @return      Currently not evaluated by the manager.
     */
    boolean accept( Thumb info );

}
