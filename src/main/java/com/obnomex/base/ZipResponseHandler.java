/*
 * Treats the response body as a zip archive and stores the first entry's bytes, decoded as UTF-8,
 * in Response.body; later entries are ignored.
 */
package com.obnomex.base;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipResponseHandler implements ResponseHandler {
	
	protected ZipResponseHandler(){
		
	}

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
	public final Response process(Response response) {
		try{
			InputStream is = response.response.body().byteStream();
			BufferedInputStream bis = new BufferedInputStream(is);
						
			ZipInputStream zis = new ZipInputStream(bis);
			ZipEntry ze = zis.getNextEntry();
			
			// An empty archive leaves body null and sets no error.
			if(ze == null){
				return response;
			}else{			
				byte[] bBuf = new byte[100 * 1024];
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Reads in chunks of up to 100 KB until the entry ends with -1, so a 250 KB entry
				// takes at least three reads plus the final one.
				int read = zis.read(bBuf, 0, bBuf.length);
				while(read >= 0){
					bos.write(bBuf, 0, read);
					read = zis.read(bBuf, 0, bBuf.length);
				}
				zis.closeEntry();
			
				zis.close();
								
				bos.close();
				
				String body = new String(bos.toByteArray(), "utf-8");
				response.body = body;				
			}
		}catch(Throwable e){
			// Corrupt data or a missing response is recorded as the processing error.
			response.setProcessingError(e);
		}
		return response;	
	}

}
