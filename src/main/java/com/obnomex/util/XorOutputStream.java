/*
 * Encodes bytes by XOR-ing each with the current key byte before handing it to the buffered
 * output. Once every key byte has been used, the whole key is XOR-ed with the byte just written
 * and the position restarts at zero. Output produced from the same starting key can therefore be
 * decoded by XorInputStream. The caller's key array is modified in place.
 */
package com.obnomex.util;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class XorOutputStream extends OutputStream {
    final BufferedOutputStream bufferedOut;
    final FileOutputStream fileOut;
    final byte[] key;
    int position=0;

    XorOutputStream(final byte[] key, final BufferedOutputStream bufferedOutputStream,
                    final FileOutputStream fileOutputStream) {
        this.key=key;
        bufferedOut=bufferedOutputStream;
        fileOut=fileOutputStream;
    }

    @Override
    public final void close() throws IOException {
        // The buffered stream is closed first so its pending bytes are flushed before the file
        // stream closes.
        bufferedOut.close();
        fileOut.close();
    }

    @Override
    public final void flush() throws IOException {
        bufferedOut.flush();
    }

    @Override
    public final void write(final int singleByte) throws IOException {
        int value=(singleByte^key[position])&0xff;
        bufferedOut.write(value);
        position++;
        // after each full key cycle the key is mixed with the last written byte
        if(position>=key.length) {
            position=0;
            for(int i=0; i<key.length; i++) key[i]=(byte)((key[i]^value)&0xff);
        }
    }
}
