/*
 * Provides a page to register this device with an app ID, mail the current ID, unregister this
 * device, or unregister all devices. Network actions are gated by alertIfOffline, and the two
 * unregister actions first ask for confirmation. Before each background task starts (LoginTask
 * here, LogoutTask and FlagCheckTask through the confirm listeners), MainActivity.onRecycle is
 * called with this page as the task callback. Each of the three result callbacks calls onReset
 * first and then shows its outcome. Successful register and unregister results also broadcast that
 * document access changed.
 */
package com.obnomex.munchenmerkur;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.base.FlagCheckCallback;
import com.obnomex.base.LoginCallback;
import com.obnomex.base.LoginTask;
import com.obnomex.base.LogoutCallback;
import com.obnomex.base.PaymentStatusResult;
import com.obnomex.uilib.clouddialog.NavigationPage;

import de.wr.epaper.android.R;

final class AppIdDialog extends NavigationPage implements View.OnClickListener, LoginCallback, FlagCheckCallback, LogoutCallback {
	final SettingsFragment settings;
	View rootView;
	View backButton;
	TextView currentAppIdText;
	EditText appIdEdit;
	View registerButton;
	View sendByMailButton;
	View unregisterButton;
	View unregisterAllButton;
	
	public AppIdDialog(final SettingsFragment owner, final Context context) {
		super(context);
		this.settings = owner;
		rootView = LayoutInflater.from(context).inflate(R.layout.sett_appid, null);
		backButton = rootView.findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		
		currentAppIdText = (TextView) rootView.findViewById(R.id.settAppIdCurrAppIdTextView);
		
		appIdEdit = (EditText) rootView.findViewById(R.id.settAppIdEdit);
		
		registerButton = rootView.findViewById(R.id.settAppIdRegisterButton);
		registerButton.setOnClickListener(this);
		sendByMailButton = rootView.findViewById(R.id.settAppIdSendByMailButton);
		sendByMailButton.setOnClickListener(this);
		unregisterButton = rootView.findViewById(R.id.settAppIdUnregisterButton);
		unregisterButton.setOnClickListener(this);
		unregisterAllButton = rootView.findViewById(R.id.settAppIdUnregisterAllButton);
		unregisterAllButton.setOnClickListener(this);
	}

	/**
	 * A null result is treated as a connection failure. A non-null result without success shows
	 * the registration-failed alert.
	 */
	@Override
	public final void onLoginResult(final PaymentStatusResult result) {
		((MainActivity) settings.getActivity()).onReset();
		if (result != null) {
			if (result.success) {
				appIdEdit.clearComposingText();
				appIdEdit.setText("");
				// On success the input is cleared and the label shows the app ID returned by the
				// server.
				currentAppIdText.setText(result.appId);
				((MainActivity) settings.getActivity()).showAlertDialog(0, R.string.settAppIdDeviceRegisterSuccess, R.string.OK, null);
				
				App.getInstance().broadcastDocAccessUpdated();
			}
			else {
				((MainActivity) settings.getActivity()).showAlertDialog(0, R.string.settAppIdDeviceRegisterFailed, R.string.OK, null);
			}
		}
		else {
			((MainActivity) settings.getActivity()).showAlertDialog(0, R.string.errorConnectionFailed, R.string.OK, null);
		}
	}

	@Override
	public final void onLogoutResult(boolean success) {
		((MainActivity) settings.getActivity()).onReset();
		appIdEdit.clearComposingText();
		appIdEdit.setText("");
		
		// A failed logout shows no alert; only the input is cleared and the busy state reset.
		if (success) {
			// The label is re-read from DeviceSettings value 11, the same value the mail body uses
			// and the unregister tasks send.
			currentAppIdText.setText(DeviceSettings.getInstance().getValue(11, (String) null));
			
			((MainActivity) settings.getActivity()).showAlertDialog(0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);
			
			App.getInstance().broadcastDocAccessUpdated();
		}
	}
	
	@Override
	public final View getView() {
		return rootView;
	}
	
	@Override
	public final void onFlagChecked(boolean success) {
		((MainActivity) settings.getActivity()).onReset();
		appIdEdit.clearComposingText();
		appIdEdit.setText("");
		
		if (success) {
			((MainActivity) settings.getActivity()).showAlertDialog(0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
		}
	}

	@Override
	public final void onClick(final View v) {
		if (v == backButton) {
			getContainer().pop(true);
			((MainActivity) settings.getActivity()).hideKeyboard(rootView);
		}
		else if (v == sendByMailButton) {
			final String subject = ((MainActivity) settings.getActivity()).getString(R.string.settAppIdSendByMailSubject);
			final String body = ((MainActivity) settings.getActivity()).getString(R.string.settAppIdSendByMailBody, DeviceSettings.getInstance().getValue(11, (String) null));
			// ACTION_SENDTO with a bare mailto URI limits the chooser to mail apps. The recipient
			// is left empty for the user to fill in.
			final Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:"));
			
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, body);
			// When no mail app is installed, startActivity throws, and an alert is shown instead.
			try {
				((MainActivity) settings.getActivity()).startActivity(intent);
			}
			catch (final ActivityNotFoundException e) {
				((MainActivity) settings.getActivity()).showAlertDialog(0, R.string.noEmailAppFound, R.string.ok, null);
			}
		}
		else if (v == registerButton) {
			if (!((MainActivity) settings.getActivity()).alertIfOffline()) {
				final String gid = appIdEdit.getText().toString();
				// IDs shorter than 10 characters are rejected locally without a request. For
				// example, 9 characters shows the too-short alert, while 10 starts the login task.
				if (gid.length() < 10) {
					((MainActivity) settings.getActivity()).showAlertDialog(0, R.string.settAppIdEnterIdTooShort, 0, null);
				}
				else {
					((MainActivity) settings.getActivity()).onRecycle();
					// onRecycle was called just before this; onLoginResult ends the busy state
					// through onReset.
					final LoginTask task = new LoginTask(gid, this);
					task.execute((Void) null);
				}
			}					
		}
		else if (v == this.unregisterButton) {
			if (!((MainActivity) settings.getActivity()).alertIfOffline()) {
				// The positive button delegates to UnregisterDeviceConfirmListener, which starts
				// the logout. The negative button only closes the dialog.
				final AlertDialog.Builder builder = new AlertDialog.Builder((MainActivity) settings.getActivity());
				builder.setMessage(R.string.settAppIdSureUnregisterDevice);
				builder.setPositiveButton(R.string.yes, new UnregisterDeviceConfirmListener(this));
				builder.setNegativeButton(R.string.no, null);
				builder.create().show();
			}
		}
		else if (v == unregisterAllButton) {
			if (!((MainActivity) settings.getActivity()).alertIfOffline()) {
				// The same confirmation flow, ending in UnregisterAllConfirmListener and
				// onFlagChecked.
				final AlertDialog.Builder builder = new AlertDialog.Builder((MainActivity) settings.getActivity());
				builder.setMessage(R.string.settAppIdSureUnregisterAllDevices);
				builder.setPositiveButton(R.string.yes, new UnregisterAllConfirmListener(this));
				builder.setNegativeButton(R.string.no, null);
				builder.create().show();
			}
		}
	}
	
}
