/*
 * Adds the view of each supplement holder in the owner fragment's list to its supplement
 * container. Any failure is swallowed, and views added before it stay in place.
 */
package com.obnomex.munchenmerkur;

final class AddViewsRunnable implements Runnable {
	final BuyReadFragment owner;

	AddViewsRunnable(BuyReadFragment owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			for (SupplementItemHolder sop : this.owner.supplementItems) {
				this.owner.supplementContainer.addView(sop.getView());
			}
		}
		catch (Throwable t) {	}
	}
}
