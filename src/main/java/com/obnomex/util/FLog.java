/*
 * Logging wrapper: both info variants write at Android info level under the tag prefixed with
 * "FLog-DISABLED-", and write nothing when the app flavor is SILENT.
 */
package com.obnomex.util;

import android.util.Log;

import com.obnomex.base.AppConfig;
import com.obnomex.base.Flavors;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public final class FLog
{
	public static File logFile = null;
	
	public static void init()
	{
	}

	private final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	
	private static HashMap<String, FLog> loggers = new HashMap<String, FLog>();
	private static boolean loggingEnabled;
	
	public static void info(String tag, String message)
	{
		// The flavor is checked on every call, so no message reaches Log in a SILENT build.
		if (AppConfig.flavor == Flavors.SILENT)
		{
			return;
		}
		
		Log.i("FLog-DISABLED-" + tag, message);
	}
	
	public static void info(String tag, String message, Throwable t)
	{
		if (AppConfig.flavor == Flavors.SILENT)
		{
			return;
		}
		Log.i("FLog-DISABLED-"+tag, message, t);
	}
}
