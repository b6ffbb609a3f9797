/*
 * Worker thread that takes the highest-priority tile from the manager, renders it with load, and
 * requeues it when load returns 1. A LARGE tile whose page is neither of the first two visible
 * pages is cancelled before load, so load returns at once.
 */
package com.obnomex.pdf.engine;

import android.util.Log;

import com.obnomex.pdf.PdfReaderActivity;

final class RenderThread extends Thread
{
	final TileManager owner;	
	boolean running = true;
	private boolean pending;

	public RenderThread(TileManager owner) {
		super();
		this.owner = owner;
		start();
	}
	
    /**
     * pending keeps a wakeUp that arrived while the thread was busy, so the signal is not lost
     * before the next wait.
     */
    private synchronized void awaitWork() {
    	try {
    		while (!pending) {
    			wait();
    		}
    		pending = false;
    	} catch (Throwable t) {
    		/* Ignore */
    	}
    }

    public final synchronized void wakeUp() {
    	pending = true;
    	notify();
    }

    @Override
    public final void run() {
		while (running) {
			try {
				Tile tile = owner.dequeueTile();
                int[] pages = PdfReaderActivity.getInstance().getVisiblePhysicalPages();
				if (tile != null) {
                    if (tile.getPriority() == Tile.LARGE && tile.getPageIndex() != pages[0]
                            && (pages.length <= 1 || tile.getPageIndex() != pages[1])) {
                        Log.i(TileManager.logTag + "-RT", "Discarding LargeTile render for rawPage: "+ tile.getPageIndex());
                        tile.cancel();
                    }
					System.currentTimeMillis();
					int rc = tile.load();
					if (rc == 1) {
						// Add back to queue.
						owner.enqueueTile(tile);
					}
                    if (! running) {
                        tile.recycleBitmap();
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
