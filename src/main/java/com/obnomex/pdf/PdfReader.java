package com.obnomex.pdf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.SparseArray;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;

import java.io.File;

/**
 * Entry point of the PDF reader.
 * <p>
 * Use {@link #openPdf(Context, File)} to open a specific PDF document with the reader.
 */
public final class PdfReader
{
	public static int thumbWidth = 64;
	
	public static int thumbHeight = 64;
	
	/**
	 * Read elsewhere; nothing in this class uses it.
	 */
	public static int cacheLimit = 512;	
	
	/**
	 * Upper bound, in megabytes, of the memory one large page tile may take; the reader caps it at
	 * 64 MB anyway.
	 */
	public static int maxCacheSizeMB = 64;
	
	protected Class<? extends PdfReaderActivity> readerActivity;
	protected Class<? extends PdfArticleViewActivity> articleViewActivity;
	protected Class<? extends PdfHTML5Activity> html5Activity;
	protected Class<? extends PdfIndexActivity> indexActivity;
	protected boolean useDownloadService = true;
	protected boolean useLocalCache = true;
	
	protected static PdfReader instance;
	
	/**
	 * Throws until PdfReaderBuilder.build() has set the instance.
	 */
	public static PdfIntentBuilder openPdf(Context context, File pdfDir)
	{
		if(instance == null)
		{
			throw new IllegalStateException("PdfReader not initialized!");
		}
		return new PdfIntentBuilder(instance, context, pdfDir);
	}
	
	private static File templateDir;
	private static SparseArray<File> templateFiles = new SparseArray<>();
	
	/**
	 * Returns the HTML template file for the given layout (avHtmlTemplate-[layout] in the app's files root).
	 */
	public static File getHtmlTemplateFile(int layout)
	{
		// Files are cached per layout and created once, on first request, under the external files
		// root.
		File html = templateFiles.get(layout);
		if(html == null)
		{
			html = new File(App.getInstance().getExternalFilesRoot(), "avHtmlTemplate-" + layout);
			templateFiles.put(layout, html);
		}
		return html;
	}
	
	/**
	 * Saves last read page of issue.
	 * @param issueId
	 * @param page
	 */
	public static void saveLastReadPage(int issueId, int page)
	{
		// Saves only when AppConfig.canParallel is set; MODE_MULTI_PROCESS lets the separate
		// reader process see the value.
		if(AppConfig.canParallel)
		{
			SharedPreferences sp = App.getInstance().getSharedPreferences("pdfReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS);
			Editor e = sp.edit();
			e.putInt(Integer.toString(issueId), page);
			e.commit();		
		}

	}
	
	public static int getLastReadPage(int issueId, int defaultPage)
	{
		SharedPreferences sp = App.getInstance().getSharedPreferences("pdfReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS);
		// An unknown issue returns defaultPage.
		return sp.getInt(Integer.toString(issueId), defaultPage);
	}
	
	/**
	 * Returns an instance of PdfReader. Used internally.
	 */
	public static PdfReader getInstance()
	{
		return instance;
	}
	
	/**
	 * Returns the HTML template directory (avHtmlTemplate in the app's files root).
	 */
	public static File getTemplateDir()
	{
		if(templateDir == null)
		{		
			templateDir = new File(App.getInstance().getExternalFilesRoot(),"avHtmlTemplate");
		}
		return templateDir;
	}
	
	public final Class<? extends PdfIndexActivity> getIndexActivity()
	{
		return this.indexActivity;
	}
}
