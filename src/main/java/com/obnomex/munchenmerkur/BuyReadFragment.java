/*
 * Shows the purchase screen for one issue and, after a purchase, follows that issue's download
 * until it can be read. onCreateView finds the views and empties the option lists. onResume runs
 * setupIssue at once, or waits for the app-init event when the app state is not ready yet.
 * setupIssue picks the issue to offer, builds one BuyItemHolder per product and asks PayLib for
 * the store inventory, and onInventoryLoaded keeps only the options the store returned. bindViews
 * fills the screen from the chosen issue. A successful onPurchaseResult switches buyMode to 2,
 * which hides the options and tracks the download through EventBus events until state 3 enables
 * reading.
 */
package com.obnomex.munchenmerkur;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.munchenmerkur.b.AnalyticsHelper;
import com.obnomex.munchenmerkur.b.DateFormats;
import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductCatalog;
import com.obnomex.p4p.account.ProductType;
import com.obnomex.p4p.account.PurchaseRecord;
import com.obnomex.p4p.account.Bookmark;
import com.obnomex.paylib.InventoryListener;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.ProductItem;
import com.obnomex.paylib.PurchaseListener;
import com.obnomex.util.DateUtil;
import com.obnomex.util.FileUtil;
import com.obnomex.util.download.DownloadTask;
import com.obnomex.util.download.ZipEntry2;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbFilter;
import com.obnomex.util.thumbs.ThumbsManager;

