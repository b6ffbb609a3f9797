/*
 * Controls the reader's overlay: toolbar, thumbnail grid or page strip, ressort list with cover
 * image, search, print and back to kiosk, all routed through one click handler. That handler first
 * treats any click while the search overlay is visible as closing every open panel, then handles
 * the thumbnail toggle, and only then dispatches by button. The search overlay view also serves as
 * a backdrop shown with the thumbnail and ressort panels, so tapping it closes them. Tablets use a
 * thumbnail grid and other devices the base page strip.
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.munchenmerkur.b.AnalyticsHelper;
import com.obnomex.pdf.PageItemHolder;
import com.obnomex.pdf.PageListAdapter;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.ShareFilesTask;
import com.obnomex.util.print.PrintHelper;

import java.io.File;

import de.wr.epaper.android.R;

final class ThumbsOverlayController
        extends PageListAdapter {
    PdfActivity pdfActivity;
    View toolbarLayout;
    View printButton;
    View backToKioskButton;
    View thumbsToggleButton, ressortToggleButton, ressortContainer;
    GridView thumbsGrid;
    ListView ressortList;
    ImageView ressortCoverImage;
    View searchOverlay;
    protected ResortListAdapter ressortAdapter;

    ThumbsOverlayController(final PdfActivity activity) {
        super();
        this.pdfActivity = activity;
    }

    @Override
    protected final View setupViews() {
        // Runs from the base constructor, before this class's constructor sets the field.
        this.pdfActivity = (PdfActivity) this.getActivity();
        final View view = super.setupViews();
        this.thumbsToggleButton = view.findViewById(R.id.pdfThumbsToggleBtn);
        this.thumbsToggleButton.setOnClickListener(this);
        this.searchOverlay = view.findViewById(R.id.pdfOverlaySearchOuterLayout);
        this.searchOverlay.setOnClickListener(this);
        // The selection starts with the pages the reader currently shows.
        this.selectedPages = this.pdfActivity.getVisiblePhysicalPages();

        this.toolbarLayout = view.findViewById(R.id.pdfOverlayToolbarLayout);

        // The print button is looked up in the activity, not in the overlay view, and is hidden
        // where printing is not supported.
        this.printButton = this.getActivity().findViewById(R.id.pdfOverlayPrintOptionBtn);
        if (PrintHelper.isPrintSupported())
            this.printButton.setOnClickListener(this);
        else
            this.printButton.setVisibility(View.GONE);
        this.backToKioskButton = view.findViewById(R.id.pdfBackToKioskButton);
        this.backToKioskButton.setOnClickListener(this);

        this.ressortToggleButton = view.findViewById(R.id.pdfRessortToggleBtn);
        this.ressortToggleButton.setOnClickListener(this);
        this.ressortContainer = view.findViewById(R.id.pdfRessortContainer);
        this.ressortContainer.setOnClickListener(this);
        this.ressortCoverImage = view.findViewById(R.id.pdfRessortCoverImg);
        // The cover tag is the cache signature, so a changed tag makes Glide load the cover again
        // instead of using the cached copy.
        Glide
                .with(this.getActivity())
                .load(this.pdfActivity.coverUrl)
                .signature(new ObjectKey(this.pdfActivity.coverTag))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(this.ressortCoverImage);

        this.ressortList = view.findViewById(R.id.pdfResortList);

        // Only tablets wire up the grid; on other devices thumbsGrid stays null, so each use of it
        // in this class sits behind an isTablet check.
        if (MMApp.getInstance2().isTablet()) {
            this.thumbsGrid = (GridView) view.findViewById(R.id.pdfOverlayThumbsGridView);
            this.thumbsGrid.setAdapter(this);
            this.thumbsGrid.setOnItemClickListener(this);
        }
        // Page search is hidden when the activity does not allow sending pages by email.
        if (!this.pdfActivity.isSendPageByEmail())
            this.pageSearchButton.setVisibility(View.GONE);
        return view;
    }

    @Override
    protected final PageItemHolder createItemHolder(final View itemView) {
        // Each thumbnail gets a ThumbViewHolder, which handles the non-phone layout itself.
        return new ThumbViewHolder(this, itemView);
    }

    @Override
    protected final ShareFilesTask createExportTask(final File[] exportPages,
                                                    final int[] pageNos) {
        return new PdfPageMailComposer(this, exportPages, pageNos);
    }

    @Override
    public final String formatTitle(final int[] visiblePages) {
        // A first page of 1 always gives the range text, whatever the length; e.g. {4} gives the
        // single-page format with 4, and {4, 5} the dual format with 4 and 5.
        if (visiblePages[0] == 1)
            return this.rangeFormat;

        // Arrays longer than two use only their first two entries.
        if (visiblePages.length == 1)
            return String.format(this.singlePageFormat, visiblePages[0]);

        else
            return String.format(this.dualPageFormat, visiblePages[0], visiblePages[1]);
    }

    /**
     * Set top menu visibility.
     */
    public final void setToolbarHidden(final boolean hidden) {
        // INVISIBLE keeps the toolbar's space, so the layout below does not shift.
        this.toolbarLayout.setVisibility(hidden ?
                View.INVISIBLE : View.VISIBLE);
    }

    public final void hideRessortContainer() {
        // Acts only when the ressort panel is open, and also hides the search overlay backdrop
        // shown with it.
        if (this.ressortToggleButton.isActivated()) {
            this.ressortToggleButton.setActivated(false);
            this.ressortContainer.setVisibility(View.GONE);
            this.searchOverlay.setVisibility(View.GONE);
        }
    }

    @Override
    public final void updateSelection(final int[] visiblePhysicalPages) {
        super.updateSelection(visiblePhysicalPages);
        // Nothing is tracked without a document name. Each visible logical page is tracked as its
        // own screen, e.g. a spread of pages 4 and 5 sends two events ending in page: 4 and page:
        // 5.
        if (this.pdfActivity.documentName != null) {
            AnalyticsHelper.trackScreen(this.pdfActivity,
                    this.pdfActivity.documentName + " page: " +
                            this.pdfActivity.getVisibleLogicalPageNumbers()[0]);

            if (this.pdfActivity.getVisibleLogicalPageNumbers().length > 1) {
                AnalyticsHelper.trackScreen(this.pdfActivity,
                        this.pdfActivity.documentName + " page: " +
                                this.pdfActivity.getVisibleLogicalPageNumbers()[1]);
            }
        }

    }

    @Override
    public final void dismissMenu() {
        // performClick runs the registered click listener, so closing follows the same path as a
        // tap and resets the panel state.
        if (this.overlay != null && this.overlay.getVisibility() == View.VISIBLE)
            this.overlay.performClick();
        if (this.searchOverlay != null && this.searchOverlay.getVisibility() == View.VISIBLE)
            this.searchOverlay.performClick();
    }

    @Override
    public final void onClick(final View view) {
        // This branch must stay first: while the overlay is shown it takes every click and
        // returns, so the buttons below are reached only when it is hidden.
        if (this.searchOverlay != null &&
                (this.searchOverlay.getVisibility() == View.VISIBLE || view == this.searchOverlay)) {
            this.searchButton.setActivated(false);

            this.searchOverlay.setVisibility(View.GONE);
            if (this.thumbsToggleButton.isActivated()) {
                if (MMApp.getInstance2().isTablet())
                    this.thumbsGrid.setVisibility(View.GONE);
                else
                    this.pageStrip.setVisibility(View.INVISIBLE);
                this.thumbsToggleButton.setActivated(false);
            }
            if (this.ressortToggleButton.isActivated()) {
                this.ressortToggleButton.setActivated(false);
                this.ressortContainer.setVisibility(View.GONE);
            }
            // The base handler is given the overlay view, not the clicked view, so it runs its own
            // overlay handling.
            super.onClick(this.overlay);
            return;
        }

        // Any click while the page strip is visible is handled as a thumbnail toggle and goes no
        // further.
        if (view == this.thumbsToggleButton || this.pageStrip.getVisibility() == View.VISIBLE) {
            if (this.thumbsToggleButton.isActivated()) {
                if (MMApp.getInstance2().isTablet())
                    this.thumbsGrid.setVisibility(View.INVISIBLE);
                else
                    this.pageStrip.setVisibility(View.INVISIBLE);
                this.searchOverlay.setVisibility(View.GONE);
                this.thumbsToggleButton.setActivated(false);
            } else {
                if (MMApp.getInstance2().isTablet())
                    this.thumbsGrid.setVisibility(View.VISIBLE);
                else
                    this.pageStrip.setVisibility(View.VISIBLE);
                // The search overlay is shown as a backdrop behind the thumbnails, so a tap
                // outside them reaches the first branch and closes them.
                this.searchOverlay.setVisibility(View.VISIBLE);
                this.thumbsToggleButton.setActivated(true);
            }
            return;
        }


        if (view == this.searchButton) {
            // Search opens only when the activity has no preview limit.
            if (this.searchOverlay != null && !this.pdfActivity.hasPreviewLimit()) {
                this.searchOverlay.setVisibility(View.VISIBLE);
                this.searchPanel.setVisibility(View.VISIBLE);
                this.searchButton.setActivated(true);
                this.searchInput.requestFocus();
                // The keyboard is shown only when the query is shorter than the engine's minimum
                // or the engine's count is 0, e.g. an empty field with a minimum of 3.
                if (this.searchInput.getText().length() < PdfReaderActivity.getLayoutEngine().getMinQueryLength() ||
                        PdfReaderActivity.getLayoutEngine().getCount() == 0)
                    this.inputMethodManager.showSoftInput(this.searchInput, 0);
            }
        } else if (view == this.moreButton) {
            // When canSelect accepts the current pages they go to onDelete; otherwise onShare runs
            // and the pdf_merk_added message is shown.
            if (canSelect(this.selectedPages))
                onDelete(this.selectedPages);
            else {
                onShare(this.selectedPages);
                this.pdfActivity.showMessageDialog(0, R.string.pdf_merk_added, 0, null);
            }
        } else if (view == this.pageSearchButton)
            super.onClick(view);
        else if (view == this.printButton) {
            try {
                // Pages render at the high width, but a single landscape page uses the low width,
                // with the same height in both cases.
                int renderWidth = this.highWidth;
                final int[] visiblePages = this.pdfActivity.getVisiblePhysicalPages();
                if (visiblePages.length == 1 && PdfActivity.getActiveDocument().getPage(visiblePages[0]).isLandscape())
                    renderWidth = this.lowWidth;
                // The job starts its work in its constructor, so no reference to it is kept here.
                new PrintPagesJob(this, visiblePages, renderWidth, this.height);
            } catch (final Throwable e) {
                e.printStackTrace();
            }
        } else if (view == this.backToKioskButton) {
            // RESULT_OK is set before close() so the result is in place when the activity ends.
            this.pdfActivity.setResult(Activity.RESULT_OK);
            this.pdfActivity.close();
        } else if (view == this.ressortToggleButton) {
            if (this.ressortToggleButton.isActivated()) {
                this.ressortToggleButton.setActivated(false);
                this.ressortContainer.setVisibility(View.GONE);
                this.searchOverlay.setVisibility(View.GONE);
            } else {
                this.ressortToggleButton.setActivated(true);
                this.ressortContainer.setVisibility(View.VISIBLE);
                this.searchOverlay.setVisibility(View.VISIBLE);
            }
            // The ressort adapter is built from the activity's ad items on the first toggle and
            // reused after that.
            if (this.ressortAdapter == null) {
                this.ressortAdapter = new ResortListAdapter(this.pdfActivity, this.pdfActivity.adItems);
                this.ressortList.setAdapter(this.ressortAdapter);
            }
        } else if (view == this.ressortContainer) {
            this.hideRessortContainer();
        } else
            super.onClick(view);
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent,
                                  final View view,
                                  final int pageNo,
                                  final long id) {

        // Picking a thumbnail closes the thumbnail panel, its backdrop and the toggle state before
        // the base handler runs.
        if (MMApp.getInstance2().isTablet())
            this.thumbsGrid.setVisibility(View.INVISIBLE);
        else
            this.pageStrip.setVisibility(View.INVISIBLE);
        this.searchOverlay.setVisibility(View.GONE);

        this.thumbsToggleButton.setActivated(false);

        super.onItemClick(parent, view, pageNo, id);
    }
}
