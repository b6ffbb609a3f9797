/*
 * Builds the settings and navigation drawer page: it inflates one layout, sets this page as click
 * listener on its entries, and keeps the login area and new-hits badge in step with app events.
 * The constructor registers for five EventBus events and calls updateLoginState, which does
 * nothing until the host fragment is added; onEvent and showView call it again later. Clicks
 * either push lazily created sub-pages onto the NavigationViewContainer or call into MainActivity,
 * to which the host's activity is cast throughout. When the bottom arrow is enabled, scrolling
 * shows it only while the last entry is fully off screen.
 */
package com.obnomex.munchenmerkur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.base.RestorePurchasesTask;
import com.obnomex.p4p.sso.SsoConfig;
import com.obnomex.p4p.tmgs.TmgsManager;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.uilib.clouddialog.NavigationPage;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;
import com.obnomex.util.OptionsDialog;

import de.wr.epaper.android.R;

/**
 * Implements its own click, scroll and event listener interfaces, so one instance is registered
 * for every view and event it handles.
 */
final class SettingsMenu extends NavigationPage implements View.OnClickListener, NestedScrollView.OnScrollChangeListener, EventListener {
	/**
	 * Sub-pages are kept after first creation, so repeated opens reuse the same instance and its
	 * state.
	 */
	CouponRedeemDialog couponDialog;
	ActiveAbosDialog activeAbosDialog;
	PushSettingsDialog pushDialog;
	AutoRemoveOldIssuesDialog autoremoveDialog;
	AppIdDialog appIdDialog;
	/**
	 * Root of the inflated layout, returned by getView and passed to the MainActivity hide calls.
	 */
	View rootView;
	TextView loginButton;
	View couponButton;
	View regionButton;
	View activeAbosButton;
	View pushButton;
	View autoremoveButton;
	View appIdButton;
	View restoreButton;
	View helpButton;
	View impressumButton;
	View privacyButton;
	View termsButton;
	View contactButton;
	View helloMsgButton;
	View inappMsgButton;
	View licensesButton;
	TextView pfalzTickerButton;
	TextView downloadsButton;
	View themenAgentButton;
	View settingsLogo;
	TextView kioskButton;
	TextView themenAgentIndicator;
	TextView loginStateInfo;
	View arrowBottomContainer;
	View lastDivider;
	NestedScrollView scrollView;
	/**
	 * Scratch rectangle reused across scroll events; it is allocated on the first one and
	 * overwritten by every getLocalVisibleRect call.
	 */
	Rect visibleRect = null;
	/**
	 * Fragment that owns this page; every check of host.isAdded() gates UI updates on it.
	 */
	final SettingsFragment host;
	/**
	 * Needs a created host fragment, since it reads the logo and scroll-arrow flags from it; the
	 * activity serves only as inflation context and superclass argument.
	 */
	public SettingsMenu(SettingsFragment fragment, Activity context) {
		super(context);
		host = fragment;
		// Inflated without a parent, so the root's layout params are dropped until a container
		// attaches it.
		rootView = LayoutInflater.from(context).inflate(R.layout.settings_main,null);
		loginButton = (TextView)rootView.findViewById(R.id.settMainLoginBtn);
		loginButton.setOnClickListener(this);
		couponButton = (View)rootView.findViewById(R.id.settMainCouponBtn);
		couponButton.setOnClickListener(this);

		regionButton = (View)rootView.findViewById(R.id.settMainRegionBtn);
		regionButton.setOnClickListener(this);
		// The region entry is hidden in promo mode but keeps its click listener.
		if (MMApp.getInstance2().shouldShowPromo()) {
			regionButton.setVisibility(View.GONE);			
		}
		activeAbosButton = (View)rootView.findViewById(R.id.settMainActiveAbosBtn);
		activeAbosButton.setOnClickListener(this);
		pushButton = (View)rootView.findViewById(R.id.settMainPushBtn);
		pushButton.setOnClickListener(this);
		autoremoveButton = (View)rootView.findViewById(R.id.settMainAutoremoveOldIssuesBtn);
		autoremoveButton.setOnClickListener(this);
		appIdButton = (View)rootView.findViewById(R.id.settMainAppIdBtn);
		appIdButton.setOnClickListener(this);
		// Always hidden at construction, and nothing in this class shows it again.
		appIdButton.setVisibility(View.GONE);
		restoreButton = (View)rootView.findViewById(R.id.settMainRestoreBtn);
		restoreButton.setOnClickListener(this);
		helpButton = (View)rootView.findViewById(R.id.settMainHelpBtn);
		helpButton.setOnClickListener(this);
		impressumButton = (View)rootView.findViewById(R.id.settMainImpressumBtn);
		impressumButton.setOnClickListener(this);
		privacyButton = (View)rootView.findViewById(R.id.settMainDatenschutzBtn);
		privacyButton.setOnClickListener(this);
		termsButton = (View)rootView.findViewById(R.id.settMainAGBBtn);
		termsButton.setOnClickListener(this);	
		contactButton = (View)rootView.findViewById(R.id.settMainKontaktBtn);
		contactButton.setOnClickListener(this);

		App.getInstance();
		pushButton.setOnClickListener(this);
		helloMsgButton = rootView.findViewById(R.id.settMainHelloMsgBtn);
		helloMsgButton.setOnClickListener(this);
		// Starts hidden; its later visibility is left to the MainActivity hide calls made with
		// this root view.
		helloMsgButton.setVisibility(View.GONE);
		inappMsgButton = rootView.findViewById(R.id.settMainInappMsgBtn);
		inappMsgButton.setOnClickListener(this);
		licensesButton = rootView.findViewById(R.id.settLicensesBtn);
		licensesButton.setOnClickListener(this);
		kioskButton = (TextView)rootView.findViewById(R.id.menu_btn_kiosk);
		kioskButton.setOnClickListener(this);
		downloadsButton = (TextView)rootView.findViewById(R.id.menu_btn_donwloads);
		downloadsButton.setOnClickListener(this);
		pfalzTickerButton = (TextView)rootView.findViewById(R.id.menu_btn_pfalzticker);
		pfalzTickerButton.setOnClickListener(this);
		themenAgentButton = rootView.findViewById(R.id.menu_btn_themenagent);
		themenAgentButton.setOnClickListener(this);

		themenAgentIndicator = (TextView)rootView.findViewById(R.id.menu_btn_themenagent_indicator);

		MMApp.getInstance2();
		loginStateInfo = (TextView)rootView.findViewById(R.id.settMainLoginStateInfo);

		loginStateInfo.setOnClickListener(this);
		lastDivider = rootView.findViewById(R.id.settLastDivider);

		settingsLogo= rootView.findViewById(R.id.menu_settings_logo);

		// A hidden logo gets no click listener, so its onClick branch only fires when the logo is
		// shown.
		if(host.isSettingsLogoHidden()) {
			settingsLogo.setVisibility(View.GONE);
		}
		else {
			settingsLogo.setOnClickListener(this);
		}
		arrowBottomContainer = rootView.findViewById(R.id.menu_arrow_bottom_container);
		scrollView = (NestedScrollView) rootView.findViewById(R.id.menu_scrollview);
		// The scroll callback is only registered when the arrow is shown; otherwise
		// onScrollChange is never called.
		if (host.isScrollArrowHidden()) {
			arrowBottomContainer.setVisibility(View.GONE);
		}else{
			scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this);
		}

