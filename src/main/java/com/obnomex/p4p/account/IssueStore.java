/*
 * Keeps the stored issues in memory, ordered newest release date first, and persists them with
 * sets of pinned and marked issue ids. They go into numbered sections of the SectionFile base: 1
 * for issues, 2 for pinned ids, 3 for marked ids. issues stays null until ensureLoaded creates it
 * and calls load, so that must run before any other call. toEntries pairs stored issues with
 * incoming documents of the same id into ChangedPdfDocument entries. Those lists are held in cache
 * by group id, or -1 for all groups, and addIssue and the remove methods clear it.
 */
package com.obnomex.p4p.account;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import com.obnomex.base.AppContext;

/**
 * Persists issues together with the ids of pinned and marked issues.
 */
public final class IssueStore extends com.obnomex.util.SectionFile {

	private Vector<PdfDocument> issues = null;
	/**
	 * Mirrors the ids in issues for fast membership tests. Every insert and removal updates both.
	 */
	private HashSet<Integer> issueIds = new HashSet<Integer>();
	private HashSet<Integer> pinnedIds = new HashSet<Integer>();
	private HashSet<Integer> markedIds = new HashSet<Integer>();
	
	/**
	 * Entry lists keyed by group id, with -1 used by entriesForAll for the list covering every
	 * group.
	 */
	private Hashtable<Integer, List<ChangedPdfDocument>> cache
		= new Hashtable<Integer, List<ChangedPdfDocument>>();
	
	public IssueStore(String filePath, byte[] cryptKey) {
		super(filePath, cryptKey);
	}
	
	/**
	 * Sorts the given list in place by id and then walks it once. Two neighbours with the same id
	 * become one paired entry, and every other document becomes a single entry. For ids [1,1,2]
	 * the result is (1,1) and (2); for [1,1,1] it is (1,1) and (1).
	 */
	private static List<ChangedPdfDocument> toEntries(List<PdfDocument> vec) {
		Collections.sort(vec, PdfDocument.idComparator);
		Iterator<PdfDocument> i = vec.iterator();
		Vector<ChangedPdfDocument> docs = new Vector<ChangedPdfDocument>();
		
		if (!i.hasNext()) return docs;
		
		PdfDocument cur = null;

		top: while (i.hasNext()) {
			cur = i.next();
			while (i.hasNext()) {
				PdfDocument next = i.next();
				if (cur.getId() == next.getId()) {
					docs.add(new ChangedPdfDocument(cur, next));
					if (!i.hasNext()) {
						cur = null;
						break top;
					} else {
						// A pair consumed both items, so the outer loop must take a fresh cur
						// rather than reuse next.
						continue top;
					}
				} else {
					docs.add(new ChangedPdfDocument(cur));
					cur = next;
				}
			}
		}
		
		// Emits the last document when it was not consumed by a pair.
		if (cur != null) docs.add(new ChangedPdfDocument(cur));
		
		return docs;
	}
	
	private synchronized boolean containsIssue(PdfDocument issue) {
		if (issue == null) return false;
		return issueIds.contains(issue.getId());
	}

	/**
	 * A known id replaces the stored issue in place and returns its index, without saving.
	 * Otherwise the issue goes before the first stored issue whose release date is not later than
	 * its own. For example, with [Mar, Jan] a Feb issue lands at index 1, and an equal date goes
	 * ahead of the existing one.
	 */
	public final synchronized int addIssue(PdfDocument issue, boolean pin) {
		// Cleared first because cached entry lists would otherwise still show the old set of
		// issues.
		clearCache();

		int i = 0;
		if (issueIds.contains(issue.getId())) {
			// update issue
			for (; i<issues.size(); i++) {
				if (issues.get(i).getId() == issue.getId()) {
					issues.setElementAt(issue, i);
					return i;
				}
			}
		}

		for (; i<issues.size(); i++) {
			if (!issue.getReleaseDateFull().before(issues.get(i).getReleaseDateFull())) break;
		}
		issues.insertElementAt(issue, i);
		
		issueIds.add(issue.getId());
		markedIds.remove(issue.getId());

		return i;
	}
	
