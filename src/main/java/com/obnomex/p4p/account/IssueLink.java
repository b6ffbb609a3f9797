/*
 * Holds one link entry of an issue, copied field by field from a JSON object. Absent optional
 * numbers become -1 and absent strings become null.
 */
package com.obnomex.p4p.account;

import org.json.JSONException;
import org.json.JSONObject;

public final class IssueLink {

	protected int positionId;
	protected int issuePositionId;
	protected String image;
	protected String modified;
	protected String linkText;
	protected int pdfPlace;
	protected String url;
	protected String subline;

	/**
	 * positionId is required and getInt throws JSONException without it. issuePositionId and
	 * pdfPlace default to -1, and the string fields default to null.
	 */
	public static IssueLink fromJson(JSONObject o) throws JSONException {
		IssueLink l = new IssueLink();
		l.positionId = o.getInt("positionId");
		l.issuePositionId = o.optInt("issuePositionId", -1);
		l.image = o.optString("image", null);
		l.modified = o.optString("modified", null);
		l.linkText = o.optString("linkText", null);
		l.pdfPlace = o.optInt("pdfPlace", -1);
		l.url = o.optString("url", null);
		l.subline = o.optString("subline", null);
		return l;
	}

	public final int getPositionId() {
		return positionId;
	}

	public final int getPdfPlace() {
		return pdfPlace;
	}

	public final String getImage() {
		return image;
	}

	public final String getModified() {
		return modified;
	}

	public final String getUrl() {
		return url;
	}
}
