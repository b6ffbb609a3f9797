/*
 * Abstract cache of ResultEntry objects keyed by article id. find returns a cached entry only when
 * its start page equals the record's document id, and otherwise returns null.
 */
package com.obnomex.p4p.tmgs;

import java.util.HashMap;
import java.util.List;

public abstract class EntryCache {
	protected volatile HashMap<String, ResultEntry> entries = new HashMap<>();

	public abstract void clear();

	public abstract boolean put(ResultEntry entry);

	public abstract List<ResultEntry> values();

	public abstract ResultEntry createEntry(BookmarkRecord record);

	public final ResultEntry find(BookmarkRecord rec) {
		if (rec == null) {
			return null;
		}

		ResultEntry entry = entries.get(rec.getArticleId());
		if (entry == null || entry.getStartPage() != rec.getDocumentId()) {
			entry = null;
		}

		return entry;
	}
}
