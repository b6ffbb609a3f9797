/*
 * Holds the views of one page thumbnail and fills them for a page. On phones both binding and
 * render callbacks go to the base holder. On other devices it sets the bookmark icon, the
 * selection mark, the page title and a single-page image from the thumbnail render cache, with
 * this holder as listener for a later render. The section title is set on every device.
 */
package com.obnomex.munchenmerkur;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.pdf.PageItemHolder;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageView;
import com.obnomex.pdf.engine.Tile;

import de.wr.epaper.android.R;

final class ThumbViewHolder
        extends PageItemHolder {
    PageView pageItem;

    TextView ressortText, pageNumberText;

    ImageView singlePageImage, doublePageImage;
    View bookmarkIcon;
    View currentMarkLayout;
    final ThumbsOverlayController controller;

    public ThumbViewHolder(
            final ThumbsOverlayController controller,
            final View itemView) {

        super(controller, itemView);

        this.controller = controller;
        this.ressortText = (TextView) itemView.findViewById(R.id.pdfOThumbRessortTextView);
        this.pageNumberText = (TextView) itemView.findViewById(R.id.pdfOThumbPageNoTextView);
        this.singlePageImage = (ImageView) itemView.findViewById(R.id.pdfOThumbSinglePageImage);
        this.doublePageImage = (ImageView) itemView.findViewById(R.id.pdfOThumbDoublePageImage);
        this.bookmarkIcon = itemView.findViewById(R.id.pdfOThumbBookmark);
        this.currentMarkLayout = itemView.findViewById(R.id.pdfOThumbCurrMarkLayout);
    }

    @Override
    public final void bind(final PageView view,
                           final int index) {
        if (MMApp.getInstance2().isPhone())
            super.bind(view, index);
        else {
            this.pageItem = view;

            // INVISIBLE rather than GONE keeps the icon's space in the layout whether or not it
            // shows.
            if (this.controller.canShowPage(view))
                this.bookmarkIcon.setVisibility(View.VISIBLE);
            else
                this.bookmarkIcon.setVisibility(View.INVISIBLE);

            if (this.controller.isSelected(view))
                this.currentMarkLayout.setBackgroundColor(
                        this.controller.getActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
            else
                this.currentMarkLayout.setBackgroundColor(0);
            this.pageNumberText.setText(
                    this.controller.formatTitle(view.getLogicalPageNumbers()));

            // Only the single-page image is used here; the double-page image is hidden on each
            // bind.
            this.doublePageImage.setVisibility(View.GONE);
            this.singlePageImage.setVisibility(View.VISIBLE);

            final Tile pageImage = PdfReaderActivity.getRenderCache().requestThumbTile(index, this);

            // Without a cached bitmap the image is cleared, so an earlier page does not show until
            // the render callback delivers this one.
            if (pageImage != null && pageImage.getBitmap() != null)
                this.singlePageImage.setImageBitmap(pageImage.getBitmap());
            else
                this.singlePageImage.setImageBitmap(null);

        }
        this.ressortText.setText(controller.pdfActivity.getSectionTitle(index));
    }

    @Override
    public final void onPageRendered(
            final Tile pageImage,
            final boolean dirty) {
        // Phones defer to the base holder; otherwise the update is posted to the main looper so
        // the ImageView is changed on the UI thread, whatever thread delivers the callback.
        if (MMApp.getInstance2().isPhone())
            super.onPageRendered(pageImage, dirty);
        else
            new Handler(Looper.getMainLooper()).post(new ThumbImageUpdater(this, pageImage));
    }
}