	public final synchronized PdfDocument getIssue(int id) {
		if (issueIds.contains(id)) {
			for (int i = 0; i<issues.size(); i++) {
				if (issues.get(i).getId() == id) return issues.get(i);
			}
		}
		return null;
	}
	
	/**
	 * Collects stored issues first, then the given documents, both limited to the group and to
	 * what the resolver accepts when one is given. Collections.sort is stable, so when both lists
	 * hold the same id the stored copy comes first in the pair. The built list is stored under the
	 * group id.
	 */
	public final synchronized List<ChangedPdfDocument> entriesForGroup(ProductGroup group, List<PdfDocument> documents, boolean includeNewIssues, Resolver resolver) {
		if (includeNewIssues) cache.remove(group.getId());
		else if (cache.contains(group.getId())) {
			return cache.get(group.getId());
		}
		
		List<PdfDocument> vec = new ArrayList<PdfDocument>();
		
		if (resolver == null) {
			for (PdfDocument issue : this.issues) {
				if (issue.getGroupId() == group.getId()) {
					vec.add(issue);
				}
			}
			for (PdfDocument issue : documents) {
				if (issue.getGroupId() == group.getId()) {
					vec.add(issue);
				}
			}
		}
		else {
			for (PdfDocument issue : this.issues) {
				if (issue.getGroupId() == group.getId() && resolver.accepts(issue)) {
					vec.add(issue);
				}
			}
			for (PdfDocument issue : documents) {
				if (issue.getGroupId() == group.getId() && resolver.accepts(issue)) {
					vec.add(issue);
				}
			}
		}

		List<ChangedPdfDocument> list = toEntries(vec);
		
		cache.put(group.getId(), list);
		return list;
	}
	
	public final synchronized List<ChangedPdfDocument> entriesForGroups(Collection<ProductGroup> groups, List<PdfDocument> documents, boolean changeOnly, Resolver resolver) {
		List<ChangedPdfDocument> list = new ArrayList<ChangedPdfDocument>();
		for (ProductGroup g : groups) {
			// Each group is always rebuilt. changeOnly is not passed on.
			list.addAll(entriesForGroup(g, documents, true, resolver));
		}
		return list;
	}
	
	/**
	 * Same merge as entriesForGroup but across all groups, stored under key -1.
	 */
	public final synchronized List<ChangedPdfDocument> entriesForAll(List<PdfDocument> documents, boolean changeOnly, Resolver resolver) {
		if (cache.contains(-1)) return cache.get(-1);
		
		Vector<PdfDocument> docs = new Vector<PdfDocument>();
		if (resolver == null) {
			docs.addAll(issues);
			docs.addAll(documents);
		}
		else {
			for (PdfDocument issue : issues) {
				if (resolver.accepts(issue)) {
					docs.add(issue);
				}
			}
			for (PdfDocument issue : documents) {
				if (resolver.accepts(issue)) {
					docs.add(issue);
				}
			}
		}

		List<ChangedPdfDocument> vec = toEntries(docs);
		
		cache.put(-1, vec);
		return vec;
	}

	public final void setMarked(Collection<PdfDocument> issues, boolean marked) {
		for (PdfDocument i : issues) {
			Integer id = i.getId();
			if (marked) markedIds.remove(id);
			else markedIds.add(id);
		}
	}

	/**
	 * Saves only when there was something to clear.
	 */
	public final void clearMarked(boolean write) {
		boolean clear = !markedIds.isEmpty();
		markedIds.clear();
		if (clear) save();
	}
	
