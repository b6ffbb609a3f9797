/*
 * Mirrors a source file tree onto a target path as a tree of nodes that the constructor builds
 * eagerly, recursing into every directory and recording each file's length. The finished tree then
 * drives one of three walks: copy, deleting the sources, or revert, which removes the targets.
 * Each walk is depth first and updates counters on the shared FileCopyTask before calling its
 * notifyStateChanged. Every step first checks the task's cancellation flag, so a cancel surfaces
 * as an IOException thrown out of the recursion.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One node per source entry; children is set only for directories, and size is the file length
 * captured at construction, or 4096 for a directory.
 */
final class SyncNode {
    SyncNode[] children;
    final long size;
    final File source, target;
    final SyncNode parent;
    final FileCopyTask tracker;
    final boolean directory;
    /**
     * sourceExists is recorded by delete and targetExists by copy and revert, reflecting the
     * entry's state after that node's last step.
     */
    boolean sourceExists, targetExists ;

    protected SyncNode(final FileCopyTask tracker, SyncNode parent, File source, File target)
            throws IOException {
        this.tracker=tracker;
        // Checked before any file system access, so building a large tree can be aborted early.
        checkCanceled();
        this.parent=parent;
        this.source=source;
        this.target=target;
        if(directory=this.source.isDirectory()) {
            // build the child tree, mapping every source entry to the same name below the target
            File[] srcChildren = this.source.listFiles();
            this.children=new SyncNode[srcChildren.length];
            for(int i=0; i<srcChildren.length; i++) {
                File child = srcChildren[i];
                if(child.isDirectory()) {
                    File newTarget = new File(this.target, child.getName());
                    children[i]=new SyncNode(tracker, this, child, newTarget);
                } else {
                    File newTarget = new File(this.target, child.getName());
                    children[i]=new SyncNode(tracker, this, child, newTarget);
                }
            }
            // A directory is counted only after its whole subtree is built, so the notification
            // already includes the totals of every descendant.
            tracker.filesCopied++;
            tracker.notifyStateChanged(tracker.getFilesDone(), 0,
                    tracker.getCalculatedSize(), 0);
            // This fixed size is never added to bytesCalculated, so byte totals cover files only.
            size=4096;
        } else {
            size=source.length();
            // The totals accumulate during construction, so a complete tree holds the full byte
            // count before copy starts.
            tracker.bytesCalculated+=size;
            tracker.filesDone++;
        }
    }

    // reads until the 64 KiB buffer is full or the stream ends
    private static int readChunk(final InputStream stream, final byte[] buffer) throws IOException {
        int read=stream.read(buffer);
        // At end of stream the -1 passes through unchanged, which ends the caller's loop.
        if(read<=0) return read;
        // The remaining space is hard-coded, so the buffer must hold at least 65536 bytes.
        // Example: reads of 40000 then 25536 bytes leave length at 0 and return 65536; if the
        // stream ends after 40000, the -1 stops the loop and 40000 is returned.
        int length=65536;
        int total=0;
        while(read>0&&length>0) {
            total+=read;
            length-=read;
            read=stream.read(buffer, total, length);
        }
        return total;
    }

