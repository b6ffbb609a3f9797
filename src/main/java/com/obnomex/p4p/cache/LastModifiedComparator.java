/*
 * Orders files by last modification time, newest first, for BitmapCache.load; comparing rhs with
 * lhs reverses the natural order.
 */
package com.obnomex.p4p.cache;

import java.io.File;
import java.util.Comparator;

final class LastModifiedComparator
		implements Comparator {
	
	final BitmapCache cache;
	
	LastModifiedComparator(BitmapCache cache) {
		this.cache = cache;
	}
	
	@Override
	public final int compare(Object lhs, Object rhs) {
		
		File lf = (File) lhs, rf = (File) rhs;
		
		return Long.valueOf(rf.lastModified()).compareTo(lf.lastModified());
		
	}
	
}
