/*
 * Dialog that warns about mobile data use, offers a learn-more link and a checkbox to stop the
 * hint. Each resume records that the hint was shown, and each pause stores the checkbox state, so
 * the choice is saved however the dialog closes. A boolean resource decides between a bottom sheet
 * and a plain dialog; in the bottom sheet case MobileDataShowListener expands the sheet and stores
 * its behavior here. Both buttons end by dismissing; learn-more first asks the activity's media
 * controller to play a help item named in the arguments.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.ColorIds;
import com.obnomex.audio.LayoutIds;
import com.obnomex.audio.NotificationIds;
import com.obnomex.audio.content.storage.MobileDataHint;

public final class MobileDataDialogFragment extends BaseDialogFragment implements View.OnClickListener
{
    /**
     * Set by MobileDataShowListener once the bottom sheet appears; stays null when the plain
     * dialog is used.
     */
    protected BottomSheetBehavior bottomSheet;

    /**
     * Created in onCreate and read in onResume and onPause, which the fragment lifecycle runs
     * later.
     */
    private MobileDataHint usageSettings;


    private View rootView;
    private View okButton;
    private View learnMoreButton;
    private AppCompatCheckBox dataSaverCheckBox;


    @Override
    public final void onResume()
    {
        super.onResume();

        this.usageSettings.recordHintShown();
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        // A ticked checkbox turns the hint off; unticked keeps it on, stored again on every pause.
        this.usageSettings.setHintEnabled(!dataSaverCheckBox.isChecked());
    }


    @Override
    public final View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstance)
    {
        this.rootView = pInflater.inflate(LayoutIds.dialogMobileData, pContainer, false);

        this.okButton = this.rootView.findViewById(NotificationIds.okButton);
        this.okButton.setOnClickListener(this);

        this.learnMoreButton = this.rootView.findViewById(NotificationIds.learnMoreButton);
        this.learnMoreButton.setOnClickListener(this);

        this.dataSaverCheckBox = this.rootView.findViewById(NotificationIds.dataSaverCheckBox);

        return this.rootView;
    }

    @Override
    public final void onCreate(Bundle pSavedInstance)
    {
        super.onCreate(pSavedInstance);

        this.usageSettings = new MobileDataHint(getContext());
    }


    @Override
    public final Dialog onCreateDialog(Bundle pSavedInstance)
    {
        // Resource flag choosing the dialog type; only the bottom sheet variant gets the show
        // listener, because that listener casts the dialog to BottomSheetDialog.
        final boolean useBottomSheet = getResources().getBoolean(ColorIds.mobileDataDialogAsBottomSheet);

        final Dialog dlg = useBottomSheet ?
                new BottomSheetDialog(getContext(), getTheme()) :
                super.onCreateDialog(pSavedInstance);

        if (useBottomSheet)
        {
            dlg.setOnShowListener(new MobileDataShowListener(this));
        }


        // The key listener returns false for every key, so back and other keys keep the dialog's
        // default handling.
        dlg.setOnKeyListener(new MobileDataKeyListener(this));

        return dlg;
    }


    @Override
    public final void onClick(View pSource)
    {
        // Clicks from any view other than the two buttons are ignored and do not dismiss.
        if ((pSource != okButton) && (pSource != learnMoreButton))
        {
            return;
        }

        if (pSource == learnMoreButton)
        {
            if (this.getArguments() != null)
            {
                // The help item id comes from the arguments, and the whole arguments bundle is
                // passed along as extras; a missing bundle, id or controller skips playback and
                // the dialog just closes.
                final String helpTopicId = this.getArguments().getString("bundlePlayerMobileDataUsageArticleId");
                if (helpTopicId != null)
                {
                    final MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
                    if (controller != null)
                    {
                        controller.getTransportControls().playFromMediaId(helpTopicId, getArguments());
                    }
                }
            }
        }

        this.dismiss();
    }
}
