/*
 * Reverses EncryptingOutputStream byte by byte. Each encoded byte is XORed with the current key
 * byte. After every key.length bytes, each key byte is XORed with the last encoded byte, exactly
 * as the writer does. A file therefore decodes correctly only when read from its start with the
 * same initial key.
 */
package com.obnomex.analytics;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class DecryptingInputStream extends InputStream {
    final Analytics analytics;
    final byte[] key;
    final BufferedInputStream buffered;
    final FileInputStream raw;
    /**
     * Index of the key byte for the next read. The key array itself is rewritten in place, so each
     * instance needs its own copy.
     */
    int keypos = 0;

    DecryptingInputStream(Analytics analytics, BufferedInputStream buffered, byte[] key, FileInputStream raw) {
        this.analytics = analytics;
        this.buffered = buffered;
        this.key = key;
        this.raw = raw;
    }

    @Override
    public final void close() throws IOException {
        raw.close();
    }

    @Override
    public final int read() throws IOException {
        int oneByte = buffered.read();

        if (oneByte < 0) {
            return oneByte;
        }

        // The mask keeps the result in 0..255, so decoded data is never confused with the -1
        // end-of-stream value.
        int decoded = (key[keypos] ^ oneByte) & 0xFF;

        keypos++;
        if (keypos >= key.length) {
            keypos = 0;

            // the key is mixed with the last encoded byte, as on the writing side
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) ((key[i] ^ oneByte) & 0xFF);
            }
        }

        return decoded;
    }
}
