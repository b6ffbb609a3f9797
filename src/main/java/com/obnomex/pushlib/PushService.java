/*
 * Firebase messaging service that turns incoming push data into a notification; subclasses supply
 * the app name, the launch activity and the suppression check. The text comes from the message
 * key, else a subclass default, else the alert field of the apps JSON. The sound key picks a
 * silent or a general channel, each created once on Android O and later. Tapping opens the launch
 * activity, or a deep link when the acction JSON has one, with every data key copied as an extra.
 * A media-url makes Glide load a bitmap first, and new tokens are passed to PushManager for
 * registration.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.push.BaseFirebaseMessagingService;
import com.obnomex.util.FLog;

import de.wr.epaper.android.R;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public abstract class PushService extends BaseFirebaseMessagingService {

    /**
     * Fixed ids mean a new notification replaces the last one of the same kind: deep-link messages
     * share one id and plain ones another.
     */
    public static int deeplinkNotificationId = 123;
    public static int plainNotificationId = 124;

    /**
     * Looked up by the message sender in onMessageReceived.
     */
    private static Hashtable<String, Class<?>> routeClasses = new Hashtable<String, Class<?>>();

    protected NotificationChannel generalChannel;
    protected NotificationChannel silentChannel;
    /**
     * Set in onCreate. Posting notifications and creating channels both need it.
     */
    protected NotificationManager notificationManager;
    public abstract String getAppName(Context context);
    public abstract Class<?> getLaunchActivityClass();

    final void showNotification(Notification notification, int id) {
        notificationManager.notify(id, notification);
    }

    /* Public static utilities */

    public static JSONObject parseAction(Map<String, String> from) {
        try {
            String apps = from.get("acction");
            return new JSONObject(apps);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Asks Firebase for the instance id asynchronously, and InstanceIdCompleteListener handles the
     * result. A failure to start the request is only logged.
     */
    public static void requestInstanceId() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new InstanceIdCompleteListener());
        } catch (Throwable t) {
            Log.e("PushService", "startServiceFailed!", t);
        }
    }

    /**
     * Without a deeplink the intent just starts the launch activity. With one it gets ACTION_VIEW
     * and that URI but still names the launch activity class as its component.
     */
    public final Intent createIntent(Context context, Map<String, String> from) {
        Intent intent = new Intent(context, getLaunchActivityClass());
        JSONObject action = parseAction(from);
        if (action != null) {
            String deeplink = action.optString("deeplink", null);
            if (deeplink != null) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(deeplink));
            }
        }
        return intent;

    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        // The log line is written only when the debug flag is off.
        if (!AppConfig.isDebug) {
            FLog.info("PushService", "PushService.onMessageReceivedwith: from=" + remoteMessage.getFrom() + "\nwith data=" + remoteMessage.getData().toString());
        }

        try {
            Class<?> s = routeClasses.get(remoteMessage.getFrom());
            if (s != null) {
                Bundle b = new Bundle();
                Iterator i = remoteMessage.getData().entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String, String> o = (Map.Entry<String, String>) i.next();
                    b.putString(o.getKey(), o.getValue());
                }
                b.putString("from", remoteMessage.getFrom());
                Intent intent = new Intent();
                intent.putExtras(b);
                intent.setAction("com.google.android.c2dm.intent.RECEIVE");
                intent.setComponent(new ComponentName(App.getInstance(), s));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        String message = (String) remoteMessage.getData().get("message");
        // Defaults to 1. A missing or non-numeric value keeps that, so only an explicit 0 makes
        // the notification silent.
        int sound = 1;
        try {
            sound = Integer.parseInt((String) remoteMessage.getData().get("sound"));
        } catch (Throwable t) {
        }

        String mediaUrl = null;
        try {
            mediaUrl = (String) remoteMessage.getData().get("media-url");
        } catch (Throwable t) {
        }

        // Empty text counts as missing. The subclass default may itself be null, which leads to
        // the apps JSON fallback.
        if (message == null || message.length() == 0) {
            message = getDefaultMessage();
        }

        // If apps is missing or invalid, message stays null and nothing is shown. A valid apps
        // object without alert gives an empty message, which is still shown.
        if (message == null) {
            String apps = (String) remoteMessage.getData().get("apps");
            try {
                JSONObject parsed = new JSONObject(apps);
                message = parsed.optString("alert");
                parsed.optInt("content-available", 0);
            } catch (Throwable t) {
            }
        }

        final JSONObject action = parseAction(remoteMessage.getData());
        // Runs before the suppression check, so the auto-download service sees the push even when
        // notifications are suppressed.
        final boolean isAutodownload = isAutoDownload(remoteMessage.getData());


        if (isNotificationSuppressed()) {
            return;
        }

        // A push consumed by auto-download shows no notification.
        if (isAutodownload) {
            return;
        }

        if (message != null) {
            try {
                String appName = getAppName(App.getInstance());
                // A title such as "App: text" is used only as ticker text; the content title is
                // the bare app name.
                String title = appName != null ? appName + ": " + message : message;

                Intent i = createIntent(App.getInstance(), remoteMessage.getData());

                for (Map.Entry<String, String> stringStringEntry : remoteMessage.getData().entrySet()) {
                    i.putExtra(stringStringEntry.getKey(), (String) stringStringEntry.getValue());
                }
                // These extras let the opened activity tell it was started from a push and what
                // was shown.
                i.putExtra("extraIsPushOriginatedIntent", true);
                i.putExtra("extraNotificationDisplayedTitle", appName);
                i.putExtra("extraNotificationDisplayedMessage", message);


                // FLAG_UPDATE_CURRENT makes a later push refresh the extras of a matching pending
                // intent that already exists.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        App.getInstance(),
                        -1,
                        i,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                // Below Android O this id is never replaced, so it stays "miscellaneous".
                String channelId = "miscellaneous";
                if (sound == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The silent channel is created on the first silent message and reused
                        // from the field afterwards. It has no sound and no vibration.
                        if (silentChannel != null) {
                            channelId = silentChannel.getId();
                        } else {
                            silentChannel = new NotificationChannel("my_channel_02", "Silent messages", NotificationManager.IMPORTANCE_DEFAULT);
                            silentChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
                            silentChannel.enableLights(true);
                            silentChannel.setSound(null, null);
                            silentChannel.setShowBadge(false);
                            silentChannel.enableVibration(false);
                            notificationManager.createNotificationChannel(silentChannel);
                            channelId = silentChannel.getId();
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The general channel is created on the first audible message, at high
                        // importance with vibration.
                        if (generalChannel != null) {
                            channelId = generalChannel.getId();
                        } else {
                            generalChannel = new NotificationChannel("my_channel_01", "General messages", NotificationManager.IMPORTANCE_HIGH);
                            generalChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
                            generalChannel.enableLights(true);
                            generalChannel.enableVibration(true);
                            notificationManager.createNotificationChannel(generalChannel);
                            channelId = generalChannel.getId();
                        }
                    }
                }

                // The id depends on whether acction parsed as JSON, not on whether it held a
                // deeplink.
                int notificationId = action == null ? PushService.plainNotificationId : PushService.deeplinkNotificationId;
                NotificationCompat.Builder builder = new NotificationCompat.Builder(App.getInstance(), channelId);
                builder.setWhen(System.currentTimeMillis());
                builder.setAutoCancel(true);
                // Silent messages also clear the builder's sound explicitly.
                if (sound == 0) {
                    builder.setDefaults(4);
                    builder.setSound((Uri) null);
                } else {
                    builder.setDefaults(7);
                }

                builder.setTicker(title);
                builder.setContentTitle((CharSequence) appName);
                builder.setContentText(message);
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                builder.setContentIntent(resultPendingIntent);
                builder.setSmallIcon(R.drawable.icon_notification);

                // With a media URL, NotificationImageTarget posts the notification later, once
                // Glide delivers the bitmap. The URL serves as the cache signature, so each
                // distinct URL is cached on its own.
                if (mediaUrl != null && mediaUrl.length() > 0) {
                    ((com.bumptech.glide.RequestBuilder) ((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide.with(App.getInstance()
                            .getApplicationContext()).asBitmap().load(mediaUrl).signature(new com.bumptech.glide.signature.ObjectKey(mediaUrl)))
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)).into(
                            new NotificationImageTarget(this, builder, notificationId)
                    );
                } else {
                    showNotification(builder.build(), notificationId);
                }


            } catch (Exception e) {
                Log.e("PushService", "Error showing push notification!", e);
            }
        }
        remoteMessage.getData();
    }

    @Override
    public final void onNewToken(String s) {
        // A new token is registered only when start2 has already created the PushManager.
        super.onNewToken(s);
        if (PushManager.getCurrent() != null) {
            PushManager.getCurrent().registerToken(s);
        }
        App.getInstance();
    }

    /**
     * Public and not final, so a subclass can change which pushes skip the notification.
     */
    public boolean isAutoDownload(Map<String, String> extras) {

        if (AutoDownloadService.processPush(extras)) {
            return true;
        } else {
            return false;
        }
    }

    public abstract boolean isNotificationSuppressed();

    /**
     * Text for pushes without a message. It is null here, so the apps fallback applies.
     */
    protected String getDefaultMessage() {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Gets the notification manager before any message arrives, since onMessageReceived uses
        // it without a null check.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
