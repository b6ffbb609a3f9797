/*
 * Binds one issue row in a RecyclerView list and handles its clicks. Date-header layouts get only
 * a date view. Other layouts fill the source, title, subtitle, description, unread marker,
 * thumbnail and check or selection views, according to the item's status and whether the host is
 * in edit mode. In edit mode a click toggles selection; otherwise it hands the item to the
 * settings as a bookmark record or a cloud action. Selection is kept both in the holder and in the
 * host.
 */
package com.obnomex.p4p.tmgs;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    protected TopicListAdapter owner;
    protected SimpleDateFormat dateFormat;

    protected View itemView;
    protected TextView dateView;
    protected TextView summaryView;
    protected TextView titleView;
    protected TextView infoView;
    protected TextView extraView;
    protected View unreadView;
    protected View checkView;
    protected View thumbContainer;
    protected View toggleView;
    protected View editModeView;
    protected ImageView thumbView;

    protected boolean selected = false;
    protected boolean showSelection = true;
    protected IssueItem item;

    public TopicViewHolder(TopicListAdapter owner, View view, int viewType)
    {
        super(view);
        this.owner = owner;

        this.itemView = view;
        this.itemView.setOnClickListener(this);

        // Header rows find only the date view; every other view field stays null, so later code
        // checks those fields before use.
        if(viewType == R.layout.date_header_item)
        {
            // Headers and items use separate date formats from string resources, with the default
            // locale.
            dateFormat = new SimpleDateFormat(view.getContext().getString(R.string.date_header_format), Locale.getDefault());
            dateView = (TextView) view.findViewById(R.id.item_date);
        }
        else
        {
            dateFormat = new SimpleDateFormat(view.getContext().getString(R.string.date_item_format), Locale.getDefault());

            dateView = (TextView) view.findViewById(R.id.item_date);
            summaryView = (TextView) view.findViewById(R.id.item_subtitle);
            // The title view id goes to infoView and the source view id goes to titleView; bind
            // writes the title and the source name accordingly.
            infoView = (TextView) view.findViewById(R.id.item_title);
            titleView = (TextView) view.findViewById(R.id.item_source);
            extraView = (TextView) view.findViewById(R.id.item_description);
            unreadView = view.findViewById(R.id.item_unread);
            checkView = view.findViewById(R.id.item_check);
            // The check view shares this click handler, and onClick tells it apart from the row.
            if(checkView != null) checkView.setOnClickListener(this);

            thumbContainer = view.findViewById(R.id.thumb_container);
            thumbView = (ImageView) view.findViewById(R.id.thumb_image);

            editModeView = view.findViewById(R.id.edit_mode);
            toggleView = view.findViewById(R.id.item_toggle);
        }
    }

    private void setFormattedDate(TextView view, Date date, String filler)
    {
        // The formatted date may carry markers: "**" becomes </b> first, then each remaining "*"
        // becomes <b>, so "*A** B" renders as a bold A followed by B. Doing the replacements in
        // the other order would turn "**" into two opening tags.
        String s = dateFormat.format(date);
        view.setText(Html.fromHtml(s.replace("**", "</b>").replace("*","<b>") + filler), TextView.BufferType.SPANNABLE );
    }

    public final void bind(IssueItem item)
    {
        this.item = item;
        // Selection is read from the host on every bind because holders are reused for other
        // items.
        this.selected = owner.host.isSelected(item);

        switch(this.item.getStatus())
        {
            // These statuses change no views.
            case AVAILABLE:
            case FREE:
                break;

            case HEADER:
                // Relies on the header layout having a date view.
                setFormattedDate(dateView, this.item.getDate(),"");
                break;

            case DOWNLOADING:
            case PARTIAL:
            case LOCAL:
            case CLOUD:
                // Item dates get ", " appended before they are shown.
                if(dateView != null) setFormattedDate(dateView, this.item.getDate(),", ");
                if(titleView != null) titleView.setText(this.item.getSourceName());
                if(infoView != null) infoView.setText(Html.fromHtml(this.item.getTitle()));
                if(summaryView != null)
                {
                    // A null or empty subtitle hides the view instead of showing an empty line.
                    if(item.getSubtitle() == null || item.getSubtitle().isEmpty())
                    {
                        summaryView.setVisibility(View.GONE);
                    }
                    else
                    {
                        summaryView.setVisibility(View.VISIBLE);
                        summaryView.setText(Html.fromHtml(this.item.getSubtitle()));
                    }
                }
                if(extraView != null) extraView.setText(Html.fromHtml(this.item.getDescription()));
                if(unreadView != null)
                {
                    BaseTopicSource settings = TmgsManager.getInstance().getSettings();
                    // The unread marker is hidden when the settings already hold this issue index
                    // and shown otherwise.
                    if(settings.containsTopic(this.item.getIssueIndex())) unreadView.setVisibility(View.INVISIBLE);
                    else unreadView.setVisibility(View.VISIBLE);
                }
                if(checkView != null) checkView.setActivated(this.item.isDownloaded());
                if(thumbContainer != null && thumbView != null)
                {
                    // Without a file path the thumbnail is hidden and its bitmap cleared, so a
                    // reused holder shows no earlier image.
                    if (this.item.getFilePath() == null)
                    {
                        thumbContainer.setVisibility(View.GONE);
                        thumbView.setImageBitmap(null);
                    }
                    else
                    {
                        thumbContainer.setVisibility(View.VISIBLE);
                        // The image is loaded through the settings, using the host, the path and
                        // the category.
                        TmgsManager.getInstance().getSettings().loadImage(owner.getHost(), this.item.getFilePath(), this.item.getCategory(), thumbView);
                    }
                }

                // In edit mode the selection toggle replaces the check view; outside it the check
                // view is only fully shown for REMOTE rows.
                if(owner.host.isEnabled())
                {
                    if(editModeView != null) editModeView.setVisibility(View.VISIBLE);
                    if(toggleView != null)
                    {
                        toggleView.setVisibility(View.VISIBLE);
                        toggleView.setActivated(selected);
                    }
                    if(checkView != null) checkView.setVisibility(View.GONE);
                }
                else
                {
                    if(editModeView != null) editModeView.setVisibility(View.GONE);
                    if(toggleView != null) toggleView.setVisibility(View.GONE);
                    if(checkView != null)
                    {
                        // Only DOWNLOADING rows show the check view. Other rows make it invisible,
                        // except that once it is GONE, as after edit mode, it stays GONE on this
                        // holder.
                        if(this.item.getStatus() == DownloadStatus.DOWNLOADING)
                        {
                            checkView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            if(checkView.getVisibility() != View.GONE) checkView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
        }
    }

    @Override
    public final void onClick(View view)
    {
        // Header, AVAILABLE and FREE rows ignore clicks; an item must have been bound before a
        // click arrives.
        switch(item.getStatus())
        {
            case AVAILABLE:
            case HEADER:
            case FREE:
                break;

            default:
                if(view == itemView)
                {
                    if (owner.host.isEnabled())
                    {
                        // The new state is computed from the current selection, kept here and
                        // pushed to the host, and the toggle is updated directly without a rebind.
                        boolean newSelected = !selected;
                        selected = newSelected;
                        owner.host.setSelected(item, newSelected);
                        if(toggleView != null)
                        {
                            toggleView.setActivated(newSelected);
                            toggleView.postInvalidate();
                        }
                    }
                    else if (this.item.getDownload() == null)
                    {
                        // Rows with no download go to handleBookmarkRecord; rows with one go to the cloud
                        // action.
                        TmgsManager.getInstance().getSettings().handleBookmarkRecord(this.item.getSource());
                    }
                    else
                    {
                        // Rows with a download go to the cloud action together with the host.
                        TmgsManager.getInstance().getSettings().handleCloudAction( owner.host, this.item.getDownload());
                    }
                }
                else if (view == checkView)
                {
                    // Tapping the check view sets it activated according to the item's
                    // availability.
                    checkView.setActivated(item.isAvailable());
                }
        }
    }

}
