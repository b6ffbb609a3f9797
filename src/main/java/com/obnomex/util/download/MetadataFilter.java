/*
 * Accepts every name except the _zdlinfo_ info file, so a listing shows only the entry's content.
 */
package com.obnomex.util.download;

import java.io.File;
import java.io.FilenameFilter;

// used to filter out metadata
final class MetadataFilter implements FilenameFilter {

	final ZipEntry2 owner;

	MetadataFilter(ZipEntry2 owner) {
		this.owner = owner;
	}

	@Override
	public final boolean accept(File dir, String name) {

		if (name.equals("_zdlinfo_")) {
			return false;
		}

		return true;
	}

}
