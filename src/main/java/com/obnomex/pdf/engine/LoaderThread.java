package com.obnomex.pdf.engine;

import java.util.ArrayList;

/**
 * Loads tiles from files or the thumbnail store in FIFO priority order; tiles that fail to load go
 * to the render queue.
 */
final class LoaderThread extends Thread {

	final TileManager owner;	
	boolean running = true;
	
	protected ArrayList<Tile> queue = new ArrayList<Tile>();

	public LoaderThread(TileManager owner) {
		super();
		this.owner = owner;
		start();
	}
	
	private synchronized void wakeUp() {
		notify();
	}
	
	private synchronized Tile takeTile() {
		if (queue.isEmpty())
			return null;
		// Takes the head of the list, which enqueueTile keeps sorted by priority.
		return queue.remove(0);
	}
	
    private synchronized void awaitWork() {
    	try {
    		// A notify that comes before wait is lost, so the queue is checked again under the
    		// lock before waiting.
    		if (queue.isEmpty())
    			wait();
    	} catch (Throwable t) {
    		/* Ignore */
    	}
    }

    //----------------------------------------------------------------------------------
    //---  Queue Management
    //----------------------------------------------------------------------------------

    protected final synchronized void enqueueTile(Tile tile) {
	    for (int i = 0; i < queue.size(); i++) {
	    	if (queue.get(i).getKey().equals(tile.getKey())) {
	    		queue.remove(i);
	    		break;
	    	}
	    }
    	for (int i = 0; i < queue.size(); i++) {
	    	if (tile.getPriority() >= queue.get(i).getPriority()) {
	    		// Insert into priority queue.
	    		queue.add(i, tile);
	    		wakeUp();
	    		return;
	    	}
	    }
    	queue.add(tile);
    	wakeUp();
    }	
	
	@Override
	public final void run() {
		while (running) {
			try {
				Tile tile = takeTile();
				if (tile != null) {
					System.currentTimeMillis();
					// A failed load falls back to the render thread's queue, where the page is
					// rendered instead.
					if (tile.priority == Tile.F_FIT) {
						// From File
						if (!tile.loadFromFile()) {
							// Add back to queue.
							owner.enqueueTile(tile);
						}
					} else {
						// From Page Store
						if (!tile.loadFromCache()) {
							// Add back to the global queue.
							owner.enqueueTile(tile);
						}
					}
				} else {
					awaitWork();
				}
			} catch (Throwable t) {
				/* Ignore */
			}
		}
	}	
}
