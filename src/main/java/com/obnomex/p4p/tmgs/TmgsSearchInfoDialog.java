/*
 * Shows an info panel about search whose cancellation by back key and outside touch is turned off,
 * leaving the view bound to id.closeButton as the way out. Each time it resumes it writes
 * prefTmgsSearchInfoWasShown to app preferences. After dismissal it also removes itself from its
 * fragment manager, which covers the case where it was added into a container instead of shown as
 * a dialog.
 */
package com.obnomex.p4p.tmgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.base.App;
import com.obnomex.base.ClickBindingBase;
import com.obnomex.resource.id;
import com.obnomex.resource.layout;

public final class TmgsSearchInfoDialog extends ClickBindingBase
{

    @Override
    public void onResume()
    {
        super.onResume();
        App.getAppPreferencesEditor().putBoolean("prefTmgsSearchInfoWasShown",true).apply();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(layout.searchInfoDialog,container,false);
        bindClick(rootView,id.closeButton);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Style is set in onCreate, before onCreateDialog builds the dialog that uses it.
        setStyle(2, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // No manager means the fragment is already detached, so there is nothing to remove.
        if(getFragmentManager() != null)
        {
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }
}
