/*
 * Loads one data source into a parser, with a disk cache made of two files that take turns: the
 * newer one is read and the other is written. load starts a cache load, on an executor or inline;
 * loadNow fetches from the server synchronously and sends the response into the write file through
 * the parser's output provider. On an asynchronous result, onEvent closes the load and posts
 * evP4PDataSourceLoaded. finishLoad stamps the written file with the server date on success or 0
 * on failure, and then chooseFiles picks the newest file again.
 */
package com.obnomex.p4p.datasource;

import android.os.Environment;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.RequestBuilder;
import com.obnomex.base.App;
import com.obnomex.base.HttpCall;
import com.obnomex.util.FileUtil;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Executor;

//******************************************************************************
public final class DataLoader<T extends DataParser> implements EventListener
	{
	protected String id;
	/**
	 * Volatile, so a state set on an executor thread is seen at once by threads that call
	 * getState.
	 */
	protected volatile LoadState state = LoadState.UNKNOWN;
	/**
	 * Count the started asynchronous loads and synchronous loads; they are only ever incremented.
	 */
	protected int loadCount = 0, syncLoadCount = 0;
	
	protected RequestBuilder request;
	protected Date cacheDate, serverDate;
	protected File newestFile, writeFile;
	
	protected T data;
	protected Class dataClass;
	
	/**
	 * Named id-opt-0, id-0 and id-1 in the cache folder; only file0 and file1 take part in the
	 * read/write swap here.
	 */
	protected File optFile, file0, file1;
	protected HttpCall call;
	
	public DataLoader( String id, RequestBuilder request, Date serverDate )
		{
		this.id = id;
		this.request = request;
		// Milliseconds are cut off, e.g. 12345678 becomes 12345000, so stored file times compare
		// equal to the server date.
		this.serverDate = new Date( (serverDate.getTime() / 1000L) * 1000L ); // cut to seconds
		
		// When external storage is emulated, internal cache is used; otherwise external cache.
		File cacheBaseDir = Environment.isExternalStorageEmulated() ? App.getInstance().getCacheDir() : App.getInstance().getExternalCacheDir();
		// The cache files live in a tmgs subfolder, which is created here if it is missing.
		File cacheDir = new File( cacheBaseDir, "tmgs" );
		if( (cacheDir.isDirectory() == false) || (cacheDir.exists() == false) )
			cacheDir.mkdirs();
		
		optFile = new File( cacheDir, (id + "-opt-0") );
		file0 = new File( cacheDir, (id + "-0") );
		file1 = new File( cacheDir, (id + "-1") );
		chooseFiles();
		}
	
	public final LoadState getState()
		{
		return state;
		}
	
	private void finishLoad( boolean success )
		{
		if( success )
			{
			// A successful file gets the server date as its time, so chooseFiles takes it as
			// newest next.
			FileUtil.saveModifiedTime( writeFile, serverDate.getTime() ); // from server
			
			// Choosing files again swaps the newest and write files after a successful write.
			chooseFiles();
			state = LoadState.LOADED_SERVER;
			}
		else
			{
			// A time of 0 marks a failed write as oldest, so it is overwritten next time.
			FileUtil.saveModifiedTime( writeFile, 0 );
			state = LoadState.FAILED_SERVER;
			}
		}
	
	public final boolean load( T data, Executor exec )
		{
		// A second load while loading is refused; null data is refused here but not in the
		// synchronous load.
		if( (state == LoadState.LOADING) || (data == null) )
			return false;
		
		state = LoadState.LOADING;
		dataClass = data.getClass();
		++loadCount;
		
		try
			{
			this.data = data;
			// Cache load first; the result comes via the loaded event when an executor is used,
			// otherwise inline.
			data.loading = true;
			Runnable task = new LoadCacheTask( this, exec ); // load opt or base cache file
			if( exec == null )
				task.run();
			else
				exec.execute( task );
			}
		catch( Throwable ex )
			{
			ex.printStackTrace();
			state = LoadState.FAILED_SERVER;
			}
		
		// Returns true once a load is under way, even if starting it threw; the outcome must be
		// read from getState, getData or the loaded event.
		return true;
		}
	
	public final boolean loadNow( T data, boolean caching )
		{
		if( state == LoadState.LOADING )
			return false;
		
		state = LoadState.LOADING;
		dataClass = data.getClass();
		++syncLoadCount;
		
		try
			{
			this.data = data;
			data.startTime = System.currentTimeMillis();
			data.loading = false;
			data.id = id;
			data.outputProvider = new CacheOutputProvider( this );
			
			// Synchronous server load; the parser's output provider writes the response into
			// writeFile.
			request.setResponseHandler( data );
			call = request.buildRequest();
			boolean ok = call.executeSync().isSuccess();
			// finishLoad sets state before it is copied to the parser; on failure the parser is
			// dropped, so getData returns null.
			finishLoad( ok );
			if( ok )
				this.data.state = state;
			else
				this.data = null;
			}
		catch( Throwable ex )
			{
			ex.printStackTrace();
			state = LoadState.FAILED_SERVER;
			this.data = null;
			}
		
		return true;
		}
	
	/**
	 * Example: file0 at 1000 and file1 at 2000 means file1 is read and file0 written. A successful
	 * load stamps file0 with a server date of 3000, so the next call reads file0 and writes file1.
	 */
	private void chooseFiles()
		{
		long t0 = 0, t1 = 0;
		
		if( file0.exists() )
			t0 = FileUtil.getModifiedTime( file0 );
		if( file1.exists() )
			t1 = FileUtil.getModifiedTime( file1 );
		
		// The newer file is read and the other is written; on equal times, including both missing,
		// file1 is read and file0 is written.
		if( t0 > t1 )
			{
			cacheDate = new Date( t0 );
			newestFile = file0;
			writeFile = file1;
			}
		else
			{
			cacheDate = new Date( t1 ); // may be 0/empty
			newestFile = file1;
			writeFile = file0;
			}
		}
	
	@Override
	public final boolean onEvent( String cmd, Object p )
		{
		// Only the result of this source's own call is handled; other events keep the
		// registration.
		if( (p == null) || (p != call) )
			return true;
		
		// The outcome is settled on the files and on data before the bus event is posted, so
		// listeners see the final state.
		boolean ok = call.getResult().isSuccess();
		
		finishLoad( ok );
		if( ok )
			data.state = state;
		else
			data = null;
		
		EventBus.post( "evP4PDataSourceLoaded", this );
		// Returns false to unregister after its call finishes.
		return false;
		}
	
	public final T getData()
		{
		return data;
		}
	
	@Override
	public final String toString()
		{
		// Throws if called before any load, since dataClass is set only by load.
		return "DataLoader{" +
				dataClass.getSimpleName() + "-" + state.name() + "-" + ((cacheDate.getTime() >= serverDate.getTime()) ? "-UpToDate" : "Old") + '}';
		}
	}
