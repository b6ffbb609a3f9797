/*
 * Starts the store restore from a background thread with itself as listener, then blocks on a
 * one-shot latch for at most 60 seconds. onRestoreResult stores the store's verdict and releases
 * the latch. Each purchase or subscription callback looks up its record and hands unconsumed ones
 * to processDownloadItem, saving on success and clearing allConfirmed on failure. The progress
 * view is set up before the work and reset after it.
 */
package com.obnomex.base;

import com.obnomex.p4p.account.ScheduleCache;
import com.obnomex.p4p.account.Transaction;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.PurchaseResultListener;
import com.obnomex.util.gui.PictureCallbacks;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks the store for the purchases it knows and lets the server confirm those the records hold.
 * The listener hears whether the store answered and every confirmation succeeded.
 */
public final class RestorePurchasesTask extends CompatAsyncTask implements PurchaseResultListener {

    private static final long STORE_TIMEOUT_SECONDS = 60;

    private final TaskListener2 listener;
    private final PictureCallbacks progress;

    private final CountDownLatch storeDone = new CountDownLatch(1);
    /**
     * volatile because the callbacks may write these flags on a thread other than the one that
     * reads them after the latch.
     */
    private volatile boolean storeAnswered = false;
    /**
     * Starts true, so a restore that brings no purchases still succeeds; a single failed
     * confirmation clears it for the rest of the task.
     */
    private volatile boolean allConfirmed = true;

    public RestorePurchasesTask(TaskListener2 listener, PictureCallbacks progress) {
        super();
        this.listener = listener;
        this.progress = progress;
    }

    @Override
    protected final void onPreExecute() {
        if (progress != null) {
            progress.onRecycle();
        }
    }

    @Override
    protected final Object doInBackground(Object... params) {
        // confirm() depends on the records being present, so without them, or without an active
        // paylib, the task fails at once.
        if (!AppConfig.isPaylibActive() || App.getInstance().getIssueManager() == null) {
            return Boolean.FALSE;
        }
        if (!PayLib.getInstance().startRestore(this, null)) {
            return Boolean.FALSE;
        }
        try {
            // A timeout or an interrupt counts as failure; purchase callbacks that arrive later
            // can still save records but no longer change the result.
            if (!storeDone.await(STORE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return Boolean.FALSE;
            }
        } catch (InterruptedException e) {
            return Boolean.FALSE;
        }
        // Both must hold: if the store answered true but one of three confirmations failed, the
        // result is false.
        return Boolean.valueOf(storeAnswered && allConfirmed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (progress != null) {
            progress.onReset();
        }
        if (listener != null) {
            listener.onTaskComplete(Boolean.TRUE.equals(result));
        }
    }

    @Override
    public final void onRestoreResult(boolean success) {
        // only the first answer counts
        if (storeDone.getCount() > 0) {
            storeAnswered = success;
            storeDone.countDown();
        }
    }

    @Override
    public final void onPurchaseSucceeded(String sku, String payload, String orderId, String token, String storeSku) {
        // Purchases carry no date, so they can only be matched by order id.
        confirm(orderId, sku, null);
    }

    @Override
    public final void onSubscriptionSucceeded(String sku, String orderId, Date purchaseDate, Date expiryDate, String token, String storeSku) {
        confirm(orderId, sku, purchaseDate);
    }

    private void confirm(String orderId, String sku, Date purchaseDate) {
        final ScheduleCache records = App.getInstance().getIssueManager();
        // Lookup by order id comes first; sku plus purchase date is the fallback, and only
        // subscriptions supply a date.
        Transaction transaction = orderId != null ? records.findByDescription(orderId) : null;
        if (transaction == null && purchaseDate != null) {
            transaction = records.findItem(sku, purchaseDate);
        }
        // a purchase the records do not know carries no issue to grant
        if (transaction == null || transaction.isConsumed()) {
            return;
        }
        // Records are saved only when processing succeeds; a failure leaves them unsaved and makes
        // the whole task report false.
        if (App.getInstance().processDownloadItem(transaction)) {
            records.save();
        } else {
            allConfirmed = false;
        }
    }
}
