/*
 * Wraps a JSON array of products as PublicationProduct objects resolved against a ProductCatalog,
 * keeps the raw JSON text, and answers lookups by product id.
 */
package com.obnomex.p4p.account;

import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItemList implements StreamWritable {

	private Vector<PublicationProduct> items;
	private String json;

	public static ItemList parse(String json, ProductCatalog catalog) throws JSONException {
		ItemList	retVal=new ItemList();
		JSONArray	arr;
		JSONObject	issue;

		retVal.json=json;
		retVal.items=new Vector<PublicationProduct>();
		// Text that is not a JSON array leaves the list empty instead of failing, but an element
		// that is not an object still throws JSONException from getJSONObject.
		try {
			arr=new JSONArray(json);
		} catch (Exception e) {
			arr=null;
		}
		if (arr!=null) {
			for (int i=0;i<arr.length();++i) {
				issue=arr.getJSONObject(i);
				retVal.items.add(PublicationProduct.fromJson(issue, catalog));
			}
		}
		
		return retVal;
	}
	
	/**
	 * Case-insensitive; returns the first match in list order, or null.
	 */
	public final PublicationProduct findByName(String name) {
		for (PublicationProduct p:this.items) {
			if (p.getProductId().equalsIgnoreCase(name)) {
				return p;
			}
		}
		return null;
	}
	
	final String getJson() {
		return json;
	}
	

	@Override
	public final void write(DataOutput out) {
	}
	
	public final Vector<PublicationProduct> getItems() {
		return items;
	}

	/**
	 * A pattern with a dot loses everything from its last dot and then matches by case-sensitive
	 * prefix, so "a.b.*" tests for ids starting with "a.b". Without a dot, the id must equal the
	 * pattern ignoring case.
	 */
	public final boolean hasItemMatching(String pattern) {
		int	sp=pattern.lastIndexOf(".");
		if (sp!=-1) {
			pattern=pattern.substring(0, sp);
			for (PublicationProduct p:items) {
				if (p.getProductId().startsWith(pattern)) {
					return true;
				}
			}
			return false;
		}
		for (PublicationProduct p:items) {
			if (p.getProductId().equalsIgnoreCase(pattern)) {
				return true;
			}
		}
		return false;
	}
	
}
