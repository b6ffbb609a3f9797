/*
 * LRU cache of tiles sized through getMemorySize; a tile removed or replaced before it finishes
 * loading is cancelled.
 */
package com.obnomex.pdf.engine;

import androidx.collection.LruCache;

final class TileLruCache extends LruCache<Long, Tile>
{
	final TileManager owner;	
	
	TileLruCache(TileManager owner, int size) {
		super(size);
		this.owner = owner;
	}
			
	@Override
	protected final void entryRemoved(boolean evicted, Long key, Tile oldValue, Tile newValue) {
		if (!oldValue.isLoaded()) {
			// Value being removed from cache.
			oldValue.cancel();
		}
	}
	
	@Override
	protected final int sizeOf(Long key, Tile value) {
		return value.getMemorySize();
	}
}
