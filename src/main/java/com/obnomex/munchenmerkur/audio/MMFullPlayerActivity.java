/*
 * Supplies the base full-screen player with MMMediaBrowserService as the media service class it
 * works with.
 */
package com.obnomex.munchenmerkur.audio;

import com.obnomex.audio.gui.FullPlayerActivity;
import com.obnomex.audio.media.BaseMediaBrowserService;

public class MMFullPlayerActivity extends FullPlayerActivity {
    @Override
    protected Class<? extends BaseMediaBrowserService> getMediaServiceClass() {
        return MMMediaBrowserService.class;
    }
}
