/*
 * Feeds the MEINE_AUSGABEN tab's filter panel: the start date is the earliest regular-region
 * release, the end date and range label come from the TmgsManager settings, and the groups match
 * the list onCreateView uses to build that tab's first filter.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.tmgs.FilterData;
import com.obnomex.p4p.tmgs.TmgsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

final class MeineAusgabenDateSource implements FilterData {
   final DownloadsFragment fragment;

   MeineAusgabenDateSource(DownloadsFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public Date getStartDate() {
      return DownloadsFragment.earliestIssueDate(FavTab.MEINE_AUSGABEN);
   }

   @Override
   public Date getEndDate() {
      return TmgsManager.getInstance().getSettings().getLatestDate();
   }

   @Override
   public List<ProductGroup> getIssueGroups() {
      List<ProductGroup> ret = new ArrayList();
      ret.addAll(MMApp.getInstance2().getRegions());
      List<ProductGroup> standAloneRegions = MMApp.getInstance2().getStandaloneRegions();
      // Standalone regions are appended after the regions, and the name sort runs only when some
      // were appended and shouldSortRegions holds; otherwise the regions keep their own order in a
      // fresh list on each call.
      if (MMApp.getInstance2().getStandaloneRegions().size() > 0) {
         ret.addAll(MMApp.getInstance2().getStandaloneRegions());
         if (MMApp.getInstance2().shouldSortRegions()) {
            Collections.sort(ret, ProductGroup.nameComparator);
         }
      }

      return ret;
   }

   @Override
   public String getRangeLimit() {
      return TmgsManager.getInstance().getSettings().getDateRangeLabel();
   }
}
