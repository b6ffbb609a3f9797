/*
 * Buffered input stream that copies each byte it returns into a cache stream, so a response is
 * saved while it is parsed. At end of stream, signalled by a negative read result, the cache is
 * flushed, closed and dropped, and later reads stop copying. close does the same if the cache is
 * still held.
 */
package com.obnomex.p4p.datasource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class CachingInputStream extends BufferedInputStream
	{
	protected OutputStream cacheStream; // receives a copy of all bytes read

	CachingInputStream( InputStream in, OutputStream cache )
		{
		super( in, 1024 * 16 );
		cacheStream = cache;
		}

	@Override
	public final boolean markSupported()
		{
		// Mark and reset are refused, since replayed bytes would be written to the cache a second
		// time.
		return false;
		}

	// overrides:
	@Override
	public final void close() throws IOException
		{
		super.close();
		if( cacheStream != null )
			{
			cacheStream.flush();
			cacheStream.close();
			}
		}

	@Override
	public final int read( byte[] buffer ) throws IOException
		{
		int len = super.read( buffer, 0, buffer.length );
		if( cacheStream != null )
			{
			if( len < 0 )
				{
				cacheStream.flush();
				cacheStream.close();
				cacheStream = null;
				}
			else
				{
				// Only the len bytes actually read are copied.
				cacheStream.write( buffer, 0, len );
				}
			}
        
        return len;
		}

	@Override
	public final int read( byte[] buffer, int offset, int pLen ) throws IOException
		{
		int len = super.read( buffer, offset, pLen );
		if( cacheStream != null )
			{
			if( len < 0 )
				{
				cacheStream.flush();
				cacheStream.close();
				cacheStream = null;
				}
			else
				{
				cacheStream.write( buffer, offset, len );
				}
			}
        
        return len;
		}

	@Override
	public final int read() throws IOException
		{
		int b = super.read();
		if( cacheStream != null )
			{
			if( b < 0 )
				{
				cacheStream.flush();
				cacheStream.close();
				cacheStream = null;
				}
			else
				{
				cacheStream.write( b );
				}
			}
        
        return b;
		}
	}
