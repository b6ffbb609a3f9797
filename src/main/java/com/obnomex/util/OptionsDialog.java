/*
 * Shows a dialog with an expandable list of option groups, each with one description. The groups
 * and descriptions are built from string-array resources and displayed through OptionListAdapter,
 * and an OK button with no listener closes the dialog.
 */
package com.obnomex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.obnomex.R;

import java.util.ArrayList;
import java.util.Arrays;

public final class OptionsDialog {

    public static void show2(Context context) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.options_dialog, null);

        ExpandableListView listView = contentView.findViewById(R.id.options_list);
        OptionListAdapter adapter = new OptionListAdapter(context);

        ArrayList<String> groups = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.option_groups)));
        ArrayList<String> children = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.option_children)));
        ArrayList<String> extraGroups = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.extra_option_groups)));
        ArrayList<String> extraChildren = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.extra_option_children)));
        // Extra entries are appended only when both extra arrays are non-empty; the loop reads
        // both up to the longer length, so the two arrays must be the same size and pair up by
        // index.
        if (!extraGroups.isEmpty() && !extraChildren.isEmpty()) {
            for (int i = 0; i < extraGroups.size() || i < extraChildren.size(); i++) {
                groups.add(extraGroups.get(i));
                children.add(extraChildren.get(i));
            }
        }

        // The lists must be in place before setAdapter, since the adapter reads them directly.
        adapter.groups = groups;
        adapter.children = children;
        listView.setAdapter(adapter);

        new AlertDialog.Builder(context).setView(contentView).setPositiveButton(R.string.ok, null).show();
    }
}
