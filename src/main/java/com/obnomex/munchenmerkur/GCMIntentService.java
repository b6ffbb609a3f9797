/*
 * Handles incoming push messages: decides whether a push should trigger a download and, for pushes
 * whose action carries an externalId, posts its own notification. It also names the app and launch
 * activity for notifications and suppresses notifications while setAppInFront has marked the app
 * as visible. The appInFront flag is static, so whatever tracks the app's foreground state must
 * keep it current.
 */
package com.obnomex.munchenmerkur;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.obnomex.base.App;
import com.obnomex.pushlib.PushService;

import de.wr.epaper.android.R;

import java.util.Map;

import org.json.JSONObject;

public class GCMIntentService extends PushService {

    private static boolean appInFront = false;

    public static void setAppInFront(final boolean inFront) {
        appInFront = inFront;
    }

    private static int newNotificationId() {
        // Uses the time in units of 1024 ms masked to a non-negative int, so two calls within the
        // same unit give the same id and the later notification replaces the earlier one.
        return (int) ((System.currentTimeMillis() >> 10) & 0x7fffFFFF);
    }

    @Override
    public final Class<?> getLaunchActivityClass() {
        return App.getInstance().getMainActivityClass();
    }

    @Override
    public final String getAppName(final Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public final boolean isAutoDownload(final Map<String, String> data) {
        if (super.isAutoDownload(data)) {
            return true;
        }
        final JSONObject actionJson = parseAction(data);
        // Without an action object the push does not download.
        if (actionJson == null) {
            return false;
        }

        // Defaults to 1 so a missing or non-numeric sound value still plays sound; only 0 gives a
        // silent, lights-only notification.
        int sound = 1;
        try {
            sound = Integer.parseInt(data.get("sound"));
        } catch (Throwable e) {
        }

        // handling newsticker pushes: show notification and download
        final String externalId = actionJson.optString("externalId",
                null);
        MMApp.getInstance2();
        // Newsticker pushes always return true: with those pushes disabled no notification is
        // built, otherwise one is posted first.
        if (externalId != null) {
            if (!MMApp.isNewstickerPushEnabled())
                return true;
            try {
                final String message = data.get("message");
                String title = App.getInstance().getString(
                        R.string.app_name);
                NotificationManager notificationManager = (NotificationManager) App
                        .getInstance().getSystemService(
                                Context.NOTIFICATION_SERVICE);
                // The combined title and message is used only as ticker text.
                if (title != null) {
                    title = title + ": " + message;
                } else {
                    title = message;
                }
                Intent onClickIntent = createIntent(App.getInstance(), data);

                // Copying every push field lets the launched activity see the whole payload.
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    onClickIntent.putExtra(entry.getKey(), entry.getValue());
                }
                onClickIntent.putExtra("extraIsPushOriginatedIntent", true);
                onClickIntent.putExtra("extraNotificationDisplayedTitle",
                        App.getInstance().getString(R.string.app_name));
                onClickIntent.putExtra("extraNotificationDisplayedMessage",
                        message);

                // FLAG_UPDATE_CURRENT replaces the extras of a pending intent with the same
                // request code, so a newer push in the same time unit updates the older one's
                // extras.
                PendingIntent pi = PendingIntent.getActivity(
                        App.getInstance(), newNotificationId(),
                        onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(
                        App.getInstance());
                builder.setWhen(System.currentTimeMillis());
                builder.setAutoCancel(true);
                if (sound == 0) {
                    builder.setDefaults(Notification.DEFAULT_LIGHTS);
                } else {
                    builder.setDefaults(Notification.DEFAULT_VIBRATE
                            | Notification.DEFAULT_LIGHTS
                            | Notification.DEFAULT_SOUND);
                }

                builder.setTicker(title);
                builder.setContentTitle(
                        (CharSequence) App.getInstance().getString(
                                R.string.app_name));
                builder.setContentText(message);
                builder.setContentIntent(pi);
                builder.setSmallIcon(R.drawable.icon_notification);

                Notification notification = builder.build();

                notificationManager.notify(newNotificationId(),
                        notification);
            } catch (Throwable t) {
                // A failure while building or posting the notification is only logged; the push is
                // still reported for download.
                t.printStackTrace();
            }
            return true; // download silently
        }

        // Other pushes download only when new-issue pushes are disabled and the data has an apps
        // key or no message; a push with only a message and no apps key returns false.
        return !MMApp.isNewIssuePushEnabled() && (data.containsKey("apps") || !data.containsKey("message"));
    }

    /**
     * Notifications are suppressed while the app is in front.
     */
    @Override
    public final boolean isNotificationSuppressed() {
        return appInFront;
    }

    @Override
    protected final String getDefaultMessage() {
        return getString(R.string.push_default_msg_new_issue_available);
    }
}
