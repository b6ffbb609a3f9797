/*
 * Opens an ad's link when its image is tapped. The tapped view's tag gives the AdImageHolder, and
 * its URL goes to a system VIEW intent started by the hosting MainActivity.
 */
package com.obnomex.munchenmerkur;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.obnomex.base.P4PActivity;

final class AdClickListener implements View.OnClickListener {

	final HomeFragment owner;

	AdClickListener(HomeFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(View v) {

		MainActivityFragment f = this.owner;

		// The tag is set by AdImageHolder.attachView; views without one are ignored.
		AdImageHolder holder = (AdImageHolder) v.getTag();
		if (holder == null) {
			return;
		}
		String url = holder.getUrl();
		if (url == null)
			return;

		// Only URLs beginning with "http" (so https too) are launched; anything else is dropped
		// without notice.
		if (url.startsWith("http")) {
			P4PActivity x = (MainActivity) f.getActivity();

			x.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
		}
	}
}
