/*
 * Describes one entry of the page map. Built from a JSON object with PageNumber, RealPageNumber,
 * DoublePage and Box, it works out the page's PDF and thumbnail files in the map's directory, the
 * one or two real page numbers it covers, and its bounding box. render checks those files and
 * writes the result into the owning PageMap's shared rendered flags and current page.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo {
	final PageMap owner;
	protected Rect box;
	protected int pageNumber;
	protected int index;
	protected File pageFile;
	protected File thumbFile;
	protected boolean rendered;
	protected String docName;
	protected boolean doublePage;
	protected int realPages[];

	/**
	 * Sets only the index and number; the files, box and real pages stay unset.
	 */
	protected PageInfo(PageMap pageMap, int idx, int pageNumber) {
		this.owner = pageMap;
		this.rendered = false;
		this.index = idx;
		this.pageNumber = pageNumber;
	}

	public PageInfo(PageMap pageMap, int idx, String docName, JSONObject pageObj) throws JSONException {
		this.owner = pageMap;
		this.rendered = false;
		this.docName = docName;
		this.index = idx;
		this.pageNumber = pageObj.getInt("PageNumber");
		// With docName "issue" and PageNumber 3, the files are "issue.3.pdf" and "Page_3.png".
		this.pageFile = new File(owner.directory, String.format("%1$s.%2$s.pdf", this.docName, this.pageNumber));
		this.thumbFile = new File(owner.directory, String.format("Page_%1$s.png", this.pageNumber));

		int pageIdx = pageObj.getInt("RealPageNumber");
		doublePage = pageObj.getBoolean("DoublePage");
		// A double page covers RealPageNumber and the next one, so 10 gives {10, 11}.
		if (doublePage) {
			realPages = new int[2];
			realPages[0] = pageIdx;
			realPages[1] = pageIdx + 1;
		} else {
			realPages = new int[1];
			realPages[0] = pageIdx;
		}
		String boxStr = pageObj.getString("Box");
		// Spaces and braces are stripped, so "{0, 0, 595, 842}" becomes four integers for left,
		// top, right and bottom; fewer parts or non-numbers throw.
		boxStr = boxStr.replace(" ", "");
		boxStr = boxStr.replace("{", "");
		boxStr = boxStr.replace("}","");
		String[] rectCoords = boxStr .split(",");
		this.box =  new Rect(
				Integer.parseInt(rectCoords[0]),
				Integer.parseInt(rectCoords[1]),
				Integer.parseInt(rectCoords[2]),
				Integer.parseInt(rectCoords[3])
				);
	}

	public boolean render() {
		if (pageFile.exists()) {
			if (thumbFile.exists()) {
				// Move the thumbfile into the cache directory
				File destination = new File(owner.cacheDir, String.format("%1$s.thumb", (pageNumber - 1)));
				rendered = thumbFile.renameTo(destination);
			} else {
				rendered = true;
			}
		}
		// If the page file is missing, rendered keeps its earlier value, which is false after
		// construction.
		owner.pageRendered[index] = rendered;
		if (rendered) {
			owner.currentPage = index;
		}
		return rendered;
	}

	public final Rect getBox() {
		return box;
	}

	public final int getPageNumber() {
		return pageNumber;
	}

	public final boolean isRendered() {
		return rendered;
	}

	/**
	 * Same value as getPageNumber.
	 */
	public final int getPageNum() {
		return pageNumber;
	}
}
