/*
 * Builds the page map for an unpacked HTML issue by parsing content.xml in its directory. The root
 * element's version, date and id attributes are stored on the provider. Each page element becomes
 * an HtmlPpdPage at its position in document order, and the article elements inside it become that
 * page's article files. The render flag array is sized to the page count so that each page can set
 * its own entry.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.pdf.engine.PageInfo;
import com.obnomex.pdf.engine.PageMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class HtmlPpdPagesMap extends PageMap
{

final HtmlPpdProvider provider;
	public HtmlPpdPagesMap(HtmlPpdProvider mm, File parentDir) throws IOException,
	                                                                  ParserConfigurationException, SAXException
	{
		super();
		this.provider = mm;
		directory = parentDir;

		String uri = parentDir.getName();

		File tocXmlFile = new File( parentDir, "content.xml" );
		// A missing content.xml fails with IllegalArgumentException, and HtmlPpdProvider turns
		// that failure into a null result.
		if (!tocXmlFile.exists())
		{
			throw new IllegalArgumentException( "RHPHtmlPPDPagesMap: tocXmlFile(" + tocXmlFile.getAbsolutePath() + ") does not exist" );
		}
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		DocumentBuilder b = f.newDocumentBuilder();
		FileInputStream in = new FileInputStream( tocXmlFile );
		Document tocDocument = b.parse( in );
		Element root = tocDocument.getDocumentElement();
		provider.version = root.getAttribute( "version" );
		provider.date = root.getAttribute( "date" );
		provider.issueId = root.getAttribute( "id" );

		// getElementsByTagName matches page elements at any depth below the root, in document
		// order. With zero matches the map has no pages.
		NodeList pagel = root.getElementsByTagName( "page" );
		pageCount = pagel.getLength();
		pageRendered = new boolean[pageCount];
		pages = new PageInfo[pageCount];

		for (int i = 0; i < pagel.getLength(); i++)
		{
			Element item = (Element) pagel.item( i );

			// attributes
			String nr = item.getAttribute( "nr" );
			String title = item.getAttribute( "title" );
			String type = item.getAttribute( "type" );
			String path = item.getAttribute( "path" );

			// add page to list
			HtmlPpdPage pageObject = new HtmlPpdPage( this, i, path );
			pages[i] = pageObject;

			NodeList articlesl = item.getElementsByTagName( "article" );
			// add articles to page
			for (int j = 0; j < articlesl.getLength(); j++)
			{
				Element artel = (Element) articlesl.item( j );
				if (artel == null) continue;
				String artpath = artel.getAttribute( "path" );
				// Articles with no path or an empty path are skipped, so they never hold back
				// rendering of the page.
				if (artpath == null || artpath.length() <= 0) continue;
				File artfile = new File( pageObject.document.directory, artpath );
				pageObject.articles.add( artfile );
			}
		}
	}

}
