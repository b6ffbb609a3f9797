/*
 * Holds one result row, built from a PdfDocument, from raw page numbers and a name, or from a
 * BookmarkRecord. Identity rests on six fields: position, startPage, endPage, timestamp, name and
 * kind. equals and hashCode both use exactly these, and hash stores the absolute hashCode taken at
 * construction. Payload, request, source, query and label do not affect equality.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.util.EqualityUtil;

public final class ResultEntry {
	protected int position;
	protected PdfDocument source;
	protected String query;
	protected String label;
	protected BookmarkRecord request;
	protected int startPage = -1;
	protected int endPage = -1;
	protected int hash;

	protected String name;

	protected Object payload;
	protected int kind;
	protected long timestamp;

	/**
	 * startPage and endPage come from the document's id and group id, and label from its update
	 * stamp. hash is computed last, after every hashed field is set.
	 */
	public ResultEntry(int kind, PdfDocument source, int position, long timestamp, String query) {
		this.source = source;
		this.startPage = source.getId();
		this.endPage = source.getGroupId();
		this.position = position;
		this.kind = kind;
		this.timestamp = timestamp;
		this.query = query;
		this.label = source.getPdfUpdateStamp();
		hash = Math.abs(hashCode());
	}

	public ResultEntry(int kind, int startPage, String name, int endPage, long timestamp) {
		this.startPage = startPage;
		this.name = name;
		this.endPage = endPage;
		this.kind = kind;
		this.timestamp = timestamp;
		hash = Math.abs(hashCode());
	}


	/**
	 * The timestamp is the current time in whole seconds, milliseconds divided by 1000.
	 */
	public ResultEntry(BookmarkRecord rec) {
		this.request = rec;
		this.name = rec.getArticleId();
		this.startPage = rec.getDocumentId();
		this.endPage = rec.getPdfPlaceId();
		this.kind = ActionType.BOOKMARK;
		this.timestamp = System.currentTimeMillis()/1000;
		hash = Math.abs(hashCode());
	}

	public final Object getPayload() {
		return payload;
	}

	public final void setRequest(BookmarkRecord request) {
		this.request = request;
	}

	public final void setPayload(Object payload) {
		this.payload = payload;
	}

	public final int getKind() {
		return kind;
	}

	public final BookmarkRecord getRequest() {
		return request;
	}

	@Override
	public final int hashCode() {
		long h = 1;
		long[] item = new long[6];
		item[0] = position;
		item[1] = startPage;
		item[2] = endPage;
		item[3] = timestamp;
		item[4] = (name == null)?0:name.hashCode();
		item[5] = kind - 1;
		for (int i = 0; i < 6; i++) {
			h = 31*h + item[i];
		}
		return (int) h;
	}

	public final int getHash() {
		return hash;
	}

	public final int getPosition() {
		return position;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) {
			return true;
		} else if (other == null || getClass() != other.getClass()) {
			return false;
		}
		ResultEntry that = (ResultEntry) other;
		return position == that.position && startPage == that.startPage
				&& endPage == that.endPage && timestamp == that.timestamp
				&& EqualityUtil.objectsEqual(name, that.name) && kind == that.kind;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final int getStartPage() {
		// Prefers the request's document id, then the source's id, then the stored field. Once a
		// request is set, the result can differ from the startPage used by equals and hashCode.
		if (request != null) {
			return request.getDocumentId();
		} else if (source != null) {
			return source.getId();
		} else {
			return startPage;
		}
	}

	public final PdfDocument getSource() {
		return source;
	}

	public final String getQuery() {
		return query;
	}

	public final String getSourceName() {
		if (source == null) {
			return null;
		}

		return source.getPageUrl(position);
	}

	public final String getLabel() {
		return label;
	}

	public final String getName() {
		return name;
	}

	public final int getEndPage() {
		return endPage;
	}
}
