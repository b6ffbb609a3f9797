package com.obnomex.util;

import com.obnomex.events.EventBus;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FileCopyTask
{
    // Current working node.
    protected SyncNode	worker;

    // Current state.
    protected SyncPhase			state;

    // Progress values
    protected int	filesDone			= 0;
    protected int	filesCopied			= 0;
    protected int	filesCalculated		= 0;
    protected int	filesCopyDone		= 0;
    protected long	bytesCalculated		= 0;
    protected long	bytesCopied			= 0;

    // Cancel evaluation
    protected AtomicBoolean cancelled	= new AtomicBoolean(false);

    protected boolean updatesPaused		= false;

    protected File	sourceFile;
    protected File	targetFile;

    protected int	fileOp;

    /**
     * Creates a file sync task for deletion.
     * @param target	root folder to delete
     * @return			evaluated task
     */
    public static FileCopyTask forDelete(File target)
    {
        if(!target.exists())
            return null;

        return new FileCopyTask(target, null, FileOp.DELETE);
    }

    /**
     * Creates a file sync task for a move: the files are copied, then removed at the source.
     * @param src		file or root folder to move
     * @param dst		file or root folder to move to including existing folder structure
     * @return			evaluated task
     */
    public static FileCopyTask forMove(File src, File dst)
    {
        if(!src.exists())
            return null;

        return new FileCopyTask(src, dst, FileOp.MOVE);
    }

    private FileCopyTask(File src, File  dst, int fop)
    {
        sourceFile	= src;
        targetFile	= dst;
        fileOp		= fop;
    }

    // Locked access to internal state.
    private synchronized void setState(SyncPhase npassId)
    {
        state = npassId;
    }

    long lastUpdateTime = 0L;
    SyncPhase lastReportedState = null;

    protected final void notifyStateChanged(int fileCount, int fileDone, long totalSize, long bytesProcessed)
    {
        final long currentTimeMillis = System.currentTimeMillis();
        // Events are limited to one per 100 ms unless the phase has changed.
        final boolean timeOut = (currentTimeMillis - lastUpdateTime) > 100;
        final boolean stateChanged = (lastReportedState != state);

        // Don't fire the event if the state hasn't changed nor timeout has happened.
        // We do it to avoid flooding of the event queue.
        if(!timeOut && !stateChanged)
            return;

        lastUpdateTime = currentTimeMillis;

        // The event data order must match the index order in FileCopyEventData.parse.
        EventBus.post("eventFileCopyStatuUpdate", this, lastReportedState = state, fileCount, fileDone, totalSize, bytesProcessed);
    }

    private void resetCounters()
    {
        filesCalculated	= 0;
        filesCopyDone 	= 0;
        bytesCopied 	= 0;
    }

    /**
     * Return accumulated file size of all files. This includes a block
     * size for each file found.
     *
     * @return Directory size + files * 4096
     */
    public final long getCalculatedSize()
    {
        // Every file counts as an extra 4096 bytes; e.g. 3 files totalling 1000 bytes report
        // 13288.
        return bytesCalculated + filesCopied * 4096;
    }

    /**
     * Returns accumulated size of already copied files.
     *
     * @return Directory size + files * 4096
     */
    public final long getCopiedSize()
    {
        return bytesCopied + filesCopyDone * 4096;
    }

    public final int getFilesDone()
    {
        return filesDone + filesCopied;
    }

    public final synchronized boolean isCancelled()
    {
        return cancelled.get();
    }

    /**
     * Not all phases are handled; in any other phase state stays as it was and false is returned.
     * A null state throws NullPointerException in the switch.
     */
    public final synchronized boolean cancel(boolean forceReset)
    {
        cancelled.set(true);
        resetCounters();

        switch(state)
        {
            case CALCULATING:
                state = SyncPhase.CANCELED;
                return true;
            case COPY:
                // COPY becomes REVERT so that execute undoes the partial copy afterward.
                state = SyncPhase.REVERT;
                return true;
            case DELETE:
                state = SyncPhase.CANCELED_DIRTY;
                return true;
        }

        return false;
    }

    /**
     * Evaluate counter values.
     *
     * @return	success code
     */
    public final boolean calculate()
    {
        try
        {
            setState(SyncPhase.CALCULATING);
            notifyStateChanged(0, 0, 0, 0);

            worker = new SyncNode(this, null, sourceFile, targetFile);

            return true;
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Execute operations defined by file operation.
     *
     * 1) perform copy
     * 2) perform delete
     * 3) if cancelled during copy exec reverse operation to get to original state
     *
     * @return	success code
     */
    public final boolean execute()
    {
        boolean bResult;

        if(fileOp == FileOp.NONE)
            return false;

        if(worker == null)
            return false;

        try
        {
            if(fileOp == FileOp.COPY || fileOp == FileOp.MOVE)
            {
                setState(SyncPhase.COPY);
                // Reports the totals from calculate before resetCounters clears the progress
                // counters.
                notifyStateChanged(getFilesDone(), 0, getCalculatedSize(), 0);
                resetCounters();
                worker.copy();
            }

            if(fileOp == FileOp.MOVE || fileOp == FileOp.DELETE)
            {
                setState(SyncPhase.DELETE);
                resetCounters();
                notifyStateChanged(getFilesDone(), 0, getCalculatedSize(), 0);
                worker.delete();
            }
            bResult = true;
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            bResult = false;
        }

        // cancel can change state on another thread during copy; it is checked only after both
        // steps have run.
        if(state == SyncPhase.REVERT)
        {
            // A reverted task never reports success
            bResult = false;

            try
            {
                resetCounters();
                // The cancel flag is cleared so revert is not stopped by the cancellation that
                // caused it.
                cancelled.set(false);
                worker.revert();
                setState(SyncPhase.CANCELED);
            }
            catch(Throwable t)
            {
                // Revert failed, so the files are left partly changed.
                setState(SyncPhase.CANCELED_DIRTY);
            }
        }

        return bResult;
    }

    public final int getFilesCalculated()
    {
        return filesCalculated + filesCopyDone;
    }

    public final int getFileOp()
    {
        return fileOp;
    }

    public final synchronized SyncPhase getState()
    {
        return state;
    }

    public final void setUpdatesPaused(boolean updatesPaused)
    {
        this.updatesPaused = updatesPaused;
    }
}
