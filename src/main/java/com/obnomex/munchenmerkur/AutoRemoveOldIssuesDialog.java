/*
 * Provides a page that edits the automatic removal of old issues: an enable switch, an
 * exclude-bookmarked switch, and a day count changed by plus and minus buttons. The constructor
 * loads the current values from MMApp. Each toggle or click writes its value back at once, with no
 * separate save step. The day controls are enabled only while the enable switch is on. showView
 * records a state name with MainActivity so SettingsFragment can reopen this page, and the back
 * button clears it.
 */
package com.obnomex.munchenmerkur;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.uilib.clouddialog.NavigationPage;

import de.wr.epaper.android.R;

final class AutoRemoveOldIssuesDialog extends NavigationPage implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	final SettingsFragment settings;
	View rootView;
	View backButton;
	SwitchCompat autoRemoveSwitch;
	SwitchCompat excludeBookmarkedSwitch;
	TextView daysText;
	View daySettingsLayout;
	View plusButton;
	View minusButton;
	
	boolean daysChanged;
	
	public AutoRemoveOldIssuesDialog(final SettingsFragment owner, final Context context) {
		super(context);
		this.settings = owner;
		rootView = LayoutInflater.from(context).inflate(R.layout.sett_auto_remove_old_issues, null);
		backButton = rootView.findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		autoRemoveSwitch = (SwitchCompat) rootView.findViewById(R.id.settAutoRemoveOldIssuesSwitch);
		// setChecked runs before the listener is attached, so loading the stored value does not
		// write it back.
		autoRemoveSwitch.setChecked(MMApp.getInstance2().isAutoDeleteOldIssuesEnabled());
		autoRemoveSwitch.setOnCheckedChangeListener(this);
		excludeBookmarkedSwitch = (SwitchCompat) rootView.findViewById(R.id.settAutoRemoveOldIssuesExcludeBookmarkedSwitch);
		excludeBookmarkedSwitch.setChecked(MMApp.getInstance2().isAutodeleteExcludeBookmarked());
		excludeBookmarkedSwitch.setOnCheckedChangeListener(this);
		daySettingsLayout = rootView.findViewById(R.id.settAutoRemoveOldIssuesDaySettingsLayout);
		// The day layout and both buttons start enabled only when the feature is on.
		daySettingsLayout.setEnabled(MMApp.getInstance2().isAutoDeleteOldIssuesEnabled());
		plusButton = rootView.findViewById(R.id.settAutoRemoveOldIssuesPlus);
		plusButton.setOnClickListener(this);
		plusButton.setEnabled(MMApp.getInstance2().isAutoDeleteOldIssuesEnabled());
		minusButton = rootView.findViewById(R.id.settAutoRemoveOldIssuesMinus);
		minusButton.setOnClickListener(this);
		minusButton.setEnabled(MMApp.getInstance2().isAutoDeleteOldIssuesEnabled());
		daysText = (TextView) rootView.findViewById(R.id.settAutoRemoveOldIssuesDays);
		daysText.setText(Integer.toString(MMApp.getInstance2().getAutoDeleteOldIssuesDays()));
	}

	@Override
	public final View getView() {
		return rootView;
	}
	
	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// The day controls follow the switch, and the new state is stored immediately.
		if (buttonView == autoRemoveSwitch) {
			daySettingsLayout.setEnabled(isChecked);
			plusButton.setEnabled(isChecked);
			minusButton.setEnabled(isChecked);
			MMApp.getInstance2().setAutoDeleteOldIssuesEnabled(isChecked);
		}
		else if (buttonView == excludeBookmarkedSwitch) {
			MMApp.getInstance2().setAutodeleteExcludeBookmarked(isChecked);
		}
	}

	@Override
	public final void onClick(final View v) {
		if (v == backButton) {
			getContainer().pop(true);
			((MainActivity) settings.getActivity()).setLastController(null);
		}
		else if (v == plusButton) {
			// The label shows the value returned by the setter rather than the computed one, so
			// any adjustment the setter makes is what appears. For example, 7 days leads to a call
			// with 8, and the setter's result is displayed.
			daysText.setText(Integer.toString(MMApp.getInstance2().setAutoDeleteOldIssuesDays(MMApp.getInstance2().getAutoDeleteOldIssuesDays() + 1)));
			// daysChanged is reset to false each time showView runs.
			daysChanged = true;
		}
		else if (v == minusButton) {
			daysText.setText(Integer.toString(MMApp.getInstance2().setAutoDeleteOldIssuesDays(MMApp.getInstance2().getAutoDeleteOldIssuesDays() - 1)));
			daysChanged = true;
		}
	}

	@Override
	public final void showView() {
		super.showView();
		// The state string must match the case in SettingsFragment.onCreateView for this page to
		// be restored.
		daysChanged = false;
		((MainActivity) settings.getActivity()).setLastController("stateAutoDeleteOldIssuesView");
	}
	
}
