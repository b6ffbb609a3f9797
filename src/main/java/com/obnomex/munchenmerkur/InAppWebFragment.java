/*
 * Shows an in-app page in a WebView, chosen by the "urlBundle" argument. handleUrl maps the
 * keywords impressum, privacy, faq and termsOfUse to cached HTML, tutorial keys to the account's
 * tutorial URL, http and file URLs to a live load, and any other string to inline HTML.
 * TutorialWebViewClient drives the progress bar and the back bar while pages load. Text fetched
 * later through WebTextCache arrives in onTextLoaded, which hands it to ErrorViewUpdater on the
 * WebView's thread.
 */
package com.obnomex.munchenmerkur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.munchenmerkur.b.AnalyticsHelper;
import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.util.WebTextCache;
import com.obnomex.util.WebTextListener;

import de.wr.epaper.android.R;

public class InAppWebFragment extends PositionedDialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, WebTextListener {

	protected WebView webView;

	protected View backButton;
	protected View bottomBar;
	protected View trackingContainer;

	protected View closeButton;
	protected View progressBar;

	protected View errorText;
	protected View errorNoNetworkText;

	protected View tutorialButton;

	protected String currentUrl;
	protected String tutorialUrl;
	protected String impressumUrl;

	/**
	 * In this class it is only saved to and restored from the instance state.
	 */
	protected String lastLoadedUrl = null;

