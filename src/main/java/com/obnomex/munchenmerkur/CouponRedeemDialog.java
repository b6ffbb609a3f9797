/*
 * Provides a page with a coupon code field and a send button. Both the button (after the offline
 * check) and the keyboard's send action hand off to SettingsFragment.redeemCode, which reads the
 * code from the view hierarchy itself. showView records a state name so SettingsFragment can
 * reopen this page, and back clears it and hides the keyboard.
 */
package com.obnomex.munchenmerkur;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.uilib.clouddialog.NavigationPage;

import de.wr.epaper.android.R;

final class CouponRedeemDialog extends NavigationPage implements View.OnClickListener, TextView.OnEditorActionListener {
	final SettingsFragment settings;
	View rootView;
	View backButton;
	EditText couponCodeEdit;
	View sendButton;
	
	public CouponRedeemDialog(final SettingsFragment owner, final Context context) {
		super(context);
		this.settings = owner;
		rootView = LayoutInflater.from(context).inflate(R.layout.sett_redeem_coupon, null);
		backButton = rootView.findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		couponCodeEdit = (EditText) rootView.findViewById(R.id.couponRedeemAboCodeEdit);
		couponCodeEdit.setOnEditorActionListener(this);
		sendButton = rootView.findViewById(R.id.couponRedeemSendButton);
		sendButton.setOnClickListener(this);
	}

	@Override
	public final View getView() {
		return rootView;
	}
	
	@Override
	public final void onClick(final View v) {
		if (v == backButton) {
			getContainer().pop(true);
			((MainActivity) settings.getActivity()).setLastController(null);
			((MainActivity) settings.getActivity()).hideKeyboard(rootView);
		}
		else if (v == sendButton) {
			if (!((MainActivity) settings.getActivity()).alertIfOffline()) {
				// The clicked view is passed only so redeemCode can reach its root view and find
				// the code field.
				this.settings.redeemCode(v);
			}
		}
	}

	@Override
	public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
		// The keyboard path calls redeemCode directly, without the alertIfOffline call the button
		// makes. Returning true consumes the send action; any other action returns false and gets
		// default handling.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			this.settings.redeemCode(v);
			return true;
		}
		
		return false;
	}

	@Override
	public final void showView() {
		super.showView();
		((MainActivity) settings.getActivity()).setLastController("stateCodeRedeemView");
	}	
	
}
