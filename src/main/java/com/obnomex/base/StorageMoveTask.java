/*
 * Switches the app's primary storage volume in the background and can move or delete the .zips
 * folder on the old volume. start records both volumes, then either asks the user through
 * ConfirmMoveRunnable or goes straight to runAction. runAction stops downloads and PDF work,
 * announces the change and executes the task. doInBackground selects the new volume, runs a
 * FileCopyTask, maps its outcome to a MoveResult and restores the old volume on failure. Copy
 * progress arrives through EventBus in onEvent and drives a CopyProgressDialog, while the
 * lifecycle callbacks track the current activity.
 */
package com.obnomex.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.resource.Strings;
import com.obnomex.util.FileCopyEventData;
import com.obnomex.util.FileCopyTask;
import com.obnomex.util.FileOp;
import com.obnomex.util.FileUtil;
import com.obnomex.util.SyncPhase;
import com.obnomex.util.download.DownloadManager;

import java.io.File;
import java.lang.ref.WeakReference;

public final class StorageMoveTask extends CompatAsyncTask implements
        Application.ActivityLifecycleCallbacks, EventListener {

    /**
     * Replaced on each resume and cleared when that activity stops. getActivity then returns null
     * and UI updates are skipped.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Created on the UI thread by ShowProgressRunnable, so it stays null until that runnable has
     * run, and always for LEAVE_OLD_UNTOUCHED.
     */
    protected CopyProgressDialog progressDialog;
    protected StorageVolume oldStorage, newStorage;
    protected FileCopyTask copyJob;
    /**
     * The size and file count from calculation, used only as arguments for the formatted messages.
     */
    protected long totalBytes = 0;
    protected int totalFiles = 0;
    /**
     * Set in onPostExecute; once it is non-null, onEvent ignores further copy updates. It is
     * volatile so the write is visible to the threads that deliver events.
     */
    protected volatile MoveResult result = null;
    /**
     * The last parsed copy update, kept so onActivityResumed can replay it to a newly resumed
     * activity.
     */
    protected FileCopyEventData pendingUpdate;
    private long lastUpdate = 0;

    @Override
    public final void onActivityCreated(final Activity activity, final Bundle bundle) {}

    @Override
    public final void onActivityDestroyed(final Activity activity) {}

    @Override
    public final void onActivityPaused(final Activity activity) {}

    @Override
    public final void onActivityResumed(final Activity activity) {
        this.activityRef = new WeakReference<Activity>(activity);
        if (this.pendingUpdate != null) {
            // Replay the last copy update for the new activity
            final Object[] eventData = this.pendingUpdate.eventData;
            // Cleared first so that onEvent builds a fresh FileCopyEventData from the replayed
            // array instead of parsing it into the old one.
            this.pendingUpdate = null;
            this.onEvent("eventFileCopyStatuUpdate", eventData);
        }
    }

    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle bundle) {}

    @Override
    public final void onActivityStarted(final Activity activity) {}

    @Override
    public final void onActivityStopped(final Activity activity) {
        // Only the tracked activity matters here. The dialog is dismissed because its window
        // belongs to that activity, and clearing the reference makes onEvent skip UI work until
        // the next resume.
        if (activity == this.activityRef.get()) {
            if (this.progressDialog != null)
                this.progressDialog.dismissDialog();
            this.activityRef.clear();
        }
    }

    /**
     * Both of these helpers post to the tracked activity's UI thread and do nothing when no
     * activity is tracked, so title changes and new dialogs are lost while none is tracked.
     */
    private void setDialogTitleOnUi(final String title) {
        final Activity activity = this.getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new SetDialogTitleRunnable(
                this, title));
    }

    private void showDialogOnUi(final String title, final boolean cancelable) {
        final Activity activity = this.getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new ShowProgressRunnable(this,
                title, cancelable));
    }

    protected final String getFormattedString(final int res) {
        final String template = App.getInstance().getString(res);
        return this.formatWithStats(template);
    }

    /**
     * Needs both volumes set, so it works only after start. Templates receive the old label, the
     * new label, the formatted totalBytes and totalFiles, in that order.
     */
    private String formatWithStats(final String template) {
        return String.format(template, this.oldStorage.label,
                this.newStorage.label, FileUtil.formatSize(this.totalBytes),
                Integer.valueOf(this.totalFiles));
    }

    protected final void start(final Activity activity,
            final StorageVolume oldStorage, final StorageVolume newStorage) {
        this.oldStorage = oldStorage;
        this.newStorage = newStorage;
        this.activityRef = new WeakReference<Activity>(activity);
        // Registered here and unregistered in onPostExecute, so the task follows activity changes
        // for the whole move.
        App.getInstance().registerActivityLifecycleCallbacks(this);
        // A null or unmounted old volume has nothing to move, so the dialog is skipped and storage
        // is switched with old data left alone.
        if (oldStorage != null && oldStorage.isMounted()) {
            // Dialog to ask user for action
            App.getInstance().runOnMainThread(new ConfirmMoveRunnable(this,
                    oldStorage, newStorage));
        } else { // No movable old data
            this.runAction(OldDataAction.LEAVE_OLD_UNTOUCHED);
        }
    }

    protected final void runAction(final OldDataAction action) {
        // Only the actions that touch old data get a cancelable progress dialog;
        // LEAVE_OLD_UNTOUCHED runs without one.
        switch (action) {
        case DELETE_OLD:
        case MOVE_OLD_TO_NEW:
            this.showDialogOnUi(this.getFormattedString(Strings.storage_move_preparing),
                    true);
            break;
        }
        final App app = App.getInstance();
        // Stop downloads and pdf ppd tasks
        PdfPPDService.cancelAll(app);
        DownloadManager.getInstance().stopAll();
        EventBus.post("evP4PStoragePrimaryStorageWillChange", this);
        // The action travels as a one-element array, which doInBackground reads at index 0.
        this.execute(new OldDataAction[] { action });
    }

    @Override
    public final boolean onEvent(final String event, final Object param) {
        if (event.equals("eventFileCopyStatuUpdate")) {
            // Updates that arrive after onPostExecute has set the result are refused.
            if (this.result != null)
                return false;
            final Activity activity = this.activityRef.get();
            // With no activity, the update is accepted but not shown. pendingUpdate keeps the last
            // update parsed before the activity stopped.
            if (activity == null)
                return true;
            if (this.pendingUpdate == null)
                this.pendingUpdate = new FileCopyEventData(
                        (Object[]) param);
            if (!this.pendingUpdate.parse((Object[]) param))
                return false;
            switch (this.pendingUpdate.state) {
            case CALCULATING: {
                this.progressDialog.showDialog();
                if (this.pendingUpdate.stateChanged)
                    this.progressDialog.showIndeterminate();
                this.progressDialog.setCountText(
                        (int) this.pendingUpdate.totalSize,
                        this.pendingUpdate.totalFiles);
                break;
            }
            case COPY:
                this.progressDialog.showDialog();
                if (this.pendingUpdate.stateChanged)
                    this.setDialogTitleOnUi(this
                            .getFormattedString(Strings.storage_move_copying));
                this.progressDialog.setCountText(
                        this.pendingUpdate.filesCopied,
                        this.pendingUpdate.totalFiles);
                // Byte counts are shifted right by 10, giving KiB, so they fit the int progress
                // range. For example, 3 GiB is 3,221,225,472 bytes, which exceeds
                // Integer.MAX_VALUE, but it becomes 3,145,728.
                this.progressDialog.setProgress(
                        (int) (this.pendingUpdate.sizeProcessed >> 10),
                        (int) (this.pendingUpdate.totalSize >> 10));
                break;
            case DELETE:
                this.progressDialog.showDialog();
                if (this.pendingUpdate.stateChanged) {
                    this.setDialogTitleOnUi(this
                            .getFormattedString(Strings.storage_move_deleting));
                    // The cancel button is enabled only when the task's FileOp is DELETE. During
                    // the delete phase of any other operation it is disabled.
                    this.progressDialog
                            .setPositiveEnabled(this.pendingUpdate.task
                                    .getFileOp() == FileOp.DELETE);
                }
                this.progressDialog.setCountText(
                        this.pendingUpdate.filesCopied,
                        this.pendingUpdate.totalFiles);
                this.progressDialog.setProgress(
                        (int) (this.pendingUpdate.sizeProcessed >> 10),
                        (int) (this.pendingUpdate.totalSize >> 10));
                break;
            case REVERT:
                // On entering REVERT, showDialogOnUi builds a new dialog without a cancel button.
                if (this.pendingUpdate.stateChanged)
                    this.showDialogOnUi(this.getFormattedString(Strings.storage_move_copying),
                            false);
                // The count and the bar run backwards in files, not bytes. With 100 files of which
                // 30 were copied, both show 70 of 100.
                this.progressDialog
                        .setCountText(
                                this.pendingUpdate.totalFiles
                                        - this.pendingUpdate.filesCopied,
                                this.pendingUpdate.totalFiles);
                this.progressDialog.setProgress(this.pendingUpdate.totalFiles
                        - this.pendingUpdate.filesCopied,
                        this.pendingUpdate.totalFiles);
                break;
            default:
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Cancels the running copy job; the progress dialog's cancel button calls this. If no job
     * exists yet, the resulting exception is swallowed, so an early cancel does nothing.
     */
    public synchronized void cancel() {
        try {
            this.copyJob.cancel(true);
        } catch (final Throwable ignored) {}
    }

    @Override
    protected final void onPreExecute() {
    }

    @Override
    protected final Object doInBackground(
            Object[] params) {
        final OldDataAction action = ((OldDataAction[]) params)[0];
        final MoveResult result;
        final StorageVolume oldVolume = this.oldStorage;
        final StorageVolume newVolume = this.newStorage;
        // The primary volume is switched before any file work. If the switch fails, nothing has
        // changed, so the result switch at the end does no revert.
        if (Storage.getInstance().setPrimaryStorage(this.newStorage)) {
            if (action != OldDataAction.LEAVE_OLD_UNTOUCHED) {
                // Progress value 0 makes onProgressUpdate show an indeterminate bar.
                this.publishProgress(new Integer[] { 0 });
                // Update state
                this.setDialogTitleOnUi(this
                        .getFormattedString(Strings.storage_move_preparing));
                switch (action) {
                case DELETE_OLD: {
                    // Only the .zips folder of the old volume is deleted.
                    final File path = new File(oldVolume.path, ".zips");
                    this.copyJob = FileCopyTask.forDelete(path);
                    // Subscribing before calculate lets onEvent receive progress from the
                    // calculation phase too.
                    EventBus.register("eventFileCopyStatuUpdate", this);
                    MoveResult canceled = null;
                    // Only a calculation that failed through cancellation ends here. A failed but
                    // uncancelled calculation still goes on to execute.
                    if (!this.copyJob.calculate() && this.copyJob.isCancelled()) {
                        if (this.copyJob.getState() == SyncPhase.CANCELED)
                            canceled = MoveResult.CANCELED_CLEAN;
                        else if (this.copyJob.getState() == SyncPhase.CANCELED_DIRTY)
                            canceled = MoveResult.CANCELED_DIRTY;
                    }
                    if (canceled != null) {
                        result = canceled;
                    } else {
                        this.totalBytes = this.copyJob.getCalculatedSize();
                        this.totalFiles = this.copyJob.getFilesDone();
                        this.copyJob.setUpdatesPaused(true);
                        // A delete that returns false without reaching a cancel state is reported
                        // as LEAVE_OK, which still keeps the new storage.
                        result = this.copyJob.execute() ? MoveResult.DELETE_OK
                                : this.copyJob.getState() == SyncPhase.CANCELED ? MoveResult.CANCELED_CLEAN
                                        : this.copyJob.getState() == SyncPhase.CANCELED_DIRTY ? MoveResult.CANCELED_DIRTY
                                                : MoveResult.LEAVE_OK;
                    }
                    break;
                }
                case MOVE_OLD_TO_NEW: {
                    final File oldPath = new File(oldVolume.path, ".zips");
                    final File newPath = new File(newVolume.path, ".zips");
                    // The target folder is created first; mkdirs returns false when it already
                    // exists.
                    newPath.mkdirs();
                    this.copyJob = FileCopyTask.forMove(oldPath, newPath);
                    EventBus.register("eventFileCopyStatuUpdate", this);
                    // Keep 10 MB free on the target
                    long freeSpace = Storage.getAvailableBytes(this.newStorage.path) - 10 * 1048576l;
                    boolean calculated = this.copyJob.calculate();
                    this.totalBytes = this.copyJob.getCalculatedSize();
                    totalFiles = copyJob.getFilesDone();
                    MoveResult canceled = null;
                    if (!calculated && this.copyJob.isCancelled()) {
                        if (this.copyJob.getState() == SyncPhase.CANCELED)
                            canceled = MoveResult.CANCELED_CLEAN;
                        else if (this.copyJob.getState() == SyncPhase.CANCELED_DIRTY)
                            canceled = MoveResult.CANCELED_DIRTY;
                    }
                    if (canceled != null) {
                        result = canceled;
                    } else if (calculated && freeSpace >= this.copyJob.getCalculatedSize()) {
                        // This branch runs only after a successful calculation with enough room
                        // after the 10,485,760-byte reserve. With 500 MiB available the budget is
                        // 490 MiB, so 495 MiB of data is refused without copying.
                        this.copyJob.setUpdatesPaused(false);
                        // A copy that fails without reaching a cancel state is reported as low
                        // space.
                        result = this.copyJob.execute() ? MoveResult.MOVE_OK
                                : this.copyJob.getState() == SyncPhase.CANCELED ? MoveResult.CANCELED_CLEAN
                                        : this.copyJob.getState() == SyncPhase.CANCELED_DIRTY ? MoveResult.CANCELED_DIRTY
                                                : MoveResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                    } else {
                        // Also reached when calculate failed without being cancelled, since
                        // calculated is then false.
                        result = MoveResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                    }
                    break;
                }
                default:
                    result = MoveResult.LEAVE_OK;
                    break;
                }
            } else
                result = MoveResult.LEAVE_OK;
        } else {
            result = MoveResult.NEW_STORAGE_COULD_NOT_BE_SELECTED;
        }
        // Revert storage if unsuccessful
        switch (result) {
        // Every success, including LEAVE_OK, initializes the DownloadManager on the new path and
        // announces the new volume.
        case MOVE_OK:
        case DELETE_OK:
        case LEAVE_OK:
            // Initialize remaining storage used stuff
            DownloadManager.init2(App.getInstance().getApplicationContext(),
                    this.newStorage.path);
            EventBus.post("evP4PStoragePrimaryStorageChanged",
                    this.newStorage);
            break;
        case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
        case CANCELED_CLEAN:
        case CANCELED_DIRTY:
            // Low space and both cancel outcomes switch the primary back to the old volume.
            Storage.getInstance().setPrimaryStorage(this.oldStorage);
            break;
        // The switch never happened, so there is nothing to restore.
        case NEW_STORAGE_COULD_NOT_BE_SELECTED:
            break;
        }
        return result;
    }

    @Override
    protected final void onProgressUpdate(final Object[] values) {
        // -1 hides the bar and 0 shows it as indeterminate. Any other value is the progress, with
        // the maximum in the second element.
        final int progress = ((Integer[]) values)[0];
        // Any Throwable, such as from a progressDialog not yet created, is ignored and the update
        // is dropped.
        try {
            if (progress == -1)
                this.progressDialog.hideProgress();
            else if (progress == 0)
                this.progressDialog.showIndeterminate();
            else {
                final int max = ((Integer[]) values)[1];
                this.progressDialog.setProgress(progress, max);
            }
        } catch (final Throwable ignored) {
        }
    }

    @Override
    protected final void onPostExecute(final Object result1) {
        final MoveResult result2 = (MoveResult) result1;
        // Lifecycle tracking ends here. Setting result next stops onEvent from handling late copy
        // updates.
        App.getInstance().unregisterActivityLifecycleCallbacks(this);
        this.result = result2;
        final Activity activity = this.getActivity();
        // Without an activity no result dialog is shown; evAppInitDone is posted either way.
        if (activity != null) {
            activity.runOnUiThread(new ResultDialogRunnable(
                    this, result2));
        }
        EventBus.post("evAppInitDone", App.getInstance().getAppState());
    }

    protected final Activity getActivity() {
        // Null after the tracked activity has stopped or been garbage collected.
        return this.activityRef.get();
    }
}
