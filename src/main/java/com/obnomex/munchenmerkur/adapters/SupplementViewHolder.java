/*
 * Holds one supplement row and keeps it in step with the issue's download and purchase state. bind
 * fills in the name, date, size and cover, and registers on the EventBus under the issue's
 * formatted id, so onEvent can redraw the overlays through updateDownloadState. For issues the
 * issue manager rejects, bind also asks PayLib for the main product's price, which arrives in
 * onInventoryLoaded. The cover thumb loads through ThumbsManager and lands in accept. All these
 * callbacks share issue, purchase and download, so bind must run first.
 */
package com.obnomex.munchenmerkur.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.munchenmerkur.b.DateFormats;
import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.ChangedPdfDocument;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.Bookmark;
import com.obnomex.paylib.InventoryListener;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.ProductItem;
import com.obnomex.util.FileUtil;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.download.ZipEntry2;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbFilter;
import com.obnomex.util.thumbs.ThumbsManager;

import de.wr.epaper.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SupplementViewHolder extends RecyclerView.ViewHolder
        implements EventListener, InventoryListener, ThumbFilter {

    protected View root;
    ImageView cover;
    TextView nameText;
    TextView dateText;
    TextView sizeText;
    protected View downloadLayer;
    protected ProgressBar downloadProgress;
    /**
     * Checked for null before most uses, since findViewById returns null when a layout has no
     * price view.
     */
    protected TextView priceText;
    protected View buyMark;
    protected View loadingLayer;
    protected View downloadMark;
    TextView downloadProgressText;
    protected View updateMark;
    final SupplementAdapter adapter;
    protected String eventKey;
    /**
     * The latest cover request; accept compares against it by identity, so a thumb for an earlier
     * binding of a recycled holder is ignored.
     */
    protected Thumb thumbRequest;
    protected PdfDocument issue;
    protected ChangedPdfDocument purchase;
    protected ZipEntry2 download;

    public SupplementViewHolder(SupplementAdapter adapter, View root) {
        super(root);
        this.adapter = adapter;
        this.cover = (ImageView)root.findViewById(R.id.itemHomeSupplementsCoverImg);
        this.downloadProgressText = (TextView)root.findViewById(R.id.itemHomeSupplementsDownloadProgressText);
        this.nameText = (TextView)root.findViewById(R.id.itemHomeSupplementsPdfNameText);
        this.dateText = (TextView)root.findViewById(R.id.itemHomeSupplementsPdfDateText);
        this.sizeText = (TextView)root.findViewById(R.id.itemHomeSupplementsPdfSizeText);
        this.downloadLayer = root.findViewById(R.id.itemHomeSupplementsDownloadLayer);
        this.downloadProgress = (ProgressBar)root.findViewById(R.id.itemHomeSupplementsDownloadProgressBar);
        this.buyMark = root.findViewById(R.id.itemHomeSupplementsBuyMark);
        this.priceText = (TextView)root.findViewById(R.id.itemHomeSupplementsPdfPriceText);
        this.downloadMark = root.findViewById(R.id.itemHomeSupplementsDownloadMark);
        this.loadingLayer = root.findViewById(R.id.itemHomeSupplementsLoadingLayer);
        this.updateMark = root.findViewById(R.id.itemHomeSupplementsUpdateMark);
        this.root = root;
    }

    /**
     * Sets overlay visibility for the entry's state and stores the entry in download. A null entry
     * leaves the row untouched, and states outside 0 to 3 change nothing.
     */
    private void updateDownloadState(ZipEntry2 entry) {
        if (entry == null) {
            return;
        } else {
            this.download = entry;
            switch(entry.getState()) {
                case 0:
                    this.downloadLayer.setVisibility(View.INVISIBLE);
                    this.updateMark.setVisibility(View.INVISIBLE);
                    // In state 0, an accepted issue, or one that passes the issue's own
                    // main-product check, shows no marks. Any other issue shows the buy mark and
                    // the price: a rejected issue without that product gets the buy mark.
                    if (App.getInstance().getIssueManager().accepts(this.issue) || this.issue.hasAkamaiMainProduct()) {
                        this.downloadMark.setVisibility(View.INVISIBLE);
                        this.buyMark.setVisibility(View.INVISIBLE);
                        if (this.priceText != null) {
                            this.priceText.setVisibility(View.INVISIBLE);
                        }

                        return;
                    }

                    this.buyMark.setVisibility(View.VISIBLE);
                    if (this.priceText != null) {
                        this.priceText.setVisibility(View.VISIBLE);
                    }
                    this.downloadMark.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                case 2:
                    // Progress uses a fixed 1000 scale. With no loader yet the bar shows 0;
                    // otherwise it shows getStatus2, so 500 fills half the bar.
                    DownloadTask task = this.download.getLoader();
                    if (task == null) {
                        this.downloadProgressText.setText(FileUtil.formatProgress(0, 1000));
                        this.downloadProgress.setMax(1000);
                        this.downloadProgress.setProgress(0);
                    } else {
                        this.downloadProgressText.setText(FileUtil.formatProgress(task.getStatus2(), 1000));
                        this.downloadProgress.setMax(1000);
                        this.downloadProgress.setProgress(task.getStatus2());
                    }

                    this.downloadProgressText.setVisibility(View.VISIBLE);
                    this.downloadProgress.setVisibility(View.VISIBLE);
                    this.downloadProgress.invalidate();
                    this.downloadLayer.setVisibility(View.VISIBLE);
                    this.downloadMark.setVisibility(View.INVISIBLE);
                    this.buyMark.setVisibility(View.INVISIBLE);
                    if (this.priceText != null)
                        this.priceText.setVisibility(View.INVISIBLE);
                    this.updateMark.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    // purchase comes from bind, so the update mark reflects the archive store's
                    // record at bind time.
                    if (this.purchase != null && this.purchase.hasChanged()) {

                        this.updateMark.setVisibility(View.VISIBLE);
                    } else {
                        this.updateMark.setVisibility(View.INVISIBLE);
                    }
                    this.downloadLayer.setVisibility(View.INVISIBLE);
                    this.buyMark.setVisibility(View.INVISIBLE);
                    if (this.priceText != null)
                        this.priceText.setVisibility(View.INVISIBLE);
                    this.downloadMark.setVisibility(View.INVISIBLE);
                    break;
                default:
            }
        }
    }

    public final void bind(PdfDocument issue) {
        try {
            this.issue = issue;
            this.purchase = App.getInstance().getArchStore().changedIssue(this.issue);
            this.eventKey = this.issue.getFormattedId();
            EventBus.register(this.eventKey, this);
            this.download = App.getInstance().createDownload(this.issue);
            // The overlays are drawn before the thumb request, so the marks are already set even
            // if the cover lookup below throws into the catch.
            this.updateDownloadState(this.download);
            this.root.setTag(this);

            // The cover is requested with getCoverUrl(false), where the home list passes true,
            // along with the PDF update time in milliseconds as a string; this holder is the
            // ThumbFilter that receives the result.
            this.thumbRequest = ThumbsManager.getInstance().getThumb2(this.issue.getCoverUrl(false), Long.toString(issue.getPdfUpdate().getTime()), this);
            Bitmap bitmap = this.thumbRequest.getBitmap2();
            if (bitmap == null)
                this.loadingLayer.setVisibility(View.VISIBLE);
            else
                this.loadingLayer.setVisibility(View.GONE);
            this.cover.setImageBitmap(bitmap);
            this.nameText.setText(this.issue.getName());
            // Rows using the item_home_prospekts layout show a short range from release date to
            // end date; every other layout shows the single release date.
            if (this.adapter.layoutId == R.layout.item_home_prospekts) {
                this.dateText.setText(DateFormats.formatShortDateRange(issue.getReleaseDateFull(), issue.getEndDate()));
            } else {
                this.dateText.setText(DateFormats.formatDate(this.issue.getReleaseDateFull()));
            }

            // The size appears only in state 3, the state in which a tap opens the issue.
            if (this.download != null && this.download.getState() == 3) {
                this.sizeText.setText(DateFormats.formatFileSize(this.issue.getPdfSize()));
                this.sizeText.setVisibility(View.VISIBLE);
            } else {
                this.sizeText.setVisibility(View.GONE);
            }

            // A price is fetched only for issues that would show the buy mark in state 0, since
            // the same two checks decide both.
            if (!App.getInstance().getIssueManager().accepts(this.issue) && !this.issue.hasAkamaiMainProduct()) {
                List<Bookmark> products = new ArrayList<>();
                if (this.issue != null) {
                    // Only the main product is queried, so the list holds at most one Bookmark;
                    // with none, the price is cleared and hidden.
                    Bookmark mainProduct = this.issue.getMainProduct();
                    if (mainProduct != null) {
                        products.add(mainProduct);
                    }

                    if (products.size() > 0) {
                        PayLib payLib = PayLib.getInstance();
                        List<String> productIds = Bookmark.productIdsOf(products);
                        DeviceSettings.getInstance().getLocale();
                        // The ids from productIdsOf are passed with this holder as the
                        // InventoryListener, so the price arrives in onInventoryLoaded.
                        payLib.queryInventory(this, productIds);
                    } else {
                        this.priceText.setText("");
                        this.priceText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public final void onInventoryLoaded(List<ProductItem> pdfMags) {
        // Only the first item's price is shown, because the loop breaks after setting it. If
        // getPriceText throws for an item, the price is hidden and the next item is tried.
        Iterator<ProductItem> iterator = pdfMags.iterator();
        while (iterator.hasNext()) {
            ProductItem item = iterator.next();
            try {
                if (this.priceText != null) {
                    this.priceText.setText(item.getPriceText());
                }
                break;
            } catch (Throwable e) {
                this.priceText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public final boolean accept(Thumb thumb) {
        if (thumb != this.thumbRequest) {
            return false;
        } else {
            Bitmap bitmap = thumb.getBitmap2();
            // Alpha drops to 0 and animates back to 1 only when a bitmap exists. A null result
            // leaves the cover transparent while the loading layer still goes away.
            this.cover.setAlpha(0.0F);
            this.cover.setImageBitmap(bitmap);
            if (bitmap != null) {
                this.cover.animate().alpha(1.0F);
            }

            this.loadingLayer.setVisibility(View.GONE);
            return true;
        }
    }

    @Override
    public final boolean onEvent(String event, Object obj) {
        if (event.equals(this.eventKey)) {
            // The event payload is taken as the issue's new ZipEntry2 and replaces the entry
            // fetched in bind.
            this.download = (ZipEntry2) obj;
            this.updateDownloadState(this.download);
            return true;
        } else {
            return false;
        }
    }
}
