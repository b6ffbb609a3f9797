/*
 * Describes one auto-download action under the name newIssues. getAction makes a fresh copy
 * stamped with the current time and the current preference. getItems picks the newest document of
 * every product group in the app state. The notification methods build the texts shown for start,
 * progress, completion and error. Every notification opens the main activity and comes from one
 * shared builder routine.
 */
package com.obnomex.munchenmerkur;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.autodownload.ActionInfo;
import com.obnomex.p4p.autodownload.AutoDownloadAction;

import de.wr.epaper.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's auto-download: a push starts the download of the newest issue of each publication
 * (ActionRunner skips those the reader has no access to). A push is taken by it only while the
 * reader has auto-download on (prefAutoDownloadEnabled).
 */
final class NewIssuesDownload extends AutoDownloadAction implements ActionInfo {

    NewIssuesDownload(long timestamp, boolean enabled) {
        super("newIssues", timestamp, enabled);
    }

    @Override
    public final AutoDownloadAction getAction() {
        // The preference counts as off until the reader has set it.
        return new NewIssuesDownload(App.getCurrentTimeMillis(), App.getAppPreferences().getBoolean("prefAutoDownloadEnabled", false));
    }

    /** The newest issue of each publication, in the state loaded after the push. */
    @Override
    public final PdfDocument[] getItems() {
        List<PdfDocument> newest = new ArrayList<>();
        // Groups without a latest document are skipped; if no group has one, an empty array is
        // returned.
        for (ProductGroup group : App.getInstance().getAppState().getBundle().getGroups()) {
            if (group.getLatestDocument() != null) {
                newest.add(group.getLatestDocument());
            }
        }
        return newest.toArray(new PdfDocument[0]);
    }

    @Override
    public final NotificationCompat.Builder getNotification() {
        return notification(R.string.autodownload_running);
    }

    @Override
    public final NotificationCompat.Builder getStartNotification() {
        return notification(R.string.autodownload_running);
    }

    @Override
    public final NotificationCompat.Builder getCompleteNotification() {
        return notification(R.string.autodownload_done);
    }

    @Override
    public final NotificationCompat.Builder getErrorNotification() {
        // The error notification always uses the no-network text.
        return notification(R.string.autodownload_no_network);
    }

    /** The importance of the service's notification channel: progress without sound. */
    @Override
    public final int getChannelImportance() {
        return NotificationManager.IMPORTANCE_LOW;
    }

    private static NotificationCompat.Builder notification(int text) {
        App app = App.getInstance();
        Intent open = new Intent(app, app.getMainActivityClass());
        // The same request code and intent give every notification the same PendingIntent; recent
        // Android versions require FLAG_IMMUTABLE (or its mutable counterpart) for it.
        return new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(app.getString(R.string.app_name))
                .setContentText(app.getString(text))
                .setContentIntent(PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE));
    }
}
