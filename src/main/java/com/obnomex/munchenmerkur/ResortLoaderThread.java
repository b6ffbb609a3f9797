/*
 * Background thread that derives section data from the page annotations. For each page it takes
 * the category of the first article media with a usable category, building per-page section
 * starts, per-page titles and a list of distinct categories with their first page. It then
 * publishes the arrays to PdfActivity, posts a NotifyAdapterTask to the UI thread and opens any
 * pending article.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.p4p.media.ArticleJsonMedia;
import com.obnomex.p4p.media.Media;

import java.util.ArrayList;
import java.util.List;

final class ResortLoaderThread extends Thread
{
    final PdfActivity activity;

    ResortLoaderThread(PdfActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        try
        {
        	activity.adItems = new ArrayList<ResortEntry>();
            // Pages without media get empty strings; pages whose media hold no article with a
            // usable category keep null entries.
            String[] secs = new String[PdfActivity.getPageItems().length];
            String[] titles = new String[PdfActivity.getPageItems().length];
            String prev = "";
            for(int i = 0; i < secs.length; i++)
            {
                final List<Media> media = PdfActivity.getAnnotations().getMediaForPage(i);

                if(media == null || media.isEmpty())
                {
                    secs[i] = "";
                    titles[i] = "";
                    continue;
                }
                
                for(final Media m : media)
                {
                    if(m instanceof ArticleJsonMedia)
                    {
                        final String s = ((ArticleJsonMedia)m).getJson().optString("category", "");

                        // Example: categories Politik, Politik, no media, Sport, Politik give secs
                        // [Politik, "", "", Sport, Politik] and titles [Politik, Politik, "",
                        // Sport, Politik].
                        if(s.equals(prev))
                        {
                            // same category as on previous page
                            // -> no new section, keep the title only
                            secs[i] = "";
                            titles[i] = s;
                            break;
                        }

                        if(!s.trim().isEmpty())
                        {
                        	secs[i] = s;
                        	titles[i] = s;
                        	
                        	// contains compares by name, so in the example above adItems holds
                        	// only Politik at page 0 and Sport at page 3.
                        	if(!activity.adItems.contains(new ResortEntry(activity, s, i)))
                        	{
                        		activity.adItems.add(new ResortEntry(activity, s, i));
                        	}
                        	prev = s;
                            
                            break;
                        }
                    }
                }
            }

            activity.sectionTitles = secs;
            activity.pageTitles = titles;
            activity.runOnUiThread(new NotifyAdapterTask(this));
            PdfActivity.openPendingArticle(activity);
        }
        catch(Throwable t)
        {
            // On any failure the arrays are not published and no refresh is posted.
            t.printStackTrace();
        }
    }
}
