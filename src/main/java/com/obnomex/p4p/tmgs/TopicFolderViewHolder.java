/*
 * Binds one row of the topic folder list and turns taps and long presses on it into actions. The
 * adapter creates a holder for each row with the row's view type, and bind then fills it from a
 * TmgsTopic, mirroring the topic's active flag in the view's activated state. A tap on a topic row
 * flips that flag on both the view and the topic and posts EV_TOPIC_FOLDERS_STATE_CHANGED, while a
 * tap on the header asks the settings to open the search. A long press on a topic row shows a
 * TopicFoldersFragment under a fixed tag, passing the topic id and a position and width taken from
 * the row's on-screen bounds and the adapter's item paddings.
 */
package com.obnomex.p4p.tmgs;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventBus;
import com.obnomex.resource.PrimaryIds;
import com.obnomex.resource.ResourceIds;
import com.obnomex.resource.ViewIds;

/**
 * Holder for both the header and topic rows; only topic rows have a title view, so titleView stays
 * null for the header.
 */
final class TopicFolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    protected TextView titleView;
    /**
     * Gives the long press the host, for its fragment manager and resources, and the item paddings
     * used to place the popup.
     */
    protected TopicFolderAdapter adapter;
    protected View rootView;
    /**
     * Set by bind and read by onClick and onLongClick, so a row must be bound before its listeners
     * fire.
     */
    protected TmgsTopic topic;
    protected int maxTitleLength;

    public TopicFolderViewHolder(View itemView, int viewType, TopicFolderAdapter adapter) {
        super(itemView);
        this.rootView = itemView;
        this.adapter = adapter;
        // Only the topic item layout has the title view; any other view type, such as the header,
        // leaves titleView null, and bind checks for that.
        if (viewType == ResourceIds.topicFolderItem) {
            titleView = itemView.findViewById(ViewIds.topicFolderTitle);
        }
        // The holder listens on the whole row, and both handlers then check that the event came
        // from itemView.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        // Titles longer than this are cut to 22 characters plus "...", e.g. a 30-character phrase
        // shows as 25 characters.
        maxTitleLength = 22;
    }

    /**
     * Runs each time the holder is (re)used: it keeps the topic for later taps, shortens the clean
     * phrase for display and sets the activated state, even on the header, which drops the title.
     */
    public final void bind(TmgsTopic item) {
        topic = item;
        String title = topic.getCleanPhrase();
        // A phrase of exactly 22 characters stays whole; cutting starts only at 23.
        if (title.length() > maxTitleLength) {
            title = title.substring(0, maxTitleLength)+"...";
        }
        if (titleView != null) {
            titleView.setText(title);
        }
        // Recycled views keep their old activated state, so it has to be set again on every bind.
        rootView.setActivated(topic.isActive());
    }

    @Override
    public final void onClick(View v) {
        // Topic rows toggle their active state; the header opens the search.
        if (v == itemView) {
            // getItemViewType gives the type the adapter assigned to this holder's current
            // position; rows of any other type ignore taps.
            if (getItemViewType() == ResourceIds.topicFolderItem) {
                // Toggling only happens when the settings are not searchable; otherwise a tap on a
                // topic does nothing.
                if (!TmgsManager.getInstance().getSettings().isSearchBlocked()) {
                    boolean isActive = topic.isActive();
                    // The view state is flipped first and the same new value is written to the
                    // topic before the change event is posted.
                    itemView.setActivated(isActive = !isActive);
                    topic.setActive(isActive);
                    // Listeners receive the topic object itself, which already holds the new
                    // state.
                    EventBus.post("EV_TOPIC_FOLDERS_STATE_CHANGED", topic);
                }
            }
            else if (getItemViewType() == ResourceIds.topicFolderHeader){
                // The header opens the search whatever the search-blocked setting is.
                TmgsManager.getInstance().getSettings().openSearch(null);
            }
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        if (v == itemView){
            if (getItemViewType() == ResourceIds.topicFolderItem) {
                // A fragment already shown under the tag is reused, so repeated long presses
                // reconfigure one instance instead of stacking dialogs.
                FragmentManager manager = adapter.host.getFragmentManager();
                String tag = "TMGSDeleteTopicConfirmFragment";
                TopicFoldersFragment frag = (TopicFoldersFragment) manager.findFragmentByTag(tag);
                if (frag == null) { frag = new TopicFoldersFragment(); }
                Bundle args = new Bundle();
                // The arguments are built fresh on each long press, so only the current topic's id
                // reaches the fragment.
                args.putString("DELETED_TOPIC_GS_ID", topic.getId());
                frag.setArguments(args);
                frag.setGravity(51);
                int padding = 0;
                final Rect rect = new Rect();
                final Rect rect2 = new Rect();
                // rect gets the row's visible bounds in global coordinates and rect2 the visible
                // window frame; the X offsets are taken relative to rect2.left.
                rootView.getGlobalVisibleRect(rect);
                rootView.getWindowVisibleDisplayFrame(rect2);
                // On tablets the popup sits below the row at its left edge and is as wide as the
                // visible window frame.
                if (adapter.host.getResources().getBoolean(PrimaryIds.isTablet)) {
                    frag.setRequestedY(rect.bottom, rootView);
                    frag.setRequestedX(rect.left - rect2.left, rootView);
                    // The value named padding is the width passed to setRequestedWidth, here the
                    // full frame width.
                    padding = rect2.width();
                }
                else {
                    // On phones the popup is raised by itemPaddingV and centred on the row: X =
                    // row left - frame left - itemPaddingH / 2 + row width / 2, e.g. 0 - 0 - 150 +
                    // 200 = 50 for itemPaddingH 300 and width 400.
                    frag.setRequestedY(rect.bottom - adapter.itemPaddingV, rootView);
                    final Rect rect3 = new Rect();
                    rootView.getGlobalVisibleRect(rect3);
                    frag.setRequestedX(rect3.left - rect2.left - (adapter.itemPaddingH >> 1)
                            + (rootView.getMeasuredWidth() >> 1), rootView);
                    padding = adapter.itemPaddingH;
                }
                frag.setRequestedWidth(padding);
                frag.show(manager, tag);
                // Returning true consumes the long press, so the row does not also get a click.
                return true;
            }
        }
        // Returning false leaves the long press unconsumed, so other handlers still receive it.
        return false;
    }
}
