/*
 * One page of an HTML issue, holding its page file and the article files listed for it, both
 * resolved inside the page map's directory. render() marks the page done in the map once those
 * files exist.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.pdf.engine.PageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class HtmlPpdPage extends PageInfo
{

List<File> articles = new ArrayList<File>();
File pageFile2;
final HtmlPpdPagesMap document;

	protected HtmlPpdPage(HtmlPpdPagesMap parent, int index, String pageDocUrl)
	{
		super( parent, index, index + 1 );
		document = parent;

		pageFile2 = new File( parent.directory, pageDocUrl );
	}

	@Override
	public final boolean render()
	{
		// A resolved path that contains http: counts as rendered without any check for files.
		if (pageFile2.getAbsolutePath().contains( "http:" ))
		{
			rendered = true;
			document.pageRendered[index] = rendered;
			return true;
		}
		if (!pageFile2.exists())
		{
			return false;
		}
		for (File f : articles)
		{
			if (!f.exists()) return false;
		}
		rendered = true;
		document.pageRendered[index] = rendered;
		return true;
	}

}
