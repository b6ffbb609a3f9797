/*
 * Handles the delete dialog's positive button: starts a RemoveDownloadsTask on the fragment's
 * selected issues, then leaves selection mode.
 */
package com.obnomex.munchenmerkur;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
   final DownloadsFragment fragment;

   DeleteConfirmListener(DownloadsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      (new RemoveDownloadsTask(fragment, fragment.selectedIssues, null)).execute(new Void[0]);
      fragment.exitSelectionMode();
   }
}
