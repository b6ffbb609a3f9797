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

import androidx.core.app.q;
import androidx.core.app.s;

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

/**
 * Receives pushes and shows them as notifications; subclasses supply the app name, launch activity
 * and suppression rule.
 */
public abstract class PushService extends BaseFirebaseMessagingService {

    public static int deeplinkNotificationId = 123;
    public static int plainNotificationId = 124;

    private static Hashtable<String, Class<?>> routeClasses = new Hashtable<String, Class<?>>();

    protected NotificationChannel generalChannel;
    protected NotificationChannel silentChannel;
    protected NotificationManager notificationManager;
    public abstract String getAppName(Context context);
    public abstract Class<?> getLaunchActivityClass();

    private void showNotification(Notification notification, int id) {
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

    public static void requestInstanceId() {
        try {
            FirebaseInstanceId.a().d().a(new InstanceIdCompleteListener());
        } catch (Throwable t) {
            Log.e("PushService", "startServiceFailed!", t);
        }
    }

    /**
     * Without a "deeplink" in the action, the intent simply opens the launch activity.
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
    public final void a(RemoteMessage remoteMessage) {
        if (!AppConfig.isDebug) {
            FLog.info("PushService", "PushService.onMessageReceivedwith: from=" + remoteMessage.a() + "\nwith data=" + remoteMessage.b().toString());
        }

        try {
            // Senders mapped in routeClasses get the payload copied into a receive-style intent;
            // this runs before and apart from the notification logic.
            Class<?> s = routeClasses.get(remoteMessage.a());
            if (s != null) {
                Bundle b = new Bundle();
                Iterator i = remoteMessage.b().entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String, String> o = (Map.Entry<String, String>) i.next();
                    b.putString(o.getKey(), o.getValue());
                }
                b.putString("from", remoteMessage.a());
                Intent intent = new Intent();
                intent.putExtras(b);
                intent.setAction("com.google.android.c2dm.intent.RECEIVE");
                intent.setComponent(new ComponentName(App.getInstance(), s));
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        String message = (String) remoteMessage.b().get("message");
        // A missing or unparsable "sound" value keeps the default 1, which means audible; only 0
        // means silent.
        int sound = 1;
        try {
            sound = Integer.parseInt((String) remoteMessage.b().get("sound"));
        } catch (Throwable t) {
        }

        String mediaUrl = null;
        try {
            mediaUrl = (String) remoteMessage.b().get("media-url");
        } catch (Throwable t) {
        }

        // An empty message falls back to the subclass default, and only after that to the "alert"
        // field of "apps".
        if (message == null || message.length() == 0) {
            message = getDefaultMessage();
        }

        if (message == null) {
            String apps = (String) remoteMessage.b().get("apps");
            try {
                JSONObject parsed = new JSONObject(apps);
                message = parsed.optString("alert");
                parsed.optInt("content-available", 0);
            } catch (Throwable t) {
            }
        }

        final JSONObject action = parseAction(remoteMessage.b());
        final boolean isAutodownload = isAutoDownload(remoteMessage.b());


        // Suppression and auto-download both return only after the action and auto-download checks
        // have run, so processPush still sees every push.
        if (isNotificationSuppressed()) {
            return;
        }

        if (isAutodownload) {
            return;
        }

        if (message != null) {
            try {
                String appName = getAppName(App.getInstance());
                String title = appName != null ? appName + ": " + message : message;

                Intent i = createIntent(App.getInstance(), remoteMessage.b());

                for (Map.Entry<String, String> stringStringEntry : remoteMessage.b().entrySet()) {
                    i.putExtra(stringStringEntry.getKey(), (String) stringStringEntry.getValue());
                }
                i.putExtra("extraIsPushOriginatedIntent", true);
                i.putExtra("extraNotificationDisplayedTitle", appName);
                i.putExtra("extraNotificationDisplayedMessage", message);


                // FLAG_UPDATE_CURRENT with a fixed request code replaces the extras of an earlier
                // pending intent.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        App.getInstance(),
                        -1,
                        i,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                // Below API 26 channels don't exist, and the channel id is ignored.
                String channelId = "miscellaneous";
                if (sound == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (silentChannel != null) {
                            channelId = silentChannel.getId();
                        } else {
                            // Each channel is created once per service instance and then reused;
                            // silent pushes use a channel with no sound and no vibration.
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

                // Only two ids exist, so a new push replaces the shown one of the same kind.
                int notificationId = action == null ? PushService.plainNotificationId : PushService.deeplinkNotificationId;
                s builder = new s(App.getInstance(), channelId);
                builder.a(System.currentTimeMillis());
                builder.e(true);
                if (sound == 0) {
                    builder.b(4);
                    builder.a((Uri) null);
                } else {
                    builder.b(7);
                }

                builder.d(title);
                builder.a((CharSequence) appName);
                builder.b(message);
                builder.a(new q().a(message));
                builder.a(resultPendingIntent);
                builder.a(R.drawable.icon_notification);

                // With a media URL the image is loaded first, and the notification is shown from
                // the image target.
                if (mediaUrl != null && mediaUrl.length() > 0) {
                    ((com.bumptech.glide.q) ((com.bumptech.glide.q) com.bumptech.glide.b_2.b(App.getInstance()
                            .getApplicationContext()).d().a(mediaUrl).a(new com.bumptech.glide.g.b_2(mediaUrl)))
                            .a(com.bumptech.glide.load.b.y.d)).a(
                            new NotificationImageTarget(this, builder, notificationId)
                    );
                } else {
                    showNotification(builder.b(), notificationId);
                }


            } catch (Exception e) {
                Log.e("PushService", "Error showing push notification!", e);
            }
        }
        remoteMessage.b();
    }

    @Override
    public final void a(String s) {
        // Passes the new token to PushManager, which registers it on a background thread.
        super.a(s);
        if (PushManager.getCurrent() != null) {
            PushManager.getCurrent().registerToken(s);
        }
        App.getInstance();
    }

    /**
     * Returns true when AutoDownloadService handles the push, in which case no notification is
     * shown.
     */
    public boolean isAutoDownload(Map<String, String> extras) {

        if (AutoDownloadService.processPush(extras)) {
            return true;
        } else {
            return false;
        }
    }

    public abstract boolean isNotificationSuppressed();

    protected String getDefaultMessage() {
        return null;
    }


    /**
     * notificationManager is null until onCreate runs, and the channel code uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
