/*
 * Builds the home screen for the current region: three horizontal lists (the latest main issues,
 * supplements and leaflets), a weekly web widget and an optional ad image. onCreateView() creates
 * each adapter and wraps it in a RefreshableAdapter, and the lists are bound to those wrappers.
 * onResume() registers for app events, reads the current region, fills the lists and sets up the
 * ad. onEvent() then refreshes lists, reloads the region or reloads the widget, depending on the
 * event. updateIssues() and updateWeekly() use views and adapters, so they rely on onCreateView()
 * having run.
 */
package com.obnomex.munchenmerkur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.munchenmerkur.adapters.HomeIssueAdapter;
import com.obnomex.munchenmerkur.adapters.SpacingItemDecoration;
import com.obnomex.munchenmerkur.adapters.SupplementAdapter;
import com.obnomex.munchenmerkur.b.AnalyticsHelper;
import com.obnomex.munchenmerkur.views.recycler.RefreshableAdapter;
import com.obnomex.p4p.account.IssueLink;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.util.NetworkType;

import java.util.List;

import de.wr.epaper.android.R;

public class HomeFragment extends MainActivityFragment implements EventListener {

    private final static String TAG = HomeFragment.class.getSimpleName();

    //region Views

    RecyclerView mainIssuesList;
    RecyclerView supplementsList;
    RecyclerView leafletList;

    TextView supplementsTitle, leafletTitle;
    ScrollView scrollView;
    private TextView weeklyTitle;
    private WebView weeklyWebView;

    //endregion

    private RefreshableAdapter mainIssuesWrapper, supplementsWrapper, prospektsWrapper;
    private HomeIssueAdapter mainIssuesAdapter;
    private SupplementAdapter supplementsAdapter, prospektsAdapter;

    /**
     * Region whose issues are shown; null makes updateIssues() do nothing.
     */
    protected ProductGroup publication;

    /**
     * At most the first seven documents of the region.
     */
    protected List<PdfDocument> displayedIssues;

    protected ImageView advertImage;
    /**
     * Null when no ad link exists or reading it failed; then the ad image is hidden.
     */
    private AdImageHolder advert;
    private View.OnClickListener advertClickListener;

    public HomeFragment() {
        super();
        // Created once and reused as the ad image's click listener on every resume.
        advertClickListener = new AdClickListener(this);
    }

    private void refreshAdapters() {
        this.mainIssuesWrapper.refresh();
        this.supplementsWrapper.refresh();
        this.prospektsWrapper.refresh();
    }

    private void updateIssues() {
        if (this.publication == null) {
            return;
        }
        // With 10 documents the first 7 are shown through a subList view of the region's list;
        // with 5 the whole list is used.
        this.displayedIssues = this.publication.getDocuments().size() < 7 ? this.publication.getDocuments() : this.publication.getDocuments().subList(0, 7);
        this.mainIssuesAdapter.setItems(this.displayedIssues);
        // Supplements and leaflets come from the region's primary and secondary issues; each list
        // is fetched again below to decide visibility.
        this.supplementsAdapter.setItems(MMApp.getInstance2().getPrimaryIssues(this.publication));
        this.prospektsAdapter.setItems(MMApp.getInstance2().getSecondaryIssues(this.publication));
        this.refreshAdapters();

        // hide separator titles when list is empty
        if (MMApp.getInstance2().getPrimaryIssues(this.publication).size() == 0) {
            this.supplementsTitle.setVisibility(View.GONE);
            this.supplementsList.setVisibility(View.GONE);
        } else {
            this.supplementsTitle.setVisibility(View.VISIBLE);
            this.supplementsList.setVisibility(View.VISIBLE);
        }

        if (MMApp.getInstance2().getSecondaryIssues(this.publication).size() == 0) {
            this.leafletTitle.setVisibility(View.GONE);
            this.leafletList.setVisibility(View.GONE);
        } else {
            this.leafletTitle.setVisibility(View.VISIBLE);
            this.leafletList.setVisibility(View.VISIBLE);
        }
    }