		// These names must match the strings onEvent compares; evSsoStateChanged is compared
		// case-sensitively there, the others ignoring case.
		EventBus.register("evDocAccessUpdated",this);
		EventBus.register("evAppInitDone",this);
		EventBus.register("evSsoUserInfoUpdated", this);
		EventBus.register("evSsoStateChanged", this);
		EventBus.register("EV_NEW_TM_HITS_COUNT", this);

		// Runs before the hello/in-app buttons are adjusted; it does nothing while host.isAdded() is
		// false.
		updateLoginState();

		// Any failure, such as a missing activity or one that is not a MainActivity, is swallowed
		// and leaves the buttons as set above.
		try {
			((MainActivity)host.getActivity()).hideHelloMessagesButton(rootView, R.id.settMainHelloMsgBtn, View.GONE);
			((MainActivity)host.getActivity()).hideInappMessagesButton(rootView, R.id.settMainInappMsgBtn, View.GONE);
		}
		catch (Throwable t) { }
	}

	/**
	 * When logged out, it hides the logout button and turns the state text into a login prompt
	 * with a right arrow. When logged in, it shows the logout button and the stored SSO email as
	 * HTML. It then refreshes the new-hits badge. Nothing runs while the host fragment is not
	 * added.
	 */
	private void updateLoginState() {
		if (loginButton != null && host.isAdded()) {
			try {
				// True when no SSO login is active.
				boolean abosEmpty = !MMApp.getInstance2().isSsoLoggedIn();
				if (abosEmpty) {
					loginButton.setVisibility(View.GONE);
					loginStateInfo.setText(R.string.extAboLogin);
					loginStateInfo.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.arrow_grey_right,0);
				} else {
					loginButton.setVisibility(View.VISIBLE);
					loginButton.setText(R.string.extAboLogout);

					if (loginStateInfo != null) {
						SharedPreferences prefs = MMApp.getInstance2().getAppPreferences();
						// The address that SsoUserInfoTask stores under prefSsoUserEmail is
						// formatted into the HTML state text.
						String ssoEmail = prefs.getString("prefSsoUserEmail", "");
						loginStateInfo.setText(Html.fromHtml(host.getString(R.string.extAboStateInfo, new Object[] { ssoEmail })));
						loginStateInfo.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
					}
				}

				MMApp.getInstance2();
			}
			catch (Throwable t) { }

			// With no TmgsManager instance the badge is left as it is; a count of 0 hides it while
			// keeping its space, and a count of 3 shows "3".
			if(TmgsManager.getInstance() != null) {
				int newHitsCount = TmgsManager.getInstance().getNewHitsCount();
				if (newHitsCount == 0) themenAgentIndicator.setVisibility(View.INVISIBLE);
				else {
					themenAgentIndicator.setText(Integer.toString(newHitsCount));
					themenAgentIndicator.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		if(view != scrollView) return;
		// The first event seeds the rectangle from the login button's hit rect before
		// getLocalVisibleRect overwrites it.
		if(visibleRect == null) {
			visibleRect = new Rect();
			loginButton.getHitRect(visibleRect);
		}

		View lastElement;

		if(loginButton != null && loginButton.getVisibility() == View.VISIBLE) {
			lastElement = loginButton;
		}
		else {
			lastElement = licensesButton;
		}

		// getLocalVisibleRect returns false when no part of the view is visible; that case alone
		// shows the arrow, and both inner branches hide it.
		if(lastElement.getLocalVisibleRect(visibleRect)) {
			if (lastElement.getLocalVisibleRect(visibleRect) && visibleRect.height() >= lastElement.getHeight()){
				arrowBottomContainer.setVisibility(View.GONE);
			} else {
				arrowBottomContainer.setVisibility(View.GONE);
			}
		} else {
			arrowBottomContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onEvent(String event, Object params) {		
		// Events arriving while the host is detached are ignored and report false.
		if (!host.isAdded()) return false;

		if (event.equalsIgnoreCase("evDocAccessUpdated")) {

			updateLoginState();			
		} else if (event.equalsIgnoreCase("evAppInitDone")) {
			((MainActivity)host.getActivity()).hideHelloMessagesButton(rootView, R.id.settMainHelloMsgBtn, View.GONE);
			((MainActivity)host.getActivity()).hideInappMessagesButton(rootView, R.id.settMainInappMsgBtn, View.GONE);
		} else if (event.equalsIgnoreCase("evSsoUserInfoUpdated") || event.equals("evSsoStateChanged") || event.equalsIgnoreCase("EV_NEW_TM_HITS_COUNT")) {
			updateLoginState();
		}
		
		
		// The result is re-read from host.isAdded() after handling.
		return host.isAdded();
	}

	@Override
	public View getView() {		
		return rootView;
	}

	/**
	 * Created on first call and cached, so later calls return the same page bound to the host
	 * given then; the push and autoremove getters follow the same pattern.
	 */
	protected NavigationPage getCouponDialog() {
		if (couponDialog == null) {
			couponDialog = new CouponRedeemDialog(host, getContext());
		}
		return couponDialog;
	}

	protected NavigationPage getPushDialog() {
		if (pushDialog == null) {
			pushDialog = new PushSettingsDialog(host,getContext());
		}
		return pushDialog;
	}

	protected NavigationPage getAutoremoveDialog() {
		if (autoremoveDialog == null) {
			autoremoveDialog = new AutoRemoveOldIssuesDialog(host, getContext());
		}
		return autoremoveDialog;
	}


	/**
	 * Dispatches by identity against the stored views, and the first match wins; a view with no
	 * branch is ignored.
	 */
	@Override
	public void onClick(View v) {		
		if (v == loginButton) {
			// This button is only visible while logged in, so it asks to confirm logout; the
			// positive button runs LogoutConfirmListener and cancel only dismisses.
			AlertDialog.Builder builder = new AlertDialog.Builder(((MainActivity)host.getActivity()));
			builder.setTitle(R.string.logoutConfirmationDialogTitle)
			.setMessage(host.getString(R.string.logoutConfirmationDialog))
			.setPositiveButton(host.getString(R.string.logoutConfirmationDialogConfirm), new LogoutConfirmListener(this))
			.setNegativeButton(host.getString(R.string.logoutConfirmationDialogCancel), null)
			.show();

		} else if (v == loginStateInfo) {
			MMApp.getInstance2();
			// Tapping the state text opens the login screen only when SSO reports logged out; when
			// logged in it does nothing.
			if (!SsoConfig.isLoggedIn()) {
				((MainActivity)host.getActivity()).showLoginFragment(false);
			}
		} else if (v == couponButton) {
			MMApp.getInstance2();
			//SSO, aber nicht eingeloggt! Warnung anzeigen
			if (!SsoConfig.isLoggedIn()) {
				((MainActivity)host.getActivity()).showTextAlertDialog(null, host.getString(R.string.codeRedeemWithoutLoginWarning), host.getString(R.string.ok), null);
				return;					
			} 
			((CouponRedeemDialog)getCouponDialog()).couponCodeEdit.setText(""); //leeren
			this.getContainer().push(getCouponDialog(), true);

		} else if (v == regionButton) {
			((MainActivity)host.getActivity()).showAccountFragment(false);
		} else if (v == activeAbosButton) {
			NavigationViewContainer container = this.getContainer();
			if (activeAbosDialog == null) {
				activeAbosDialog = new ActiveAbosDialog(host, this.getContext());
			}			
			// Abos are reloaded on every open, not only when the dialog is created.
			activeAbosDialog.loadAbos();
			container.push(activeAbosDialog,true);
		} else if (v == pushButton) {
			this.getContainer().push(getPushDialog(),true);
		} else if (v == autoremoveButton) {
			this.getContainer().push(getAutoremoveDialog(),true);
		} else if (v == appIdButton) {
			NavigationViewContainer container = this.getContainer();
			if (appIdDialog == null) {
				appIdDialog = new AppIdDialog(host, this.getContext());
			}
			// The app id text is refreshed from device settings before each push.
			appIdDialog.currentAppIdText.setText(DeviceSettings.getInstance().getString(11, null));
			container.push(appIdDialog,true);
		} else if (v == restoreButton) {
			// The restore task is skipped when alertIfOffline() returns true.
			if (((MainActivity)host.getActivity()).alertIfOffline()) return;
			RestorePurchasesTask at = new RestorePurchasesTask(host,(MainActivity)host.getActivity());
			at.execute(true);
		} else if (v == helpButton) {
			((MainActivity)host.getActivity()).showUrlPopup("TutorialUrl");
		} else if (v == impressumButton) {
			((MainActivity)host.getActivity()).showUrlPopup("impressum");
		} else if (v == privacyButton) {
			((MainActivity)host.getActivity()).showUrlPopup("privacy");
		} else if (v == termsButton) {
			((MainActivity)host.getActivity()).showUrlPopup("termsOfUse");
		} else if (v == contactButton) {
			((MainActivity)host.getActivity()).sendFeedbackMail();
		} else if (v == helloMsgButton) {
			((MainActivity)host.getActivity()).layoutShowAllHelloMessages(helloMsgButton);
		} else if (v == inappMsgButton) {
			((MainActivity)host.getActivity()).layoutShowAllInappMessages(inappMsgButton);
		} else if (v == licensesButton) {
			OptionsDialog.show2((MainActivity)host.getActivity());
		} else if (v == kioskButton) {
			((MainActivity)host.getActivity()).showKioskFragment();
			((MainActivity)host.getActivity()).closeDrawer();
		} else if (v == downloadsButton) {
			((MainActivity)host.getActivity()).showTabFragment((FavTab) null);
			((MainActivity)host.getActivity()).closeDrawer();
		} else if (v == pfalzTickerButton) {
			((MainActivity)host.getActivity()).closeDrawer();
		} else if (v == themenAgentButton) {
			((MainActivity)host.getActivity()).showTopicMonitor();
			((MainActivity)host.getActivity()).closeDrawer();
		} else if (v == settingsLogo) {
			((MainActivity)host.getActivity()).showKioskFragment();
			((MainActivity)host.getActivity()).closeDrawer();
		}
	}

	@Override
	public void showView() {
		// Re-applies the hello and in-app button hiding and refreshes the login state each time
		// the page is shown, catching changes made while it was off screen.
		super.showView();
		try {
			((MainActivity)host.getActivity()).hideHelloMessagesButton(rootView, R.id.settMainHelloMsgBtn, View.GONE);
			((MainActivity)host.getActivity()).hideInappMessagesButton(rootView, R.id.settMainInappMsgBtn, View.GONE);
		}
		catch (Throwable t) { }
		updateLoginState();
	}	

}
