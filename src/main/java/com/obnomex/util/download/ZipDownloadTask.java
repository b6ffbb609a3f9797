/*
 * Downloads a zip archive for a request over HTTP with OkHttp and unpacks it into the request's
 * directory as an Android background task, reporting progress on a 0–1000 scale. start() either
 * registers the request with the manager and runs on the manager's executor, or runs it directly.
 * doInBackground then calls downloadAndUnzip, which resumes a partial file with a Range header,
 * reconnects after interrupted reads, and extracts the archive and any nested .zip entries.
 * Progress goes through publishProgress to updateProgress on the main thread. onPostExecute
 * reports success or failure to listeners and the event bus, then removes the task from the
 * manager.
 */
package com.obnomex.util.download;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.AppConfig;
import com.obnomex.base.DeviceSettings;
import com.obnomex.pdf.PdfDownloadListener;
import com.obnomex.util.HttpClientFactory;
import com.obnomex.util.FileUtil;
import com.obnomex.util.NetUtil;
import com.obnomex.util.NetworkMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The task's result is an Integer status: 3 after extraction completes, 1 when cancelled, -1 on a
 * general failure, -2 when the manager reports no network and -3 when external storage is not
 * mounted.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ZipDownloadTask extends AsyncTask implements EventListener, DownloadTask {

	// The request being served; it supplies the URLs, the pack file, the target directory, the
	// state and the event name posted on every change.
	private ZipEntry2 request;
	private DownloadManager manager;
	// startTime and initialLength are taken when downloading begins and finalLength when it ends,
	// so onPostExecute can log the bytes added in this run and the time taken.
	private long startTime;
	private long initialLength;
	private long finalLength;

	// Set by abort() and cleared by stop(); the read loop checks it together with isCancelled() to
	// end the download without retries.
	private boolean aborted = false;
	// Chooses in start() between registering with the manager's queue and starting directly.
	private boolean queued = true;
	private DownloadProgressListener progressListener;
	// True from the start of extraction onward; stop() does nothing while it is set.
	private AtomicBoolean extracting = new AtomicBoolean(false);
	// Written on the main thread by onPreExecute and onEvent and read by the worker, hence atomic;
	// false makes the read loop throw and awaitNetwork block.
	private AtomicBoolean networkAvailable = new AtomicBoolean(false);
	// Last value sent to listeners, so that updateProgress skips repeats.
	protected int lastReportedProgress = -1;
	// Listeners are the keys of weak maps, so the task alone does not keep them alive.
	private WeakHashMap<DownloadProgressListener, Void> progressListeners = new WeakHashMap<DownloadProgressListener, Void>();
	private WeakHashMap<DownloadListener, Object> completionListeners = new WeakHashMap<DownloadListener, Object>();


	// Current progress out of 1000: 0–900 for downloading, 900–1000 for extraction.
	private int progress;

	ZipDownloadTask(DownloadManager manager, ZipEntry2 request, boolean queued) {
		this.manager = manager;
		this.request = request;
		this.queued = queued;

		// Seeds progress from the request, passing it the 900 share given to downloading.
		progress = request.progressFor(900);
	}


	// Maps byte counts to the 0–1000 scale. While currentByte is below totalByte, the download
	// share applies: 450 of 1000 bytes gives 450*900/1000 = 405. Otherwise extraction adds to 900:
	// 50 of 100 bytes gives 950 with no nested zips, or 925 when nested zips follow, which leaves
	// 950–1000 for them. totalExtractByte must not be zero, so the download calls pass 1 as a
	// placeholder.
	private static int computeProgress(long currentByte, long totalByte, long currentExtractByte, long totalExtractByte, boolean hasMoreZips) {
		if (currentByte < totalByte)
			return (int)((currentByte*900)/totalByte);

		return (int)((currentExtractByte*(hasMoreZips ? 50 : 100))/(long)totalExtractByte+900);
	}


	// Runs on the main thread via onProgressUpdate. The values argument is not read; the progress
	// field is used instead. Listeners are copied to a list first so the callbacks run over a
	// snapshot of the weak map.
	private synchronized void updateProgress(Integer... values) {
		if (progress == lastReportedProgress) return;

		lastReportedProgress = progress;

		if (progressListener != null)
			progressListener.onProgress(this, progress, 1000);

		synchronized (progressListeners) {
			List<DownloadProgressListener> l = new ArrayList<DownloadProgressListener>();
			for (DownloadProgressListener dpl : progressListeners.keySet())
				l.add(dpl);

			for (DownloadProgressListener dpl : l)
				dpl.onProgress(this, progress, 1000);
		}

		EventBus.post(request.getEventName(), request);
	}

	// Both paths are resolved canonically, so '..' segments and symbolic links are followed before
	// comparing. A separator is appended to the directory so that, for a dir of /x/a, an entry
	// resolving to /x/ab is not taken as inside.
	private boolean isInsideDir(File f) throws IOException {
		String dir = request.dir.getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.equals(dir) || path.startsWith(dir.endsWith(File.separator) ? dir : dir + File.separator);
	}

	// Runs on the worker thread. In the download phase it resumes packFile from its current
	// length, tries each URL until one yields a body, then copies it, reconnecting on read errors.
	// In the extraction phase it unpacks the file, then any nested .zip entries. Returns the
	// status codes described on the class.
	private Integer downloadAndUnzip() {

		// Blocks until onEvent reports a usable network; on old API levels it calls stop()
		// instead.
		awaitNetwork();

		// A 128 KiB buffer, shared by the download and extraction loops.
		byte[] buffer = new byte[131072];

		File packFile = request.getPackFile();

		initialLength = packFile.length();
		startTime = System.currentTimeMillis();

		// The existing file length is the resume offset, and the value from getModifiedTime()
		// serves as the expected end. If either is zero, the download starts from byte 0.
		long rangeStart = initialLength;
		long rangeEnd = request.getModifiedTime();

		if (rangeStart == 0 || rangeEnd == 0)
			rangeStart = 0;


		// With rangeEnd of 10,485,760 this gives 52,428 bytes, about 0.5% of the total.
		long downloadLimit = rangeEnd*5/1000;	//bytes between progress updates during download
		long progressLimit = 333;	//minimum ms between progress updates during download

		request.setTag("DOWNLOAD FAILED");

		// Skips downloading when the file already reaches the expected end and goes straight to
		// extraction; a rangeEnd of 0 means the size is unknown, so it downloads.
		if (rangeStart < rangeEnd || rangeEnd == 0) {

			// getEntryNames may return null; then the single entry name is the only URL tried.
			String urls[] = request.getEntryNames();
			if (urls == null)
				urls = new String[] { request.getEntryName() };

			InputStream input = null;
			FileOutputStream output = null;

			try {

				boolean akamaiFailed = false;
				long rangeFrom = 0;
				String currentUrl = request.getEntryName();
				Response response = null;


				URL:
					for(int x=0 ; x < urls.length ; x++) {
						try {

							// selectEntry makes the x-th URL current on the request before it is
							// read back.
							request.selectEntry(x);
							currentUrl = request.getEntryName();

							request.flush();

							if (!packFile.exists())
								packFile.createNewFile();

							if (request.isReadOnly()) {	//append device and app identifiers to the url
								currentUrl = currentUrl.replace("http://", "https://");

								String udid = DeviceSettings.getInstance().getStableDeviceId();
								String appID = DeviceSettings.getInstance().getValue(11, (String) null);
								String ssoID = DeviceSettings.getInstance().getValue(15, (String) null);

								// The joiner depends on the URL: 'a' becomes 'a?UDID=…', 'a?' and
								// 'a?k=v&' get 'UDID=…' appended directly, and 'a?k=v' gets
								// '&UDID=…'.
								if (!currentUrl.contains("?"))
									currentUrl = currentUrl+"?UDID="+udid ;
								else if (currentUrl.endsWith("?") || currentUrl.endsWith("&"))
									currentUrl = currentUrl+"UDID="+udid ;
								else
									currentUrl = currentUrl+"&UDID="+udid ;

								currentUrl = currentUrl+"&APPID="+appID ;
								currentUrl = currentUrl+"&SSOID="+(ssoID == null ? "" : ssoID) ;

								if (akamaiFailed)
									currentUrl = currentUrl+"&AKAMAIFAILED=1" ;
							}


							request.setHint(currentUrl);

							Request.Builder rq = new Request.Builder().url(currentUrl);
							rq.header("User-Agent", AppConfig.instance.getUserAgent());
							// A resumed file asks the server for the rest with an open-ended range
							// such as bytes=4096-.
							if (rangeStart > 0) {
								if (DownloadManager.loggingEnabled) Log.d("DlManager", "Starting download with range from "+rangeStart +" for:\n"+packFile.getParentFile().getName());
								rq.header("Range", "bytes="+rangeStart+"-");
							}
							else if (DownloadManager.loggingEnabled) Log.d("DlManager", "Starting download for:\n"+packFile.getParentFile().getName());

							Request httpRequest = rq.build();
							OkHttpClient client = HttpClientFactory.createClient(NetUtil.connectTimeout, NetUtil.readTimeout);
							awaitNetwork();
							response = client.newCall(httpRequest).execute();


							if (request.isReadOnly() && response.code() == 204)	//no content, stop trying further urls
								break URL;
							else if (response.code()/100 >= 4) {			//error response, secured requests retry the same url once flagged as failed
								// x-- makes the loop revisit the same URL once, with the failure
								// parameter appended. The exception thrown below is caught per
								// URL, so the loop goes on.
								if (!akamaiFailed && request.isReadOnly()) {
									x--;
									akamaiFailed = true;
								}

								response.body().close();
								throw new Exception("Bad HTTP response-"+response.code()+" "+response.message());
							}


							// Keeps the final URL after redirects, so reconnects go straight to
							// it.
							currentUrl = response.request().url().toString();


							// When no expected size was known, Content-Length is used. An unknown
							// length (-1) falls back to 10 MiB, which only shapes progress.
							if (rangeEnd == 0) rangeEnd = response.body().contentLength();

							if (rangeEnd < 0) rangeEnd = 10*1024*1024;
							if (DownloadManager.loggingEnabled) Log.d("DlManager", "ResponseStatus:"+response.code()+" "+response.message()+" for:\n"+packFile.getParentFile().getName());
							input = response.body().byteStream();


							break URL;
						}
						catch(Throwable t) {
							if (DownloadManager.loggingEnabled) Log.e("DlManager", "Error in URL selecting loop("+x+")", t);
						}
					}


				// Reached when every URL failed or a 204 ended the loop.
				if (input == null) {
					if (!manager.isNetworkAvailable()) return -2;

					return -1;
				}


				// Progress for a resumed file starts at the share already on disk.
				progress = computeProgress(rangeStart, rangeEnd, 0, 1, false);
				publishProgress(new Integer[] { progress });

				long lastPublish = System.currentTimeMillis();
				EventBus.post(request.getEventName(), request);
				// Appends when resuming; otherwise it truncates any leftover file.
				output = new FileOutputStream(packFile, rangeStart > 0);


				long bytesDownloadedSinceUpdate = 0;
				int zeroProgressRetryCount = 0;


				//read and re-read in case of errors caused by network
				while(true) {
					boolean retry;
					// currentDownloaded counts absolute file bytes from the offset of this pass,
					// so the resume offset after a failure is exact.
					long currentDownloaded = rangeStart;
					try {
						if (DownloadManager.loggingEnabled) Log.d("DlManager", "Start dl-loop with startRange:"+rangeFrom+" fileRange: "+rangeStart);

						int n = input.read(buffer);
						while (n > 0) {
							output.write(buffer, 0, n);

							currentDownloaded += n;
							bytesDownloadedSinceUpdate += n;

							/*
							 * Update every <downloadLimit> bytes
							 */
							if (bytesDownloadedSinceUpdate > downloadLimit || currentDownloaded == rangeEnd) {
								// Both thresholds must pass. bytesDownloadedSinceUpdate is reset
								// only when an update is actually published.
								if (System.currentTimeMillis()-lastPublish > progressLimit) {
									lastPublish = System.currentTimeMillis();
									progress = computeProgress(currentDownloaded, rangeEnd, 0, 1, false);
									publishProgress(new Integer[] { progress });
									bytesDownloadedSinceUpdate = 0;
								}
							}

							// The 5 ms pause throttles reading. After each chunk the loop checks
							// for cancellation and network state.
							try {Thread.sleep(5);} catch (Exception ex) {};

							if (isCancelled() || aborted) throw new Exception();	//block download of further data
							// The IOException sends a network loss into the retry logic below,
							// with the offset saved.
							if (!networkAvailable.get()) throw new IOException("break on network conditions");

							n = FileUtil.readChunk(input, buffer);
						}

						// Normal end of stream: the offsets advance and the outer loop exits.
						rangeFrom = rangeStart;
						rangeStart = currentDownloaded;
						retry = false;	//download complete
					}
					catch(Throwable t) {

						// rangeFrom keeps where this pass began and rangeStart where it stopped,
						// so their difference is the progress of the pass.
						rangeFrom = rangeStart;
						rangeStart = currentDownloaded;

						if (isCancelled() || aborted) throw new Exception();	//no retries if cancelled

						/*
						 * fail if download retried for too long without sufficient progress
						 */
						retry = false;
						// A pass that wrote more than 131,072 bytes resets the counter and always
						// retries. Shorter passes get at most three retries in a row; after that
						// the error is rethrown to the outer handler.
						if (rangeStart-rangeFrom > 1024*128) {zeroProgressRetryCount = 0; retry = true;}	//check against start of loop
						else if (zeroProgressRetryCount < 3) { zeroProgressRetryCount++; retry = true; }
						if (DownloadManager.loggingEnabled) Log.e("DlManager", "Ex in dl-loop; retry="+retry+" zeroProgressRetryCount="+zeroProgressRetryCount, t);
						// The old stream is closed and dropped before reconnecting.
						try { input.close(); } catch (Exception ex) {}
						input = null;
						if (!retry) throw t;
					}


					/*
					 * retry if internet still there, and otherwise fail after some time
					 */
					if (retry) {
						// Waits up to two minutes, polling every two seconds, for NetworkMonitor
						// to report online, then pauses two more seconds either way.
						boolean internetAvailable = NetworkMonitor.getInstance().isOnline();

						long now = System.currentTimeMillis();

						while(!internetAvailable) {
							if (System.currentTimeMillis() - now >= 2*60000) break;
							if (DownloadManager.loggingEnabled) Log.d("DlManager", "No network..");

							try {Thread.sleep(2000); } catch (Throwable ex) {}
							internetAvailable = NetworkMonitor.getInstance().isOnline();
						}

						try {Thread.sleep(2000); } catch (Throwable ex) {}


						response = null;
						int responseStatus = 0;


						while(true) {	//retry reconnecting until the server responds or two minutes have passed
							awaitNetwork();
							if (isCancelled()) throw new IOException("cancelled");

							try {
								Request.Builder rq = new Request.Builder().url(currentUrl);
								rq.header("User-Agent", AppConfig.instance.getUserAgent());

								if (DownloadManager.loggingEnabled) Log.d("DlManager", "Retry download after "+((rangeStart-rangeFrom)/131072L)+" min parts downloaded at last try, range: "+rangeStart+ " for:\n"+packFile.getParentFile().getName());
								// Reconnects resume from the exact byte reached, using the URL
								// resolved after redirects.
								rq.header("Range", "bytes="+rangeStart+"-");

								Request httpRequest = rq.build();
								response = HttpClientFactory.createClient(NetUtil.connectTimeout, NetUtil.readTimeout).newCall(httpRequest).execute();

								responseStatus = response.code();

							} catch (Throwable t) {
								if (DownloadManager.loggingEnabled) Log.e("DlManager", "Error reconnecting; time reconnecting="+(System.currentTimeMillis()-now), t);
								try { Thread.sleep(2000); } catch (Throwable ex) {}
							}

							// Any status of 100 or above counts as a server answer and ends the
							// loop. An exception leaves responseStatus at 0 and retries after two
							// seconds, until two minutes from now have passed.
							if (responseStatus >= 100)
								break ;
							if (System.currentTimeMillis()-now >= 2*60000)
								break;
						}


						// Error statuses end the download through the outer handler.
						if (responseStatus >= 400)
							throw new Exception("Bad HTTP response-"+responseStatus+" "+response.message());


						if (DownloadManager.loggingEnabled) Log.d("DlManager", "Retry status:"+responseStatus+" "+response.message()+" for:\n"+packFile.getParentFile().getName());
						// Continues the read loop on the new stream; output stays open and appends
						// after the bytes already written.
						input = response.body().byteStream();
					}


					if (!retry) break ;
				}
			} catch (Throwable t) {
				if (DownloadManager.loggingEnabled) Log.e("DlManager", "Error downloading zip", t);

				request.release();

				// Failure codes are checked in order: cancellation first, then unmounted storage,
				// then lost network, else -1.
				if (isCancelled()) return 1;
				if (!DownloadManager.isExternalStorageMounted()) return -3;
				if (!manager.isNetworkAvailable()) return -2;
				return -1;
			} finally {
				// Either stream may be null here; the catch absorbs that.
				try {
					output.close();
				} catch (Exception ex) {}

				try {
					input.close();
				} catch (Exception ex) {}
			}


			// finalLength is the file length reached, used by the log in onPostExecute.
			finalLength = rangeStart;
		}



		/* unpackzip files */
		request.setTag("OPEN ZIP FILE");
		// From here on stop() is ignored, so extraction runs to its end or until the task is
		// cancelled.
		extracting.set(true);
		Vector<String> nestedZips = new Vector<String>(5);

		try {
			ZipFile file = new ZipFile(packFile);

			Enumeration<? extends ZipEntry> entries = file.entries();
			long extractLength = 0;
			long extractBytes = 0;
			long lastPublish = 0;



			request.setTag("UNZIP FILE");

			// The first pass creates directories, collects the names of nested .zip entries and
			// sums uncompressed sizes for progress; files are written in the second pass.
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					File f = new File(request.dir, entry.getName());
					// Any entry resolving outside request.dir aborts extraction with a
					// SecurityException, which the catch below handles.
					if (!isInsideDir(f)) throw new SecurityException("zt");
					if (!f.isDirectory()) f.mkdirs();
				} 
				else {
					if (entry.getName().endsWith(".zip")) nestedZips.add(entry.getName());
					extractLength += entry.getSize();
				}

			}


			entries = file.entries();
			// The second pass writes each file. Cancellation stops at the next entry or chunk and
			// leaves a partial file.
			while(entries.hasMoreElements() && !isCancelled()) {
				ZipEntry entry = entries.nextElement();

				if (!entry.isDirectory()) {
					File f = new File(request.dir, entry.getName());
					if (!isInsideDir(f)) throw new SecurityException("zt");
					if (!f.getParentFile().isDirectory()) f.getParentFile().mkdirs();

					FileOutputStream output = new FileOutputStream(f);
					InputStream input = file.getInputStream(entry);


					int n = 0;
					while ((n = input.read(buffer)) > 0 && !isCancelled()) {
						output.write(buffer, 0, (int)n);
						extractBytes += n;


						// Passing 1,1 selects the extraction branch of computeProgress. Publishing
						// is limited to once per 100 ms.
						progress = computeProgress(1, 1, extractBytes, extractLength, !nestedZips.isEmpty());

						if (System.currentTimeMillis()-lastPublish > 100) {
							publishProgress(new Integer[] { progress });
							lastPublish = System.currentTimeMillis();
						}
					}
					output.close();
				}
			}
			file.close();

			// Without nested archives the pack file is deleted and 3 is returned; a cancelled run
			// keeps the file and returns 1.
			if (nestedZips.isEmpty()) {
				if (!isCancelled()) {
					packFile.delete();
					request.setTag(null);
					return 3;
				}
				else return 1;
			}

			// The nested archives are opened and measured first, so their combined size drives the
			// 950–1000 range.
			Vector<ZipFile> zipFiles = new Vector<ZipFile>(5);
			extractLength = 0;
			for(String nestedZip : nestedZips) {
				File f = new File(request.dir, nestedZip);
				ZipFile nFile = new ZipFile(f);
				zipFiles.add(nFile);

				entries = nFile.entries();
				while(entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();

					if (entry.isDirectory()) {
						File d = new File(request.dir, entry.getName());
						if (!isInsideDir(d)) throw new SecurityException("zt");
						if (!d.isDirectory()) d.mkdirs();
					}
					else extractLength +=  entry.getSize();
				}
			}


			long nestedExtractBytes = 0;
			for(ZipFile nFile : zipFiles) {
				entries = nFile.entries();

				while(entries.hasMoreElements() && !isCancelled()) {
					ZipEntry entry = entries.nextElement();

					if (!entry.isDirectory()) {
						File f = new File(request.dir, entry.getName());
						if (!isInsideDir(f)) throw new SecurityException("zt");
						if (!f.getParentFile().isDirectory()) f.getParentFile().mkdirs();

						FileOutputStream output = new FileOutputStream(f);
						InputStream input = nFile.getInputStream(entry);


						int n = 0;
						while ((n = input.read(buffer)) > 0 && !isCancelled()) {
							output.write(buffer, 0, (int)n);
							nestedExtractBytes += n;


							//nested archives fill the last 5% of the progress
							progress = (int)(50L*nestedExtractBytes/extractLength + 950L);

							if (System.currentTimeMillis()-lastPublish > 100) {
								publishProgress(new Integer[] { progress });
								lastPublish = System.currentTimeMillis();
							}
						}
						output.close();


						// An entry that is itself a zip is unpacked into a sibling directory with
						// dots replaced by underscores, e.g. maps.zip into maps_zip. This code
						// publishes no progress for that step.
						if (f.getName().endsWith(".zip")) {
							File target = new File(request.dir, f.getName().replace('.', '_'));
							FileUtil.unzip(f, target, true);
						}
					}
				}

				nFile.close();
			}


			// The nested archives are deleted after extraction, even when cancelled.
			for(String nestedZip : nestedZips) {
				File f = new File(request.dir, nestedZip);
				f.delete();
			}


			if (!isCancelled()) {
				packFile.delete();
				request.setTag(null);
				return 3;
			}
			return 1;
		}
		catch (Throwable t) {

			// A cancel is reported as 1 and unmounted storage as -3, with nothing deleted. Other
			// errors delete the pack file's parent directory with its contents and return -1.
			if (isCancelled()) return 1;
			if (!DownloadManager.isExternalStorageMounted()) {
				if (DownloadManager.loggingEnabled) Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", t);
				return -3;
			}

			if (DownloadManager.loggingEnabled) Log.e("DlManager", "Error unpacking zip", t);
			try {
				DownloadManager.deleteRecursively(packFile.getParentFile());
			}
			catch (Throwable tt) {}

			return -1;
		}
	}


	// A PdfDownloadListener is stored as its own value. Because WeakHashMap holds values strongly,
	// this keeps such a listener alive as long as the task. Other listeners are held only weakly.
	@Override
	public final void setListener(DownloadListener listener) {
		synchronized (completionListeners) {
			if (listener instanceof PdfDownloadListener)
				completionListeners.put(listener, listener);
			else
				completionListeners.put(listener, null);
		}
	}

	// Sets the single strongly held progress listener, which is called before the weak ones.
	@Override
	public final synchronized void setProgressListener(DownloadProgressListener listener) {
		progressListener = listener;
	}


	// Returns false when cancelled, or when the network or external storage is unavailable. It
	// returns true otherwise, including when the request is already in state 1. A queued task runs
	// only if registerEntry returns 0 and the task has not yet executed; otherwise the request
	// gets state 2. A direct task runs through execute(). A later start on an executed task whose
	// request is not in state 1 aborts it.
	@Override
	public final synchronized boolean start() {
		if (isCancelled()) {
			EventBus.post(request.getEventName(), request);
			return false;
		}

		if (request.getState() == 1) {
			EventBus.post(request.getEventName(), request);
			return true;
		}
		if (!manager.isNetworkAvailable() || !DownloadManager.isExternalStorageMounted()) return false;

		if (queued) {
			if (DownloadManager.loggingEnabled) Log.d("DlManager", "Start queued download of "+request.getEntryName());
			if (manager.registerEntry(request) == 0 && getStatus() == Status.PENDING) {
				request.setState(1);

				// Older API levels use execute(); newer ones run on DownloadManager.executor.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
					execute(new Void[] { null });
				else
					executeOnExecutor(DownloadManager.executor, new Void[] { null });
			} 
			else request.setState(2);
		}
		else {
			if (DownloadManager.loggingEnabled) Log.d("DlManager", "Start direct download of "+request.getEntryName());

			if (getStatus() == Status.PENDING) {
				request.setState(1);
				manager.setActiveDownload(request);
				execute(new Void[] { null });
			} 
			else if (request.getState() != 1) 
				abort();

		}

		EventBus.post(request.getEventName(), request);
		return true;

	}


	// Tracks network updates until the task finishes. Only a change from unusable to usable calls
	// notify(), waking a worker waiting in awaitNetwork; a loss just clears the flag, which the
	// read loop then sees. Returns true only for the network event.
	@Override
	public final boolean onEvent(String eventName, Object data) {
		if (getStatus() == Status.FINISHED)
			return false;

		if (eventName.equals("evNetworkMonitorStatusUpdate")) {
			boolean originalNetworkState = networkAvailable.get();
			boolean newNetworkState = NetworkMonitor.getInstance().isOnlineWithInfo();

			networkAvailable.set(newNetworkState);
			Log.e("DlManager", "ZipDownload - new network state proper for download: "+newNetworkState);
			//wake up a download waiting for network conditions
			if (!originalNetworkState && newNetworkState) {
				// notify() needs this task's monitor, the same one awaitNetwork waits on.
				synchronized (this) {
					notify();
				}
			}

			return true;
		}
		return false;
	}

	// Synchronized because wait() needs the monitor. wait() releases it, so onEvent can notify.
	// The 5 s timeout rechecks the flag even without a notify. An interrupt, for example from
	// cancel(true), ends the wait silently.
	private synchronized void awaitNetwork() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (!networkAvailable.get()) stop();

			return;
		}

		Log.e("DlManager", "blockOnNetworkConditions - enter");

		try {
			while(!networkAvailable.get()) wait(5000);
		} catch (Throwable t) {
		}

		Log.e("DlManager", "blockOnNetworkConditions - exit");
	}

	@Override
	protected final Object doInBackground(Object[] arg) {
		return downloadAndUnzip();
	}


	// Ignored during extraction. Otherwise it cancels with interruption, resets the request to
	// state 0, posts the change and removes the task from the manager. Unlike abort(), it clears
	// aborted.
	@Override
	public final void stop() {
		if (extracting.get()) return;	//stopping not supported while in unpacking

		aborted = false;
		cancel(true);
		request.setState(0);
		EventBus.post(request.getEventName(), request);
		manager.removeDownload(this);
	}

	// Cancels without changing the request state or removing the task; the read loop sees the flag
	// and exits without retrying.
	public final void abort() {
		aborted = true;
		cancel(true);
	}


	public final boolean isAborted() {
		return aborted;
	}

	// Runs on the main thread with downloadAndUnzip's code. Negative codes notify progress
	// listeners of the failure and post evZipDirDlError. Other codes set state 3, send the final
	// progress, call every completion listener and post evZipDirReady. Both paths end by removing
	// the task from the manager.
	@Override
	protected final void onPostExecute(Object statusCode) {
		Integer code = (Integer)statusCode;
		// Bytes added in this run: with 4,096 bytes on disk before and 10,000 after, 5,904 is
		// logged.
		long totalSize = finalLength-initialLength;
		long time = System.currentTimeMillis()-startTime;

		Log.i("DlManager", new StringBuilder().append(FileUtil.formatSize(totalSize)).append(" downloaded(").append(code < 0 ? "INCOMPLETE" : "COMPLETE").append(") in ").append(time).append("ms").toString());
		String eventName;

		if (code < 0) {
			if (progressListener != null) progressListener.onFailed(this);
			synchronized (progressListeners) {
				List<DownloadProgressListener> l = new ArrayList<DownloadProgressListener>();
				for (DownloadProgressListener dpl : progressListeners.keySet())
					l.add(dpl);

				for (DownloadProgressListener dpl : l)
					dpl.onFailed(this);
			}


			EventBus.post(request.getEventName(), request);
			eventName = "evZipDirDlError";
		}
		else {
			request.setTag(null);


			request.setState(3);


			if (progressListener != null) progressListener.onProgress(this, progress, 1000);

			synchronized (progressListeners) {
				List<DownloadProgressListener> l = new ArrayList<DownloadProgressListener>();
				for (DownloadProgressListener dpl : progressListeners.keySet())
					l.add(dpl);

				for (DownloadProgressListener dpl : l)
					dpl.onProgress(this, progress, 1000);
			}


			synchronized (completionListeners) {
				List<DownloadListener> l = new ArrayList<DownloadListener>();
				for (DownloadListener dpl : completionListeners.keySet())
					l.add(dpl);

				for (DownloadListener dpl : l)
					dpl.onDownloadUpdate(this);
			}


			EventBus.post(request.getEventName(), request);
			eventName = "evZipDirReady";
		}

		EventBus.post(eventName, request);
		manager.removeDownload(this);
	}

	// Runs on the main thread before the worker. It subscribes to network updates and seeds
	// networkAvailable, so awaitNetwork does not block when a network is already there, then
	// reports the initial progress.
	@Override
	protected final void onPreExecute() {
		EventBus.register("evNetworkMonitorStatusUpdate", this);
		networkAvailable.set(NetworkMonitor.getInstance().isOnlineWithInfo());

		if (progressListener != null) progressListener.onProgress(this, progress, 1000);
		synchronized (progressListeners) {
			List<DownloadProgressListener> l = new ArrayList<DownloadProgressListener>();
			for (DownloadProgressListener dpl : progressListeners.keySet())
				l.add(dpl);

			for (DownloadProgressListener dpl : l)
				dpl.onProgress(this, progress, 1000);
		}
	}

	// Receives the values from publishProgress on the main thread.
	@Override
	protected final void onProgressUpdate(Object[] args) {
		Integer[] values = (Integer[])args;
		updateProgress(values);
	}

	// Returns progress on the 0–1000 scale, not a status code.
	@Override
	public final int getStatus2() {
		return progress;
	}


	@Override
	public final ZipEntry2 getDownload() {
		return request;
	}
}