import de.wr.epaper.android.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BuyReadFragment extends BaseFragment implements View.OnClickListener, EventListener, InventoryListener,
        PurchaseListener, ThumbFilter {
    /**
     * Static, so the value last set by setupIssue is shared by every instance of this fragment. It
     * is true only when the chosen regular issue has the same day as the first document in its
     * group, and only then are the period products offered.
     */
    protected static boolean hasSupplements;
    protected View container;
    protected TextView docInfoText;
    protected TextView fakeAboButton;
    protected TextView buyButton;
    protected LinearLayout purchaseOptionsContainer;
    protected LinearLayout supplementContainer;
    /**
     * Issues with the same date as issue, from getSameDateIssues; bindViews builds one
     * SupplementItemHolder per entry.
     */
    protected List<PdfDocument> supplementIssues;
    /**
     * The issue actually offered, which can differ from the requested main issue when a PDF of the
     * selected region with the same release date is found. It stays null until setupIssue has run,
     * and bindViews does nothing while it is null.
     */
    protected PdfDocument issue;
    protected View loginButton;
    protected View coverContainer;
    protected Space coverCenterSpace;
    protected ImageView coverImage;
    protected View blockingProgress;
    protected View backButton;
    protected TextView privacyButton;
    protected TextView titleText;
    protected TextView regionText;
    protected TextView dateText;
    protected TextView dateText2;
    protected TextView dateText3;
    protected TextView docSizeText;
    protected Thumb coverThumb;

    /**
     * Stays -1 until setupIssue reads it from the arguments. Mode 2 shows the buy button as a read
     * button and tracks the download; any other value shows the purchase options.
     */
    protected int buyMode = -1;

    /**
     * One holder per product offered, in the order the products were collected; onInventoryLoaded
     * removes the holders the store does not know.
     */
    protected List<BuyItemHolder> purchaseOptions = new ArrayList<BuyItemHolder>();
    protected List<SupplementItemHolder> supplementItems = new ArrayList<SupplementItemHolder>();

    /**
     * Set at the end of setupIssue so later resumes or init events do not add the purchase options
     * again. onCreateView resets it because a new view hierarchy needs the options built again.
     */
    protected boolean initialized;

    private View downloadContainer;
    private ProgressBar downloadProgressBar;
    /**
     * EventBus key whose events carry this issue's download status. onEvent compares each incoming
     * event name with it, so while it is null no event matches.
     */
    private String downloadEventKey = null;
    /**
     * Latest download status; onResume reads it in mode 2 to leave the screen once the download
     * has reached state 3.
     */
    private ZipEntry2 downloadStatus = null;

    public BuyReadFragment() {
    }

    /**
     * Registers for access updates first. It then sets up the issue if the app state exists;
     * otherwise it shows the blocking progress and waits for evAppInitDone, which onEvent passes
     * on to setupIssue.
     */
    @Override
    public final void onResume() {
        super.onResume();
        EventBus.register("evDocAccessUpdated", this);

        if (App.getInstance().getAppState() != null) {
            setupIssue();
        } else {
            EventBus.register("evAppInitDone", this);
            blockingProgress.setVisibility(View.VISIBLE);
        }
        // bindViews returns at once while issue is null, so before setup this call does nothing;
        // after setup it refreshes the texts and the login button on each resume.
        bindViews();

        // In mode 2, coming back to this screen after the download has reached state 3 leaves it
        // right away.
        if (this.buyMode == 2) {

            if (downloadStatus != null && downloadStatus.getState() == 3) {
                ((MainActivity) getActivity()).navigateBack();
            }
        }

        AnalyticsHelper.trackScreen(getActivity(), "Buyscreen / Checkout");
    }

    /**
     * Gives every supplement cover view the fixed size from the supplementCoverWidth and
     * supplementCoverHeight dimensions; holders without a cover view yet are skipped.
     */
    @Override
    final public void resizeSupplementCovers() {
        super.resizeSupplementCovers();
        if (supplementItems != null) {
            for (SupplementItemHolder item : supplementItems) {
                if (item.coverView != null) {
                    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(
                            R.dimen.supplementCoverWidth), getResources().getDimensionPixelSize(
                            R.dimen.supplementCoverHeight));
                    item.coverView.setLayoutParams(p);
                }
            }
        }
    }

    /**
     * Runs once per view hierarchy and needs the app state to exist. It reads the main issue id
     * and the mode from the arguments, chooses the issue to offer, collects the products to sell
     * and starts the inventory query, then binds the views.
     */
    private void setupIssue() {
        if (initialized) {
            return;
        }

        ProductCatalog catalog = App.getInstance().getAppState().getBundle();
        int mainIssueId = getArguments().getInt("buyArgMainIssueId");
        this.buyMode = getArguments().getInt("buyArgModeKey");
        PdfDocument mainIssue = null;
        // An id below zero means no main issue, and mainIssue stays null.
        if (mainIssueId >= 0) {
            mainIssue = catalog.getDocumentById(mainIssueId);

        }

        // Labeled block, so the region lookup below can break out once it has found a matching PDF
        // issue and skip the fallback to the main issue.
        issueSelection:
        {
            if (MMApp.getInstance2().isRegularIssue(mainIssue)) {
                this.issue = mainIssue;
                this.docSizeText.setText(getString(R.string.buyReadSizeTextFormat, FileUtil.formatFileSize(mainIssue
                        .getPdfSize())));

                EventBus.register(mainIssue.getFormattedId(), this);

                supplementIssues = MMApp.getInstance2().getSameDateIssues(issue);
                PdfDocument regularIssue = issue;
                // Compares the issue's full release date with that of the first document in its
                // group. An issue of that same day sets hasSupplements and hides the extra
                // subscription button; an issue of any other day shows that button instead.
                if (regularIssue != null) {
                    Date issueDate = regularIssue.getReleaseDateFull();
                    Date latestReleaseDate =
                            ((PdfDocument) regularIssue.getGroup().getDocuments()
                                    .get(0)).getReleaseDateFull();
                    boolean firstIssue = DateUtil.isSameDay(latestReleaseDate, issueDate);
                    hasSupplements = firstIssue;
                } else {
                    hasSupplements = false;
                }

                if (!hasSupplements) {
                    fakeAboButton.setVisibility(View.VISIBLE);
                } else {
                    fakeAboButton.setVisibility(View.GONE);
                }
            } else {
                // Without an active subscription for the main issue, the offer switches to the
                // selected region's PDF document with the same full release date; the first match
                // in list order wins.
                if (!MMApp.getInstance2().hasActiveAbo(mainIssue)) {
                    // look for the pdf issue of the selected region with the same release date
                    List<PdfDocument> issues = MMApp.getInstance2().getSelectedRegion().getDocuments();
                    for (int j = 0; j < issues.size(); j++) {
                        PdfDocument iss = issues.get(j);
                        if (iss.getFiletype().equals("pdf")) {
                            if (iss.getReleaseDateFull().equals(mainIssue.getReleaseDateFull())) {
                                issue = iss;
                                break;
                            }
                        }
                    }
                    if (this.issue != null) {
                        supplementIssues = MMApp.getInstance2().getSameDateIssues(issue);
                        // Both ids are registered, so events for the requested issue and for the
                        // substituted one both reach this fragment.
                        EventBus.register(mainIssue.getFormattedId(), this);
                        EventBus.register(issue.getFormattedId(), this);
                        docSizeText.setText(getString(R.string.buyReadSizeTextFormat, FileUtil.formatFileSize(issue.getPdfSize())));
                        break issueSelection;
                    }
                }
                // fallback: use the main issue itself
                issue = mainIssue;
                // The main issue itself is offered when its subscription is active or no matching
                // PDF was found; the subscription button stays hidden on this path.
                docSizeText.setText(getString(R.string.buyReadSizeTextFormat, FileUtil.formatFileSize(mainIssue
                        .getPdfSize())));
                EventBus.register(mainIssue.getFormattedId(), this);
                fakeAboButton.setVisibility(View.GONE);
            }
        }
        // The info label follows the group kind: supplement region, brochure region, or the daily
        // label for any other group.
        if (issue != null) {
            if (MMApp.getInstance2().isBlgRegion(issue.getGroup())) {
                docInfoText.setText("Beilage");
            } else if (MMApp.getInstance2().isPrpRegion(issue.getGroup())) {
                docInfoText.setText("Prospekte");
            } else {
                docInfoText.setText("erscheint täglich");
            }
        }

        // matches holds the products to query from the store, and purchaseOptions gets one holder
        // for each of them in the same order.
        List<Bookmark> matches = new ArrayList<Bookmark>();
        if (issue != null) {

            Bookmark defaultProduct =
                    issue.getDefaultProduct();
            if (defaultProduct != null) {
                matches.add(defaultProduct);
                purchaseOptions.add(new BuyItemHolder(this, defaultProduct));
            }
            // Only period products (monthly through yearly, and custom) of the group are added,
            // and only while hasSupplements is set; products in any other state are skipped.
            if (hasSupplements) {
                for (Bookmark p :
                        issue.getGroup().getProducts()) {
                    switch (p.getState()) {
                        case ProductType.MONTHLY:
                        case ProductType.BIMONTHLY:
                        case ProductType.QUARTERLY:
                        case ProductType.HALF_YEARLY:
                        case ProductType.YEARLY:
                        case ProductType.CUSTOM:
                            matches.add(p);
                            purchaseOptions.add(new BuyItemHolder(this, p));
                            break;
                        default:
                            break;
                    }
                }

            }

            // Nothing is queried when no product was found; otherwise the store's reply arrives
            // later in onInventoryLoaded.
            if (matches.size() > 0) {
                PayLib payLib = PayLib.getInstance();
                List<String> productIds = Bookmark.productIdsOf(matches);
                DeviceSettings.getInstance().getLocale();
                payLib.queryInventory(this, productIds);
            }
        }

        // The progress is hidden and the views bound before initialized is set, so a failure
        // earlier in setup leaves the flag false.
        blockingProgress.setVisibility(View.GONE);
        bindViews();
        initialized = true;

        // Mode 2 with no pending action leaves the screen as soon as setup finishes.
        if (buyMode == 2 && !MMApp.getInstance2().hasPendingAction()) {
            ((MainActivity) getActivity()).navigateBack();
        }
    }

    /**
     * Inflates the layout, finds the views and sends their clicks to onClick. Both option lists
     * and their containers are emptied and initialized is reset, so a re-created view starts empty
     * and setupIssue fills it again.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.buyread_fragment, container, false);

        // set click listeners
        this.container = view.findViewById(R.id.buyreadContainer);// Main container - will be set to visible later

        purchaseOptionsContainer = (LinearLayout) view.findViewById(R.id.buyPurchaseOptionsContainer);// Purchase
        // options
        // container
        {
            purchaseOptionsContainer.removeAllViews();
        }
        supplementContainer = (LinearLayout) view.findViewById(R.id.buySupplementContainer);// Buy supplement options
        // container
        {
            supplementContainer.removeAllViews();
            supplementItems.clear();

        }
        purchaseOptions.clear();

        backButton = view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(this);

        privacyButton = (TextView) view.findViewById(R.id.buyPrivacyButton);
        privacyButton.setOnClickListener(this);

        fakeAboButton = (TextView) view.findViewById(R.id.buyPopupFakeAboBtn);
        fakeAboButton.setOnClickListener(this);

        titleText = (TextView) view.findViewById(R.id.buyreadFragmentTitle);
        regionText = (TextView) view.findViewById(R.id.buyreadNewspaperRegionText);
        dateText = (TextView) view.findViewById(R.id.buyreadDate);
        dateText2 = (TextView) view.findViewById(R.id.buyreadDate2);
        dateText3 = (TextView) view.findViewById(R.id.buyreadDate3);
        docSizeText = (TextView) view.findViewById(R.id.buyDocSizeText);
        docInfoText = (TextView) view.findViewById(R.id.buyDocInfoText);

        /* login button */
        this.loginButton = view.findViewById(R.id.buyPopupLoginBtn);
        loginButton.setOnClickListener(this);

        coverCenterSpace = (Space) view.findViewById(R.id.buyreadCoverContainerCenterSpace);
        coverImage = (ImageView) view.findViewById(R.id.mainCover);
        coverContainer = view.findViewById(R.id.buyCoverContainer);
        coverContainer.setOnClickListener(this);

        /* progress view */
        blockingProgress = view.findViewById(R.id.buyread_blockingProgress);

        // Buy button
        buyButton = (TextView) view.findViewById(R.id.buyReadBtn);
        buyButton.setOnClickListener(this);

        // Reset vars
        initialized = false;

        this.downloadContainer = view.findViewById(R.id.mainIssueDownloadContainer);
        this.downloadProgressBar = (ProgressBar) view.findViewById(R.id.mainIssueDownloadProgressBar);

        return view;
    }

    /**
     * Fills the screen from issue. It is called from onResume, setupIssue and onPurchaseResult, so
     * it has to be repeatable: the supplement holders are cleared and rebuilt on each call instead
     * of being appended.
     */
    private void bindViews() {
        if (issue == null) {
            return;
        }

        regionText.setText(issue.getName());
        dateText.setText(DateFormats.formatDayName(issue.getReleaseDateFull()));
        dateText2.setText(DateFormats.formatDayMonth(issue.getReleaseDateFull()));
        dateText3.setText(DateFormats.formatYear(issue.getReleaseDateFull()));

        // Bind data
        container.setVisibility(View.VISIBLE);
        purchaseOptionsContainer.setVisibility(View.VISIBLE);
        if (App.getInstance().isSsoLoggedIn()) {
            loginButton.setVisibility(View.GONE);
        } else {
            loginButton.setVisibility(View.VISIBLE);
        }
        privacyButton.setVisibility(View.VISIBLE);
        titleText.setText(getResources().getString(R.string.buy_issue));

        loadCover();

        // With supplements, the center spacer is removed and the holders' views are added by a
        // runnable posted to the UI thread, so they are added after the current pass. Without
        // supplements, phones show the spacer instead.
        if (supplementIssues != null && supplementIssues.size() > 0) {
            coverCenterSpace.setVisibility(View.GONE);

            supplementContainer.setVisibility(View.VISIBLE);

            supplementContainer.removeAllViews();
            supplementItems.clear();
            for (PdfDocument iss : supplementIssues) {
                supplementItems.add(new SupplementItemHolder(this, iss));
            }
            supplementContainer.post(new AddViewsRunnable(this));
        } else {
            if (MMApp.getInstance2().isPhone()) {
                coverCenterSpace.setVisibility(View.VISIBLE);
            }
            supplementContainer.setVisibility(View.GONE);
        }
        // Mode 2 hides the purchase options, the login and the subscription buttons, and shows the
        // buy button disabled until updateDownloadState sees state 3.
        if (buyMode == 2) {
            purchaseOptionsContainer.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            fakeAboButton.setVisibility(View.GONE);
            buyButton.setVisibility(View.VISIBLE);
            buyButton.setEnabled(false);

            buyButton.setText(R.string.buyReadBtn);

            // Registers for the events keyed by the issue's formatted id, which carry its
            // ZipEntry2 status, and applies the current status at once so the bar starts in the
            // right state.
            downloadEventKey = this.issue.getFormattedId();
            EventBus.register(downloadEventKey, this);
            downloadStatus = App.getInstance().createDownload(issue);
            updateDownloadState(downloadStatus);

            // The supplement holders are rebuilt once more for mode 2, and ItemViewsAdder is
            // posted in place of AddViewsRunnable.
            if (supplementIssues != null && supplementIssues.size() > 0) {
                supplementContainer.removeAllViews();
                supplementItems.clear();
                for (PdfDocument iss : supplementIssues) {
                    supplementItems.add(new SupplementItemHolder(this, iss));
                }
                supplementContainer.post(new ItemViewsAdder(this));
            }

        } else {
            // Other modes hide both the buy button and the download bar.
            buyButton.setVisibility(View.GONE);
            downloadContainer.setVisibility(View.GONE);
        }

    }

    /**
     * When the flag is true, it records the purchase with the product's subscription period, posts
     * the success event, broadcasts the access change and tracks the sale. It then switches to
     * mode 2, so bindViews starts following the download. An article id in the arguments stores
     * the issue and the article as pending. When the flag is false nothing happens.
     */
    @Override
    final public void onPurchaseResult(ProductItem matchingProduct, boolean найдено, Object obj) {
        if (найдено) {
            PurchaseRecord purchase = (PurchaseRecord) obj;
            App.getInstance().processItem(
                    purchase,
                    matchingProduct.getSubscriptionPeriod(),
                    true);
            EventBus.post("evPayLibPurchaseSuccess", null);
            App.getInstance().broadcastDocAccessUpdated();

            AnalyticsHelper.trackContentSelection(matchingProduct
                    .getStoreSku(), matchingProduct
                    .getTrialPeriod(), matchingProduct
                    .getPriceText());

            buyMode = 2;
            bindViews();

            String articleId = null;
            if (getArguments() != null) {
                articleId = getArguments().getString("buyArgArticleStringId");
            }
            if (articleId != null) {
                MMApp.getInstance2().setPendingIssue(issue, articleId);
            }

        }

    }

    /**
     * Does nothing once the fragment is detached. Otherwise it removes each option whose holder
     * finds no match in the store reply, using the iterator so the list can shrink during the
     * loop, and lays out the rest in a posted runnable.
     */
    @Override
    final public void onInventoryLoaded(List<ProductItem> productList) {
        if (!isAdded()) {
            return;
        }
        for (Iterator<BuyItemHolder> iterator = purchaseOptions.iterator(); iterator.hasNext(); ) {
            if (!iterator.next().matchPurchase(productList))
                iterator.remove();
        }
        purchaseOptionsContainer.post(new SpaceInserter(this));
    }

    /**
     * Thumb callback that accepts only the cover thumb: it sets the bitmap and fades it in from
     * the zero alpha that loadCover set when no bitmap was ready. It returns false for other
     * thumbs or when the fragment is detached.
     */
    @Override
    final public boolean accept(Thumb thumb) {
        if (!isAdded()) {
            return false;
        }
        if (thumb == coverThumb) {
            Bitmap bitmap2 = thumb.getBitmap2();
            coverImage.setImageBitmap(bitmap2);
            if (bitmap2 != null) {
                coverImage.animate().alpha(1);
            }

            return true;
        }
        return false;

    }

    /**
     * evAppInitDone runs setupIssue. Events matching downloadEventKey update the download bar and
     * count as handled. For all other events, and after evAppInitDone, the result is whether the
     * fragment is resumed and visible.
     */
    @Override
    final public boolean onEvent(String event, Object data) {
        if (!isAdded()) {
            return false;
        }

        if (event.equals("evAppInitDone")) {
            setupIssue();
        } else if (event.equals(downloadEventKey)) {
            downloadStatus = (ZipEntry2) data;
            updateDownloadState(downloadStatus);
            return true;
        }

        return isResumed() && isVisible();
    }

    /**
     * Maps the status state to the views: 0 hides the bar, 1 and 2 show progress, and 3 hides the
     * bar and turns the buy button into an enabled read button; any other state leaves the views
     * as they are.
     */
    private void updateDownloadState(ZipEntry2 zipItem) {
        this.downloadStatus = zipItem;

        switch (zipItem.getState()) {

            case 0:
                downloadContainer.setVisibility(View.INVISIBLE);
                break;
            case 1:

            // States 1 and 2 share this path. The bar's maximum is 1000, so the loader's status
            // counts thousandths: 250 fills a quarter of the bar. Without a loader the bar shows
            // zero.
            case 2:
                DownloadTask loader = downloadStatus.getLoader();
                if (loader == null) {
                    downloadProgressBar.setMax(1000);
                    downloadProgressBar.setProgress(0);
                } else {

                    downloadProgressBar.setMax(1000);
                    downloadProgressBar.setProgress(loader.getStatus2());
                }
                downloadProgressBar.setVisibility(View.VISIBLE);

                downloadProgressBar.invalidate();

                downloadContainer.setVisibility(View.VISIBLE);

                break;
            case 3:// after unzipping is succesfull
                downloadContainer.setVisibility(View.INVISIBLE);
                buyButton.setEnabled(true);
                this.buyButton.setText(R.string.read_issue);
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            ((MainActivity) getActivity()).navigateBack();
        } else if (v == privacyButton) {
            ((MainActivity) getActivity()).showUrlPopup("privacy");

        } else if (v == loginButton) {
            ((MainActivity) getActivity()).showLoginFragment(false);
        } else if (v == fakeAboButton) {
            // The subscription button leaves this screen and reopens the purchase screen in mode 1
            // for the first document in the issue's group.
            MainActivity mainActivity = (MainActivity) getActivity();
            PdfDocument abolessIssue = (PdfDocument) this.issue.getGroup()
                    .getDocuments().get(0);
            mainActivity.navigateBack();
            mainActivity.openBuyFragment(abolessIssue, null, 1);

        } else if (v == coverContainer && buyMode != 2 && issue.getGroup().getProperties().getPagesReview() > 0) {
            // the cover reads the issue's preview without a purchase: its progress shows on the
            // cover, and the app opens it once downloaded
            downloadEventKey = issue.getFormattedId();
            // The key is set before the download starts, so onEvent sends its status events on to
            // updateDownloadState.
            App.getInstance().downloadIssue(issue);
        } else if (v == buyButton) {
            // The buy button opens the issue at page 0 only when its download status is 3; in any
            // other state the click does nothing.
            ZipEntry2 status = App.getInstance().createDownload(issue);
            if (status.getState() == 3) {
                ((MainActivity) getActivity()).openIssue(issue, 0, false);
            }
        }
    }

    /**
     * Asks for the cover thumb keyed by the cover URL and the PDF update time in milliseconds, so
     * a newer PDF gets a new key; this fragment is passed as the filter that accept checks. When
     * no bitmap is ready, the image is made transparent so accept can fade it in once the thumb
     * arrives.
     */
    private void loadCover() {
        this.coverThumb = ThumbsManager
                .getInstance()
                .getThumb2(issue.getCoverUrl(true),
                        Long.toString(this.issue.getPdfUpdate()
                                .getTime()), this);

        Bitmap bitmap = this.coverThumb.getBitmap2();

        if (bitmap == null) {
            this.coverImage.setAlpha(0);
        }

        this.coverImage.setImageBitmap(bitmap);

    }
}
