/*
 * Holds the cache files of one tile and timestamp: all items in a list, non-plain ones per type
 * char, and the indexes that have an unrevised plain file. addItem writes an empty unrevised
 * placeholder for an index, and createItem stores a bitmap as a revised file. removeRevision
 * deletes an index's placeholders again.
 */
package com.obnomex.p4p.cache;

import android.graphics.Bitmap;

import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CacheGroup {
	
	int tileX, tileY;
	
	BitmapCache cache;
	
	LinkedList<CacheFile> items = new LinkedList<>();
	
	Hashtable<Character, LinkedList<CacheFile>> itemsByType = new Hashtable<>();
	
	HashSet<Integer> revisions = new HashSet<>(); // indexes of unrevised plain files
	
	Date date;
	
	public CacheGroup(BitmapCache cache, int tileX, int tileY, Date d) {
		
		this.cache = cache;
		this.tileX = tileX;
		this.tileY = tileY;
		date = d;
		
		// Each type char known at creation gets an empty list, so loadGroup can add to it
		// directly.
		for (char c : BitmapCache.getTypeChars())
			
			itemsByType.put(c, new LinkedList<CacheFile>());
		
	}
	
	/**
	 * creates an empty file for the given index
	 */
	
	public CacheFile addItem(Bitmap b, int index) {
		
		// The bitmap is ignored; store with null writes an empty file under the four-part name.
		CacheFile cf = cache.store(null, String.format(".%1$s_%2$s_%3$s_%4$s",
				Integer.toString(tileX, Character.MAX_RADIX),
				Integer.toString(tileY, Character.MAX_RADIX),
				Long.toString(date.getTime(), Character.MAX_RADIX),
				Integer.toString(index, Character.MAX_RADIX)));
		
		if (cf != null) {
			
			revisions.add(index);
			items.add(cf);
			
			return cf;
			
		}
		
		return null;
		
	}
	
	public List<CacheFile> getItems() {
		return items;
	}
	
	/**
	 * internal, only for loading
	 */
	
	public void insert(CacheFile cf) {
		
		if (!cf.isRevised()) revisions.add(cf.getIndex());
		
		// Added at the front because load feeds files newest first.
		items.add(0, cf);
		
	}
	
	/**
	 * True while an unrevised file for the index is recorded, through addItem, insert or
	 * loadGroup, until removeRevision.
	 */
	public boolean hasRevision(int index) {
		
		return revisions.contains(index);
		
	}
	
	public CacheFile createItem(Bitmap b, int index) {
		
		CacheFile cf = cache.putRevision(b, tileX, tileY, date.getTime(), index);
		
		if (cf == null) return null;
		
		items.add(cf);
		
		return cf;
		
	}
	
	public void removeRevision(int index) {
		
		revisions.remove(index);
		
		Iterator<CacheFile> fi = items.iterator();
		
		while (fi.hasNext()) {
			
			CacheFile cf = fi.next();
			
			// Only unrevised files of the index are deleted; revised ones stay.
			if (cf.getIndex() == index && !cf.isRevised()) {
				
				BitmapCache.deleteFile(cf);
				
				fi.remove();
				
			}
			
		}
		
	}
	
}