    private void updateWeekly() {
        WeekliWidget weekli = WeekliWidget.getInstance();
        // The web view is set up in any case; isConfigured() only decides whether it and its title
        // are visible.
        boolean visible = WeekliWidget.isConfigured();

        weekli.setupView(this.weeklyWebView);
        this.weeklyWebView.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.weeklyTitle.setVisibility(visible ? View.VISIBLE : View.GONE);

        // The zoom level passed to buildUrl is 40 on phones and 20 otherwise.
        int zoomLevel = 20;
        if (MMApp.getInstance2().isPhone()) {
            zoomLevel = 40;
        }

        String url = WeekliWidget.getInstance().buildUrl(zoomLevel);
        String webViewUrl = this.weeklyWebView.getUrl();

        // A reload happens only with a network and a web view that has no page yet or shows
        // about:blank, so a loaded widget is not fetched again. An empty URL or a hidden widget is
        // never loaded.
        boolean reload = DeviceSettings.isNetworkAvailable() && (webViewUrl == null || webViewUrl.equals("about:blank"));

        if (visible && reload && !url.isEmpty()) {
            this.weeklyWebView.loadUrl(url);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedState) {

        View v = inflater.inflate(R.layout.fragment_home, group, false);

        this.weeklyTitle = (TextView) v.findViewById(R.id.homeFragmentWeekliTitle);
        this.weeklyWebView = (WebView) v.findViewById(R.id.weekli_web_view);

        this.supplementsTitle = (TextView) v.findViewById(R.id.homeFragmentBeilagenSectionTitle);
        this.leafletTitle = (TextView) v.findViewById(R.id.homeFragmentLeafletSectionTitle);

        this.mainIssuesList = (RecyclerView) v.findViewById(R.id.homeFragmentMainIssuesRecyclerView);
        this.supplementsList = (RecyclerView) v.findViewById(R.id.homeFragmentBeilagenRecyclerView);
        this.leafletList = (RecyclerView) v.findViewById(R.id.homeFragmentLeafletRecyclerView);

        this.scrollView = (ScrollView) v.findViewById(R.id.scrollView);
        this.advertImage = (ImageView) v.findViewById(R.id.homeFragmentAdvert);

        this.mainIssuesAdapter = new HomeIssueAdapter((MainActivity) this.getActivity());
        this.mainIssuesWrapper = new RefreshableAdapter(this.mainIssuesAdapter);

        this.supplementsAdapter = new SupplementAdapter((MainActivity) this.getActivity(), R.layout.item_home_supplements);
        this.supplementsWrapper = new RefreshableAdapter(this.supplementsAdapter);
        this.prospektsAdapter = new SupplementAdapter((MainActivity) this.getActivity(), R.layout.item_home_prospekts);
        this.prospektsWrapper = new RefreshableAdapter(this.prospektsAdapter);

        // All three lists scroll horizontally, with a fixed size and spacing from the shared side
        // margin plus a per-list item divider.
        this.mainIssuesList.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false));
        this.mainIssuesList.setHasFixedSize(true);
        this.mainIssuesList.addItemDecoration(new SpacingItemDecoration((int) this.getResources().getDimension(R.dimen.top_nav_bar_line_side_margin), (int) this.getResources().getDimension(R.dimen.homeFragmentMainIssuesRecyclerViewItemsDivider)));
        this.mainIssuesList.setAdapter(this.mainIssuesWrapper);

