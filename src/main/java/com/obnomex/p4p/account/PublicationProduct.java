/*
 * Describes a product that covers a set of publication groups. It is built from JSON with no
 * owning account, and its pdfPlaces ids are resolved through a ProductCatalog.
 */
package com.obnomex.p4p.account;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PublicationProduct extends Bookmark {

	private Vector<ProductGroup> publications;

	/**
	 * The superclass constructor sets available to 1, so the given value is assigned afterwards to
	 * replace it.
	 */
	private PublicationProduct(String productId, int period, int available) {
		super(null, productId, period);
		this.available = available;
	}

	public static PublicationProduct fromJson(JSONObject o, ProductCatalog catalog) throws JSONException {
		PublicationProduct p = new PublicationProduct(o.getString("productId"), o.getInt("subscriptionPeriod"), o.getInt("available"));
		p.publications = new Vector<ProductGroup>();

		// Ids the catalog cannot resolve are skipped, so the publication list can be shorter than
		// pdfPlaces.
		JSONArray places = o.getJSONArray("pdfPlaces");
		for (int i=0; i<places.length(); i++) {
			ProductGroup group = catalog.getGroupById(places.getInt(i));
			if (group != null) {
				p.publications.add(group);
			}
		}

		return p;
	}

	/**
	 * True when any listed group has the given id; false when there are none.
	 */
	public final boolean containsPlace(int placeId) {
		if (publications != null && publications.size() > 0) {
			for (ProductGroup p : publications) {
				if (p.getId() == placeId) return true;
			}
		}

		return false;
	}


	@Override
	public final String toString() {
		return super.toString();
	}
}
