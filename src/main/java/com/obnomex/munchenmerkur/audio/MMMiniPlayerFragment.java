/*
 * Opens MMFullPlayerActivity when the player controls' extra action fires, starting it from the
 * hosting activity.
 */
package com.obnomex.munchenmerkur.audio;

import android.content.Intent;

import com.obnomex.audio.gui.PlayerControlsFragment;

public class MMMiniPlayerFragment extends PlayerControlsFragment {
    @Override
    public void onExtraAction() {
        Intent fullPlayerIntent = new Intent(getContext(), MMFullPlayerActivity.class);
        getActivity().startActivity(fullPlayerIntent);
    }
}
