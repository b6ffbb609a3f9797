/*
 * Decodes a stream by XOR-ing each byte read from the buffered input with a cycling key. After
 * every full pass over the key, each key byte is XOR-ed with the last encoded input byte.
 * XorOutputStream mixes with the encoded byte it wrote, so both sides evolve the key identically.
 * The key array passed in is changed in place.
 */
package com.obnomex.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class XorInputStream extends InputStream {
    final BufferedInputStream bufferedIn;
    final FileInputStream fileIn;
    final byte[] key;
    int position=0;

    XorInputStream(final BufferedInputStream bufferedInputStream, final byte[] key,
                   final FileInputStream fileInputStream) {
        bufferedIn=bufferedInputStream;
        this.key=key;
        fileIn=fileInputStream;
    }

    @Override
    public final void close() throws IOException {
        // Closes only the file stream; the buffered wrapper is not closed.
        fileIn.close();
    }

    @Override
    public final int read() throws IOException {
        int singleByte=bufferedIn.read();
        if(singleByte<0) return singleByte;
        int value=(key[position]^singleByte)&0xff;
        position++;
        // after each full key cycle the key is mixed with the last encoded byte
        if(position>=key.length) {
            position=0;
            for(int i=0; i<key.length; i++) key[i]=(byte)((key[i]^singleByte)&0xff);
        }
        return value;
    }
}
