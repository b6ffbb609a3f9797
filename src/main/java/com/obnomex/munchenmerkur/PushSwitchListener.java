/*
 * Reacts to the news switch once the fragment holds a channel result: it writes the toggle into
 * that result with setInApp, submits the request with the fragment as callback, and saves the
 * choice to preferences.
 */
package com.obnomex.munchenmerkur;

import android.widget.CompoundButton;

import com.obnomex.p4p.c.ChannelRequest;

final class PushSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final PushSettingsFragment fragment;

    PushSwitchListener(PushSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView,
                                       boolean isChecked) {
        if (this.fragment.pushSetting != null) {
            ChannelRequest request = this.fragment.pushSetting.setInApp(isChecked);
            request.submitChannels(this.fragment, this.fragment);
            MMApp.getAppPreferencesEditor().putBoolean("prefNewstickerPushEnabled", isChecked).commit();
        }
    }

}