	@Override
	public final void onDestroy() {
		super.onDestroy();
		webView.stopLoading();
		webView.destroy();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() must be non-null here, so the fragment has to be created with an
		// arguments bundle.
		String url = getArguments().getString("urlBundle");
		currentUrl = url;

		View v = inflater.inflate(R.layout.inapp_webview_fragment, container, false);

		// Any failure inside is only printed. Views assigned after the failing step stay null, and
		// the inflated layout is still returned.
		try{
			bottomBar = v.findViewById(R.id.bottomBar);
			bottomBar.setVisibility(View.GONE);
			backButton = v.findViewById(R.id.webViewBackBtn);
			backButton.setOnClickListener(this);

			trackingContainer = v.findViewById(R.id.trackingSwitchOnOffContainer);
			trackingContainer.setVisibility(View.GONE);

			trackingSwitch = (SwitchCompat) v.findViewById(R.id.trackingSwitchOnOff);
			trackingSwitch.setOnCheckedChangeListener(this);

			errorText = v.findViewById(R.id.errorText);
			errorText.setVisibility(View.INVISIBLE);

			errorNoNetworkText = v.findViewById(R.id.errorNoNetworkText);
			errorNoNetworkText.setVisibility(View.INVISIBLE);

			webView = (WebView) v.findViewById(R.id.webView);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(webClient);

			tutorialButton = v.findViewById(R.id.loadTutorialBtn);
			// The tutorial button is optional in the layout.
			if(tutorialButton!=null){
				tutorialButton.setOnClickListener(this);
				tutorialButton.setVisibility(View.GONE);
			}

			// Runs after webView, the tracking views and errorNoNetworkText are assigned, because
			// handleUrl uses them.
			if (url != null) {
				handleUrl(url);
			}

			closeButton = v.findViewById(R.id.closeBtn);
			closeButton.setOnClickListener(this);

			progressBar = v.findViewById(R.id.webViewProgressBar);

		}catch (Throwable t){
			t.printStackTrace();
		}

		return v;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			lastLoadedUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
		}
		// On phones the dialog is drawn without a frame, using a transparent theme.
		if (MMApp.getInstance2().isPhone()) {
			setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent);
		}
		try {
			// A missing account or parameter leaves tutorialUrl null, and then handleUrl matches
			// only the literal "TutorialUrl" key.
			tutorialUrl = MMApp.getInstance2().getAppState().getAccount().getParameter("TutorialUrl");
		} catch (Throwable t2) {
			// no tutorial defined
		}
		try {
			impressumUrl = MMApp.getInstance2().getAppState().getAccount().getParameter("impressum");
		} catch (Throwable t2) {
			// no impressum defined
		}
	}

	@Override
	public final void onTextLoaded(final String url, final String htmlText) {
		// Posting runs the view changes on the WebView's UI thread, whatever thread delivers the
		// text.
		webView.post(new ErrorViewUpdater(this, htmlText, url));
	}

	@Override
	public final boolean handleBackPress() {
		// Before onboarding is finished, leaving this page goes back to the login screen.
		if (!MMApp.getInstance2().isBoardingDone()) {
			((MainActivity) getActivity()).showLoginFragment(true);
		}
		return super.handleBackPress();

	}

	@Override
	public final void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putString("mCurrentlyLoadedUrl", lastLoadedUrl);
	}

	private boolean loadRequested = false;
	WebViewClient webClient = new TutorialWebViewClient(this);
	private SwitchCompat trackingSwitch;

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		AnalyticsHelper.setTrackingEnabled(isChecked);
	}

	private void handleUrl(String url) {
		if (url.equals("impressum")) {

			String urlBak = url;
			// Example: "impressum" with region short name <region> first looks up
			// "impressum.<region>", then plain "impressum". currentUrl keeps the suffixed key
			// either way.
			url += "." + MMApp.getInstance2().getCurrentRegion().getShortName();
			currentUrl = url;

			String content = App.getInstance().getCacheManager().getText(url);
			if (content == null) {
				content = App.getInstance().getCacheManager().getText(urlBak);
			}
			// When neither key is cached, nothing is loaded and the previous content stays.
			if (content != null) {
				webView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", null);
			}

		} else if (url.equals("privacy")) {
			// Only the privacy page shows the tracking switch. Presetting it fires
			// onCheckedChanged if the state changes, which writes the same value back.
			trackingContainer.setVisibility(View.VISIBLE);
			trackingSwitch.setChecked(AnalyticsHelper.isTrackingEnabled());

			String content = App.getInstance().getCacheManager().getText(url);
			if (content != null) {
				webView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", null);
			}
		} else if (url.equals("TutorialUrl") || url.equals(tutorialUrl)) {
			// This branch matches either the literal key or the account's configured tutorial URL,
			// but it always loads the tutorial URL from the hello messages.
			String tutUrl = MMApp.getInstance2().getAppState().getAccount().getHelloMessages().getTutorialUrl();
			if (tutUrl != null) {
				webView.loadUrl(tutUrl);
			}
		} else if (url.equals("faq")) {
			String content = App.getInstance().getCacheManager().getText(url);
			if (content != null) {
				webView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", null);
			}
		} else if (url.equals("termsOfUse")) {
			String content = App.getInstance().getCacheManager().getText(url);
			if (content != null) {
				webView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", null);
			}
		} else if (url.startsWith("http") || url.startsWith("file://")) {

			// Without a network, only the no-network message is shown and nothing is loaded.
			if (!DeviceSettings.isNetworkAvailable()) {
				errorNoNetworkText.setVisibility(View.VISIBLE);
			} else {
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setDisplayZoomControls(false);
				webView.loadUrl(url);
			}
		} else {
			// Any other string is treated as HTML markup itself.
			webView.loadDataWithBaseURL(null, url, "text/html; charset=utf-8", "utf-8", null);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			// Phones show this fragment as a dialog and dismiss it; tablets leave it through
			// MainActivity's back navigation.
			if (MMApp.getInstance2().isPhone()) {
				dismiss();
			} else {
				((MainActivity) getActivity()).navigateBack();
			}
			if (!MMApp.getInstance2().isBoardingDone()) {
				((MainActivity) getActivity()).showLoginFragment(true);
			}
			return;
		}
		if (v == backButton) {
			// With no history there is nothing to go back to, so the bar is hidden instead.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				bottomBar.setVisibility(View.GONE);
			}

			return;
		}
		if (v == tutorialButton) {
			currentUrl = MMApp.getInstance2().getAppState().getAccount().getParameter("TutorialUrl");
			// The argument is updated too, so a recreated view loads the tutorial through
			// onCreateView.
			getArguments().putString("urlBundle", currentUrl);
			// This fragment is passed as the listener, so text that is not cached yet arrives
			// later through onTextLoaded.
			String content = WebTextCache.getInstance().getText(currentUrl, this);
			if (content != null) {
				webView.loadDataWithBaseURL(currentUrl, content, "text/html; charset=utf-8", "utf-8", null);
			}
			tutorialButton.setVisibility(View.GONE);
			return;
		}
	}

}
