/*
 * Feeds an ExpandableListView with ResultGroup sections as groups and their items, cast to
 * ArticleJsonMedia, as children, and handles clicks on both. A group click collapses the
 * previously open group, records the new selectedGroup, and posts an ExpandGroupRunnable to expand
 * it. A child click makes that article the activity's current article. The child row matching
 * getCurrentArticle gets the selected background. The bl flag is cleared by group clicks and set
 * again by child clicks, and it decides whether an open group header is highlighted.
 */
package com.obnomex.munchenmerkur.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obnomex.munchenmerkur.PdfAVActivity;
import com.obnomex.munchenmerkur.ResultGroup;
import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.util.FileUtil;

import de.wr.epaper.android.R;

import java.util.List;

public final class ResortMenuAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Index of the open group, or -1 when none is open; ExpandGroupRunnable reads it when the
     * posted task runs.
     */
    int selectedGroup = -1;
    private PdfAVActivity activity;
    private LayoutInflater inflater;
    private List<ResultGroup> sections;
    private boolean bl = true; // when false, an expanded group is shown as selected

    public ResortMenuAdapter(PdfAVActivity activity, List<ResultGroup> sections) {

        this.inflater = LayoutInflater.from(activity.getBaseContext());
        this.sections = sections;
        this.activity = activity;
    }

    public final int getSelectedGroup() {

        return this.selectedGroup;
    }

    public final void setSelectedGroup(int selectedGroup) {

        this.selectedGroup = selectedGroup;
    }

    public final void setExpanded(boolean expanded) {

        this.bl = true;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosition) {

        return this.sections.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {

        return 0L;
    }

    @Override
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View v, ViewGroup parent) {
        View v1 = v;
        // A newly inflated child row stores its title TextView as its tag, so a reused row skips
        // the lookup.
        if (v == null) {
            v1 = this.inflater.inflate(R.layout.av_resort_menu_item_child, parent, false);
            v1.setTag(v1.findViewById(R.id.menuChildItemTitle));
        }

        ArticleJsonMedia media = (ArticleJsonMedia) this.sections.get(groupPosition).getItems().get(childPosition);

        String title = FileUtil.cleanText(media.getValue("title") != null ?
                media.getValue("title") : "");
        // A missing title counts as empty. An empty title falls back to the body as plain text,
        // cut to its first 50 characters when longer than 51: a 60-character body gives 50
        // characters, and a 51-character body stays whole.
        if (title.isEmpty()) {
            String s = Html.fromHtml(FileUtil.cleanText(media.getValue("body") != null ?
                    media.getValue("body") : "")).toString();
            title = s.substring(0, s.length() > 51 ? 50 : s.length());
        }

        title = FileUtil.formatText(title);
        ((TextView) v1.getTag()).setText(Html.fromHtml(title));

        // The comparison is by reference, so only the same ArticleJsonMedia instance as the
        // activity's current article is highlighted.
        boolean isSelected = media == this.activity.getCurrentArticle();
        v1.setBackgroundResource(isSelected ?
                R.drawable.menu_selected_bg : R.drawable.menu_unselected_bg);
        return v1;
    }

    @Override
    public final int getChildrenCount(int groupPosition) {

        return this.sections.get(groupPosition).getItems().size();
    }

    @Override
    public final Object getGroup(int groupPosition) {

        return this.sections.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {

        return this.sections.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {

        return 0L;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View v, ViewGroup viewGroup) {
        View v1 = v;
        // Expanded and collapsed headers use different layouts, so the expanded flag stored in the
        // holder is checked before a recycled row is reused.
        if (v == null || !((ResortGroupViewHolder)
                v1.getTag()).expanded == isExpanded) {
            v1 = this.inflater.inflate(
                    isExpanded ? R.layout.av_resort_item_parent_expand_state :
                            R.layout.av_resort_item_parent_normal_state, viewGroup, false);
            v1.setTag(new ResortGroupViewHolder(this, v1, isExpanded));
        }

        TextView titleView = ((ResortGroupViewHolder) v1.getTag()).titleView;
        ResultGroup group = this.sections.get(groupPosition);
        titleView.setText(group.getTitle());

        boolean childSelected = this.bl;
        boolean groupExpanded = isExpanded;
        int background;
        // The header is white unless bl is false and the group is open. Right after a group click
        // expands a group, its header takes the selected background; after a child click it turns
        // white again.
        if (childSelected || !groupExpanded) {
            background = R.color.white;
        } else {
            background = R.drawable.menu_selected_bg;
        }

        v1.setBackgroundResource(background);
        return v1;
    }

    @Override
    public final boolean hasStableIds() {

        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    @Override
    public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        ArticleJsonMedia media = (ArticleJsonMedia) this.getChild(groupPosition, childPosition);
        this.activity.setCurrentArticle(media);
        this.bl = true;
        this.notifyDataSetChanged();
        return true;
    }

    @Override
    public final boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        int group = groupPosition;
        // Clicking the open group sets group to -1, so that group is only collapsed. With group 2
        // open, a click on 2 leaves no group open, while a click on 4 collapses 2 and opens 4.
        if (this.selectedGroup != -1) {
            if (selectedGroup == groupPosition) {
                group = -1;
            }

            parent.collapseGroup(this.selectedGroup);
        }

        this.selectedGroup = group;
        if (this.selectedGroup != -1) {
            parent.setSelectedGroup(this.selectedGroup);
            // Expansion is posted to run after the collapse above, and the runnable reads
            // selectedGroup when it runs.
            parent.post(new ExpandGroupRunnable(this, parent));
        }

        this.bl = false;
        this.notifyDataSetChanged();
        // Returning true marks the click as handled, so the list view's own expand/collapse toggle
        // does not also run.
        return true;
    }
}
