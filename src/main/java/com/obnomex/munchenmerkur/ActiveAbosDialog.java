/*
 * Provides a navigation page listing active subscriptions: the constructor inflates the layout and
 * wires the back button, but leaves the list empty until loadAbos attaches a new ActiveAboAdapter.
 * The back button pops this page from its container.
 */
package com.obnomex.munchenmerkur;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.obnomex.uilib.clouddialog.NavigationPage;

import de.wr.epaper.android.R;

final class ActiveAbosDialog extends NavigationPage implements View.OnClickListener {
	final SettingsFragment settings;
	View rootView;
	View backButton;
	ListView abosList;

	public ActiveAbosDialog(final SettingsFragment owner, final Context context) {
		super(context);
		this.settings = owner;
		rootView = LayoutInflater.from(context).inflate(R.layout.sett_active_abos, null);
		backButton = rootView.findViewById(R.id.backBtn);
		backButton.setOnClickListener(this);
		abosList = (ListView) rootView.findViewById(R.id.settActiveAbosListView);
	}

	/**
	 * Each call builds a fresh adapter, so the rows reflect sessions, catalog and records as they
	 * are at call time.
	 */
	public final void loadAbos() {
		abosList.setAdapter(new ActiveAboAdapter(this.settings, getContext(), R.layout.active_abo_list_item, R.string.activeAboTemplate, R.string.activeSingleIssueTemplate));
	}

	@Override
	public final View getView() {
		return rootView;
	}

	@Override
	public final void onClick(final View v) {
		if (v == backButton) {
			getContainer().pop(true);
		}
	}

}