        this.supplementsList.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false));
        this.supplementsList.setHasFixedSize(true);
        this.supplementsList.addItemDecoration(new SpacingItemDecoration((int) this.getResources().getDimension(R.dimen.top_nav_bar_line_side_margin), (int) this.getResources().getDimension(R.dimen.homeFragmentSupplementIssuesRecyclerViewItemsDivider)));
        this.supplementsList.setAdapter(this.supplementsWrapper);

        this.leafletList.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false));
        this.leafletList.setHasFixedSize(true);
        this.leafletList.addItemDecoration(new SpacingItemDecoration((int) this.getResources().getDimension(R.dimen.top_nav_bar_line_side_margin), (int) this.getResources().getDimension(R.dimen.homeFragmentSupplementIssuesRecyclerViewItemsDivider)));
        this.leafletList.setAdapter(this.prospektsWrapper);

        // The widget is set up once the web view exists; later reloads come from region, init and
        // network events.
        this.updateWeekly();

        return v;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // These six event names are exactly the ones handled in onEvent().
        EventBus.register("evDocAccessUpdated", this);
        EventBus.register("evZipDirReady", this);
        EventBus.register("evRegionChanged", this);
        EventBus.register("evTrialAboActivated", this);
        EventBus.register("evAppInitDone", this);
        EventBus.register("evNetworkMonitorStatusUpdate", this);

        this.publication = MMApp.getInstance2().getCurrentRegion();

        // Issues are filled only when both a region and app state exist; otherwise evAppInitDone
        // or evDocAccessUpdated can fill them later.
        if (this.publication != null && App.getInstance().getAppState() != null) {
            this.updateIssues();
        }

        // findLink receives 1 on tablets, 2 in portrait and 3 otherwise. Any exception in the
        // chain, e.g. with no app state yet, leaves no ad.
        try {
            IssueLink advertLink = App.getInstance().getAppState().getPaymentInfo().findLink(MMApp.getInstance2().isTablet() ? 1 : MMApp.getInstance2().isPortrait() ? 2 : 3);
            if (advertLink != null)
                this.advert = new AdImageHolder(advertLink.getUrl(), advertLink.getImage(), advertLink.getModified(), advertLink.getPdfPlace());
            else
                this.advert = null;
        } catch (Throwable t) {
            this.advert = null;
        }

        if (this.advert == null) {
            this.advertImage.setVisibility(View.GONE);
        } else {
            this.advertImage.setVisibility(View.VISIBLE);
            this.advert.attachView(this.advertImage);
            this.advertImage.setOnClickListener(this.advertClickListener);
        }

        // In landscape, scrolling to the top is posted to the scroll view so it runs after the
        // pending layout.
        if (MMApp.getInstance2().isLandscape()) {
            this.scrollView.post(new ScrollToTopRunnable(this));
        }

        AnalyticsHelper.trackScreen(this.getActivity(), "Zeitungskiosk / Home");
    }

    @Override
    public final boolean onEvent(String evt, Object arg1) {
        // Events arriving while the fragment is not attached are ignored and reported as not
        // handled.
        if (!isAdded()) return false;

        // evDocAccessUpdated falls through to updateIssues() only when a region and app state
        // exist.
        if (evt.equals("evDocAccessUpdated")) {
            if (this.publication == null || App.getInstance().getAppState() == null) {
                return true;
            }
        } else if (evt.equals("evAppInitDone") || evt.equals("evRegionChanged")) {
            // Region and init events read the region again and reload the widget, then fall
            // through to updateIssues(), which returns early if the region is still null.
            this.publication = MMApp.getInstance2().getCurrentRegion();
            this.updateWeekly();
        } else if (evt.equals("evTrialAboActivated")) {
            this.updateIssues();
            return true;
        } else if (evt.equals("evZipDirReady")) {
            this.refreshAdapters();
            return true;
        } else if (evt.equals("evNetworkMonitorStatusUpdate")) {
            // The payload is compared by reference with NetworkType.NONE.
            if (arg1 != NetworkType.NONE) {
                // reload the weekly widget once a network is available
                this.updateWeekly();
            }
            return true;
        } else {
            return true;
        }
        // Reached only by evDocAccessUpdated, evAppInitDone and evRegionChanged.
        this.updateIssues();
        return true;
    }
}
