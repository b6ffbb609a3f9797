/*
 * Fills a DataLoader from its XOR-wrapped cache files. The state starts as UNKNOWN; a non-empty
 * optional file is opened and leaves FAILED_CACHE. Because LOADED_CACHE is not set there, the
 * newest file is then parsed into the loader's parser. Success sets LOADED_CACHE on both the
 * loader and the parser. Failure drops the parser, sets FAILED_CACHE and sets the newest file's
 * modified time to 0. With an executor, evP4PDataSourceLoaded is posted with the loader.
 */
package com.obnomex.p4p.datasource;

import com.obnomex.events.EventBus;
import com.obnomex.base.AppConfig;
import com.obnomex.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.Executor;

//******************************************************************************
final class LoadCacheTask implements Runnable
	{
	final DataLoader dataSource;

	final Executor exec;

	LoadCacheTask( DataLoader dataSource, Executor exec )
		{
		this.dataSource = dataSource;

		this.exec = exec;
		}

	@Override
	public final void run()
		{
		dataSource.state = LoadState.UNKNOWN;

		long time = System.currentTimeMillis();
		InputStream is = null;

		try
			{
			if( (dataSource.optFile != null) && (dataSource.optFile.length() > 0L) )
				{
				try
					{
					File optFile = dataSource.optFile;
					if( (optFile != null) && optFile.exists() )
						{
						is = FileUtil.xorInputStream( optFile, AppConfig.instance.hKey.getBytes( "US-ASCII" ) );
						}
					else
						is = null;

					long size = dataSource.optFile.length();
					throw new Exception(); // opt cache always counts as failed
					}
				catch( Throwable ex )
					{
					dataSource.state = LoadState.FAILED_CACHE;
					}
				}
			}
		finally
			{
			try
				{
				is.close();
				}
			catch( Throwable ex )
				{ }
			}

		if( dataSource.state != LoadState.LOADED_CACHE )
			{
			File baseFile = dataSource.newestFile;
			try
				{
				if( (baseFile != null) && baseFile.exists() )
					{
					is = FileUtil.xorInputStream( baseFile, AppConfig.instance.hKey.getBytes( "US-ASCII" ) );
					}
				else
					is = null;

				long size = dataSource.newestFile.length();
				// parse gets a null stream when the newest file is missing, and anything it throws
				// lands in the catch below.
				dataSource.data.parse( is );
				dataSource.state = LoadState.LOADED_CACHE;
				dataSource.data.state = dataSource.state;
				}
			catch( Throwable ex )
				{
				dataSource.data = null;

				dataSource.state = LoadState.FAILED_CACHE;
				FileUtil.saveModifiedTime( dataSource.newestFile, 0 );
				}
			finally
				{
				try
					{
					is.close();
					}
					catch( Throwable ex )
					{ }
				}
			}

		if( exec != null )
			EventBus.post( "evP4PDataSourceLoaded", dataSource );
		}
	}
