/*
 * Handles a tap on a home issue row and reads the issue again from the adapter's list at the
 * stored position on every branch. For issues the issue manager accepts, the download state
 * decides whether the tap starts a download, stops a loader, shows the update popup or opens the
 * PDF reader. Any other issue is passed to MainActivity.openDocument.
 */
package com.obnomex.munchenmerkur.adapters;

import android.view.View;

import com.obnomex.munchenmerkur.MainActivity;
import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.util.download.ZipEntry2;

final class HomeIssueClickListener implements View.OnClickListener {
    final HomeIssueAdapter adapter;
    final int position;
    final HomeIssueViewHolder holder;

    HomeIssueClickListener(HomeIssueAdapter adapter, int position, HomeIssueViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // The position captured at bind time indexes adapter.items directly, so the list must
        // still hold that row when the tap arrives.
        if (App.getInstance().getIssueManager().accepts(this.adapter.items.get(this.position))) {
            ZipEntry2 download = App.getInstance().createDownload(this.adapter.items.get(this.position));
            // State 3 is the only state that opens the issue; state 0 starts a download, and a
            // running or queued one (1, 2) is cancelled.
            if (download.getState() != 3) {
                if (download.getState() == 0) {
                    App.getInstance().downloadIssue(this.adapter.items.get(this.position));
                } else if (download.getLoader() != null) {
                    download.getLoader().stop();
                }

                return;
            }

            // A changed issue offers its update while the network is available; otherwise the PDF
            // is opened.
            if (this.adapter.items.get(this.position) != null && App.getInstance().getArchStore().changedIssue(this.adapter.items.get(this.position)).hasChanged() && DeviceSettings.isNetworkAvailable()) {
                adapter.activity.showUpdatePopup(this.adapter.items.get(this.position), holder);
                return;
            }

            // The reader is opened through the activity that App reports as current, not through
            // the adapter's own activity reference.
            App.getInstance().getCurrentActivity().openPdfIssue(this.adapter.items.get(this.position), -1, false);
        } else {
            ((MainActivity) App.getInstance().getCurrentActivity()).openDocument(this.adapter.items.get(this.position));
        }

    }
}
