/*
 * Starts share and email intents. shareBitmap hands the bitmap to ImageShareTask, which writes it
 * to a file in the background and then calls shareUri with the resulting Uri. sendEmail and
 * shareUri build chooser intents directly and start them from the caller's context.
 */
package com.obnomex.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.obnomex.R;

import java.util.List;

public class ImageShareHelper {
    public static final String TAG = ImageShareHelper.class.getSimpleName();

    public static void shareBitmap(Activity activity, Bitmap bitmap, String mimeType, int strId) {
        // The title is resolved here on the caller's thread; the task ignores the single null
        // parameter it is given.
        new ImageShareTask(activity, bitmap, mimeType, activity.getString(strId)).execute(new Void[]{null});
    }

    public static void sendEmail(Context context, String subject, String text, String filepath) {
        Intent intent = new Intent("android.intent.action.SEND", Uri.parse("mailto:"));
        intent.setType("text/plain");
        // The subject is optional and only added when given.
        if (subject != null) {
            intent.putExtra("android.intent.extra.SUBJECT", subject);
        }
        // The body is parsed as HTML, so markup in text arrives as styled text.
        intent.putExtra("android.intent.extra.TEXT", Html.fromHtml(text));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email_chooser_title)));
    }

    /**
     * Returns true once the chooser has been started and false if anything throws, which is
     * logged; true does not mean a target was picked.
     */
    public static boolean shareUri(Activity activity, Uri uri, String mimeType, String title) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            Intent intent = new Intent("android.intent.action.SEND");
            Intent viewIntent = new Intent("android.intent.action.SENDTO");
            intent.setType(mimeType);
            intent.putExtra("android.intent.extra.STREAM", uri);
            viewIntent.setType(mimeType);
            viewIntent.putExtra("android.intent.extra.STREAM", uri);
            Intent finalIntent = Intent.createChooser(intent, title);
            // Each activity answering SENDTO for this type gets an explicit ATTACH_DATA intent
            // carrying the same stream, and these are offered in the chooser as initial intents
            // ahead of the regular SEND targets.
            List<ResolveInfo> resInfos = packageManager.queryIntentActivities(viewIntent, 0);
            Intent[] intents = new Intent[resInfos.size()];
            for (int i = 0; i < resInfos.size(); i++) {
                ResolveInfo resolveInfo = resInfos.get(i);
                String packageName = resolveInfo.activityInfo.packageName;
                Intent i2 = new Intent();
                i2.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                i2.setAction("android.intent.action.ATTACH_DATA");
                i2.setType(mimeType);
                i2.putExtra("android.intent.extra.STREAM", uri);
                // Each entry is a copy of the intent built in this pass of the loop.
                intents[i] = new Intent(i2);
            }
            finalIntent.putExtra("android.intent.extra.INITIAL_INTENTS", intents);
            activity.startActivity(finalIntent);
            return true;
        } catch (Throwable th) {
            Log.e(TAG, "FAILED shareImage( " + mimeType + ": " + uri + " )", th);
            return false;
        }
    }
}
