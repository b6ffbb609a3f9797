/*
 * One push channel. Its subscription flag is kept in shared preferences under
 * "prefChannelSubscribed-" plus the id, not in the object. initPref writes the default only when
 * no value is stored yet, so a user's earlier choice survives when channels are parsed again.
 */
package com.obnomex.pushlib;

public final class PushChannel {
    final PushChannelManager manager;
    protected String id;
    protected String prefKey; // "prefChannelSubscribed-" + id
    protected String name;
    protected boolean isDefault;
    protected boolean defaultSubscribed;

    /**
     * Used by findChannel for ids that are not in the list. It starts as subscribed by default.
     */
    public PushChannel(PushChannelManager manager, String id) {
        this.manager = manager;
        isDefault = false;
        this.id = id;
        this.prefKey = "prefChannelSubscribed-" + id;
        this.name = null;
        isDefault = true;
        defaultSubscribed = true;
        initPref();
    }

    public PushChannel(PushChannelManager manager, String id, String name, boolean subscribed) {
        this.manager = manager;
        isDefault = false;
        this.id = id;
        prefKey = "prefChannelSubscribed-" + id;
        this.name = name;
        defaultSubscribed = subscribed;
        initPref();
    }

    public final String getId() {
        return id;
    }

    public final void setSubscribed(boolean subscribed) {
        // Written straight to preferences with commit, so every PushChannel with the same id sees
        // the change.
        PushChannelManager.getPrefsEditor().putBoolean(prefKey, subscribed).commit();
    }

    public final synchronized boolean isSubscribed() {
        // Reads the stored flag on each call, and returns false if nothing was ever written.
        return PushChannelManager.getPrefs().getBoolean(prefKey, false);
    }

    public final void initPref() {
        if (!PushChannelManager.getPrefs().contains(prefKey)) {
            PushChannelManager.getPrefsEditor().putBoolean(prefKey, defaultSubscribed).commit();
        }
    }
}
