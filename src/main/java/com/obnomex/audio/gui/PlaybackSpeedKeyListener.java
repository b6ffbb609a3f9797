/*
 * Key listener for the playback speed dialog whose onKey returns false for every key, leaving each
 * key to the dialog's default handling.
 */
package com.obnomex.audio.gui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class PlaybackSpeedKeyListener implements DialogInterface.OnKeyListener
{
    final PlaybackSpeedDialogFragment owner;

    PlaybackSpeedKeyListener(PlaybackSpeedDialogFragment pOwner)
    {
        this.owner = pOwner;
    }

    @Override
    public final boolean onKey(DialogInterface pDialog, int pKeyCode, KeyEvent pEvent)
    {
        return false;
    }
}
