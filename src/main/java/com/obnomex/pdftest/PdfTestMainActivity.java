package com.obnomex.pdftest;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.R;

public class PdfTestMainActivity extends PdfTestActivity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Create a new Fragment to be placed in the activity layout
		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState != null) return;

		Fragment mainFragment = new DownloadListFragment();

		// Add the fragment to the 'fragment_container' FrameLayout
		FragmentTransaction transaction = fm.beginTransaction();
		// add() puts mainFragment into fragment_container and commit() commits the transaction; on a
		// re-creation the system restores the existing fragment instead.
		transaction.add(R.id.fragment_container, mainFragment);
		transaction.commit();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
