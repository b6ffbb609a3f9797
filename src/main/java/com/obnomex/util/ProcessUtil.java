/*
 * Returns the running-process entry whose pid matches this process, or null when none matches or
 * the lookup throws.
 */
package com.obnomex.util;

import android.app.ActivityManager;
import android.content.Context;

public final class ProcessUtil
{
	public static ActivityManager.RunningAppProcessInfo getCurrentProcessInfo(Context ctx)
	{
		try
		{
			final int pid = android.os.Process.myPid();
			final ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

			for(ActivityManager.RunningAppProcessInfo pinfo : activityManager.getRunningAppProcesses())
			{
				if(pinfo.pid == pid)
					return pinfo;
			}
		}
		catch(Throwable t)
		{
			// Suppress all internal errors
		}
		
		return null;
	}
}
