package com.obnomex.pdf;

import java.io.File;

/**
 * Told when a thumbnail file has been written; null means the render failed.
 */
public interface ThumbnailListener {
public abstract void onThumbnailSaved(final File file);
}
