/*
 * Opens the loader's write file as the cache output. It creates the file when it is missing and
 * wraps it in an XOR stream keyed with the configured key's US-ASCII bytes.
 */
package com.obnomex.p4p.datasource;

import com.obnomex.base.AppConfig;
import com.obnomex.util.FileUtil;

import java.io.IOException;
import java.io.OutputStream;

//******************************************************************************
final class CacheOutputProvider implements OutputStreamProvider
	{
	final DataLoader dataSource;

	CacheOutputProvider( DataLoader dataSource )
		{
		this.dataSource = dataSource;
		}

	@Override
	public final OutputStream open() throws IOException
		{
		// No write file means no cache copy; DataParser then parses the response directly.
		if( dataSource.writeFile == null )
			return null;

		if( dataSource.writeFile.exists() == false )
			dataSource.writeFile.createNewFile();

		return FileUtil.xorOutputStream( dataSource.writeFile, AppConfig.instance.hKey.getBytes( "US-ASCII" ) );
		}
	}
