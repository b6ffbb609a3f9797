package com.obnomex.util;

import android.content.Context;

import com.obnomex.base.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * File of numbered records, AES-encrypted with the given key (key fitted by CryptoUtil, as the
 * cipher streams of FileUtil do). Records are held in memory; load reads the file, save writes
 * all records back.
 *
 * <p>Plain layout: int FORMAT, int count, then per record int id, int length and the bytes.
 */
public class EncryptedCache {
    private static final int FORMAT = 0x45430001;

    private final File file;
    private final byte[] key;
    private final TreeMap<Integer, byte[]> records = new TreeMap<Integer, byte[]>();

    /**
     * The file is name in the app's private files folder.
     */
    public EncryptedCache(final Context context, final String name, final byte[] key) {
        this(new File(context.getFilesDir(), name), key);
    }

    /**
     * A relative path is taken inside the app's private files folder.
     */
    public EncryptedCache(final String path, final byte[] key) {
        this(new File(path).isAbsolute() ? new File(path)
                : new File(App.getInstance().getFilesDir(), path), key);
    }

    private EncryptedCache(final File file, final byte[] key) {
        this.file = file;
        this.key = key;
    }

    /**
     * Replaces the records with the file content; false, with the records unchanged, when the
     * file is missing or cannot be decrypted with the key.
     */
    public synchronized boolean load() {
        return read(key);
    }

    public synchronized boolean save() {
        File temp = null;
        try {
            final ByteArrayOutputStream plain = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(plain);
            out.writeInt(FORMAT);
            out.writeInt(records.size());
            for (Map.Entry<Integer, byte[]> record : records.entrySet()) {
                out.writeInt(record.getKey().intValue());
                out.writeInt(record.getValue().length);
                out.write(record.getValue());
            }
            out.flush();
            final byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.toByteArray());

            final File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory()) parent.mkdirs();
            // written beside the file and renamed over it, so a failed save keeps the old content
            temp = new File(file.getPath() + ".tmp");
            final FileOutputStream stream = new FileOutputStream(temp, false);
            try {
                stream.write(encrypted);
                stream.getFD().sync();
            } finally {
                stream.close();
            }
            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file)) return false;
            }
            return true;
        } catch (Throwable error) {
            if (temp != null) temp.delete();
            return false;
        }
    }

    /**
     * Drops all records; the file changes with the next save.
     */
    public synchronized void reset() {
        records.clear();
    }

    protected final synchronized boolean loadWithKey(final byte[] otherKey) {
        return read(otherKey);
    }

    /**
     * Takes over all records of another store, e.g. one written by an older version.
     */
    protected final synchronized boolean copyRecords(final EncryptedCache source) {
        if (source == null || source == this) return false;
        final TreeMap<Integer, byte[]> copy;
        synchronized (source) {
            copy = new TreeMap<Integer, byte[]>(source.records);
        }
        records.clear();
        records.putAll(copy);
        return true;
    }

    protected final synchronized byte[] getRecord(final int id) {
        return records.get(Integer.valueOf(id));
    }

    /**
     * A null value removes the record.
     */
    protected final synchronized void putRecord(final int id, final byte[] data) {
        if (data == null) records.remove(Integer.valueOf(id));
        else records.put(Integer.valueOf(id), data);
    }

    protected final synchronized boolean removeRecord(final int id) {
        return records.remove(Integer.valueOf(id)) != null;
    }

    protected final synchronized boolean hasRecord(final int id) {
        return records.containsKey(Integer.valueOf(id));
    }

    private boolean read(final byte[] readKey) {
        try {
            if (readKey == null || !file.isFile()) return false;
            final byte[] encrypted = new byte[(int) file.length()];
            final FileInputStream stream = new FileInputStream(file);
            try {
                int offset = 0;
                while (offset < encrypted.length) {
                    final int read = stream.read(encrypted, offset, encrypted.length - offset);
                    if (read < 0) return false;
                    offset += read;
                }
            } finally {
                stream.close();
            }
            final byte[] plain = cipher(Cipher.DECRYPT_MODE, readKey).doFinal(encrypted);
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            if (in.readInt() != FORMAT) return false;
            final int count = in.readInt();
            if (count < 0) return false;
            final TreeMap<Integer, byte[]> loaded = new TreeMap<Integer, byte[]>();
            for (int i = 0; i < count; i++) {
                final int id = in.readInt();
                final int length = in.readInt();
                if (length < 0 || length > in.available()) return false;
                final byte[] data = new byte[length];
                in.readFully(data);
                loaded.put(Integer.valueOf(id), data);
            }
            records.clear();
            records.putAll(loaded);
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    private static Cipher cipher(final int mode, final byte[] cipherKey) throws Exception {
        final SecretKeySpec keySpec = new SecretKeySpec(CryptoUtil.fitKeyLength(cipherKey), CryptoUtil.ALGORITHM);
        final Cipher cipher = Cipher.getInstance(CryptoUtil.ALGORITHM);
        cipher.init(mode, keySpec);
        return cipher;
    }
}
