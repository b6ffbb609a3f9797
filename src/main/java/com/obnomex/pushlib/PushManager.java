/*
 * Singleton that keeps the push token and the registration flag in encrypted settings and starts
 * background threads for token registration and state checks. start2 must run first, because
 * getCurrent returns null until then. save writes the token under key 2 and registered under key
 * 1. load reads them back, and falls back to the app's push cache when its own storage fails to
 * load.
 */
package com.obnomex.pushlib;

import com.obnomex.base.AppContext;
import com.obnomex.util.EncryptedSettings;

public final class PushManager extends EncryptedSettings {
    /**
     * Written by worker threads and read from others, hence volatile.
     */
    volatile boolean registered;
    private static PushManager current = null;
    String token;

    private PushManager(String C2DM_SENDER_EMAIL, byte[] sharedSecret) {
        super(C2DM_SENDER_EMAIL, sharedSecret);
    }

    public static boolean start2(String C2DM_SENDER_EMAIL, byte[] sharedSecretBytes) {
        current = new PushManager(C2DM_SENDER_EMAIL, sharedSecretBytes);
        // Returns whether the stored settings could be loaded.
        return current.load();
    }

    public static PushManager getCurrent() {
        return current;
    }

    public final void registerToken(String token) {
        new Thread(new RegisterTokenTask(this, token)).start();
    }

    public final void refreshState(boolean checkRemote, PushStateCallback callback) {
        // checkRemote and callback are passed on to the task.
        new Thread(new PushStateTask(this, checkRemote, callback)).start();
    }

    @Override
    public final synchronized boolean save() {
        try {
            // A null token is stored as an empty string, which load turns back into null.
            super.putString(2, token == null ? "" : token);
            super.putBoolean(1, registered);
            return super.save();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public final synchronized boolean load() {
        boolean success = super.load();
        if (!success) {
            success = super.loadFrom(AppContext.getInstance().loadPushCache());
        }
        if (success) {
            token = super.getString(2, null);
            if (token != null && token.length() == 0) {
                token = null;
            }
            // A missing key counts as registered.
            registered = super.getBoolean(1, true);
            return true;
        }
        return false;
    }

    private boolean fetchPushStateInternal(PushStateCallback callback) {
        new Thread(new FetchPushStateTask(this, null)).start();
        // Returns the value known before the remote check. The thread updates the flag later.
        return registered;
    }

    public final boolean fetchPushState() {
        return fetchPushStateInternal(null);
    }

    public final boolean isRegistered() {
        return registered;
    }
}
