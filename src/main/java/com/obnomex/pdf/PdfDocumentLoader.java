/*
 * Opens a PageMap for a directory; any throwable yields null instead.
 */
package com.obnomex.pdf;

import com.obnomex.pdf.engine.PageMap;

import java.io.File;

public class PdfDocumentLoader
{
	public PageMap openDocument(File directory)
	{
		try
		{
			return new PageMap(directory);
		}
		catch (Throwable e)
		{
			return null;
		}
	}
}
