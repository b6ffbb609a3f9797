/*
 * Checks the first product of the given product group with the payment API in the background. On
 * success it marks the trial as checked. If the returned session is dirty, it also creates a probe
 * abo for the group's latest document and then posts evTrialAboActivated.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.base.App;
import com.obnomex.base.CompatAsyncTask;
import com.obnomex.base.PaymentApi;
import com.obnomex.base.Result;
import com.obnomex.base.Session;
import com.obnomex.events.EventBus;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.account.Bookmark;

public class TrialActivationTask extends CompatAsyncTask {
	/**
	 * Returns true only when a probe abo was created; any exception, including a missing first
	 * parameter, is printed and yields false.
	 */
	private static Boolean activateTrial(ProductGroup... params) {
		boolean success = false;
		try {
			ProductGroup pg = params[0];
			Bookmark product = pg.getFirstProduct(true);
			Result sess = PaymentApi.checkPdfPlace(pg.getId(), product.getProductId());
			if (sess.success) {
				MMApp.getInstance2().setTrialChecked(true);
				if (((Session) sess.payload).dirty) {
					App.getInstance().createProbeAbo(pg.getLatestDocument(), (Session) sess.payload, false);
					success = true;
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}

		return success;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return activateTrial((ProductGroup[]) params);
	}

	@Override
	protected void onPostExecute(Object s) {
		boolean success = (Boolean)s;
		if (success) {
			EventBus.post("evTrialAboActivated", null);
		}
	}
}
