/*
 * Supplies the German mail subject and the body text used when pages are shared through
 * ShareFilesTask.
 */
package com.obnomex.munchenmerkur;

import de.wr.epaper.android.R;

import com.obnomex.pdf.ShareFilesTask;

import java.io.File;

final class PdfPageMailComposer extends ShareFilesTask {

    final ThumbsOverlayController owner;

    public PdfPageMailComposer(ThumbsOverlayController pdfOverlay, File[] files, int[] pages)
    {
        super(pdfOverlay, files, pages);
        this.owner = pdfOverlay;
    }

    @Override
    protected final String getBodyText()
    {
        return owner.pdfActivity.getString(R.string.sendPdfPageMailBody);
    }

    @Override
    protected final String buildSubject(int[] pages)
    {
        String pageStr = "";

        // With no pages the page slot stays empty, giving "Seite  aus der Ausgabe " followed by
        // the group name.
        if(pages == null)
        {
            // no page numbers given -> subject without page
            return String.format("Seite %s aus der Ausgabe %s", pageStr, owner.pdfActivity.groupName);
        }

        if(pages != null)
        {
            // A non-null pages array needs at least one entry, and only the first two are used:
            // {3} gives "Seite 3 …", {3, 4} gives "Seite 3-4 …".
            pageStr = pageStr + pages[0];
        }
            
        if(pages.length > 1)
        {
            pageStr = pageStr + "-" + pages[1];
        }
        
        return String.format("Seite %s aus der Ausgabe %s", pageStr, owner.pdfActivity.groupName);
    }
}
