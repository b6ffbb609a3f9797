/*
 * Shows the document's pages in a grid so the reader can jump to one. A tap finishes the activity
 * with the grid position plus one as its result code. Back or the close view finish it with
 * RESULT_CANCELED. Both paths use the same exit animation. Page items and label formats come from
 * the PdfReaderActivity singleton, so that activity must already exist. Between onStart and
 * onStop, a document with a remote source also gets a page-availability receiver, whose updates
 * are handed to the UI thread.
 */
package com.obnomex.pdf;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obnomex.pdf.engine.PageView;
import com.obnomex.resource.Anims;
import com.obnomex.resource.Ids;
import com.obnomex.resource.Layouts;
import com.obnomex.resource.Strings;

public class PdfIndexActivity extends PdfReaderBaseActivity implements AdapterView.OnItemClickListener, PageStateListener 
{
	public static final String TAG = PageListAdapter.class.getSimpleName();

	protected String pageLabelFormat;
	protected String pagesLabelFormat;
	protected PageView[] pages;
	protected GridView gridView;
	IndexAdapter adapter;
	protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
	private PdfReaderActivity readerActivity;

	protected static boolean isPageOpen( final PageView page )
	{
		// Delegates to the reader singleton, so the answer follows the reader's own view of which
		// pages are available.
		return PdfReaderActivity.getInstance().isPageAvailable( page );
	}
	
	private void closeActivity()
	{
		finish();

		// Runs straight after finish so the exit animation replaces the default transition; the 0
		// means no enter animation is played.
		overridePendingTransition( 0, Anims.indexExit );
	}

	public final String formatPageLabel( final int[] pageNumbers )
	{
		// Expects at least one number. A single entry uses pageLabelFormat, and otherwise the
		// first two fill pagesLabelFormat, so {4, 5} shows both numbers and any third entry is
		// ignored.
		if ( pageNumbers.length == 1 )
			return String.format( this.pageLabelFormat, pageNumbers[0] );

		return String.format( this.pagesLabelFormat, pageNumbers[0], pageNumbers[1] );
	}

	@Override
	public final void onPagesUpdated( final int newPpdIndex, final boolean[] availablePages )
	{
		// Both arguments are dropped here; only a runnable bound to this activity is posted to the
		// UI thread.
		this.runOnUiThread( new NotifyAdapterRunnable( this ) );
	}
	
	protected final boolean isPageVisible( final PageView page )
	{
		if ( visiblePhysicalPages == null )
			return false;
		
		// Only the first one or two visible physical indexes are compared, which covers a single
		// page or a two-page spread.
		if ( visiblePhysicalPages[0] == page.getPageIndex() )
			return true;

		if ( visiblePhysicalPages.length > 1 && visiblePhysicalPages[1] == page.getPageIndex() )
			return true;

		return false;
	}

	public void layoutCloseIndex( View v )
	{
		setResult( RESULT_CANCELED );
		closeActivity();
	}

	@Override
	public void onBackPressed()
	{
		setResult( RESULT_CANCELED );
		closeActivity();
	}

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		final int layout = Layouts.pdfIndex;
		setContentView( layout );
		
		readerActivity = PdfReaderActivity.getInstance();
		this.pageLabelFormat = readerActivity.getString( Strings.indexPageLabel );
		this.pagesLabelFormat = readerActivity.getString( Strings.indexPagesLabel );
		pages = PdfReaderActivity.getPageItems();

		gridView = (GridView) findViewById( Ids.indexGrid );
		adapter = new IndexAdapter( this );
		
		gridView.setAdapter( adapter );
		// visiblePhysicalPages comes from the launching intent and must hold at least one index,
		// because entry 0 picks the first selected cell.
		gridView.setSelection(visiblePhysicalPages[0]);
		gridView.setOnItemClickListener( this );
	}

	@Override
	public void onItemClick( final AdapterView< ? > parent, final View view, final int position, final long id )
	{
		// Grid position 0 yields result code 1, so every pick stays distinct from RESULT_CANCELED,
		// which is 0.
		setResult( position + 1 );
		closeActivity();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Only documents with a URL template register for download broadcasts. For local documents
		// ppdReceiver stays null and onStop skips the unregister.
		if(hasRemoteSource())
			ppdReceiver = PdfPPDService.registerPageListener( this, getDirectory(), this );
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if ( ppdReceiver != null )
			unregisterReceiver( ppdReceiver );
	}
}
