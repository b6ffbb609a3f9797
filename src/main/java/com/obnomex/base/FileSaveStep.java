/*
 * Response step that streams an HTTP body into a target file, replacing any existing file, and
 * returns the same Response; any failure is recorded on it as a processing error instead of being
 * thrown.
 */
package com.obnomex.base;

import com.obnomex.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class FileSaveStep implements ResponseHandler {
    protected File file;

    protected FileSaveStep(File target) {
        this.file = target;
    }


    @Override
    public final Response process(Response result) {

            try {
                final InputStream in = result.response.body().byteStream();
                // Copy buffer of 100 KB (100 * 1024 = 102400 bytes).
                final byte[] data = new byte[102400];

                if (this.file.exists()) this.file.delete();

                final FileOutputStream fos = new FileOutputStream(this.file);
                int nRead = in.read(data, 0, data.length);

                // A negative count ends the copy; the first read uses InputStream.read and every
                // later one FileUtil.readChunk.
                while (nRead >= 0) {

                    fos.write(data, 0, nRead);

                    // A read that did not fill the buffer pauses 5 ms before the next one.
                    if (nRead < data.length) {
                        try {
                            Thread.sleep(5);
                        } catch (Exception e) {
                        }
                    }


                    nRead = FileUtil.readChunk(in, data);
                }

                in.close();

                fos.flush();
                fos.close();

            } catch (Throwable t) {
                result.setProcessingError(t);
            }


        return result;
    }
}
