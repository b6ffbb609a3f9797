/*
 * Accepts a directory entry when its name starts with any of the given prefixes; with an empty
 * array nothing is accepted.
 */
package com.obnomex.p4p.cache;

import java.io.File;
import java.io.FilenameFilter;

final class PrefixFilter
		implements FilenameFilter {
	
	final BitmapCache cache;
	final String[] prefixes;
	
	PrefixFilter(BitmapCache cache, String[] prefixes) {
		this.cache = cache;
		this.prefixes = prefixes;
	}
	
	@Override
	public final boolean accept(File dir, String name) {
		
		for (int i = 0; i < prefixes.length; i++)
			
			if (name.startsWith(prefixes[i]))
				
				return true;
		
		return false;
		
	}
	
}
