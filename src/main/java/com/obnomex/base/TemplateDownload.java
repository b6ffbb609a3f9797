/*
 * Holds what AvHtmlTemplateUpdater needs for one product group's template: its name, modification
 * date, Android zip URL and local template file.
 */
package com.obnomex.base;

import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.pdf.PdfReader;

import java.io.File;
import java.util.Date;

final class TemplateDownload {

	final AvHtmlTemplateUpdater owner;

	public TemplateDownload(AvHtmlTemplateUpdater owner2, ProductGroup pg1) {
		this.owner = owner2;
		this.title = pg1.getName();
		this.date = pg1.getAvTemplateModified();
		this.url = pg1.getAvTemplateAndroidUrl();
		this.file = PdfReader.getHtmlTemplateFile(pg1.getId());
	}

	String title;
	Date date;
	String url;
	File file;
}
