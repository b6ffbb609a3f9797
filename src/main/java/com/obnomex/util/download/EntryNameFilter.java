/*
 * Keeps directory names that start with prefix and end with suffix, and always drops the _zdlinfo_
 * info file. A null prefix or suffix adds no condition, so with both null every name except the
 * info file passes.
 */
package com.obnomex.util.download;

import java.io.File;
import java.io.FilenameFilter;

final class EntryNameFilter implements FilenameFilter {
	final ZipEntry2 owner;
	final String prefix;
	final String suffix;

	EntryNameFilter(ZipEntry2 owner, String prefix, String suffix) {
		this.owner = owner;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	@Override
	public final boolean accept(File dir, String name) {

		if (name.equals("_zdlinfo_")) {
			return false;
		}

		if (prefix != null && (!name.startsWith(prefix))) {
			return false;
		}

		if (suffix != null && (!name.endsWith(suffix))) {
			return false;
		}

		return true;
	}
}
