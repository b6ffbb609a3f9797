/*
 * Checks whether an activity class is declared for this app by asking the package manager for that
 * component's activity info.
 */
package com.obnomex.util;

import android.content.ComponentName;
import android.content.Context;

public final class ActivityChecker {
    public static boolean isActivityRegistered(Context activityContext, Class<?> activity) {
        Context context = activityContext.getApplicationContext();
        try {
            // The component pairs the application's package with the given class.
            context.getPackageManager().getActivityInfo(new ComponentName(context, activity), 128);
            return true;
        } catch (Throwable th) {
            return false;
        }
    }
}
