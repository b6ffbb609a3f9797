/*
 * Decides whether to warn about mobile data use, keeping an on/off switch and the time the warning
 * was last shown in the "prefs" shared preferences. shouldShowHint only reads state; callers must
 * call recordHintShown when they show the warning to start the one-day pause.
 */
package com.obnomex.audio.content.storage;

import android.content.Context;
import android.net.ConnectivityManager;

public final class MobileDataHint {
    protected Context context;

    public MobileDataHint(Context context) {
        this.context = context;
    }

    public final void setHintEnabled(boolean enabled) {
        this.context.getSharedPreferences("prefs", 0).edit().putBoolean("prefs_mobile_data_usage_hint_enabled", enabled).apply();
    }

    public final boolean shouldShowHint() {
        // The hint is enabled by default, and the last time defaults to 0, so the first check
        // passes the pause. 86400000 ms is 24 hours, so a hint recorded 23 hours ago gives false
        // whatever the network.
        if (this.context.getSharedPreferences("prefs", 0).getBoolean("prefs_mobile_data_usage_hint_enabled", true)) {
            final long lastHintTime = this.context.getSharedPreferences("prefs", 0).getLong("prefs_mobile_data_usage_hint_last_visible_date", 0);
            final boolean showOnlyOncePerDay = System.currentTimeMillis() - lastHintTime < 86400000;
            boolean onMobile = false;
            if (!showOnlyOncePerDay) {
                final ConnectivityManager connectivityManager =
                        (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // True only when the active network is of mobile type; a missing connectivity
                // service or no active network gives false.
                final boolean connectionAvailable = (
                        connectivityManager != null &&
                                connectivityManager.getActiveNetworkInfo() != null &&
                                connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE
                );
                onMobile = connectionAvailable;
            }
            return onMobile;
        } else {
            return false;
        }
    }

    public final void recordHintShown() {
        this.context.getSharedPreferences("prefs", 0).edit().putLong("prefs_mobile_data_usage_hint_last_visible_date", System.currentTimeMillis()).apply();
    }
}
