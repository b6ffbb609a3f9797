/*
 * Key listener for the mobile data dialog whose onKey returns false for every key, so no key is
 * consumed and each keeps the dialog's default handling.
 */
package com.obnomex.audio.gui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class MobileDataKeyListener implements DialogInterface.OnKeyListener
{
    final MobileDataDialogFragment owner;

    MobileDataKeyListener(MobileDataDialogFragment pOwner)
    {
        this.owner = pOwner;
    }


    @Override
    public final boolean onKey(DialogInterface pDialog, int pKeyCode, KeyEvent pEvent)
    {
        return false;
    }
}
