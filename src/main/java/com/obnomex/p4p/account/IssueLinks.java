/*
 * Parses a JSON array text into IssueLink objects and keeps the original text for getJson.
 * findLink looks up a link by its position id.
 */
package com.obnomex.p4p.account;

import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public final class IssueLinks implements StreamWritable {

	private String json;
	private Vector<IssueLink> links;

	public static IssueLinks fromJson(String json) throws JSONException {
		IssueLinks l = new IssueLinks();
		// A null input is treated as an empty array, and its text form "[]" is then stored as the
		// json.
		JSONArray ja = (json == null)? new JSONArray() : new JSONArray(json);
		l.json = (json == null)? ja.toString() : json;

		l.links = new Vector<IssueLink>();
		for (int i=0; i<ja.length(); i++) {
			IssueLink k = IssueLink.fromJson(ja.getJSONObject(i));
			l.links.add(k);
		}

		return l;
	}

	/**
	 * Linear scan that returns the first link with that position id, or null when none matches.
	 */
	public final IssueLink findLink(int positionId) {
		for (int i=0; i<links.size(); i++) {
			IssueLink l = links.get(i);
			if (l.getPositionId() == positionId) {
				return l;
			}
		}
		return null;
	}

	final String getJson() {
		return json;
	}

	@Override
	public final void write(DataOutput o) {

	}

}
