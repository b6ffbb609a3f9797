package com.obnomex.util;

/**
 * What a FileCopyTask does with its files.
 */
public final class FileOp {
    public static final int NONE = 0;
    public static final int COPY = 1;
    public static final int MOVE = 2;
    public static final int DELETE = 3;

    private FileOp() {
    }
}
