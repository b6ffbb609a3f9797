/*
 * Hosts the settings navigation stack and acts as the coordinator for its pages. onCreateView
 * pushes the SettingsMenu root page. If MainActivity holds a state name set by a subpage's
 * showView, it then pushes that subpage so it reopens on top of the menu. redeemCode checks login
 * and code length, runs a ListLoadTask with this fragment as listener, and onListLoaded reports
 * the result. onTaskComplete reports a subscription-restore result. Back presses pop navigation
 * pages before falling back to the superclass.
 */
package com.obnomex.munchenmerkur;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obnomex.base.App;
import com.obnomex.base.ListLoadListener;
import com.obnomex.base.ListLoadTask;
import com.obnomex.base.PdfPlaceEntry;
import com.obnomex.base.Result;
import com.obnomex.base.TaskListener2;
import com.obnomex.p4p.sso.SsoConfig;
import com.obnomex.uilib.clouddialog.NavigationViewContainer;

import de.wr.epaper.android.R;

import java.util.Vector;

public final class SettingsFragment extends PositionedDialogFragment implements View.OnKeyListener, TaskListener2, ListLoadListener {
	SettingsMenu viewFactory;
	NavigationViewContainer navigationContainer;
	/**
	 * Header is the logo and footer the scroll arrow of the menu; they are read when the menu view
	 * is built.
	 */
	private boolean headerVisible = true;
	private boolean footerVisible = true;

	public final void setHeaderVisible(final boolean visible) {
		headerVisible = visible;
	}

	public final void setFooterVisible(final boolean visible) {
		footerVisible = visible;
	}

	/**
	 * Both getters invert their flags: hidden means the corresponding visible flag is false.
	 */
	final boolean isSettingsLogoHidden() {
		return !headerVisible;
	}

	final boolean isScrollArrowHidden() {
		return !footerVisible;
	}

	@Override
	public final void onResume() {
		super.onResume();
	}
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
		// The hardware back key is routed through onKey only on tablets.
		if (MMApp.getInstance2().isTablet()) {
			rootView.setOnKeyListener(this);
		}
		
		navigationContainer = (NavigationViewContainer) rootView.findViewById(R.id.settingsMainContainer);
		viewFactory = new SettingsMenu(this, (MainActivity) getActivity());
		
		// The root menu goes in first, so a restored subpage sits above it and back returns to the
		// menu.
		navigationContainer.push(viewFactory, false);
		
		if (((MainActivity) getActivity()).getLastController() != null) {
			String lastController = ((MainActivity) getActivity()).getLastController();
			// These strings must match those set in the showView methods of
			// AutoRemoveOldIssuesDialog, PushSettingsDialog and CouponRedeemDialog. Any other
			// value leaves only the menu.
			switch (lastController) {
			case "stateAutoDeleteOldIssuesView":
				navigationContainer.push(viewFactory.getAutoremoveDialog(), false);
				break;
			case "statePushSettingsView":
				navigationContainer.push(viewFactory.getPushDialog(), false);
				break;
			case "stateCodeRedeemView":
				navigationContainer.push(viewFactory.getCouponDialog(), false);
				break;
			}
		}
		
		return rootView;
	}

	@Override
	public final void onListLoaded(Result<Vector<PdfPlaceEntry>> result) {
		// A successful result with at least one entry means the code was redeemed. A successful
		// result with an empty payload shows the code-failed alert. An unsuccessful result shows
		// the network error.
		if (result.success && result.payload.size() > 0) {
			((MainActivity) getActivity()).showAlertDialog(0, R.string.gutschein_code_completed, 0, new NavigationCloseListener(this));
			App.getInstance().broadcastDocAccessUpdated();
		}
		else {
			((MainActivity) getActivity()).showAlertDialog(0, result.success ? R.string.gutschein_code_failed : R.string.networkErrorTryAgain, 0, null);
		}

		// Failures while hiding the keyboard are ignored, so they cannot break result handling.
		try {
			((MainActivity) getActivity()).hideKeyboard(getView());
		}
		catch (Throwable ignored) {
		}
	}
	
	@Override
	public final boolean handleBackPress() {
		// If tryPop removed a page, the back press is consumed here; otherwise the superclass
		// decides.
		if (navigationContainer.tryPop()) {
			return true;
		}
		return super.handleBackPress();
	}
	
	public final void redeemCode(final View view) {
		// Without a login, a warning is shown and handleBackPress leaves the coupon page.
		if (!SsoConfig.isLoggedIn()) {
			((MainActivity) getActivity()).showTextAlertDialog(null, getString(R.string.codeRedeemWithoutLoginWarning), getString(R.string.ok), null);
			handleBackPress();
			return;
		}
		
		// The field is looked up from the given view's root, so the view must belong to the
		// hierarchy that contains the coupon edit field.
		final EditText editText = ((EditText) view.getRootView().findViewById(R.id.couponRedeemAboCodeEdit));
		final String couponCode = editText.getText().toString();
		// Codes shorter than 8 characters are rejected locally. For example, 7 characters shows
		// the too-short alert, while 8 starts the task.
		if (couponCode.length() < 8) {
			((MainActivity) getActivity()).showAlertDialog(0, R.string.gutschein_code_failed_too_short, 0, null);
		}
		else {
			final ListLoadTask task = new ListLoadTask((MainActivity) getActivity(), this);
			task.execute(couponCode);
		}
	}

	@Override
	public final void onTaskComplete(final boolean success) {
		// The alert reports whether the subscription restore succeeded; only success broadcasts
		// that document access changed.
		final AlertDialog.Builder builder = new AlertDialog.Builder((MainActivity) getActivity());
		builder.setMessage(success ? R.string.abo_restore_comlpeted : R.string.abo_restore_failed);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.create().show();

		if (success) {
			App.getInstance().broadcastDocAccessUpdated();
		}
	}
	
	@Override
	public final boolean onKey(final View v, final int keyCode, final KeyEvent event) {
		// Only the key-down of BACK reaches handleBackPress, and its result is returned so an
		// unhandled back press propagates.
		return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && handleBackPress();
	
	}
}
