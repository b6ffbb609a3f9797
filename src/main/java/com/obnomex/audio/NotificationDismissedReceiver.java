/*
 * Broadcast receiver that, on any broadcast it gets, starts the subclass's media browser service
 * with a close-player action. Subclasses supply the service class and the action prefix.
 */
package com.obnomex.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnomex.audio.media.BaseMediaBrowserService;

public abstract class NotificationDismissedReceiver extends BroadcastReceiver {

    protected abstract String getActionPrefix();
    protected abstract Class<? extends BaseMediaBrowserService> getServiceClass();

    @Override
    public void onReceive(Context context, Intent intent) {
        // ask the service to close the player
        try {
            Intent i = new Intent(context, getServiceClass());
            // With prefix p the action becomes p.mediabrowser.action.CLOSE_PLAYER.
            i.setAction(getActionPrefix() + ".mediabrowser.action.CLOSE_PLAYER");
            // Any throwable from building or starting the intent is caught and dropped, so
            // onReceive never throws.
            context.startService(i);
        } catch (Throwable t) {
        }
    }
}
