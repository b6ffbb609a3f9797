/*
 * Checks with the package manager that reader activities run in the "<package>.pdfreader" process.
 * When AppConfig.usePdfDownloadService is set, it also checks that PdfPPDService runs in the main
 * package process. A failed check throws IllegalArgumentException. The constructor validates the
 * reader activity, and each setter validates and records one optional activity and returns the
 * builder for chaining. build() creates a new PdfReader and copies the recorded classes and flags
 * into the static PdfReader.instance, replacing any earlier one; PdfReader.openPdf throws
 * IllegalStateException until build() has run.
 */
package com.obnomex.pdf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;

import com.obnomex.base.AppConfig;

/**
 * Builder for PDF reader.
 * @see {@link PdfReader}
 */
public final class PdfReaderBuilder
{
	protected Context context;
	protected String packageName;
	/**
	 * Optional activity classes default to null and stay null in the built PdfReader unless their
	 * setter succeeded.
	 */
	protected Class<? extends PdfReaderActivity> readerActivity = null;
	protected Class<? extends PdfArticleViewActivity> articleViewActivity = null;
	protected Class<? extends PdfIndexActivity> indexActivity = null;
	protected Class<? extends PdfHTML5Activity> html5Activity = null;
	
	/**
	 * Both flags keep their default of true; no method here changes them before build() copies
	 * them.
	 */
	protected boolean useDownloadService = true;
	protected boolean useLocalCache = true;		
	
	/**
	 * Constructor of the PdfReader builder.
	 * @param context
	 * @param readerActivity The {@link PdfReaderActivity} to be used for displaying PDF. Must be properly defined in manifest first.
	 */	
	public PdfReaderBuilder(Context context, Class<? extends PdfReaderActivity> readerActivity)
	{
		/* perform checks to ensure component names are properly defined */
		ComponentInfo ci;
		ComponentName name;
		
		// Keeps the application context; its package name is the prefix of the process name each
		// activity must declare.
		this.context = context.getApplicationContext();
		this.packageName = this.context.getPackageName();
		
		/* process name of PdfReaderActivity must be <package>.pdfreader */
		name = new ComponentName(this.context, readerActivity);
		// Any failure is rewrapped below as one IllegalArgumentException that carries the original
		// message. This covers a NameNotFoundException for an undeclared component and the
		// mismatch exception thrown inside.
		try
		{
			ci = this.context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
			// For a package named com.example, the required process is com.example.pdfreader.
			String process = (String)this.packageName + ".pdfreader";
			if(!ci.processName.equals(process))
			{
				throw new IllegalArgumentException("processName IS:"+ci.processName+" SHOULD BE: "+process);
			}
		}
		catch(Throwable t)
		{
			throw new IllegalArgumentException("PdfReaderActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + t.getMessage());
		}
		
		// Recorded only after validation passes, so a rejected class never reaches build().
		this.readerActivity = readerActivity;
		
		// The service check depends on AppConfig.usePdfDownloadService, not on the
		// useDownloadService field, which stays true either way.
		if(AppConfig.usePdfDownloadService)
		{
			name = new ComponentName(this.context, PdfPPDService.class);
			try
			{
				ci = this.context.getPackageManager().getServiceInfo(name, PackageManager.GET_META_DATA);
				// Unlike the reader activities, the service must run in the app's default process,
				// whose name equals the package name.
				if(!ci.processName.equals(this.packageName))
					throw new IllegalArgumentException("processName IS:"+ci.processName+" SHOULD BE: "+this.packageName);
			}
			catch(Throwable t)
			{
				throw new IllegalArgumentException("PdfPPDService not properly defined in Manifest!\nERRMSG: " + t.getMessage());
			}
		}
	}
    
	
	/**
	 * Validates the article view activity exactly as the constructor validates the reader
	 * activity. On failure it throws and leaves the field unchanged.
	 */
	public final PdfReaderBuilder setArticleViewActivity(Class<? extends PdfArticleViewActivity> articleViewActivityClass)
	{
		ComponentInfo ci;
		ComponentName name;
		
		this.packageName = this.context.getPackageName();

		/* process name of the article view activity must be <package>.pdfreader */
		name = new ComponentName(this.context, articleViewActivityClass);
		try
		{
			ci = this.context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
			String process = (String)this.packageName + ".pdfreader";
			if(!ci.processName.equals(process))
			{
				throw new IllegalArgumentException("processName IS:"+ci.processName+" SHOULD BE: "+process);
			}
		}
		catch(Throwable t)
		{
			throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + t.getMessage());
		}
		
		this.articleViewActivity = articleViewActivityClass;
		
		return this;
	}
	
	/**
	 * Each call replaces PdfReader.instance with a fresh object, and the static thumb and cache
	 * settings in PdfReader are left as they are. Setters called after build() do not affect the
	 * instance already built, so call it last.
	 */
	public final void build()
	{
		PdfReader.instance = new PdfReader();
		PdfReader.instance.readerActivity = this.readerActivity;
		PdfReader.instance.articleViewActivity = this.articleViewActivity;
		PdfReader.instance.html5Activity = this.html5Activity;
		PdfReader.instance.indexActivity = this.indexActivity;
		PdfReader.instance.useDownloadService = this.useDownloadService; 
		PdfReader.instance.useLocalCache = this.useLocalCache;
		
	}
	
	/**
	 * Validates like the constructor, then records the class that PdfReader.getIndexActivity later
	 * returns.
	 */
	public final PdfReaderBuilder setIndexActivity(Class<? extends PdfIndexActivity> indexActivityClass)
	{
		ComponentInfo ci;
		ComponentName name;
		
		this.packageName = this.context.getPackageName();

		/* process name of the index activity must be <package>.pdfreader */
		name = new ComponentName(this.context, indexActivityClass);
		try
		{
			ci = this.context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
			String process = (String)this.packageName + ".pdfreader";
			if(!ci.processName.equals(process))
			{
				throw new IllegalArgumentException("processName IS:"+ci.processName+" SHOULD BE: "+process);
			}
		}
		catch(Throwable t)
		{
			throw new IllegalArgumentException("PdfIndexActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + t.getMessage());
		}
		
		this.indexActivity = indexActivityClass;
		
		return this;
	}
	
	/**
	 * Validates the HTML5 activity the same way and records it for build() to copy.
	 */
	public final PdfReaderBuilder setHtml5Activity(Class<? extends PdfHTML5Activity> html5ActivityClass)
	{
		ComponentInfo ci;
		ComponentName name;
		
		this.packageName = this.context.getPackageName();

		/* process name of the HTML5 activity must be <package>.pdfreader */
		name = new ComponentName(this.context, html5ActivityClass);
		try
		{
			ci = this.context.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA);
			String process = (String)this.packageName + ".pdfreader";
			if(!ci.processName.equals(process))
			{
				throw new IllegalArgumentException("processName IS:"+ci.processName+" SHOULD BE: "+process);
			}
		}
		catch(Throwable t)
		{
			throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + t.getMessage());
		}
		
		this.html5Activity = html5ActivityClass;
		
		return this;
	}
	
	
}
