/*
 * Fragment base for MainActivity screens that touches the drawer menu fragment on resume and needs
 * no login by default.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.base.P4PFragment;

public class MainActivityFragment extends P4PFragment
{

	@Override
	public void onResume()
	{
		super.onResume();
		final MainActivity activity = (MainActivity) getActivity();
		activity.getDrawerMenuFragment();
	}

	public boolean isLoginRequired()
	{
		return false;
	}

}
