/*
 * Dialog content for choosing a storage volume. The constructor inflates the layout and treats the
 * saved volume as both active and selected. attachDialog must run before the dialog shows, so
 * onShow can fetch the positive button and disable it. populateVolumes adds one radio button per
 * volume and preselects the saved one. From then on, onCheckedChanged keeps selectedVolume current
 * and enables OK only when it differs from the active volume. The root view is tagged with the
 * chooser, so code holding only the view can reach it.
 */
package com.obnomex.base;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.obnomex.util.FileUtil;

public final class StorageChooser
    implements DialogInterface.OnShowListener, RadioGroup.OnCheckedChangeListener
{

    public final View getView()
    {
        return rootView;
    }

    protected final void attachDialog(AlertDialog alertdialog)
    {
        dialog = alertdialog;
        alertdialog.setOnShowListener(this);
    }

    /**
     * Each label reads "<label> ( <total> total / <free> free )", with " - ACTIVE" added for the
     * current volume. A volume that is unmounted, or mounted but not readable and writable, is
     * disabled and labelled "( NOT MOUNTED )". Each button is tagged with its volume so selections
     * can be mapped back.
     */
    public final void populateVolumes(StorageVolume astoragevolume[])
    {
        StringBuilder stringbuilder = new StringBuilder();
        int i = 0;
        do
        {
            if(i >= astoragevolume.length)
                break;
            StorageVolume storagevolume = astoragevolume[i];
            // The builder is reused, so it is emptied for each volume.
            stringbuilder.setLength(0);
            stringbuilder.trimToSize();
            stringbuilder.append(storagevolume.getLabel());
            AppCompatRadioButton radiobutton = new AppCompatRadioButton(context);
            if(storagevolume.isMounted() && storagevolume.isAccessible())
            {
                stringbuilder.append(" ( ");
                stringbuilder.append(FileUtil.formatSize(com.obnomex.base.Storage.getTotalBytes(storagevolume.getPath())));
                stringbuilder.append(" total / ");
                stringbuilder.append(FileUtil.formatSize(com.obnomex.base.Storage.getAvailableBytes(storagevolume.getPath())));
                stringbuilder.append(" free )");
                if(storagevolume.equals(activeVolume))
                    stringbuilder.append(" - ACTIVE");
                radiobutton.setEnabled(true);
            } else
            {
                stringbuilder.append(" ( NOT MOUNTED )");
                radiobutton.setEnabled(false);
            }
            radiobutton.setTag(storagevolume);
            radiobutton.setText(stringbuilder.toString());
            volumeGroup.addView(radiobutton);
            // Matching is by path through StorageVolume.equals, using the volume's own Storage to
            // find the saved one.
            if(storagevolume.equals(storagevolume.storage.getSavedStorage(false)))
                radiobutton.setChecked(true);
            i++;
        } while(true);
        // Registered after the loop so the preselection above does not fire it while okButton may
        // not exist yet.
        volumeGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Scans every child rather than using the id argument and takes the checked button's tagged
     * volume. OK is enabled when there is no active volume or the selection differs from it.
     */
    public final void onCheckedChanged(RadioGroup radiogroup, int i)
    {
        for(int j = 0; j < radiogroup.getChildCount(); j++)
        {
            RadioButton radiobutton = (RadioButton)radiogroup.getChildAt(j);
            if(radiobutton.isChecked())
                selectedVolume = (StorageVolume)radiobutton.getTag();
        }

        Button button = okButton;
        boolean flag;
        if(activeVolume != null && activeVolume.equals(selectedVolume))
            flag = false;
        else
            flag = true;
        button.setEnabled(flag);
    }

    public final void onShow(DialogInterface dialoginterface)
    {
        // -1 is DialogInterface.BUTTON_POSITIVE. It starts disabled because the preselected volume
        // is the active one.
        okButton = dialog.getButton(-1);
        okButton.setEnabled(false);
    }

    final Storage storage;
    protected View rootView;
    protected Context context;
    protected AlertDialog dialog;
    protected RadioGroup volumeGroup;
    protected StorageVolume activeVolume;
    protected StorageVolume selectedVolume;
    protected Button okButton;

    public StorageChooser(Storage storage1, Context context1)
    {
        storage = storage1;
        context = context1;
        // The throwaway FrameLayout lets layout parameters resolve without attaching the view to
        // any parent.
        rootView = LayoutInflater.from(context1).inflate(com.obnomex.resource.layout.storage_chooser, new FrameLayout(context1), false);
        rootView.setTag(this);
        volumeGroup = (RadioGroup)rootView.findViewById(com.obnomex.resource.id.volume_group);
        activeVolume = storage.getSavedStorage(false);
        selectedVolume = activeVolume;
    }
}
