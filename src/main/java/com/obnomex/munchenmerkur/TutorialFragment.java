/*
 * Shows either a hello message as inline HTML or a tutorial URL in a WebView, chosen by the mode
 * argument. It shows a close button in normal use, or next and prev buttons during onboarding.
 * setBoarding must be called before the view is created, and the boarding flag and last
 * intercepted URL survive recreation through the saved state. Text fetched for intercepted links
 * arrives in onTextLoaded and is loaded on the UI thread. Next and prev go through MainActivity to
 * the content, account or login screens, depending on mode and promo state.
 */
package com.obnomex.munchenmerkur;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.base.App;
import com.obnomex.p4p.account.MessageManager;
import com.obnomex.util.WebTextListener;

import de.wr.epaper.android.R;

public class TutorialFragment extends BaseFragment implements View.OnClickListener, WebTextListener {
	/**
	 * Without arguments mode stays 0, which is message mode; arguments lacking this key give -1,
	 * which loads the tutorial URL but takes the non-website branches in onClick.
	 */
	public static final String MODE_KEY = "mode_bundle_key";
	public static final int MODE_MESSAGE = 0;
	public static final int MODE_WEBSITE = 1;
	
	protected boolean isBoarding = false;
	protected View closeButton;
	protected View nextButton;
	protected View prevButton;
	private int mode;
	WebView webView;
	View progressBar;
	WebViewClient webViewClient = new TutorialWebViewClient2(this);
	/**
	 * Last URL handed to the text cache by the web client; it is only saved and restored here.
	 */
	String currentUrl = null;
	
	@Override
	public void onResume() {
		super.onResume();
		// During onboarding in message mode, going back is disabled once the user is logged in via
		// SSO; any other onboarding case re-enables it.
		if(isBoarding && mode == MODE_MESSAGE && App.getInstance().isSsoLoggedIn()) {
			prevButton.setEnabled(false);
		}
		else if (isBoarding) {
			prevButton.setEnabled(true);
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = (View)inflater.inflate(R.layout.tutorial_fragment, container,false);
		closeButton = v.findViewById(R.id.closeBtn);
		nextButton = v.findViewById(R.id.tutorial_btn_next);
		prevButton = v.findViewById(R.id.tutorial_btn_prev);
		if (isBoarding) {
			closeButton.setVisibility(View.INVISIBLE);

			nextButton.setVisibility(View.VISIBLE);
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setOnClickListener(this);
			prevButton.setOnClickListener(this);
		} else {
			closeButton.setOnClickListener(this);
			closeButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
		}

		progressBar = v.findViewById(R.id.webViewProgressBar);
		webView = (WebView)v.findViewById(R.id.tutorialWebView);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webViewClient);
		MessageManager mm = MMApp.getInstance2().getAppState().getAccount().getHelloMessages();
		// Message HTML is loaded with a null base URL; a null message or tutorial URL leaves the
		// WebView empty.
		if (mode == MODE_MESSAGE) {
			final String DATA_TEXT_HTML = "text/html; charset=utf-8";
			final String DATA_ENCODING_UTF8 = "utf-8";

			String data = MessageManager.getNormalMessage();
			if(data != null) {
				webView.loadDataWithBaseURL(null, data, DATA_TEXT_HTML, DATA_ENCODING_UTF8, null);
			}
		}else{		
			String url = mm.getTutorialUrl();
			if(url != null) {
				webView.loadUrl(url);
			}
		}

		return v;
	}

	public TutorialFragment setBoarding(boolean isBoarding) {
		this.isBoarding=isBoarding;
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			isBoarding = savedInstanceState.getBoolean("mIsBoarding",false);
			currentUrl = savedInstanceState.getString("mCurrentlyLoadedUrl");
		}
		if (getArguments() != null) {
			mode = getArguments().getInt(MODE_KEY, -1);
		}
	}

	@Override
	public void onTextLoaded(String url, String text) {
		// Posted to the UI thread because the WebView is touched there; the result is dropped when
		// the fragment has no activity.
		Runnable r = new LoadHtmlRunnable(this, text);
		if (getActivity() != null) {
			getActivity().runOnUiThread(r);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("mIsBoarding", isBoarding);
		outState.putString("mCurrentlyLoadedUrl", currentUrl);
	}

	/**
	 * In website mode, next closes the page and checks the trial; otherwise it selects the default
	 * region and goes to content when promo is on, else to account selection.
	 */
	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			((MainActivity)this.getActivity()).navigateBack();
			if(v == nextButton){
				MMApp.getInstance2().checkTrial();
			}
		} else if (v == nextButton) {
			if (mode == MODE_WEBSITE) {
				((MainActivity)this.getActivity()).navigateBack();
				MMApp.getInstance2().checkTrial();
			} else {
				MMApp.getInstance2().selectDefaultRegion();
				if (MMApp.getInstance2().shouldShowPromo()) {
					((MainActivity)this.getActivity()).showContentFragment(true, false);
				} else {
					((MainActivity)this.getActivity()).showAccountFragment(true);
				}
			}
		} else if (v == prevButton) {
			if (mode == MODE_WEBSITE) {
				((MainActivity)this.getActivity()).showContentFragment(true, false);
			} else {
				((MainActivity)this.getActivity()).showLoginFragment(true);
			}
		}
	}
}
