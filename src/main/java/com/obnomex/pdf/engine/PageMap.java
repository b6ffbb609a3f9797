/*
 * Loads PagesMap.json from a document directory and builds one PageInfo per entry. It also holds
 * the cache directory, the per-page rendered flags and the current page index, which
 * PageInfo.render updates.
 */
package com.obnomex.pdf.engine;

import com.obnomex.util.FileUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PageMap {
	public File directory;
	protected int pageCount = 0;
	protected PageInfo[] pages;
	public boolean[] pageRendered;
	protected int currentPage;
	protected File cacheDir;

	protected PageMap() {
	}

	public PageMap(File indir) throws JSONException {
		this.directory = indir;
		cacheDir = new File(directory, "cache/");
		if (!cacheDir.exists()) {
			// The result is not checked, and only a single directory level is created.
			cacheDir.mkdir();
		}
		String name = directory.getName();
		File file = new File(indir, "PagesMap.json");
		String content = FileUtil.readFile(file);
		// Decode the content
		JSONObject obj = new JSONObject(content);
		// Create the array with the items
		pageCount = obj.length();
		pageRendered = new boolean[pageCount];
		pages = new PageInfo[pageCount];
		for (int i = 0; i < pageCount; i++) {
			JSONObject pageObj = obj.getJSONObject(Integer.toString(i + 1));
			// The directory name becomes each page's docName and so prefixes its PDF file name.
			pages[i] = new PageInfo(this, i, name, pageObj);
		}
	}
	

	public final int getPageCount() {
		return pageCount;
	}

	public final PageInfo getPage(int index) {
		return pages[index];
	}

	public final PageInfo findPage(int number) {
		// Returns the first entry with the given PageNumber, or null if there is none.
		for (int i = 0; i < pages.length; i++) {
			if (pages[i].pageNumber == number) {
				return pages[i];
			}
		}
		return null;
	}


	public final boolean[] getPageRendered() {
		return pageRendered;
	}


}
