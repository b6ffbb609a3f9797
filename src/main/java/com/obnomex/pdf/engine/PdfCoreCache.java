package com.obnomex.pdf.engine;

import androidx.collection.LruCache;

/**
 * Simple LRU (least recently used) cache, in which the entries in the map
 * (the PDFCore values) get closed whenever they are evicted.
 */
final class PdfCoreCache extends LruCache<Integer, PDFCore> {
	
	final CachedPdfDocument document;

	PdfCoreCache(CachedPdfDocument document, int size) {
		// Capacity is always 4; the size argument is not used.
		super(4);
		this.document = document;
	}

	@Override
	protected final void entryRemoved(boolean evicted, Integer key, PDFCore oldValue, PDFCore newValue) {
		// Only evictions release the core; explicit removals and replacements leave the old value
		// open.
		if(evicted)
			oldValue.release(false);
	}
}
