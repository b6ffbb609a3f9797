/*
 * Caches web page text on disk. Each URL gets a slot index, kept in a JSON array that is persisted
 * in app preferences, and its text is stored in a file named by that index. getText registers the
 * URL, then either loads synchronously or starts a WebTextLoader thread. loadOrFetch prefers a
 * fresh download, turns relative href and src links into absolute ones, and falls back to the
 * stored file.
 */
package com.obnomex.util;

import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;

import java.io.File;

import org.json.JSONArray;

public final class WebTextCache
{
	private static WebTextCache instance;
	
	protected File 		cacheDir;
	protected JSONArray	cachedUrls;
	
	protected WebTextCache()
	{
		this.cacheDir = new File(App.getInstance().getExternalCacheDir(), ".webtextcache");
		
		if(!this.cacheDir.exists())
			this.cacheDir.mkdirs();
		
		try
		{
			// Unparsable stored data starts an empty list.
			this.cachedUrls = new JSONArray(App.getAppPreferences().getString("WebTextCacheFiles", "[]"));
		}
		catch(Throwable t)
		{
			this.cachedUrls = new JSONArray();
		}
	}
	
	public static WebTextCache getInstance()
	{
		if(instance == null)
			instance = new WebTextCache();
		
		return instance;
	}
	
	String loadOrFetch(File file, String url)
	{
		String result = null;
		
		try
		{
			if(DeviceSettings.isNetworkAvailable())
			{
				Result<String> r = NetUtil.fetch(NetUtil.getDefaultClient(), url);
				
				if(r.isSuccessful())
				{					
					String resolveUrl = url.substring(0, url.lastIndexOf('/') + 1);
					String[] patterns = { "href=\"", "src=\"" };
			
					StringBuilder content = new StringBuilder(r.getBody());
					
					for(int np = 0; np < patterns.length; np++)
					{
						final String pattern = patterns[np];
						final int patternLen = pattern.length();
						
						for(int i = content.indexOf(pattern, 0); i >= 0; i = content.indexOf(pattern, i))
						{
							// i moves past the pattern here and past any inserted prefix below, so
							// the next search starts after this link.
							int i0 = i += patternLen;
							int i1 = content.indexOf("\"", i0);
							
							if(isRelativeLink(content, i0, i1))
							{
								String prefix = resolveUrl;
								
								// A leading "//" keeps only the scheme, a single leading "/" the origin.
								if(i0 < content.length() && content.charAt(i0) == '/')
								{
									int s = url.indexOf("://") + 3;
									int e = url.indexOf('/', s);
									
									if(i0 + 1 < content.length() && content.charAt(i0 + 1) == '/')
										prefix = url.substring(0, Math.max(0, s - 2));
									else
										prefix = e < 0 ? url : url.substring(0, e);
								}
								
								content.insert(i0, prefix);
								i += prefix.length();
							}
						}
					}
						
					result = content.toString();
		
					FileUtil.writeText(file, result);
				}
				else
				{
					// A failed download falls back to the stored copy, or null if there is none.
					if(file.exists())
						result = FileUtil.readText(file);
				}
			}
			else if(file.exists())
				result = FileUtil.readText(file);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
			
		return result;
	}
	
	/**
	 * Treats a value as absolute when "://" occurs before its closing quote, and leaves mailto:,
	 * data: and fragment-only values as they are.
	 */
	private static boolean isRelativeLink(StringBuilder content, int i0, int i1)
	{
		int i = content.indexOf("://", i0);
		
		if(i >= i0 && i < i1)
			return false;
			
		final String[] ignore = { "mailto:", "data:", "#" };
		
		for(int n = 0; n < ignore.length; n++)
			if(content.indexOf(ignore[n], i0) == i0)
				return false;
			
		return true;
	}
	
	public final synchronized String getText(String url)
	{
		return getText(url, null);
	}
	
	public final synchronized String getText(String url, WebTextListener listener)
	{
		String result = null;
		int id = -1;
		
		try
		{
			for(int i = 0; i < this.cachedUrls.length(); i++)
			{
				if(this.cachedUrls.getString(i).equals(url))
				{
					id = i;
					break;
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		if(id < 0)
		{
			// A new URL takes the next index, and the list is committed at once so the slot
			// survives restarts.
			id = this.cachedUrls.length();
			this.cachedUrls.put(url);
			App.getAppPreferencesEditor().putString("WebTextCacheFiles", this.cachedUrls.toString()).commit();
		}
		
		File file = new File(this.cacheDir, Integer.toString(id));
		
		if(listener == null)
		{
			result = loadOrFetch(file, url);
		}
		else
		{
			// On this path the call returns null and the listener receives the text later.
			WebTextLoader l = new WebTextLoader(this, file, url, listener);
			
			l.start();
		}
		
		return result;
	}
	
	/**
	 * True only for a registered URL whose file exists; neither the network nor the file's age is
	 * checked.
	 */
	public final boolean isCached(String url)
	{
		try
		{
			for(int i = 0; i < this.cachedUrls.length(); i++)
			{
				if(this.cachedUrls.getString(i).equals(url))
				{
					File file = new File(this.cacheDir, Integer.toString(i));
					
					return file.exists();
				}
			}
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		
		return false;
	}
}
