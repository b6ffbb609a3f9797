/*
 * A CacheGroup with no cache, tile -1 and no date, whose changes do nothing and whose item list
 * stays empty, for use where a real group is absent.
 */
package com.obnomex.p4p.cache;

import android.graphics.Bitmap;

import java.util.List;

public final class EmptyCacheGroup
		extends CacheGroup {
	
	public EmptyCacheGroup() {
		super(null, -1, -1, null);
	}
	
	@Override
	public final CacheFile addItem(Bitmap b, int index) {
		return null;
	}
	
	@Override
	public final CacheFile createItem(Bitmap b, int index) {
		return null;
	}
	
	@Override
	public final List<CacheFile> getItems() {
		return items;
	}
	
	@Override
	public final void insert(CacheFile cf) {}
	
	@Override
	public final boolean hasRevision(int index) { return false; }
	
	@Override
	public final void removeRevision(int index) {}
	
}
