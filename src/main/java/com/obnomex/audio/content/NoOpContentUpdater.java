/*
 * Content updater whose update does nothing; the context argument is accepted but not kept.
 */
package com.obnomex.audio.content;

import android.content.Context;

final public class NoOpContentUpdater extends ContentUpdater
{
    public NoOpContentUpdater(final Context context, final PlaybackProgressTracker manager)
    {
        super(manager);
    }

    @Override
    public final void update()
    {

    }
}
