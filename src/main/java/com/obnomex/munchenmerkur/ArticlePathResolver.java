package com.obnomex.munchenmerkur;

import android.util.SparseArray;

import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.ProductGroup;
import com.obnomex.p4p.account.Resolver;
import com.obnomex.p4p.account.Bookmark;
import com.obnomex.p4p.account.Transaction;
import com.obnomex.util.DateUtil;

import java.util.List;

/**
 * Resolver that grants access to documents and keeps the values found for them by document id.
 */
final class ArticlePathResolver implements Resolver
{
	// values found for a document, by document id
	SparseArray<String[]> pathsById;

	final MMApp app;

ArticlePathResolver(MMApp app)
{
	this.app = app;
	pathsById = new SparseArray<String[]>();
}

	@Override
	public final synchronized boolean accepts(PdfDocument pdfDocument)
	{
		// grant access to documents for which matching transactions exist
		if (app.isRegularIssue( pdfDocument ))
		{
			try
			{
				// Any failure in this check is swallowed and the blg and prp checks below still
				// run.
				List<Transaction> transactionList = app.getIssueManager().allItems();
				for (Transaction tx : transactionList)
				{
					// if there is a probe subscription for the same day as this document,
					// the id of the group's default product is stored
					if (Bookmark.isProbeAbo( tx.getProductCode() ) && DateUtil.isSameDay( tx.getDate(), pdfDocument.getReleaseDateFull() ))
					{
						ProductGroup group = pdfDocument.getGroup();
						Bookmark product = group.getFirstProduct( false );
						if (product != null)
						{
							String productId = product.getProductId();
							// The document is accepted even when the group has no default product;
							// then no values are stored.
							pathsById.put( pdfDocument.getId(), new String[]{productId} );
						}
						return true;
					}
				}
			}
			catch (Throwable t)
			{
			}
		}

		// documents of blg regions are accepted through an accepted issue of the same date
		if (MMApp.isBlgRegion( pdfDocument.getGroup() ))
		{
			try
			{
				// A blg document with its own products is refused unless it is marked public.
				if (pdfDocument.getProperty( "public" ) != null && pdfDocument.getProperty( "public" ).equals( "true" ))
				{
					return true;
				}
				if (pdfDocument.getProducts().size() > 0)
				{
					return false;
				}

				List<PdfDocument> relativeIssues = app.getAppState().getBundle().getDocumentsByDate( pdfDocument.getReleaseDateFull() );
				for (PdfDocument doc : relativeIssues)
				{
					if (app.isRegularIssue( doc ))
					{
						if (app.getIssueManager().accepts( doc ))
						{
							String[] vals = app.getIssueManager().getValues( doc );
							if (vals != null)
							{
								// Values are stored under the id of the matching issue, not of the
								// blg document asked about.
								pathsById.put( doc.getId(), vals );
							}
							return true;
						}
					}
				}

			}
			catch (Throwable t)
			{
			}
		}

		// documents of prp regions are always accepted
		if (MMApp.isPrpRegion( pdfDocument.getGroup() ))
		{
			return true;
		}

		return false;
	}

	@Override
	public final synchronized String[] getValues(PdfDocument pdfDocument)
	{
		// if we found a matching issue, return its values
		String[] vals = pathsById.get( pdfDocument.getId() );
		if (vals != null)
		{
			return vals;
		}

		// Returns an empty array, never null, for unknown documents.
		return new String[]{};
	}
}
