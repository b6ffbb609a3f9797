/*
 * Adapts the search layer to this app. It supplies region groups and dates for the search filter,
 * collects searchable issues from the archive, and routes search results to the reading, download
 * or purchase screens of MainActivity. Most routes get the current activity from the app and cast
 * it to MainActivity. containsTopic decides access to a result, and an issue counts as downloaded
 * when its download state equals 3.
 */
package com.obnomex.munchenmerkur;

import androidx.fragment.app.Fragment;

import com.obnomex.base.App;
import com.obnomex.base.P4PActivity;
import com.obnomex.base.P4PFragment;
import com.obnomex.p4p.account.ChangedPdfDocument;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.tmgs.ActionType;
import com.obnomex.p4p.tmgs.BookmarkRecord;
import com.obnomex.p4p.tmgs.QueryType;
import com.obnomex.p4p.tmgs.ResultEntry;
import com.obnomex.p4p.tmgs.TMGSBaseActivity;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFilterBuilder;
import com.obnomex.p4p.tmgs.TmgsSearchFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class TmgsHandler extends TMGSBaseActivity
{

final MMApp app;

TmgsHandler(MMApp app) {
	this.app = app;
}

@Override
public final List<ProductGroup> getGroups(int filter)
{
	// Filter 0 and ISSUES both return every region; any other filter uses the base groups.
	if (filter != 0 && filter != QueryType.ISSUES)
	{
		return super.getGroups( filter );
	}
	return app.getAllRegions();
}

@Override
public final void replaceFragment(TmgsSearchFragment fragment, P4PActivity activity)
{
	// Inside MainActivity the given fragment is not shown; the activity navigates back instead.
	if (activity instanceof MainActivity)
	{
		((MainActivity) activity).navigateBack();
	}
	else
	{
		super.replaceFragment( fragment, activity );
	}
}

@Override
public final boolean isSearchBlocked()
{
	// If the current activity is missing or not a MainActivity, searching is blocked.
	try
	{
		MainActivity activity = (MainActivity) app.getCurrentActivity();
		return activity.alertIfOffline();
	}
	catch (Throwable t)
	{
	}
	// Any other exception raised while checking also leaves searching blocked.
	return true;
}

@Override
public final boolean onFragmentAction(Fragment fragment, int entry)
{
	return CloneApp.getInstance2().handleFragmentResult( fragment, entry );
}

@Override
public final boolean handleCloudAction(P4PFragment fragment, ResultEntry result)
{
	// A bookmark result that carries a request goes to handleBookmarkRecord. A bookmark without a
	// request falls through to the general handling below.
	if (result.getKind() == ActionType.BOOKMARK)
	{
		if (result.getRequest() != null)
		{
			BookmarkRecord r = result.getRequest();
			return handleBookmarkRecord( r );
		}
	}

	PdfDocument doc = result.getSource();
	// Access depends on the topic of the start page. Accessible results that are downloaded open
	// directly; others show the missing-document dialog with the result's name.
	boolean active = containsTopic( result.getStartPage() );
	if (active)
	{
		// check the download state
		if (doc != null && (App.getInstance().createDownload( doc ).getState() == 3))
		{
			// open as cloud item
			return (((P4PActivity) fragment.getActivity()).openCloudItem( (CloudBookmark) result.getPayload() ));
		}
		else
		{
			((MainActivity) app.getCurrentActivity()).showMissingDocumentDialog( doc, result.getName(), (CloudBookmark) result.getPayload() );
			return true;
		}
	}
	else
	{
		if (doc != null)
		{
			// The cloud item is stored as pending access before the buy screen opens in mode 1.
			// Without a source document nothing happens and false is returned.
			app.setPendingAccess( (CloudBookmark) result.getPayload() );
			((MainActivity) app.getCurrentActivity()).openBuyFragment( doc, null, 1 );
			return true;
		}
		else
		{
			return false;
		}
	}
}

@Override
public final boolean handleBookmarkRecord(BookmarkRecord entry)
{
	// An accessible topic opens in the reader when downloaded; otherwise the document is opened at
	// the article. An inaccessible topic goes to the buy screen. Only the reader path can return
	// false.
	if (containsTopic( entry.getDocumentId() ))
	{
		PdfDocument pdfDoc = entry.getTopic();

		// check the download state
		if (pdfDoc != null && (App.getInstance().createDownload( pdfDoc ).getState() == 3))
		{
			return ((MainActivity) app.getCurrentActivity()).openArticleReader( pdfDoc, entry.getArticleId() );
		}
		else
		{
			((MainActivity) app.getCurrentActivity()).openDocumentWithArticle( pdfDoc, entry.getArticleId() );
		}
	}
	else
	{
		((MainActivity) app.getCurrentActivity()).openBuyFragment( (PdfDocument) entry.getTopic(),
				entry.getArticleId(), 1 );
		return true;
	}
	return true;
}

@Override
public final boolean isCurrentGroup(ProductGroup group)
{
	// Groups match by id. With no current region, no group counts as current.
	if (app.getCurrentRegion() == null)
	{
		return false;
	}
	return (app.getCurrentRegion().getId() == group.getId());
}

@Override
public final List<ProductGroup> getRegionGroups()
{
	// This returns a new list, empty when the app has no regions, so callers can change it without
	// affecting app.regions.
	List<ProductGroup> out = new ArrayList<ProductGroup>();
	if (app.regions != null && app.regions.size() > 0)
	{
		out.addAll( app.regions );
	}
	return out;
}

@Override
public final Date getEarliestDate()
{
	// The search starts at now, so if no regular region has an earlier archived issue, the current
	// time is returned.
	Date earliestDate = new Date();
	List<ProductGroup> groupList = App.getInstance().getAppState().getBundle().getGroups();

	for (ProductGroup g : groupList)
	{
		if (g != null)
		{
			if (MMApp.getInstance2().isRegularRegion( g ))
			{
				for (PdfDocument doc : App.getInstance().getArchStore().entriesForGroup( g, g.getDocuments(), true, null ))
				{
					if (doc.getReleaseDateFull().before( earliestDate ))
					{
						earliestDate = doc.getReleaseDateFull();
					}
				}
			}
		}
	}
	return earliestDate;
}

@Override
public final TMGSFilter createFilter()
{
	// All regions serve both as the issue ids and as the preselected issues.
	return new TMGSFilterBuilder().setIssueIds( app.getAllRegions() ).setSelectedIssues( app.getAllRegions() ).copyDatesToFilter().getFilter();
}

@Override
protected final List<PdfDocument> loadFilteredTopics()
{
	// This walks the archive entries of every non-null group, not only the regions, and keeps the
	// ones matchesTopic accepts.
	List<PdfDocument> topics = new ArrayList<PdfDocument>();
	List<ProductGroup> groupList = App.getInstance().getAppState().getBundle().getGroups();

	for (ProductGroup g : groupList)
	{
		if (g != null)
		{
			List<ChangedPdfDocument> docs = App.getInstance().getArchStore().entriesForGroup( g, g.getDocuments(), true, null );
			for (PdfDocument doc : docs)
			{
				if (matchesTopic( doc ))
				{
					topics.add( doc );
				}
			}
		}
	}
	return topics;
}
}
