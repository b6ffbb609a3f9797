/*
 * A worker thread that starts itself on construction and drains the service's task queue, ending
 * once pollTask returns null. A throwable from any single task is swallowed so the loop goes on.
 */
package com.obnomex.pdf;

final class PpdWorkerThread extends Thread
{
	final PdfPPDService service;
	
	public PpdWorkerThread(PdfPPDService service)
	{
		this.service = service;
		this.start();
	}
	
	@Override
	public final void run()
	{
		/* process until no tasks left */
		while(true)
		{
			try
			{
				PpdDownloadTask task = this.service.pollTask();
				if(task == null)
				{
					/* no tasks scheduled */
					break;
				}
				
				System.currentTimeMillis();
				task.processTask();
			}
			catch(Throwable t)
			{
				
			}
		}
	}
}
