/*
 * Shows archived issues as a grid with three tabs, MEINE_AUSGABEN, BEILAGEN and PROSPEKTE, plus a
 * bookmarks tab that hands over to the activity. Each tab keeps its filter in a static field; a
 * show* method builds a filter panel over rootView with that tab's date source and filter, then
 * reloadIssues collects matching issues from the archive store and passes them to the adapter,
 * which narrows them by issue scope and mirrors them into allIssues. Filter changes and bus events
 * rerun this path. Delete mode collects marked issues in selectedIssues until
 * DeleteConfirmListener removes them. onCreateView must run first.
 */
package com.obnomex.munchenmerkur;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;
import com.obnomex.base.AppState;
import com.obnomex.p4p.account.IssueStore;
import com.obnomex.p4p.account.ChangedPdfDocument;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.tmgs.FilterHost;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFilterBuilder;
import com.obnomex.p4p.tmgs.TMGSFilterPanel;

import de.wr.epaper.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class DownloadsFragment extends BaseFragment implements View.OnClickListener, EventListener, FilterHost {
   /**
    * Static, so each tab's filter outlives this fragment instance; onCreateView builds one only
    * while its slot is still null, and onFilterChanged replaces it.
    */
   private static TMGSFilter filterMeineAusgaben;
   private static TMGSFilter filterBeilagen;
   private static TMGSFilter filterProspekte;
   protected FavTab currentTab;
   /**
    * Issues marked for deletion; they are read through isIssueSelected only while selectionMode is
    * true.
    */
   protected HashSet<PdfDocument> selectedIssues;
   protected boolean selectionMode;
   protected DownloadsAdapter adapter;
   protected GridLayoutManager gridLayoutManager;
   protected RecyclerView recyclerView;
   protected View rootView;
   protected View deleteButton;
   protected TextView selectAllView;
   protected View deleteCancelView;
   protected View deleteConfirmView;
   protected View descriptionContainer;
   protected View magazineDescriptionContainer;
   protected TextView tabMeineAusgaben;
   protected TextView tabBeilagen;
   protected TextView tabProspekte;
   protected TextView tabBookmarks;
   /**
    * Replaced on every tab switch by a new panel over rootView.
    */
   TMGSFilterPanel filterController;
   /**
    * Mirror of the adapter's filtered, sorted list, written by DownloadsAdapter.setIssues and
    * scanned by select-all.
    */
   List<PdfDocument> allIssues;

   public DownloadsFragment() {
      // MEINE_AUSGABEN is the default; onCreateView may override it from the arguments.
      currentTab = FavTab.MEINE_AUSGABEN;
      selectedIssues = new HashSet();
      selectionMode = false;
   }

   // Earliest release date among the tab's issues, or now if none is older.
   static Date earliestIssueDate(FavTab tab) {
      // Every branch scans all groups of the app state's bundle and differs only in the group
      // test. Example: two issues released 10 and 40 days ago give the one from 40 days ago; no
      // issues give the time of the call.
      Date date = new Date();
      // Java matches case labels regardless of their order, so the leading default covers
      // MEINE_AUSGABEN and any other tab, while BEILAGEN and PROSPEKTE take their own branches.
      switch(tab) {
         default:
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
            break;
         case BEILAGEN:
            for(ProductGroup grp : App.getInstance().getAppState().getBundle().getGroups()) {
               if (grp != null && MMApp.getInstance2().isBlgRegion(grp)) {
                  List<ChangedPdfDocument> channelIssues = App.getInstance().getArchStore().entriesForGroup(grp, grp.getDocuments(), true, null);

                  for(PdfDocument issue : channelIssues) {
                     if (issue.getReleaseDateFull().before(date)) {
                        date = issue.getReleaseDateFull();
                     }
                  }
               }
            }
            break;
         case PROSPEKTE:
            for(ProductGroup grp : App.getInstance().getAppState().getBundle().getGroups()) {
               if (grp != null && MMApp.getInstance2().isPrpRegion(grp)) {
                  List<ChangedPdfDocument> channelIssues = App.getInstance().getArchStore().entriesForGroup(grp, grp.getDocuments(), true, null);

                  for(PdfDocument issue : channelIssues) {
                     if (issue.getReleaseDateFull().before(date)) {
                        date = issue.getReleaseDateFull();
                     }
                  }
               }
            }
      }

      return date;
   }

   private void showMeineAusgaben() {
      currentTab = FavTab.MEINE_AUSGABEN;
      // Each switch builds a new panel over rootView with this fragment as its FilterHost, as the
      // other show methods do, so rootView must already be set by onCreateView.
      filterController = new TMGSFilterPanel((ViewGroup)rootView, this);
      filterController.setFilterData(new MeineAusgabenDateSource(this));
      // reloadIssues below reads the filter through getCurrentFilter, so setFilter has to come
      // first.
      filterController.setFilter(filterMeineAusgaben, false);
      reloadIssues();
      setActiveTab(tabMeineAusgaben);
   }

   private void showBeilagen() {
      currentTab = FavTab.BEILAGEN;
      filterController = new TMGSFilterPanel((ViewGroup)rootView, this);
      filterController.setFilterData(new BeilagenDateSource(this));
      filterController.setFilter(filterBeilagen, false);
      reloadIssues();
      setActiveTab(tabBeilagen);
   }

   private void showProspekte() {
      currentTab = FavTab.PROSPEKTE;
      filterController = new TMGSFilterPanel((ViewGroup)rootView, this);
      filterController.setFilterData(new ProspekteDateSource(this));
      filterController.setFilter(filterProspekte, false);
      reloadIssues();
      setActiveTab(tabProspekte);
   }

   private void refreshCurrentTab() {
      // reloadIssues first runs against the panel already in place; the show* call then rebuilds
      // the panel for the current tab and reloads again with its stored filter.
      reloadIssues();
      switch(currentTab) {
         case BEILAGEN:
            showBeilagen();
            break;
         case PROSPEKTE:
            showProspekte();
            break;
         default:
            showMeineAusgaben();
      }

   }

   // Collects the issues of the selected regions within the filter's date range.
   private void reloadIssues() {
      // Does nothing before onCreateView has created the adapter or while the panel holds no
      // filter. Issues are keyed by id in collectedIssues, so one reached through several selected
      // regions is kept once, and the first hit wins.
      if (adapter != null && filterController.getCurrentFilter() != null) {
         List<Integer> selectedIssueIds = filterController.getCurrentFilter().getSelectedIds();
         Date fromDate = filterController.getCurrentFilter().getStartDate();
         Date toDate = filterController.getCurrentFilter().getEndDate();
         HashMap<Integer, PdfDocument> collectedIssues = new HashMap();
         IssueStore iss = App.getInstance().getArchStore();
         List<ProductGroup> regions;
         // MEINE_AUSGABEN reads each selected region's own documents; both regions and standalone
         // regions are searched, and getRegions is guarded against null.
         if (currentTab == FavTab.MEINE_AUSGABEN) {
            regions = new ArrayList();
            if (MMApp.getInstance2().getRegions() != null) {
               regions.addAll(MMApp.getInstance2().getRegions());
            }
            regions.addAll(MMApp.getInstance2().getStandaloneRegions());

            for(ProductGroup grp : regions) {
               if (grp != null && selectedIssueIds.contains(grp.getId())) {
                  List<ChangedPdfDocument> issues = iss.entriesForGroup(grp, grp.getDocuments(), true, null);

                  for(PdfDocument issue : issues) {
                     // Both ends of the range are inclusive: an issue released exactly at fromDate
                     // or toDate passes, and one released a moment after toDate does not.
                     if (!issue.getReleaseDateFull().before(fromDate) && !issue.getReleaseDateFull().after(toDate) && !collectedIssues.containsKey(issue.getId())) {
                        collectedIssues.put(issue.getId(), issue);
                     }
                  }
               }
            }
         } else if (currentTab == FavTab.BEILAGEN) {
            regions = new ArrayList();
            if (MMApp.getInstance2().getRegions() != null) {
               regions.addAll(MMApp.getInstance2().getRegions());
            }

            MMApp.getInstance2().getBlgRegions();

            for(ProductGroup grp : regions) {
               if (grp != null && selectedIssueIds.contains(grp.getId())) {
                  // For BEILAGEN the region's issues from getAllIssuesForRegion are looked up
                  // against the getBlgRegions groups rather than against the region itself.
                  List<PdfDocument> allLatestIssues = MMApp.getInstance2().getAllIssuesForRegion(grp);
                  List<ChangedPdfDocument> blgIssues = iss.entriesForGroups(MMApp.getInstance2().getBlgRegions(), allLatestIssues, true, null);

                  for(PdfDocument blgIss : blgIssues) {
                     if (!blgIss.getReleaseDateFull().before(fromDate) && !blgIss.getReleaseDateFull().after(toDate) && !collectedIssues.containsKey(blgIss.getId())) {
                        collectedIssues.put(blgIss.getId(), blgIss);
                     }
                  }
               }
            }
         } else if (currentTab == FavTab.PROSPEKTE) {
            regions = new ArrayList();
            if (MMApp.getInstance2().getRegions() != null) {
               regions.addAll(MMApp.getInstance2().getRegions());
            }

            ProductGroup prpGrp = MMApp.getInstance2().getPrpRegion();
            // PROSPEKTE yields nothing when getPrpRegion returns null; otherwise each selected
            // region's secondary issues are looked up against that group.
            if (prpGrp != null) {
               for(ProductGroup grp : regions) {
                  if (grp != null && selectedIssueIds.contains(grp.getId())) {
                     List<PdfDocument> secondaryIssues = MMApp.getInstance2().getSecondaryIssues(grp);
                     List<ChangedPdfDocument> prpIssues = iss.entriesForGroup(MMApp.getInstance2().getPrpRegion(), secondaryIssues, true, null);

                     for(PdfDocument prpIss : prpIssues) {
                        if (!prpIss.getReleaseDateFull().before(fromDate) && !prpIss.getReleaseDateFull().after(toDate) && !collectedIssues.containsKey(prpIss.getId())) {
                           collectedIssues.put(prpIss.getId(), prpIss);
                        }
                     }
                  }
               }
            }
         }

         // The empty view is chosen on the count collected here; the adapter's issue-scope filter
         // runs afterwards in setIssues.
         if (collectedIssues.size() == 0) {
            updateEmptyView();
         } else {
            hideEmptyView();
         }

         // The values are copied into a new list, and the adapter sorts it, so HashMap order does
         // not matter.
         adapter.setIssues(new ArrayList(collectedIssues.values()));
      }
   }

   private void updateEmptyView() {
      // The values are View.VISIBLE (0), INVISIBLE (4) and GONE (8): BEILAGEN and PROSPEKTE show
      // the magazine description, other tabs show the general one, and the hidden one keeps its
      // space.
      switch(currentTab) {
         case BEILAGEN:
            magazineDescriptionContainer.setVisibility(0);
            descriptionContainer.setVisibility(4);
            break;
         case PROSPEKTE:
            magazineDescriptionContainer.setVisibility(0);
            descriptionContainer.setVisibility(4);
            break;
         default:
            magazineDescriptionContainer.setVisibility(4);
            descriptionContainer.setVisibility(0);
      }

   }

   private void hideEmptyView() {
      // GONE for both, so neither description takes space in the layout.
      descriptionContainer.setVisibility(8);
      magazineDescriptionContainer.setVisibility(8);
   }

   private static void deactivate(View v) {
      if (v != null) {
         v.setActivated(false);
      }
   }

   private void setActiveTab(View tab) {
      // Every tab except the given one is deactivated, then the given one is activated; a null tab
      // leaves all four inactive.
      if (tab != tabMeineAusgaben) {
         deactivate(tabMeineAusgaben);
      }

      if (tab != tabBeilagen) {
         deactivate(tabBeilagen);
      }

      if (tab != tabBookmarks) {
         deactivate(tabBookmarks);
      }

      if (tab != tabProspekte) {
         deactivate(tabProspekte);
      }

      if (tab != null) {
         tab.setActivated(true);
      }

   }

   @Override
   public final void onResume() {
      super.onResume();
      // Listeners are registered on every resume; the refresh is skipped while the app state is
      // still null, and an evAppInitDone event can trigger it later.
      EventBus.register("evAppInitDone", this);
      EventBus.register("evSsoStateChanged", this);
      EventBus.register("evArchivDeleteTaskDone", this);
      EventBus.register("evOldIssuesAutoDeleteTaskDone", this);
      EventBus.register("evZipDirReady", this);
      EventBus.register("evZipDirRemoved", this);
      EventBus.register("cloudBookmarkContentUpdated", this);
      EventBus.register("evRegionChanged", this);
      if (App.getInstance().getAppState() != null) {
         refreshCurrentTab();
      }

   }

   @Override
   public final View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
      View ret = i.inflate(R.layout.downloads_fragment, c, false);
      descriptionContainer = ret.findViewById(R.id.dlDescriptionContainer);
      magazineDescriptionContainer = ret.findViewById(R.id.dlDescriptionContainerMagazine);
      tabMeineAusgaben = ret.findViewById(R.id.dlTabMeineAusgaben);
      tabMeineAusgaben.setOnClickListener(this);
      tabBeilagen = ret.findViewById(R.id.dlTabBeilagen);
      tabBeilagen.setOnClickListener(this);
      tabBookmarks = ret.findViewById(R.id.dlTabBookmarks);
      tabBookmarks.setOnClickListener(this);
      tabProspekte = ret.findViewById(R.id.dlTabProspekte);
      tabProspekte.setOnClickListener(this);
      recyclerView = ret.findViewById(R.id.dlGrid);
      recyclerView.setHasFixedSize(true);
      // The column count comes from resources; 1 is RecyclerView's vertical orientation, and false
      // keeps the normal layout order.
      gridLayoutManager = new GridLayoutManager((MainActivity)getActivity(), getResources().getInteger(R.integer.gridColumnCount), 1, false);
      recyclerView.setLayoutManager(gridLayoutManager);
      adapter = new DownloadsAdapter(this);
      recyclerView.setAdapter(adapter);
      MainActivity tmgsMainActivity = (MainActivity)getActivity();
      tmgsMainActivity.setDownloadsFragment(this);
      // A FavTab passed under tab_bundle_key selects the starting tab; any other type there makes
      // the cast fail.
      if (getArguments() != null && getArguments().get("tab_bundle_key") != null) {
         currentTab = (FavTab)getArguments().get("tab_bundle_key");
      }

      filterController = new TMGSFilterPanel((ViewGroup)ret, this);
      // This first panel uses DownloadsDateSource; the first show* call replaces it with a
      // tab-specific panel.
      filterController.setFilterData(new DownloadsDateSource(this));
      // The MEINE_AUSGABEN group list is built as in MeineAusgabenDateSource.getIssueGroups:
      // regions, then standalone regions, sorted by name only when some standalone regions exist
      // and shouldSortRegions holds.
      List<ProductGroup> regions = new ArrayList();
      regions.addAll(MMApp.getInstance2().getRegions());
      List<ProductGroup> standAloneRegions = MMApp.getInstance2().getStandaloneRegions();
      if (MMApp.getInstance2().getStandaloneRegions().size() > 0) {
         regions.addAll(MMApp.getInstance2().getStandaloneRegions());
         if (MMApp.getInstance2().shouldSortRegions()) {
            Collections.sort(regions, ProductGroup.nameComparator);
         }
      }

      // Each filter is created only while its static slot is null: it starts at the tab's earliest
      // issue date, offers the group list and preselects the current region.
      if (filterMeineAusgaben == null) {
         filterMeineAusgaben = (new TMGSFilterBuilder()).setFromDate(earliestIssueDate(FavTab.MEINE_AUSGABEN)).setIssueIds(regions).setIssueSelected(MMApp.getInstance2().getCurrentRegion(), true).enableExtraFlag(true).copyDatesToFilter().getFilter();
      }

      if (filterBeilagen == null) {
         filterBeilagen = (new TMGSFilterBuilder()).setFromDate(earliestIssueDate(FavTab.BEILAGEN)).setIssueIds(MMApp.getInstance2().getRegions()).setIssueSelected(MMApp.getInstance2().getCurrentRegion(), true).enableExtraFlag(true).copyDatesToFilter().getFilter();
      }

      if (filterProspekte == null) {
         filterProspekte = (new TMGSFilterBuilder()).setFromDate(earliestIssueDate(FavTab.PROSPEKTE)).setIssueIds(MMApp.getInstance2().getRegions()).setIssueSelected(MMApp.getInstance2().getCurrentRegion(), true).enableExtraFlag(true).copyDatesToFilter().getFilter();
      }

      deleteButton = ret.findViewById(R.id.tmgsFilterBtnDelete);
      deleteButton.setOnClickListener(this);
      selectAllView = ret.findViewById(R.id.p4p_tmgs_options_delete_select_all);
      selectAllView.setOnClickListener(this);
      // Select-all, cancel and confirm stay INVISIBLE until the delete button switches to
      // selection mode.
      selectAllView.setVisibility(4);
      deleteCancelView = ret.findViewById(R.id.p4p_tmgs_options_delete_cancel);
      deleteCancelView.setOnClickListener(this);
      deleteCancelView.setVisibility(4);
      deleteConfirmView = ret.findViewById(R.id.p4p_tmgs_options_delete_confirm);
      deleteConfirmView.setOnClickListener(this);
      deleteConfirmView.setVisibility(4);
      // allIssues and rootView are assigned here, before any reload or tab switch can use them;
      // onResume follows onCreateView in the fragment lifecycle.
      allIssues = new ArrayList();
      rootView = ret;
      return ret;
   }

   public final void setIssueSelected(PdfDocument iss, boolean selected) {
      // With set semantics, selecting twice or deselecting an unselected issue changes nothing;
      // membership relies on PdfDocument's equals and hashCode.
      if (selected) {
         selectedIssues.add(iss);
      } else {
         selectedIssues.remove(iss);
      }

   }

   public final boolean isIssueSelected(PdfDocument iss) {
      // Outside selection mode every issue reads as unselected, even if the set still holds
      // entries.
      return selectionMode ? selectedIssues.contains(iss) : false;
   }

   @Override
   public final boolean onEvent(String evId, Object evData) {
      // Events that arrive while the fragment is not attached to an activity are ignored and
      // report false.
      if (!isAdded()) {
         return false;
      } else {
         if (evId.equals("evAppInitDone")) {
            AppState st = (AppState)evData;
            // A null AppState returns true without refreshing; only status codes 1 and 2 lead to a
            // refresh.
            if (st == null) {
               return true;
            }

            if (st.getStatusCode() == 1 || st.getStatusCode() == 2) {
               refreshCurrentTab();
            }
         } else if (!evId.equals("evZipDirReady") && !evId.equals("evZipDirRemoved")) {
            // Delete completion, region change and SSO change reload with the current panel before
            // the tab is rebuilt; cloudBookmarkContentUpdated also lands in this branch but
            // matches none of these and does nothing.
            if (evId.equals("evArchivDeleteTaskDone") || evId.equals("evOldIssuesAutoDeleteTaskDone") || evId.equals("evRegionChanged") || evId.equals("evSsoStateChanged")) {
               this.reloadIssues();
               switch(currentTab) {
                  case BEILAGEN:
                     this.showBeilagen();
                     break;
                  case PROSPEKTE:
                     this.showProspekte();
                     break;
                  case MEINE_AUSGABEN:
                     this.showMeineAusgaben();
                     break;
                  default:
                     // A tab outside the three known ones returns here without rebuilding.
                     return isResumed() && isVisible();
               }
            }
         } else {
            // Zip directory events rebuild the current tab without the preceding reload; the
            // default covers MEINE_AUSGABEN.
            switch(currentTab) {
               case BEILAGEN:
                  showBeilagen();
                  break;
               case PROSPEKTE:
                  showProspekte();
                  break;
               default:
                  showMeineAusgaben();
            }
         }

         return isResumed() && isVisible();
      }
   }

   @Override
   public final void onFilterChanged(TMGSFilter newFilter) {
      // Storing newFilter in the current tab's static slot makes the next show* for that tab
      // reapply it; reloadIssues itself reads the panel's current filter.
      if (currentTab == FavTab.MEINE_AUSGABEN) {
         filterMeineAusgaben = newFilter;
      } else if (currentTab == FavTab.BEILAGEN) {
         filterBeilagen = newFilter;
      } else if (currentTab == FavTab.PROSPEKTE) {
         filterProspekte = newFilter;
      }

      reloadIssues();
   }

   @Override
   public final Fragment getHostFragment() {
      return this;
   }

   @Override
   public final void dismissOthers() {
   }

   public final boolean isSelectionMode() {
      return selectionMode;
   }

   protected final void exitSelectionMode() {
      // Clears the selection and swaps the delete controls back to the filter buttons;
      // notifyDataSetChanged rebinds every cell so the delete marks disappear.
      selectionMode = false;
      selectedIssues.clear();
      hideAllViews(new View[]{selectAllView, deleteConfirmView, deleteCancelView});
      showViews(getView(), new int[]{R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete});
      selectAllView.setText(R.string.p4p_tmgs_select_all_issues);
      adapter.notifyDataSetChanged();
   }

   @Override
   public final void onClick(View v) {
      List selectableIssues;
      if (v == tabMeineAusgaben) {
         // Clicking the tab that is already active returns early, so its panel is not rebuilt.
         if (tabMeineAusgaben.isActivated()) {
            return;
         }

         if (selectionMode) {
            exitSelectionMode();
         }

         showMeineAusgaben();
      } else if (v == tabBeilagen) {
         if (tabBeilagen.isActivated()) {
            return;
         }

         showBeilagen();
         if (selectionMode) {
            exitSelectionMode();
         }
      } else if (v == tabBookmarks) {
         ((MainActivity)getActivity()).showFavoritesFragment();
         if (selectionMode) {
            exitSelectionMode();
         }
      } else if (v == tabProspekte) {
         if (tabProspekte.isActivated()) {
            return;
         }

         showProspekte();
         if (selectionMode) {
            exitSelectionMode();
         }
      } else if (v == deleteButton) {
         // Entering delete mode hides the filter buttons, shows the select-all, cancel and confirm
         // controls, and starts with an empty selection; confirm stays disabled until
         // updateSelectAllLabel sees a selection.
         selectionMode = true;
         hideViews(getView(), new int[]{R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete});
         showAllViews(new View[]{selectAllView, deleteConfirmView, deleteCancelView});
         deleteConfirmView.setEnabled(false);
         selectedIssues.clear();
         adapter.notifyDataSetChanged();
      } else if (v == selectAllView) {
         // Only issues in allIssues whose download state is 3 can be selected.
         selectableIssues = new ArrayList();

         for(PdfDocument iss : allIssues) {
            if (App.getInstance().createDownload(iss).getState() == 3) {
               selectableIssues.add(iss);
            }
         }

         // Counts decide the toggle, not membership: with 5 selectable and 2 selected, all 5 are
         // added; a second click finds 5 not above 5 and clears the set.
         if (selectableIssues.size() > selectedIssues.size()) {
            selectedIssues.addAll(selectableIssues);
         } else {
            selectedIssues.clear();
         }

         adapter.notifyDataSetChanged();
         updateSelectAllLabel();
      } else if (v == deleteCancelView) {
         exitSelectionMode();
      } else if (v == deleteConfirmView) {
         // "Yes" runs DeleteConfirmListener; "No" has no listener, so the dialog just closes.
         AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
         bld.setMessage(R.string.archiveDeleteWithFavConfirmMsg);
         bld.setPositiveButton(R.string.yes, new DeleteConfirmListener(this));
         bld.setNegativeButton(R.string.no, null);
         bld.create().show();
      }

   }

   protected final void updateSelectAllLabel() {
      // Confirm is enabled only while something is selected.
      deleteConfirmView.setEnabled(selectedIssues.size() > 0);
      List<PdfDocument> selectableIssues = new ArrayList();

      for(PdfDocument issue : allIssues) {
         if (App.getInstance().createDownload(issue).getState() == 3) {
            selectableIssues.add(issue);
         }
      }

      // The label flips to unselect-all once the selection is at least as large as the selectable
      // set, and with no selectable issues it always offers select-all. Example: 3 selectable and
      // 3 selected give unselect-all; 0 and 0 give select-all.
      if (selectedIssues.size() >= selectableIssues.size() && selectableIssues.size() != 0) {
         selectAllView.setText(R.string.p4p_tmgs_unselect_all_issues);
      } else {
         selectAllView.setText(R.string.p4p_tmgs_select_all_issues);
      }

   }
}
