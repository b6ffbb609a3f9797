/*
 * Presents a directory of per-page PDF files as one document. open reads the directory's page map
 * and builds one PageView per entry, and loadCore later opens a PDFCore for a single page's file,
 * named after the directory with the one-based page number. Opened cores are kept in openCores and
 * in a four-entry LRU cache whose eviction releases them, while addRecent keeps up to three page
 * indexes that loadCore touches first so they stay most recently used. open must succeed before
 * loadCore, because the cache is created there. This class does no rendering or searching itself:
 * renderPage2 throws and search returns null.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.obnomex.pdf.engine.search.SearchJob;
import com.obnomex.pdf.engine.search.SearchListener;

import java.io.File;

public final class CachedPdfDocument implements PdfDocument {

	private File file;
	private String path;
	private PageMap pageMap;
	private int pageCount;
	private PageView[] pages;
	private boolean[] validPages;
	/**
	 * Filled with index+1, so page index 0 of a directory named "issue" maps to "issue.1.pdf"
	 * inside that directory.
	 */
	private String fileNameFormat;
	private int recentIndex = 0;
	/**
	 * Ring buffer of recent page indexes; -1 marks an empty slot, and recentIndex is the slot
	 * overwritten next.
	 */
	private int recentPages[] = new int[]{-1,-1,-1};

	/**
	 * Holds every core loadCore created, keyed by page index; eviction from the cache does not
	 * remove entries here.
	 */
	private SparseArray<PDFCore> openCores = new SparseArray<PDFCore>();
	/**
	 * Stays null until open succeeds.
	 */
	private LruCache<Integer, PDFCore> coreCache;
	
	public CachedPdfDocument(File file) {
		this.file = file;
		this.path = file.getAbsolutePath();
		this.fileNameFormat = this.file.getName() + ".%d.pdf";
	}

	/** @see PdfDocument#getPath */
	@Override
	public final String getPath() {
		return path;
	}

	/** @see PdfDocument#addRecent */
	@Override
	public final void addRecent(int pageIdx) {
		// Duplicates are ignored; after 5, 6 and 7 are added, a new 8 replaces 5 in slot 0 and
		// recentIndex moves from 0 to 1.
		boolean found = false;
		for (int i=0;i<recentPages.length;i++) {
			if (recentPages[i] == pageIdx) {
				found = true;
			}
		}
		if (!found) {
			recentPages[recentIndex] = pageIdx;
			recentIndex = (recentIndex + 1) % recentPages.length;
		}
	}
	
	private File pageFile(int i) {
		synchronized (this) {
			// With no flags set, any page whose file exists counts; otherwise i must lie within
			// the flags array.
			if (validPages != null && !validPages[i]) {
				return null;
			}
			File file = new File(this.file, String.format(fileNameFormat, i+1));
			return file.exists() ? file : null;
		}
	}
	
	/** @see PdfDocument#release */
	@Override
	public final void release(boolean keepOpen) {
		if(keepOpen) 
			return;
		synchronized (this) {
			for (int i = 0; i < openCores.size(); i++) {
				// Cores evicted from the cache were released there already.
				if (coreCache != null && coreCache.remove(openCores.keyAt(i)) != null) {
					openCores.valueAt(i).release(false);
				}
			}
			openCores.clear();
		}
		// After a full release, getPage returns null and getPageCount returns -1.
		this.pages = null;
		this.path = null;
		this.pageCount = -1;
	}

	public final synchronized void setValidPages(boolean[] validPages) {
		// The first call fixes the array size, so later arrays must not be longer than the first
		// one.
		if(this.validPages == null)
			this.validPages = new boolean[validPages.length];
		System.arraycopy(validPages, 0, this.validPages, 0, validPages.length);
	}
	
	/** @see PdfDocument#renderPage2 */
	@Override
	public final boolean renderPage2(int pageIdx, Bitmap bitmap, int width, int height, int pageWidth, int pageHeight, int userWidth, int userHeight) {
		throw new IllegalStateException("should not ever get in here..");
	}

	/**
	 * Searching a full document isn't supported.
	 * 
	 * @see SearchProvider#search 
	 */
	@Override
	public final SearchJob search(String text, SearchListener listener) {
		return null;
	}
	
	/** @see PdfDocument#getPage */
	@Override
	public final PageView getPage(int idx) {
		return pages == null ? null : pages[idx];
	}

	/** @see PdfDocument#open */
	@Override
	public final boolean open() {
		boolean result = false;
		try {
			// A missing or malformed page map throws, and the catch below turns that into false.
			this.pageMap = new PageMap(file);;
			if (pageMap == null) {
				return false;
			}
			pageCount = pageMap.getPageCount();
			// An empty map fails the open and leaves pages null.
			if (pageCount <= 0) {
				return false;
			}
			pages = new PageView[pageCount];
			for (int i = 0; i < pageCount; i++) {
				PageInfo page = pageMap.getPage(i);
				pages[i] = new PageView(this, i, page.getBox().width(), page.getBox().height());
			}
			coreCache = new PdfCoreCache(this, 4);
			result = true;
		} catch (Throwable th) {
			// opening failed, result stays false
		}
		return result;
	}

	/** @see PdfDocument#getPageCount */
	@Override
	public final int getPageCount() {
		return pageCount;
	}

	/**
	 * Returns null when the page file is missing or hidden by the valid-page flags, when creating
	 * the core throws, or when opening it fails.
	 */
	public final synchronized PdfDocument loadCore(int pageIdx) {
		// make sure the recently used documents are not closed
		for (int i=0; i<recentPages.length; i++) {
			// A get refreshes the entry's recency; empty -1 slots simply miss.
			coreCache.get(recentPages[i]);
		}
		
		// get from the indicated page from the LRU cache
		PDFCore core = coreCache.get(pageIdx);
		if (core != null) {
			return core;
		}
		
		// If not there get it
		core = openCores.get(pageIdx);
		
		// If we don't have it
		if (core == null) {
			try {
				File pageFile = pageFile(pageIdx);
				if (pageFile == null) {
					return null;
				}
				core = new PDFCore(this, pageFile, 0x0010);
				openCores.put(pageIdx, core);
			} catch (Throwable th) {
				core = null;
			}
		}

		if (core == null) {
			return null;
		}

		// Add (again) to the LRU cache to prevent this from closing
		coreCache.put(pageIdx, core);
		// On failure the core leaves the cache through remove, which does not trigger release, so
		// it is released here first.
		if (!core.open()) {
			core.release(false);
			coreCache.remove(pageIdx);
			return null;
		}
		return core;
	}

	public final int getDownloadIndex(int index) {
		// Reads pageMap directly, so open must have run; indexes out of range give -1.
		if (index >= 0 && index < pageMap.pageCount) {
			PageInfo pi = pageMap.getPage(index);
			if(pi != null)
				return pi.getPageNumber();
		}
		return -1;
	}

	@Override
	public final PageView[] getPages() {
		return pages;
	}
	
	@Override
	public final File getFile() {
		return file;
	}

	public final boolean isValidPage(int pageIdx) {
		// Returns false when no flags are set or when the index is out of range.
		return validPages == null ? false : pageIdx >= 0 && pageIdx < validPages.length ? validPages[pageIdx] : false;
	}

	@Override
    public boolean isAvailable() {
		return false;
    }

	@Override
	public void cancel() {
    }
}
