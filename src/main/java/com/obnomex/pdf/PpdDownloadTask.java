/*
 * Models one unit of work for PdfPPDService. A controller task loads the document's PageMap and
 * enqueues one download task for each page that does not yet render. A download task fetches one
 * page archive over HTTP and unpacks it, plus any nested archives, into the document directory.
 * processTask runs the matching branch and then broadcasts the rendered-page flags to the app's
 * own package. Failed downloads and unzips put the same task back into the service queue until
 * trialsLeft runs out, then report an error to the stats logger. The queue orders tasks through
 * compareTo: the active document first, then by each page's order.
 */
package com.obnomex.pdf;

import okhttp3.Request;
import okhttp3.Response;

import android.content.Intent;
import android.util.Log;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.DeviceSettings;
import com.obnomex.pdf.engine.PageInfo;
import com.obnomex.pdf.engine.PageMap;
import com.obnomex.util.FileUtil;
import com.obnomex.util.NetUtil;
import com.obnomex.util.download.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class PpdDownloadTask implements Comparable
{
	final PdfPPDService service;

	/**
	 * True for per-page download tasks, false for the controller task that scans the page map.
	 */
	boolean isDownload = false;
	/**
	 * Decremented on each failed download or unzip, and the task is requeued while the result is
	 * above zero, so a page gets at most 5 attempts: the fifth failure takes it to 0 and reports
	 * instead.
	 */
	int trialsLeft = 5;

	File pdfDir;
	/**
	 * Both templates are format strings that take the page number as their single argument.
	 */
	String ppdUrlTemplate;
	String akamaiUrlTemplate;
	/**
	 * When set, each URL is switched to https and gets device, app and SSO query parameters
	 * appended.
	 */
	boolean useAkamai;
	int pageNo;		/* page number used for downloading page */
	/**
	 * Sort key among tasks of the same document, taken from the page; controller tasks use -1.
	 */
	int order;		/* order of download */

	/**
	 * Page map handed from the controller task to each download task it creates; null until
	 * loaded.
	 */
	PageMap engine;

	/**
	 * Derives a download task from a controller task, copying its directory, URL templates and
	 * engine so downloadPage can skip reloading the page map.
	 */
	protected PpdDownloadTask(PdfPPDService service, PpdDownloadTask task, int pageNo, int order)
	{
		this.service = service;
		this.isDownload = true;
		this.pdfDir = task.pdfDir;
		this.ppdUrlTemplate = task.ppdUrlTemplate;
		this.akamaiUrlTemplate = task.akamaiUrlTemplate;
		this.useAkamai = task.useAkamai;
		this.pageNo = pageNo;
		this.order = order;
		this.engine = task.engine;
	}

	/**
	 * Creates a controller task; its engine stays null until processTask loads the page map.
	 */
	protected PpdDownloadTask(PdfPPDService service, File pdfDir, String ppdUrlTemplate, String akamaiUrlTemplate, boolean useAkamai)
	{
		this.service = service;
		this.isDownload = false;
		this.pdfDir = pdfDir;
		this.ppdUrlTemplate = ppdUrlTemplate;
		this.akamaiUrlTemplate = akamaiUrlTemplate;
		this.pageNo = -1;
		this.order = -1;
		this.useAkamai = useAkamai;
	}

	/**
	 * Returns true only when the page was already rendered, or when its archive was downloaded and
	 * unpacked and render() then succeeds. Some false results have already requeued the task.
	 */
	private boolean downloadPage()
	{
		if(this.engine == null)
		{
			// A null document state means the page map is not available yet, so the download is
			// abandoned without using up a trial.
			if((this.engine = PdfPPDService.getDocumentState(this.pdfDir)) == null)
			{
				return false;
			}
			else
			{
				/* we need to scan page state first */
				for(int i = 0; i < engine.getPageCount(); i++)
					engine.getPage(i).render();
			}
		}

		// A page number unknown to the map fails without any retry, and an already rendered page
		// succeeds without network access.
		PageInfo page = this.engine.findPage(this.pageNo);
		if(page == null)
			return false;
		else if(page.isRendered())
			return true;

		// One 128 KiB buffer is reused for the HTTP copy and for every zip extraction below.
		byte[] writeBuffer = new byte[131072];
		File target;
		List<String> targetLocationList;

		try
		{
			target = PdfPPDService.getPageFile(this.pdfDir, this.pageNo);
			targetLocationList = new ArrayList<String>();
			// When the alternate template is present, its URL is tried before the plain one; the
			// loop stops at the first location that succeeds.
			if(akamaiUrlTemplate != null)
			{
				targetLocationList.add(String.format(this.akamaiUrlTemplate, this.pageNo));
			}
			targetLocationList.add(String.format(this.ppdUrlTemplate, this.pageNo));
		}
		catch(Throwable e)
		{
			return false;
		}

		InputStream input = null;
		FileOutputStream output = null;

		try
		{
			boolean success = false;
			boolean akamaiFailed = false;
			String targetLocation;
			for(Iterator<String> it = targetLocationList.iterator(); it.hasNext();)
			{
				targetLocation = it.next();

				/* prepare to download the page */
				try
				{
					try
					{
						/* if target page is larger than 0 bytes, resume from previous position */
						long from = target.length();
						// The length is read before the file is created, so a file left from an
						// earlier attempt gives a nonzero offset. For example, 40000 bytes gives
						// the header "Range: bytes=40000-", and output appends after those bytes.
						if(!target.exists())
							target.createNewFile();
						output = new FileOutputStream(target, true);

						int c = 0;
						if(this.useAkamai)
						{
							targetLocation = targetLocation.replace("http://", "https://");
							String udid = DeviceSettings.getInstance().getStableDeviceId();
							String appId = DeviceSettings.getInstance().getPref(11, (String) null);
							String ssoId = DeviceSettings.getInstance().getPref(15, (String) null);
							if(!targetLocation.contains("?"))
							{
								targetLocation = targetLocation + "?UDID=" + udid;
							}
							else if(targetLocation.endsWith("?") || targetLocation.endsWith("&"))
							{
								targetLocation = targetLocation + "UDID=" + udid;
							}
							else
							{
								targetLocation = targetLocation + "&UDID=" + udid;
							}
							targetLocation = targetLocation + "&APPID=" + appId;
							// A missing SSO id is sent as an empty value, while the app id is
							// appended as the string conversion of whatever getPref returned.
							targetLocation = targetLocation + "&SSOID=" + (ssoId != null ? ssoId : "");
							// akamaiFailed is set only by an HTTP status of 400 or more on an
							// earlier location in this same loop; other exceptions leave it false.
							if(akamaiFailed)
							{
								targetLocation = targetLocation + "&AKAMAIFAILED=1";
							}
						}
						Request.Builder req = new Request.Builder().url(targetLocation);
						req.header("User-Agent", AppConfig.instance.getUserAgent());
						if(from > 0)
						{
							if(DownloadManager.loggingEnabled)
								Log.d("DlManager", "Starting download with range from " + from + " for:\n" + target.getParentFile().getName());
							req.header("Range", "bytes=" + from + "-");
						}
						else if(DownloadManager.loggingEnabled)
							Log.d("DlManager", "Starting download for:\n" + target.getParentFile().getName());

						Request request = req.build();
						// execute() blocks the worker thread. A status of 400 or more is turned
						// into an exception, so the catch below deletes the file and the loop
						// moves on to the next location.
						Response conn = NetUtil.getCachedClient(AppConfig.instance.baseUrl, AppConfig.instance.alternateUrl).newCall(request).execute();
						int responseCode = conn.code();
						if(responseCode >= 400)
						{
							akamaiFailed = true;
							throw new Exception("Bad HTTP response-" + responseCode + " " + conn.message());
						}
						input = conn.body().byteStream();

						// The first read uses InputStream.read and later reads go through
						// FileUtil.readChunk; copying stops at a result of zero or less.
						c = input.read(writeBuffer);

						while(c > 0)
						{
							output.write(writeBuffer, 0, c);

							/* throttle processing */
							try
							{
								// A 5 ms pause after each written chunk slows the copy; an
								// interruption is ignored.
								Thread.sleep(5L);
							}
							catch(Exception e)
							{
							}

							c = FileUtil.readChunk(input, writeBuffer);
						}
						// Reaching the end of the stream counts as success and skips any remaining
						// location.
						success = true;
						break;
					}
					catch(Exception e)
					{
						/* discard the partial file and try the next location */
						target.delete();
					}
				}
				finally
				{

					// output or input may still be null if the failure came before they were
					// assigned; the exceptions this causes are swallowed.
					try
					{
						output.close();
					}
					catch(Exception e)
					{
					}
					try
					{
						input.close();
					}
					catch(Exception e)
					{
					}
				}

			}

			// Reached when every location failed: the task is requeued while attempts remain,
			// otherwise one "DOWNLOAD FAILED" report is sent.
			if(!success)
			{
				/* requeue if we have not yet reached download trial count */
				if(--this.trialsLeft > 0)
				{
					this.service.enqueueTask(this);
				}
				else
				{
					App app = App.getInstance();
					app.getStatsLogger().reportPageError(this.pdfDir, this.pageNo, "DOWNLOAD FAILED");
				}
				return false;
			}

			/* File successfully downloaded, unzip it and its inner zip files as well */
			boolean unzipFailed = false;
			// Entries ending in .zip inside the downloaded archive are collected so a second pass
			// can open and unpack them.
			Vector<ZipFile> innerZips = new Vector<ZipFile>(5);
			Vector<String> innerZipNames = new Vector<String>(5);
			// Leaving this labelled block by break means the archive could not be opened or
			// unpacked; both successful paths return from inside it.
			open_zip:
			{
				ZipFile zipFile;
				Enumeration<? extends ZipEntry> entries;
				try
				{
					zipFile = new ZipFile(target);
					entries = zipFile.entries();
				}
				catch(Throwable e)
				{
					// An archive that cannot be opened leaves unzipFailed false, which selects the
					// "OPEN ZIP FILE" reason below.
					break open_zip;
				}

				try
				{
					long totalAssetLength = 0L;

					ZipEntry e;
					while(entries.hasMoreElements())
					{
						e = (ZipEntry)entries.nextElement();
						if(!e.isDirectory())
						{
							if(e.getName().endsWith(".zip"))
							{
								innerZipNames.add(e.getName());
							}
							totalAssetLength += e.getSize();
						}
					}

					/* enumerate all files in zip and create the directory if it is not exist */
					for(Enumeration<? extends ZipEntry> enu = zipFile.entries(); enu.hasMoreElements();)
					{
						ZipEntry zipEntry = (ZipEntry)enu.nextElement();

						if(zipEntry.isDirectory())
							continue;

						// The canonical path of each entry must start with the canonical document
						// directory plus a separator. An entry such as ../x throws instead, which
						// lands in the unzip failure path.
						File f = new File(this.pdfDir, zipEntry.getName());
						/* Zip traversal check */
						if(!f.getCanonicalPath().startsWith(this.pdfDir.getCanonicalPath() + File.separator))
						{
							throw new java.lang.SecurityException("zt");
						}
						File zf = f.getParentFile();
						if(zf.exists() == false)
							zf.mkdirs();

						// Inner .zip entries are also written out here as plain files, which the
						// later loops reopen under the same names.
						FileOutputStream fos = new FileOutputStream(f);

						InputStream is = zipFile.getInputStream(zipEntry);

						/* extract to f */
						int len;
						while((len = is.read(writeBuffer)) > 0)
						{
							fos.write(writeBuffer, 0, len);
						}
						fos.close();
					}

					zipFile.close();

					// With no nested archives, the outer file is removed and the result is
					// whatever render() now reports for the page.
					if(innerZipNames.isEmpty())
					{
						/* no inner zip exist, we are now complete! */
						target.delete();

						/* check if page is actually rendered */
						return engine.findPage(this.pageNo).render();
					}

					/* open the inner zip files and extract their contents into pdfDir */
					for(Iterator<String> i = innerZipNames.iterator(); i.hasNext();)
					{
						// Each inner archive is opened from the file just extracted into pdfDir
						// under its entry name.
						File innerZipFile = new File(this.pdfDir, i.next());
						innerZips.add(new ZipFile(innerZipFile));
					}

					for(Iterator<ZipFile> i = innerZips.iterator(); i.hasNext();)
					{
						ZipFile z = i.next();
						for(Enumeration<? extends ZipEntry> enu = z.entries(); enu.hasMoreElements();)
						{
							ZipEntry zipEntry = (ZipEntry)enu.nextElement();
							if(zipEntry.isDirectory())
								continue;
							totalAssetLength += zipEntry.getSize();
						}
					}

					for(Iterator<ZipFile> it1 = innerZips.iterator(); it1.hasNext();)
					{
						ZipFile z = (ZipFile)it1.next();

						for(Enumeration<? extends ZipEntry> enu = z.entries(); enu.hasMoreElements();)
						{
							ZipEntry zipEntry = (ZipEntry)enu.nextElement();

							if(zipEntry.isDirectory())
								continue;

							File f = new File(this.pdfDir, zipEntry.getName());

							/* Zip traversal check */
							if(!f.getCanonicalPath().startsWith(this.pdfDir.getCanonicalPath() + File.separator))
							{
								throw new java.lang.SecurityException("zt");
							}
							File zf = f.getParentFile();
							if(zf.exists() == false)
								zf.mkdirs();

							FileOutputStream fos = new FileOutputStream(f);

							InputStream is = z.getInputStream(zipEntry);

							/* extract to f */
							int len;

							while((len = is.read(writeBuffer)) > 0)
							{
								fos.write(writeBuffer, 0, len);
							}
							fos.close();

							/* unzip zip files within */
							if(f.getName().endsWith(".zip"))
							{
								// A .zip found inside an inner archive is unpacked into a
								// directory named after the file with every '.' replaced by '_';
								// for example, a.zip gives a_zip under pdfDir.
								File nestedZipDir = new File(this.pdfDir, f.getName().replace('.', '_'));
								FileUtil.unzip(f, nestedZipDir, true);
							}
						}
						z.close();
					}
					// Inner archive files are deleted only after all of them have been extracted.
					for(Iterator<String> i = innerZipNames.iterator(); i.hasNext();)
					{
						File innerZipFile = new File(this.pdfDir, i.next());
						innerZipFile.delete();
					}
				}
				catch(Throwable e)
				{
					// Any failure while unpacking, including the traversal SecurityException, sets
					// unzipFailed so the report reads "UNZIP FILE".
					unzipFailed = true;
					break open_zip;
				}

				/* delete outer most zip file */
				target.delete();

				/* check if page is actually rendered */
				return engine.findPage(this.pageNo).render();
			}

			/* the zip file could not be opened or unzipped, delete it and retry */
			try
			{
				// Removing the broken archive makes the retry download from byte zero instead of
				// resuming.
				target.delete();
				/* requeue if we have not yet reached download trial count */
				if(--this.trialsLeft > 0)
				{
					this.service.enqueueTask(this);
				}
				else
				{
					App app = App.getInstance();
					app.getStatsLogger().reportPageError(this.pdfDir, this.pageNo, unzipFailed ? "UNZIP FILE" : "OPEN ZIP FILE");
				}
			}
			catch(Throwable e)
			{
			}
			return false;
		}
		catch(Throwable e)
		{
			// Unexpected errors end the task with false and no requeue.
			return false;
		}
	}

	/**
	 * Runs the matching branch, then broadcasts the current rendered flags; it returns whether the
	 * branch completed, and false on any throwable.
	 */
	protected final boolean processTask()
	{
		try
		{
			boolean pageitionComplete = false;

			if(this.isDownload)
			{
				/* process download task */
				pageitionComplete = this.downloadPage();
			}
			else
			{
				/* process new PPD controller file */
				if((this.engine = PdfPPDService.getDocumentState(this.pdfDir)) == null)
				{
					/* page map file is not (yet) available */
					pageitionComplete = false;
				}
				else
				{
					/* we have obtained the engine, check what pages are available */
					for(int i = 0; i < this.engine.getPageCount(); i++)
					{
						PageInfo page = this.engine.getPage(i);
						// Each page whose render() returns false gets its own download task, which
						// fetches getPageNumber() and is ordered by getPageNum().
						if(!page.render())
						{
							/* missing page, enqueue a download task for it */
							this.service.enqueueTask(new PpdDownloadTask(this.service, this, page.getPageNumber(), page.getPageNum()));
						}
					}
					/* we have processed the PPD controller, consider the task complete */
					pageitionComplete = true;
				}
			}

			/* notify the UI about the available pages */
			Intent intent = new Intent(PdfPPDService.buildActionName(this.service.getApplicationContext(), this.pdfDir));
			intent.setPackage(this.service.getPackageName());
			if(this.isDownload)
			{
				/* if we have just downloaded a page, mark it as such for UI */
				intent.putExtra("ppdNewPageAvailable", this.pageNo);
			}
			// With a null engine this call throws, so the catch returns false and no broadcast is
			// sent.
			intent.putExtra("ppdAvailablePages", this.engine.getPageRendered());
			this.service.getApplicationContext().sendBroadcast(intent);

			return pageitionComplete;
		}
		catch(Throwable t)
		{
		}
		return false;
	}

	/**
	 * For the same document, tasks sort in ascending order: orders 3 and 7 give -4, so 3 comes
	 * first. For different documents, the one equal to service.activeFile comes first; otherwise
	 * the result is 0.
	 */
	@Override
	public final int compareTo(Object task)
	{
		PpdDownloadTask o = (PpdDownloadTask)task;
		if(this.pdfDir.equals(o.pdfDir))
			/* if the file is the same compare by its order */
			return this.order - o.order;

		boolean thisIsActive = this.pdfDir.equals(this.service.activeFile);
		boolean oIsActive = o.pdfDir.equals(this.service.activeFile);

		if(thisIsActive && !oIsActive)
		{
			return -1;
		}
		else if(oIsActive && !thisIsActive)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Compares service, kind, directory, page and order; trialsLeft, the URLs and the engine are
	 * ignored, so a requeued task still equals itself.
	 */
	@Override
	public final boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		PpdDownloadTask other = (PpdDownloadTask)obj;
		if(!service.equals(other.service))
			return false;
		if(isDownload != other.isDownload)
			return false;
		if(pdfDir == null)
		{
			if(other.pdfDir != null)
				return false;
		}
		else if(!pdfDir.equals(other.pdfDir))
			return false;
		if(pageNo != other.pageNo)
			return false;
		if(order != other.order)
			return false;
		return true;
	}

	/**
	 * Hashes the same fields as equals except order, which keeps equal tasks hashing alike.
	 */
	@Override
	public final int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + service.hashCode();
		result = prime * result + (isDownload ? 1231 : 1237);
		result = prime * result + ((pdfDir == null) ? 0 : pdfDir.hashCode());
		result = prime * result + pageNo;
		return result;
	}

	@Override
	public final String toString()
	{
		return "Task{" +
				"mIsDownloadTask=" + isDownload +
				", mDownloadTrialsLeft=" + trialsLeft +
				", mPdfDir=" + pdfDir +
				", mPPDUrlTemplate='" + ppdUrlTemplate + '\'' +
				", mPPDAkamaiUrlTemplate='" + akamaiUrlTemplate + '\'' +
				", mRequestedPageNo=" + pageNo +
				", mOrder=" + order +
				'}';
	}
}
