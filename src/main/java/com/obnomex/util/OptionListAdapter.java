/*
 * Backs an expandable list in which each group title has exactly one child text. groups and
 * children are parallel lists that OptionsDialog assigns before the adapter is set. The child at a
 * group's index is shown after translation through FileUtil.translate, and the results are
 * memoized per raw string in translationCache.
 */
package com.obnomex.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.obnomex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class OptionListAdapter extends BaseExpandableListAdapter {
    ArrayList<String> groups;
    Context context;
    ArrayList<String> children;
    /**
     * Keyed by untranslated text and kept for the adapter's lifetime, so repeated rows reuse the
     * first translation.
     */
    Map<String, String> translationCache;

    public OptionListAdapter(Context context) {
        this.context = context;
        this.translationCache = new HashMap();
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because every group has a single child, the entry at the same
        // index.
        return this.children.get(groupPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Packs the group into the high 32 bits and the child into the low ones; group 2, child 0
        // gives 8589934592.
        return ((long) groupPosition << 32) | ((long) childPosition);
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View returnView;
        TextView textView;
        // Reuses a recycled row when one is offered; the layout's root must itself be a TextView
        // for the cast below.
        if (convertView == null) {
            returnView = LayoutInflater.from(parent.getContext()).inflate(R.layout.options_child_item, parent, false);
        } else {
            returnView = convertView;
        }
        TextView textView2 = (TextView) returnView;
        String string = this.children.get(groupPosition);
        String str = this.translationCache.get(string);
        // On a cache miss, translates with the application context and stores the result before it
        // is displayed.
        if (str == null) {
            textView = textView2;
            String translate = FileUtil.translate(parent.getContext().getApplicationContext(), string);
            this.translationCache.put(string, translate);
            string = translate;
        } else {
            String str2 = str;
            textView = textView2;
            string = str2;
        }
        textView.setText(string);
        return returnView;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        return (long) groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View rV;
        if (convertView == null) {
            rV = LayoutInflater.from(parent.getContext()).inflate(R.layout.options_group_item, parent, false);
        } else {
            rV = convertView;
        }
        ((TextView) rV).setText(groups.get(groupPosition));
        return rV;
    }

    @Override
    public final boolean hasStableIds() {
        // Ids come from positions alone, matching getGroupId and getChildId.
        return true;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are for display only and cannot be selected.
        return false;
    }
}
