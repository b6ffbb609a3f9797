/*
 * Points the shared notification-dismissed receiver at MMMediaBrowserService and gives it an
 * action prefix, the same string that service returns as its content prefix.
 */
package com.obnomex.munchenmerkur.audio;

import com.obnomex.audio.NotificationDismissedReceiver;
import com.obnomex.audio.media.BaseMediaBrowserService;

public class MMNotificationDismissedReceiver extends NotificationDismissedReceiver {
    @Override
    protected Class<? extends BaseMediaBrowserService> getServiceClass() {
        return MMMediaBrowserService.class;
    }

    @Override
    protected String getActionPrefix() {
        return "de.wr.epaper.android";
    }
}
