/*
 * Handles a tap on a supplement row using the issue at the stored position. For an issue the issue
 * manager accepts, state 0 starts a download, state 3 shows the update popup or opens the reader,
 * and any other state does nothing. An issue the manager does not accept opens directly when it
 * lists products. Otherwise the first issue released the same day, found by findIssueWithSameDate,
 * is opened, and if there is none, nothing happens.
 */
package com.obnomex.munchenmerkur.adapters;

import android.view.View;

import com.obnomex.munchenmerkur.MainActivity;
import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.util.download.ZipEntry2;

final class SupplementClickListener implements View.OnClickListener {
    final SupplementAdapter adapter;
    final int position;
    final SupplementViewHolder holder;

    SupplementClickListener(SupplementAdapter adapter, int position, SupplementViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        if (App.getInstance().getIssueManager().accepts(this.adapter.items.get(this.position))) {
            ZipEntry2 download = App.getInstance().createDownload(this.adapter.items.get(this.position));
            if (download.getState() != 3) {
                if (download.getState() == 0) {
                    App.getInstance().downloadIssue(this.adapter.items.get(this.position));
                }

                return;
            }

            // A changed issue offers its update while the network is available.
            if (this.adapter.items.get(this.position) != null && App.getInstance().getArchStore().changedIssue(this.adapter.items.get(this.position)).hasChanged() && DeviceSettings.isNetworkAvailable()) {
                adapter.activity.showUpdatePopup(this.adapter.items.get(this.position), holder);
                return;
            }

            // The reader is opened through the activity that App reports as current, which need
            // not be the adapter's MainActivity.
            App.getInstance().getCurrentActivity().openPdfIssue(this.adapter.items.get(this.position), -1, false);
        } else {
            // An empty product list sends the tap to the same-date lookup instead of opening this
            // issue.
            if (this.adapter.items.get(this.position).getProducts().size() > 0) {
                ((MainActivity) App.getInstance().getCurrentActivity()).openDocument(this.adapter.items.get(this.position));
                return;
            }
            PdfDocument match = this.adapter.findIssueWithSameDate(this.adapter.items.get(this.position));
            if (match != null) {
                ((MainActivity) App.getInstance().getCurrentActivity()).openDocument(match);
            }
        }
    }
}
