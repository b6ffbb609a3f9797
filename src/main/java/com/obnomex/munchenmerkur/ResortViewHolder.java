/*
 * Row holder for the resort list; tapping a name jumps to that resort's page and closes the resort
 * panel.
 */
package com.obnomex.munchenmerkur;

import android.view.View;
import android.widget.TextView;

import de.wr.epaper.android.R;

final class ResortViewHolder implements View.OnClickListener
{
    final PdfActivity activity;

    ResortEntry resort;
    TextView nameText;

    public ResortViewHolder(PdfActivity activity, View view)
    {
        this.activity = activity;
        nameText = (TextView)view.findViewById(R.id.pdfResortNameText);
        nameText.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v)
    {
        if(v == nameText)
        {
            // resort is set by ResortListAdapter.getView before the row can be tapped.
            activity.goToRawPage(new int[]
            {
                    resort.pageIndex
            }, true);
            
            // The cast needs the overlay to be a ThumbsOverlayController.
            if(activity.overlay != null)
                ((ThumbsOverlayController)activity.overlay).hideRessortContainer();
        }
    }
}
