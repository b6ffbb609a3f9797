/*
 * Manages a single process-wide queue of zip downloads, each kept as a subdirectory under a
 * ".zips" folder. Each init2 call replaces the static instance, and loadEntries lazily rebuilds
 * the queue from disk, keeps entries in state 2 sorted by creation time, and starts the head.
 * Entries call back through registerEntry, removeDownload and setActiveDownload, which share the
 * downloads list and activeDownload under the instance lock. When no accessible storage is given,
 * initWithPrimaryStorage2 installs a DefaultZipCache and sets no base directory here.
 */
package com.obnomex.util.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.obnomex.base.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager
{
	/**
	 * A single background thread shared through getExecutor, so tasks submitted there run one at a
	 * time, in order.
	 */
	static ExecutorService	executor = Executors.newSingleThreadExecutor();

	public static boolean	loggingEnabled;

	private static DownloadManager	instance = null;

	/**
	 * Uses the volume's path when it is accessible. Otherwise it drops any old instance and
	 * installs a DefaultZipCache that has only its context and connectivity manager set.
	 */
	public static void initWithPrimaryStorage2(Context c, StorageVolume sv) {
		if(sv != null && sv.isAccessible()) {
			init2(c, sv.getPath());
		} else {
			if(loggingEnabled) Log.i("DlManager", "initWithPrimaryStorage( no accessible primary storage )");
			if(instance != null){
				if(loggingEnabled) Log.i("DlManager", "clear old instance");
				instance = null;
				System.gc();
			}
			DownloadManager cache = new DefaultZipCache();
			cache.context = c;
			cache.connectivityManager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
			instance = cache;
		}
	}

	/**
	 * Rejects null arguments and always builds a fresh manager rooted at baseDir/.zips, so /x
	 * gives /x/.zips.
	 */
	public static void init2(Context c, File baseDir) {
		if(c == null) throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
		if(baseDir == null) throw new IllegalArgumentException("DlManager.init(...): baseDirPath MAY NOT be null");

		if(loggingEnabled) Log.i("DlManager", "init(...)");


		if(instance != null){
			if(loggingEnabled) Log.i("DlManager", "clear old instance");
			instance = null;
			System.gc();
		}

		DownloadManager manager = new DownloadManager();
		manager.context = c;
		manager.connectivityManager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		manager.baseDir = new File(baseDir, ".zips");

		// loadEntries returns true on failure; the instance is installed either way, with
		// downloads left null so the next public call retries.
		if(manager.loadEntries()){
			if(loggingEnabled) Log.e("DlManager", "Failed to initialize at start, will try later");
		}
		instance = manager;
	}

	/**
	 * Deletes children depth-first and then f itself. It returns true only if f was an existing
	 * directory whose own delete succeeded; plain files, missing paths and thrown errors give
	 * false, and f is not deleted.
	 */
	public static boolean deleteRecursively(File f){
		try {
			if (f.exists() && f.isDirectory()) {
				File[] files = f.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File child = files[i];
						if(child.isDirectory()) deleteRecursively(child);
						else child.delete();
					}
				}
				return f.delete();
			}
		} catch (Throwable ex){

		}
		return false;
	}

	/**
	 * Set through setActiveDownload; while it is null, isIdle reports true.
	 */
	private ZipEntry2 activeDownload = null;
	/**
	 * Queue of pending entries, head first; it is null until loadEntries succeeds and becomes null
	 * again after a failed load.
	 */
	private LinkedList<ZipEntry2> downloads;
	private Context context;
	private ConnectivityManager connectivityManager;

	public static DownloadManager getInstance() {
		return instance;
	}

    static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
	private File baseDir;

	public static boolean isIdle(){
		if(instance == null) return true;
		// Locks on the instance, which is the same monitor the synchronized instance methods use.
		synchronized (instance){
			return instance.activeDownload == null;
		}
	}

	public static Executor getExecutor() {
		return executor;
	}

	/**
	 * Loads the pending entries from the base directory and starts the download of the first.
	 * Returns true if loading failed.
	 */
	private synchronized boolean loadEntries(){
		// Once loaded, this returns false at once, unless baseDir has vanished, in which case the
		// queue is rebuilt from scratch.
		if(downloads != null && baseDir.exists()) return false;
		downloads = new LinkedList<ZipEntry2>();

		try {
			if(!baseDir.exists()){
				// Creates the folder so that a first run lists it as empty.
				baseDir.mkdirs();
			}
			File[] fl = baseDir.listFiles();
			for (int i = 0; i < fl.length; i++) {
				File f = fl[i];
				if(f.isDirectory()) {
					try {
						// Each subdirectory is one entry. Those that fail to parse are deleted,
						// and only those in state 2 join the queue.
						ZipEntry2 ze2 = new ZipEntry2(this, f);
						if(ze2.getState() == 2) {
							downloads.add(ze2);
						}
					} catch (Exception ex){
						deleteRecursively(f);
					}
				}
			}
			// Oldest first, so the head started below is the entry created earliest.
			Collections.sort(downloads, new DownloadOrderComparator(this));

			if(downloads.size()>0){
				// Only the head is started; the rest wait until registerEntry or removeDownload
				// moves the queue forward.
				downloads.getFirst().openLoader(true).start();
			}
		} catch (Exception ex){
			// Any exception, including one from a null listing, clears the queue so that the next
			// call retries from disk.
			downloads = null;
			return true;
		}
		return false;
	}

	/**
	 * Runs under the manager lock. If the head's state is neither 1 nor 3, the head is dropped and
	 * the next one is started. A new entry is appended and gets the queue's size as its position,
	 * so a queue of two gives 2; an entry already queued reports its index instead.
	 */
	final synchronized int registerEntry(ZipEntry2 ze2) {
		if(downloads.size() > 0 && downloads.getFirst().getState() != 1 && downloads.getFirst().getState() != 3) {
			downloads.removeFirst();
			if(!downloads.isEmpty()) downloads.getFirst().openLoader(true).start();
		}
		int pos = downloads.size();
		// An empty queue always appends, which gives position 0.
		if (pos <= 0 || !downloads.contains(ze2)) {
			downloads.add(ze2);
		} else {
			pos = downloads.indexOf(ze2);
		}
		return pos;
	}

	/**
	 * Returns, in this order: null if loading failed, the active entry with this identifier, a
	 * queued entry, an entry reopened from an existing folder, or a newly created entry. An
	 * IllegalStateException while reopening gives null; other errors delete the folder and fall
	 * through to creating a new entry, and any error there also gives null.
	 */
	public ZipEntry2 createDownload(String identifier, String url, String requiredType, long expectedSize){

		if(loadEntries()) return null;

		if(activeDownload != null && activeDownload.getName().equals(identifier)) return activeDownload;

		ZipEntry2 ze = findEntry(identifier);

		if (ze != null) return ze;

		File tmpF = new File(baseDir, identifier);
		if (tmpF.exists()) {
			try {
				return new ZipEntry2(this, tmpF, url, requiredType, expectedSize);
			} catch (IllegalStateException ise) {
				return null;
			} catch (Exception ex) {
				deleteRecursively(tmpF);
			}
		}

		try {
			return new ZipEntry2(this, baseDir, identifier, url, requiredType, expectedSize);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same lookup order as the single-URL form, but passes an array of URLs to the entry.
	 */
	public ZipEntry2 createDownload(String identifier, String[] urls, String requiredType, long expectedSize){

		if(loadEntries()) return null;

		if(activeDownload != null && activeDownload.getName().equals(identifier)) return activeDownload;

		ZipEntry2 ze = findEntry(identifier);

		if (ze != null) return ze;

		File tmpF = new File(baseDir, identifier);
		if (tmpF.exists()) {
			try {
				return new ZipEntry2(this, tmpF, urls, requiredType, expectedSize);
			} catch (IllegalStateException ise) {
				return null;
			} catch (Exception ex) {
				deleteRecursively(tmpF);
			}
		}

		try {
			return new ZipEntry2(this, baseDir, identifier, urls, requiredType, expectedSize);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Linear search of the queue by name; every caller first gets false from loadEntries, so
	 * downloads is not null here.
	 */
	private ZipEntry2 findEntry(String identifier){
		for (ZipEntry2 entry : downloads) {
			if(entry.getName().equals(identifier)){
				return entry;
			}
		}
		return null;
	}

	/**
	 * Builds new entry objects from every subdirectory on disk, whatever their state, and deletes
	 * folders that fail to parse. A listing error returns whatever was gathered so far.
	 */
	public List<ZipEntry2> listDownloads(){
		List<ZipEntry2> retVal = new ArrayList<ZipEntry2>();
		try {
			for(File f: baseDir.listFiles()){
				if(f.isDirectory()) {
					try {
						retVal.add(new ZipEntry2(this, f));
					} catch (Exception ex){
						deleteRecursively(f);
					}
				}
			}

		} catch (Throwable th){

		}
		return retVal;
	}

	/**
	 * Drops the loader's entry and clears the active slot if that entry held it. It then starts
	 * heads in turn, discarding each one whose start returns false, until one starts or the queue
	 * is empty.
	 */
	final synchronized void removeDownload(DownloadTask loader){
		downloads.remove(loader.getDownload());
		if(activeDownload == loader.getDownload()) activeDownload = null;
		boolean didStart = false;
		while(downloads.size()>0 && !didStart) {
			didStart = downloads.getFirst().openLoader(true).start();
			if(!didStart) {
				downloads.pollFirst();
			}
		}
	}

	/**
	 * A matching active entry is cleared from the slot before it is deleted. If no known entry
	 * matches, only the folder on disk is removed.
	 */
	public final void deleteDownload(String identifier){
		if(loadEntries()) return;
		if(activeDownload != null && activeDownload.getName().equals(identifier)){
			ZipEntry2 ze = activeDownload;
			activeDownload = null;
			ze.delete();
		} else {
			ZipEntry2 ze = findEntry(identifier);

			if(ze != null) ze.delete();
			else {
				File tmpF = new File(baseDir, identifier);
				if(tmpF.exists()) deleteRecursively(tmpF);
			}
		}
	}

	/**
	 * Stops the active loader, then empties the queue and stops each entry's loader where it has
	 * one. Errors from each stop are caught, so the loop keeps going.
	 */
	public synchronized void stopAll(){
		boolean siaction = true;
		try {
			if(activeDownload != null) activeDownload.getLoader().stop();
		} catch (Throwable e){
			siaction = false;
		}
		while(downloads != null && !downloads.isEmpty()){
			try {
				ZipEntry2 e = downloads.pollFirst();
				if(e.getLoader() != null) {
					e.getLoader().stop();
					siaction = true;
				} else {
					siaction = true;
				}
			} catch (Throwable e){
				siaction = false;
			}
		}
	}

	/**
	 * Stops the loader of the entry being replaced before storing the new one, so the earlier
	 * active download does not keep running beside it.
	 */
	public final synchronized void setActiveDownload(ZipEntry2 activeDownload) {
		if(this.activeDownload != null) this.activeDownload.openLoader(false).stop();
		this.activeDownload = activeDownload;
	}

	/**
	 * True only when there is an active network and it reports both available and connected.
	 */
	final boolean isNetworkAvailable(){
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
	}
}
