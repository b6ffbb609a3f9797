/*
 * Login dialog whose boarding flag chooses between an onboarding layout and a plain one. The flag
 * survives recreation through the saved state and also changes how a back press is handled.
 * LoginWebViewClient handles navigation inside the WebView; it reads nextButton, which is null
 * when the layout lacks it, to decide whether to leave the screen after login.
 */
package com.obnomex.munchenmerkur;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnomex.base.App;

import de.wr.epaper.android.R;

/**
 * Dialog fragment that shows the SSO login page in a WebView.
 */
public class LoginFragment extends PositionedDialogFragment implements View.OnClickListener
{

	/**
	 * Set this through setBoarding before the view is created, because onCreateView reads it to
	 * choose the layout.
	 */
	protected boolean boarding = false;

	protected View nextButton;
	protected View closeButton;
	protected View progressBar;

	protected WebView webView;
	/**
	 * The client is built with this fragment so it can reach the fragment's buttons and activity.
	 */
	WebViewClient webViewClient = new LoginWebViewClient( LoginFragment.this );

	@Override
	public final void onResume() {
		super.onResume();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate( boarding ? R.layout.login_fragment_boarding : R.layout.login_fragment, container,
		                              false );
		webView = (WebView) view.findViewById( R.id.login_webview );

		nextButton = view.findViewById( R.id.login_btn_next );
		if (nextButton != null) {
			nextButton.setOnClickListener( this );
		}
		closeButton = view.findViewById( R.id.closeBtn );
		if (closeButton != null) {
			closeButton.setOnClickListener( this );
		}

		progressBar = view.findViewById( R.id.loginProgress );

		// Cache, form data and history are cleared every time the view is created, before the
		// login page is loaded.
		webView.clearCache( true );
		webView.clearFormData();
		webView.clearHistory();
		webView.setScrollContainer( true );

		String ua = webView.getSettings().getUserAgentString() + " is-android-webview";
		webView.getSettings().setUserAgentString( ua );

		webView.getSettings().setJavaScriptEnabled( true );

		webView.getSettings().setBuiltInZoomControls( true );
		webView.getSettings().setUseWideViewPort( true );
		webView.setInitialScale( 1 );
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls( false );
		}

		webView.setWebViewClient( webViewClient );

		// show login page
		if (App.getInstance().getSsoSession() != null) {
			// This runs only when an SSO session exists; otherwise the WebView stays blank.
			webView.loadUrl( App.getInstance().getSsoSession().getLoginUrl() );
		}

		return view;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		// The saved flag overrides any value set before recreation. Because onCreate runs before
		// onCreateView, the restored value is the one that picks the layout.
		if (savedInstanceState != null) {
			boarding = savedInstanceState.getBoolean( "mIsBoarding", false );
		}

		// On phones outside boarding, this transparent frameless style replaces the frameless
		// style the base class set in its onCreate.
		if (MMApp.getInstance2().isPhone() && !boarding) {
			setStyle( STYLE_NO_FRAME, R.style.Theme_Transparent );
		}
	}

	@Override
	public final boolean handleBackPress() {
		// During boarding the back press is always consumed and never reaches the base handling.
		if (boarding) {
			// on boarding, the back button leaves the app
			((MainActivity) getActivity()).finish();
			return true;
		}
		else {
			return super.handleBackPress();
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );
		outState.putBoolean( "mIsBoarding", boarding );
	}

	public final LoginFragment setBoarding(boolean boarding) {
		this.boarding = boarding;
		return this;
	}

	@Override
	public void onClick(View v) {
		if (v == closeButton) {
			((MainActivity) getActivity()).navigateBack();
		}
		else if (v == nextButton) {
			((MainActivity) getActivity()).showModeFragment( true, 0 );
			// Boarding is recorded as done only after the mode screen has been requested.
			MMApp.getInstance2().setBoardingDone( true );

			// Hiding the keyboard is best effort; any failure, such as a null view, is swallowed.
			View view = getView();
			try {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow( view.getApplicationWindowToken(), 0 );
			}
			catch (Throwable e) {
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		((MainActivity) getActivity()).hideKeyboard( webView );
		// The keyboard is hidden from the WebView before the base dismissal runs.
		super.onDismiss( dialog );
	}
}
