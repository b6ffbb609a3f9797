/*
 * Binds the shared media browser service to this app by returning its content prefix, its
 * notification-dismissed receiver class and its full player activity class.
 */
package com.obnomex.munchenmerkur.audio;

import android.app.Activity;
import android.content.BroadcastReceiver;

import com.obnomex.audio.content.P4PMediaBrowserService;

public class MMMediaBrowserService extends P4PMediaBrowserService {
    /**
     * MMNotificationDismissedReceiver returns this same string as its action prefix.
     */
    @Override
    protected String getContentPrefix() {
        return "de.wr.epaper.android";
    }

    @Override
    public Class<? extends BroadcastReceiver> getReceiverClass() {
        return MMNotificationDismissedReceiver.class;
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return MMFullPlayerActivity.class;
    }
}