    private static boolean deleteFile(File file) {
        // Any error is reported as false, so callers simply skip their success counters.
        try { return file.delete();} catch(Throwable error) { return false; }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private boolean copyFile(File source, File target) {
        FileOutputStream out=null;
        FileInputStream in=null;
        try {
            // FileOutputStream truncates an existing target, so an earlier copy is overwritten.
            if(!target.exists()) target.createNewFile();
            out=new FileOutputStream(target);
            in=new FileInputStream(source);
            byte[] buffer=new byte[65536];
            int read=readChunk(in, buffer);
            while(read>0) {
                out.write(buffer, 0, read);
                read=readChunk(in, buffer);
            }
            try { in.close(); } catch(Throwable ignored) {}
            try { out.flush(); } catch(Throwable ignored) {}
            try { out.close(); } catch(Throwable ignored) {}
            return true;
        } catch(Throwable error) {
            // in or out may still be null here; the NullPointerException this raises is absorbed
            // by each guard.
            try { in.close(); } catch(Throwable ignored) {}
            try { out.flush(); } catch(Throwable ignored) {}
            try { out.close(); } catch(Throwable ignored) {}
            return false;    
        }
    }

    // aborts the current operation once the task has been canceled
    private void checkCanceled()
            throws IOException {
        if(tracker.cancelled.get()) {
            // Throws when updates are not paused, or when the parent is tracker.worker; in any
            // other case a canceled task keeps processing this node.
            if(!tracker.updatesPaused||parent==tracker.worker) {
                throw new IOException("Canceled");
            }
        }
    }

    public final void copy()
            throws IOException {
        checkCanceled();
        if(directory) {
            targetExists = target.exists();
            if (!targetExists) {
                // mkdir creates a single level, which works because the parent node created its
                // own directory before recursing.
                targetExists = target.mkdir();
            }
            if (!targetExists) {
                throw new IOException("Unable to create: " + target.getAbsolutePath());
            }
            // Children are copied only after the directory exists, so every child target has a
            // parent.
            for (int i = 0; i < children.length; i++) {
                children[i].copy();
            }
            tracker.filesCopyDone++;
        } else {
            targetExists=copyFile(source, target);
            if(!targetExists) {
                throw new IOException("Unable to copy: "+source.getAbsolutePath()+" to "+target.getAbsolutePath());
            }
            // Adds the length captured at construction, not the number of bytes actually written.
            tracker.bytesCopied+=size;
            tracker.filesCalculated++;
        }
        tracker.notifyStateChanged(tracker.getFilesDone(), tracker.getFilesCalculated(),
                tracker.getCalculatedSize(), tracker.getCopiedSize());
    }

    public final void delete()
            throws IOException {
        checkCanceled();
        if(directory) {
            sourceExists = source.exists();
            // A missing source directory is skipped without visiting its children or sending a
            // notification.
            if(!sourceExists) return;
            // Children go first because File.delete removes only empty directories; if a child
            // remains, the directory delete returns false and no counter changes.
            for (int i = 0; i < children.length; i++) {
                children[i].delete();
            }
            if(deleteFile(source)) {
                sourceExists=false;
                tracker.filesCopyDone++;
            }
            tracker.notifyStateChanged(tracker.getFilesDone(), tracker.getFilesCalculated(),
                    tracker.getCalculatedSize(), tracker.getCopiedSize());
        } else {
            sourceExists=source.exists();
            if(!sourceExists) return;
            // The length is read before deletion because it is unavailable afterwards.
            long size=source.length();
            if(deleteFile(source)) {
                sourceExists=false;
                tracker.filesCalculated++;
                tracker.bytesCopied+=size;
            }
            tracker.notifyStateChanged(tracker.getFilesDone(), tracker.getFilesCalculated(),
                    tracker.getCalculatedSize(), tracker.getCopiedSize());
        }
    }

    /**
     * Removes what copy created under target, bottom up like delete; missing targets still count
     * as done, so the counters reach their totals.
     */
    public final void revert()
            throws IOException {
        checkCanceled();
        if(directory) {
            targetExists = target.exists();
            if(!targetExists) { // target directory does not exist, nothing to revert
                tracker.filesCopyDone++;
                return;
            }
            for (int i = 0; i < children.length; i++) {
                children[i].revert();
            }
            if(deleteFile(target)) {
                targetExists=false;
                tracker.filesCopyDone++;
            }
            tracker.notifyStateChanged(tracker.getFilesDone(), tracker.getFilesCalculated(),
                    tracker.getCalculatedSize(), tracker.getCopiedSize());
        } else {
            targetExists=target.exists();
            if(!targetExists) { // target file does not exist, nothing to revert
                tracker.filesCalculated++;
                return;
            }
            // Captured before deletion so the freed bytes can be added to bytesCopied.
            long size=target.length();
            if(deleteFile(target)) {
                targetExists=false;
                tracker.filesCalculated++;
                tracker.bytesCopied+=size;
            }
            tracker.notifyStateChanged(tracker.getFilesDone(), tracker.getFilesCalculated(),
                    tracker.getCalculatedSize(), tracker.getCopiedSize());
        }
    }
}
