/*
 * List adapter that shows each ResortEntry's name in a row and recycles rows through a
 * ResortViewHolder stored as the view tag.
 */
package com.obnomex.munchenmerkur;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obnomex.pdf.PdfReaderActivity;

import de.wr.epaper.android.R;

import java.util.List;

final class ResortListAdapter extends BaseAdapter
{
    final PdfActivity activity;

    List<ResortEntry> resorts;

    public ResortListAdapter(PdfActivity activity, List resorts)
    {
        super();
        this.activity = activity;
        this.resorts = resorts;
    }

    @Override
    public final int getCount()
    {
        return resorts.size();
    }

    @Override
    public final Object getItem(int pos)
    {
        return resorts.get(pos);
    }

    @Override
    public final long getItemId(int pos)
    {
        // Positions serve as ids, so an id matches its entry only while the list is unchanged.
        return pos;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        // Only new rows are inflated and get a holder; recycled rows reuse the holder from their
        // tag.
        if(view == null)
        {
            view = LayoutInflater.from(PdfReaderActivity.getInstance()).inflate(
                R.layout.pdf_reader_resort_list_item,
                viewgroup, false);
            view.setTag(new ResortViewHolder(activity, view));
        }

        ResortViewHolder h = (ResortViewHolder)view.getTag();

        // The holder's resort is reset on every bind, so a click on a recycled row targets the
        // entry now shown.
        h.resort = resorts.get(i);
        h.nameText.setText(h.resort.name);

        return view;
    }
}
