/*
 * Feeds the PROSPEKTE tab's filter panel: the start date is the earliest release among groups
 * passing isPrpRegion, the end date and range label come from the TmgsManager settings, and the
 * selectable groups are the app's regions.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.tmgs.FilterData;
import com.obnomex.p4p.tmgs.TmgsManager;

import java.util.Date;
import java.util.List;

final class ProspekteDateSource implements FilterData {
   final DownloadsFragment fragment;

   ProspekteDateSource(DownloadsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public Date getStartDate() {
      return DownloadsFragment.earliestIssueDate(FavTab.PROSPEKTE);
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
