/*
 * Document loader that first lets the base loader open a file. If that yields null, it reads the
 * file as an HTML issue directory; any failure is printed and gives null.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.pdf.PdfDocumentLoader;
import com.obnomex.pdf.engine.PageMap;

import java.io.File;

public final class HtmlPpdProvider extends PdfDocumentLoader
{
	/**
	 * These three fields are filled from the root of content.xml while HtmlPpdPagesMap is being
	 * built.
	 */
	protected String date, version, issueId;

	@Override
	public final PageMap openDocument(File file)
	{
		PageMap s1 = super.openDocument( file );
		if (s1 != null) return s1;

		HtmlPpdPagesMap manager;
		try
		{
			manager = new HtmlPpdPagesMap( this, file );
			return manager;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

}
