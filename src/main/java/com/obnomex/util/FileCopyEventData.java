/*
 * Unpacks the Object array posted with a file copy status event into typed fields, in this order:
 * task, phase, file count, files done, total size, bytes processed. It also flags whether the
 * phase differs from the previous parse.
 */
package com.obnomex.util;

import java.util.Arrays;

public final class FileCopyEventData
{
	public Object[]		eventData;
	
	public FileCopyTask task;
	public SyncPhase state;
	
	public int		totalFiles;
	public int		filesCopied;
	public long		totalSize;
	public long		sizeProcessed;
	
	public boolean stateChanged;

	public FileCopyEventData(Object[] data)
	{
		parse(data);
	}

	public final boolean parse(Object[] data)
	{
		try
		{
			this.eventData = data;
			
			this.task 	= (FileCopyTask) this.eventData[0];
			
			// Compares the old state with the newly assigned one; the first parse compares against
			// null and so reports a change.
			this.stateChanged = this.state != (this.state = (SyncPhase) this.eventData[1]);
			
			this.totalFiles		= (int)  this.eventData[2];
			this.filesCopied	= (int)  this.eventData[3];
			this.totalSize		= (long) this.eventData[4];
			this.sizeProcessed	= (long) this.eventData[5];
			
			return true;
		}
		catch (Throwable t)
		{
			// A wrong element type or a short array returns false, and fields set before the
			// failing element keep their new values.
			return false;
		}
	}

	@Override
	public final String toString()
	{
		return "EventData{" +
				"data=" + Arrays.toString(eventData) +
				", fileOp=" + task +
				", state=" + state +
				", totalFiles=" + totalFiles +
				", filesCopied=" + filesCopied +
				", totalSize=" + totalSize +
				", sizeProcessed=" + sizeProcessed +
				", stateChanged=" + stateChanged +
				'}';
	}
}
