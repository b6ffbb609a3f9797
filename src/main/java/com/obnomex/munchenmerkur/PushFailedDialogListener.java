/*
 * Handles the button of the alert shown when a push settings request fails. It disables the news
 * switch when the failed request's in-app value is -1, and enables the switch for any other value.
 */
package com.obnomex.munchenmerkur;

import android.content.DialogInterface;

import com.obnomex.p4p.c.ChannelRequest;

final class PushFailedDialogListener implements DialogInterface.OnClickListener {
    final PushSettingsFragment fragment;
    final ChannelRequest pushSetting;

    PushFailedDialogListener(PushSettingsFragment fragment, ChannelRequest pushSetting) {
        this.fragment = fragment;
        this.pushSetting = pushSetting;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.pushSetting.getInApp() == -1) {
            this.fragment.newsSwitch.setEnabled(false);
        } else {
            this.fragment.newsSwitch.setEnabled(true);
        }
    }
}