	@Override
	public final synchronized boolean save() {
		// Section 4 is dropped on every save, so a saved file holds only sections 1 to 3.
		if (hasSection(4)) removeSection(4);
		
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(os);
			// Each id section is a count followed by that many ints, the layout load reads back. A
			// failure in the pinned or marked section is ignored and saving continues.
			data.writeInt(pinnedIds.size());
			for (Integer i : pinnedIds) {
				data.writeInt(i);
			}
			putSection(2, os.toByteArray());
		}
		catch (Throwable t) { }
		
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(os);
			data.writeInt(markedIds.size());
			for (Integer i : markedIds) {
				data.writeInt(i);
			}
			putSection(3, os.toByteArray());
		}
		catch (Throwable t) { }

		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(os);
			// Issues are written with writeLight after their count. If this section fails, save
			// returns false without writing the file.
			data.writeInt(issues.size());
			for (int i=0; i<issues.size(); i++) {
				issues.get(i).writeLight(data);
			}
			
			putSection(1, os.toByteArray());
		}
		catch (Throwable t) {
			return false;
		}

		return super.save();
	}

	/**
	 * Saves right after removing the match and reports whether an issue was removed.
	 */
	public final synchronized boolean removeIssue(PdfDocument issue) {
		if (!containsIssue(issue)) return false;
		
		clearCache();
		
		issueIds.remove(issue.getId());
		for (int i=0; i<issues.size(); i++) {
			if (issues.get(i).getId() == issue.getId()) {
				issues.removeElementAt(i);
				save();
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Removes the first stored issue for each given id, then saves once; the result is the result
	 * of save.
	 */
	public final synchronized boolean removeIssues(Collection<PdfDocument> issues) {
		if (issues.isEmpty()) return false;

		clearCache();

		for (PdfDocument i : issues) {
			final int id = i.getId();
			this.issueIds.remove(id);
			final Iterator<PdfDocument> iterator = this.issues.iterator();
			while (iterator.hasNext()) {
				PdfDocument next = iterator.next();
				if (next.getId() == id) {
					iterator.remove();
					break;
				}
			}
		}

		return save();
	}

	/**
	 * Pairs the incoming issue with the stored copy of the same id, or returns it alone when none
	 * is stored.
	 */
	public final synchronized ChangedPdfDocument changedIssue(PdfDocument issue) {
		if (issue == null) return null;
		PdfDocument existing = getIssue(issue.getId());
		if (existing == null) return new ChangedPdfDocument(issue);
		else return new ChangedPdfDocument(issue, existing);
	}
	
	@Override
	public final synchronized boolean load() {
		boolean loaded = super.load();

		if(!loaded) {
			// A file that won't load with the store's own key is tried once more with the
			// application's fallback key.
			loaded = loadWith(AppContext.getInstance().getFallbackKey());
		}
		
		if (loaded) {
			clearCache();
			issues.clear();
			pinnedIds.clear();
			
			try {
				byte[] data = getSection(2);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int i = in.readInt();
				for (int j = 0; j<i; j++) {
					int id = in.readInt();
					pinnedIds.add(id);
				}
			}
			catch (Throwable t) { }
			
			try {
				byte[] data = getSection(3);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				int i = in.readInt();
				for (int j = 0; j<i; j++) {
					int id = in.readInt();
					markedIds.add(id);
				}
			}
			catch (Throwable t) { }

			// A file with no issue section counts as loaded with no issues.
			byte[] data = getSection(1);
			if (data == null) {
				return true;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			try {
				int cnt = in.readInt();
				// Each issue read is added to both issues and issueIds. If one read fails, load
				// returns false and keeps the issues read so far.
				for (int i=0; i<cnt 	; i++) {
					PdfDocument doc = PdfDocument.readFrom(in);
					issues.add(doc);
					issueIds.add(doc.getId());
				}
				
				return true;
			}
			catch(Throwable t) { return false; }
		}
		
		return false;
	}
	
	/**
	 * Creates the vector before calling load, because load clears and fills it.
	 */
	public final synchronized void ensureLoaded() {
		if (issues == null) {
			issues = new Vector<PdfDocument>();
			load();
		}
	}
	
	public final List<PdfDocument> getIssues() {
		return issues;
	}
	
	public final synchronized void clearCache() {
		cache.clear();
	}
}
