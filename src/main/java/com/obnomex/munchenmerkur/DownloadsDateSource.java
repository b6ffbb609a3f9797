/*
 * Gives the filter panel created in onCreateView its bounds until a tab switch replaces that
 * panel. The start date is the earliest release among isRegularRegion groups, and the end date,
 * range label and groups come from the same sources the tab-specific date sources use.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.base.App;
import com.obnomex.p4p.account.ChangedPdfDocument;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.tmgs.FilterData;
import com.obnomex.p4p.tmgs.TmgsManager;

import java.util.Date;
import java.util.List;

final class DownloadsDateSource implements FilterData {
   final DownloadsFragment fragment;

   DownloadsDateSource(DownloadsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public Date getStartDate() {
      // Starts at now, so with no older issue the current time is returned; only strictly earlier
      // dates replace it.
      Date date = new Date();

      for(ProductGroup grp : App.getInstance().getAppState().getBundle().getGroups()) {
         if (grp != null && MMApp.getInstance2().isRegularRegion(grp)) {
            List<ChangedPdfDocument> channelIssues = App.getInstance().getArchStore().entriesForGroup(grp, grp.getDocuments(), true, null);

            for(PdfDocument issue : channelIssues) {
               if (issue.getReleaseDateFull().before(date)) {
                  date = issue.getReleaseDateFull();
               }
            }
         }
      }

      return date;
   }

   @Override
   public Date getEndDate() {
      return TmgsManager.getInstance().getSettings().getLatestDate();
   }

   @Override
   public List<ProductGroup> getIssueGroups() {
      return MMApp.getInstance2().getRegions();
   }

   @Override
   public String getRangeLimit() {
      return TmgsManager.getInstance().getSettings().getDateRangeLabel();
   }
}
