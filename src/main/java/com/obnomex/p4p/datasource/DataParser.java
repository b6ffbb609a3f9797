/*
 * Handles a server response by passing its body to the subclass's parse, through a
 * CachingInputStream when outputProvider yields a stream. Failures are stored on the response as
 * its processing error and are not thrown. The body is closed in every case, and then the cache
 * stream is closed.
 */
package com.obnomex.p4p.datasource;

import com.obnomex.base.Response;
import com.obnomex.base.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

//******************************************************************************
public abstract class DataParser implements ResponseHandler
	{
	protected boolean loading = false;
	protected String id;

	protected long startTime = 0;
	protected LoadState state;
	OutputStream outputStream;
	OutputStreamProvider outputProvider;

	public abstract void parse( InputStream is ) throws IOException, ParseException;

	public final LoadState getState()
		{
		return state;
		}

	@Override
	public final Response process( Response exchange )
		{
		try
			{
			try
				{
				long time = System.currentTimeMillis();
				InputStream inx = exchange.getResponse().body().byteStream();

				if( outputProvider != null )
					outputStream = outputProvider.open();

				if( outputStream != null ) // copy the response into the cache file while parsing
					inx = new CachingInputStream( inx, outputStream );

				parse( inx );
				time = System.currentTimeMillis() - time;
				}
			catch( Throwable ex )
				{
				// This also catches failures to open the cache output, not only parse errors.
				exchange.setProcessingError( ex );
				}
			}
		finally
			{
			exchange.getResponse().body().close();
			}

		if( outputStream != null )
			{
			try
				{
				outputStream.close();
				}
			catch( Throwable ex )
				{ }
			}

		return exchange;
		}
	}
