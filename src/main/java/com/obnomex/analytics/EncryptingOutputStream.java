/*
 * Masks bytes with a rolling XOR key before buffering them to a file. Each byte is XORed with
 * key[keypos]. After a full pass over the key, the last output byte is folded into every key byte.
 * The keystream therefore depends on everything written so far, and the reader must replay it from
 * the first byte.
 */
package com.obnomex.analytics;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class EncryptingOutputStream extends OutputStream {
    final Analytics analytics;
    final byte[] key;
    final BufferedOutputStream buffered;
    final FileOutputStream raw;
    int keypos = 0;

    EncryptingOutputStream(Analytics analytics, byte[] key, BufferedOutputStream buffered, FileOutputStream raw) {
        this.analytics = analytics;
        // The key array is mutated while writing, which is why Analytics hands over a copy.
        this.key = key;
        this.buffered = buffered;
        this.raw = raw;
    }

    @Override
    public final void close() throws IOException {
        // Bytes still sitting in the buffer reach the file stream before it is closed last.
        buffered.flush();
        buffered.close();
        raw.close();
    }

    @Override
    public final void flush() throws IOException {
        buffered.flush();
    }


    @Override
    public final void write(int oneByte) throws IOException {
        // For example, input 0x41 with key byte 0x0F writes 0x4E.
        int xor = (oneByte ^ key[keypos]) & 0xFF;
        buffered.write(xor);

        keypos++;
        if (keypos >= key.length) {
            keypos = 0;

            // the key is mixed with the last written byte after each full round
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) ((key[i] ^ xor) & 0xFF);
            }
        }
    }
}
