/*
 * A CacheFile for names with the '.' type char; getType reports '.' whatever the name starts with.
 */
package com.obnomex.p4p.cache;

import java.io.File;

public final class PlainCacheFile extends CacheFile {
	
	protected PlainCacheFile(File file, BitmapCache cache) {
		
		super(file, cache);
		
	}
	
	@Override
	public final char getType() {
		
		return '.';
		
	}
	
}
