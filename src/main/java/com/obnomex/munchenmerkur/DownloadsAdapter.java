/*
 * Shows the fragment's issues in the downloads grid. setIssues narrows the list handed over by the
 * fragment by the current filter's issue scope, sorts it by release date, mirrors the result into
 * the fragment's allIssues for select-all, and rebinds every cell. Each cell's layout depends on
 * whether the issue is a regular one, and its delete mark follows the fragment's selection state.
 */
package com.obnomex.munchenmerkur;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ScheduleCache;
import com.obnomex.p4p.tmgs.IssueScope;

import de.wr.epaper.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class DownloadsAdapter extends RecyclerView.Adapter {
   final DownloadsFragment fragment;
   protected List<PdfDocument> issues;

   DownloadsAdapter(DownloadsFragment fragment) {
      this.fragment = fragment;
      // Ids come from getItemId, the issue's own id, so RecyclerView can match cells to issues
      // across notifyDataSetChanged.
      setHasStableIds(true);
   }

   @Override
   public int getItemViewType(int position) {
      PdfDocument issue = (PdfDocument)issues.get(position);
      // The view type is the layout resource id itself, so onCreateViewHolder inflates it
      // directly.
      return MMApp.getInstance2().isRegularIssue(issue) ? R.layout.downloads_main_item : R.layout.downloads_supplement_item;
   }

   @Override
   public long getItemId(int position) {
      return ((PdfDocument)issues.get(position)).getId();
   }

   @Override
   public int getItemCount() {
      // issues stays null until the first setIssues, and the grid then counts as empty.
      return issues == null ? 0 : issues.size();
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
      return new DownloadItemViewHolder(fragment, view, viewType);
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder dIVH, int position) {
      DownloadItemViewHolder daVH = (DownloadItemViewHolder)dIVH;
      if (position < issues.size()) {
         daVH.bind((PdfDocument)issues.get(position));
         daVH.setDeleteMarkState(fragment.isSelectionMode(), fragment.isIssueSelected((PdfDocument)issues.get(position)));
      }
   }

   public void setIssues(List<PdfDocument> issues) {
      List<PdfDocument> skipFilteredIssues = new ArrayList();
      if (issues.size() > 0) {
         // Only reached for a non-empty list, so the panel must hold a filter by then; any scope
         // other than the two below leaves the list empty.
         IssueScope issueScope = fragment.filterController.getCurrentFilter().getIssueScope();
         if (issueScope == IssueScope.ALL_ISSUES) {
            ScheduleCache scheduleCache = App.getInstance().getIssueManager();

            for(PdfDocument pdfIssue : issues) {
               if (scheduleCache.accepts(pdfIssue) || pdfIssue.hasAkamaiMainProduct()) {
                  skipFilteredIssues.add(pdfIssue);
               }
            }
         } else if (issueScope == IssueScope.DOWNLOADED_ISSUES) {
            for(PdfDocument pdfIssue : issues) {
               // Keeps issues whose download state is anything but 0.
               if (App.getInstance().createDownload(pdfIssue).getState() != 0) {
                  skipFilteredIssues.add(pdfIssue);
               }
            }
         }
      }

      Collections.sort(skipFilteredIssues, PdfDocument.releaseDateComparator);
      this.issues = skipFilteredIssues;
      fragment.allIssues.clear();
      fragment.allIssues.addAll(skipFilteredIssues);
      notifyDataSetChanged();
   }
}
