/*
 * Forms the base activity for the reader screens. In onCreate it reads the document's launch
 * parameters from intent extras, and getters expose them afterwards. The startActivity overrides
 * write the same parameters back into every outgoing intent, so the next screen reads the same
 * state through readIntentExtras. The class also owns a shared progress dialog, a cached confirm
 * dialog and keyboard helpers. It reports start, stop, pause and resume to GlobalAppMonitor and
 * RatingManager, and offers permission results to PermissionManager first. Fields and dialogs are
 * set in onCreate, so the getters and helpers are valid only after super.onCreate has run in a
 * subclass.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.base.GlobalAppMonitor;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.permission.PermissionManager;
import com.obnomex.resource.PrimaryIds;
import com.obnomex.resource.Strings;
import com.obnomex.uilib.RatingManager;

import java.io.File;
import java.util.Date;

public class PdfReaderBaseActivity extends P4PPdfReaderBaseActivityBase 
{
	public static final String TAG = PdfReaderBaseActivity.class.getSimpleName();
	private String urlTemplate = null;
	private String akamaiUrlTemplate = null;
	private boolean secureDownload = false;
	public final boolean isActivityResumed()
	{
		return resumed;
	}
	
	public final String getFilePath()
	{
		return filePath;
	}
	
	public final File getFile()
	{
		return file;
	}
	
	public final File getDirectory()
	{
		return directory;
	}
	
	public final String getUrlTemplate()
	{
		return urlTemplate;
	}
	
	public final String getAkamaiUrlTemplate()
	{
		return akamaiUrlTemplate;
	}
	
	public final boolean isSecureDownload()
	{
		return secureDownload;
	}
	
	public final boolean hasRemoteSource()
	{
		// Either template alone counts as a remote source.
		return ( urlTemplate != null ) || ( akamaiUrlTemplate != null );
	}
	
	public final boolean hasPreviewLimit()
	{
		// The default of -1 means no preview limit; 0 or more counts as a limit, including 0.
		return previewMaxPages >= 0;
	}
	
	public final boolean isPortrait50Zoom()
	{
		return portrait50zoom;
	}
	
	public final boolean isLandscape50Zoom()
	{
		return landscape50zoom;
	}
	
	public final String getBookmarksPrefix()
	{
		return bookmarksPrefix;
	}
	
	public final int[] getVisiblePhysicalPages()
	{
		return visiblePhysicalPages;
	}
	
	public final AlertDialog showMessageDialog( final int title, final int messageId, final int buttonTextId, final DialogInterface.OnClickListener buttonClickListener )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		
		// A messageId of 0 leaves the dialog without a message, and a buttonTextId of 0 falls back
		// to the platform OK label.
		if ( messageId != 0 )
			builder.setMessage( messageId );
		
		builder.setPositiveButton( buttonTextId == 0 ? android.R.string.ok : buttonTextId, buttonClickListener );
		
		AlertDialog inst = builder.create();
		inst.show();
		return inst;
	}
	
	public final void showProgress( final int messageId, final DialogInterface.OnCancelListener cancelListener )
	{
		// Does nothing before onCreate has built the dialog, or while it is already showing, so a
		// second call keeps the first message and cancel listener.
		if ( progressDialog == null || progressDialog.isShowing() )
			return;
		
		progressDialog.setOnCancelListener( cancelListener );
		
		// A messageId of 0 clears any previous message.
		progressDialog.setMessage( messageId == 0 ? null : getText( messageId ) );
		progressDialog.show();
	}
	
	protected void addExtrasTo( final Intent intent )
	{
		// Uses the same keys that readIntentExtras reads, so the receiving activity rebuilds the
		// same state; a new key must be added in both places.
		intent.putExtra( "PDF_FILE_PATH", filePath );
		intent.putExtra( "PDF_TITLE", title );
		intent.putExtra( "ppdUrlTemplate", urlTemplate );
		intent.putExtra( "ppdSecureDownload", secureDownload );
		
		// Written only when set, so the receiver's getStringExtra yields null and hasRemoteSource
		// keeps the same answer.
		if ( this.akamaiUrlTemplate != null )
			intent.putExtra( "ppdAkamaiUrlTemplate", this.akamaiUrlTemplate );
		
		intent.putExtra( "PDF_BOOKMARKS_PREFFIX", bookmarksPrefix );
		intent.putExtra( "PDF_START_RAW_PAGE_IDX", startRawPage );
		intent.putExtra( "PDF_PREVIEW_MAX_PAGES", previewMaxPages );
		intent.putExtra( "pdfLandscape50zoom", landscape50zoom );
		intent.putExtra( "pdfPortrait50zoom", portrait50zoom );
		intent.putExtra( "PDF_HAS_MEDIA", hasMedia );
		
		intent.putExtra( "PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail );
		
		intent.putExtra( "SERVER_TEXT_SEARCH_ENABLED", serverTextSearch );
		intent.putExtra( "LOCAL_TEXT_SEARCH_ENABLED", localTextSearch );
		// Always written, so a receiving activity never falls back to the resource default in
		// readIntentExtras.
		intent.putExtra( "PORTRAIT_FIT_WIDTH_ONLY", portraitFitWidthOnly );
		intent.putExtra( "PDF_GROUP_ID", groupId );
		intent.putExtra( "PDF_ISSUE_ID", issueId );
		intent.putExtra( "COMPANY_ID", companyId );
		
		// Sent as epoch milliseconds and omitted when absent; readIntentExtras treats a missing
		// value through its Long.MIN_VALUE default.
		if ( releaseDate != null )
			intent.putExtra( "PDF_RELEASE_DATE", releaseDate.getTime() );
		
		intent.putExtra( "pdfAVCustomTemplatePath", customTemplatePath );
		
		intent.putExtra( "PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX", visiblePhysicalPages );
		intent.putExtra( "PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX", visibleLogicalPages );
		intent.putExtra( "PDF_CURR_VISIBLE_LOGICAL_PAGES_NO", visibleLogicalPageNumbers );
	}

	public final int[] getVisibleLogicalPages()
	{
	    return this.visibleLogicalPages;
	}

	public final int[] getVisibleLogicalPageNumbers()
	{
	    return this.visibleLogicalPageNumbers;
	}

	public final String getDocumentTitle()
	{
	    return this.title;
	}

	public final boolean isPortraitFitWidthOnly()
	{
	    return this.portraitFitWidthOnly;
	}

	public final boolean hasMedia() 
	{
		return hasMedia;
	}
	
	public final boolean isSendPageByEmail()
	{
		return sendPageByEmail;
	}
	
	public final Date getReleaseDate()
	{
		return releaseDate;
	}
	
	public final int getGroupId()
	{
		return groupId;
	}
	
	public final int getIssueId()
	{
		return issueId;
	}

	public final void dismissProgress()
	{
		if ( progressDialog == null || !progressDialog.isShowing() )
			return;
		
		progressDialog.dismiss();
	}

	private ProgressDialog progressDialog;
	
	protected final void requestClose()
	{
		close();
	}
	
	private AlertDialog confirmDialog = null;

	public final AlertDialog getConfirmDialog()
	{
		// Built once and cached, so later calls return the same dialog instance with its
		// listeners.
		if ( confirmDialog == null )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setTitle( Strings.confirmDialogTitle );
			builder.setMessage( Strings.confirmDialogMessage );
			builder.setNegativeButton( Strings.confirmDialogNegative, 
				new NoOpClickListener( this )
			);
			builder.setPositiveButton( Strings.confirmDialogPositive, 
				new ActivityClickListener( this )
			);

			confirmDialog = builder.create(); 
			confirmDialog.setCanceledOnTouchOutside( false );
		}
		return confirmDialog;
	}

	private File file;
	private File directory;
	private String filePath;
	private String title;
	protected int[] visiblePhysicalPages;
	
	protected int[] visibleLogicalPages;
	protected int[] visibleLogicalPageNumbers;
	
	private String bookmarksPrefix;
	private int startRawPage = 0;
	private int previewMaxPages = -1;
	private boolean landscape50zoom = false;
	private boolean portrait50zoom = true;
	private boolean hasMedia = false;
	private boolean sendPageByEmail = true;
	private boolean serverTextSearch = true;
	private boolean localTextSearch = true;
	private boolean portraitFitWidthOnly = false;

	private int groupId = -1;
	private int issueId = -1;
	private int companyId = -1;
	
	private File cacheFile;
	private Date releaseDate = null;
	
	private String customTemplatePath;

	private boolean resumed = false;
	private InputMethodManager inputMethodManager;
	
	public final boolean isServerTextSearchEnabled()
	{
		return serverTextSearch;
	}

	public final boolean isLocalTextSearchEnabled()
	{
		return localTextSearch;
	}

	public final File getCacheFile()
	{
		if ( cacheFile == null )
		{
			// A custom template path is used only if it exists on disk; otherwise the shared
			// template directory is used. The first result is cached, so later changes on disk are
			// not picked up.
			if ( customTemplatePath != null )
			{
				cacheFile = new File( customTemplatePath );
				if ( !cacheFile.exists() )
					cacheFile = null;
			}
			
			if ( cacheFile == null )
				cacheFile = PdfReader.getTemplateDir();
		}
		return cacheFile;
	}

	public final void showProgressMessage( final int textId )
	{
		if ( progressDialog == null || progressDialog.isShowing() )
			return;
		// Like showProgress, but it always clears the cancel listener. A textId of 0 clears the
		// message.
		progressDialog.setMessage( textId == 0 ? null : getText( textId ) );
		progressDialog.setOnCancelListener( null );
		progressDialog.show();
	}

	protected AlertDialog alertDialog = null;
	public void hideKeyboard( View v )
	{
		// Relies on inputMethodManager, which is set in onCreate.
		inputMethodManager.hideSoftInputFromWindow( v.getApplicationWindowToken(), 0 );
	}
	
	protected void readIntentExtras() 
	{
		final Intent intent = getIntent();
		// PDF_FILE_PATH must be present, since the File below is built from it.
		filePath = intent.getStringExtra( "PDF_FILE_PATH" );
		
		file = new File( filePath );
		// A directory path is used as is; a file path uses its parent, so a page folder or a file
		// inside it both resolve to the same directory.
		directory = file.isDirectory() ? file : file.getParentFile();
		
		this.urlTemplate = intent.getStringExtra( "ppdUrlTemplate" );
		this.akamaiUrlTemplate = intent.getStringExtra( "ppdAkamaiUrlTemplate" );
		this.secureDownload = intent.getBooleanExtra( "ppdSecureDownload", false );

		title = intent.getStringExtra( "PDF_TITLE" );
		
		if ( title == null )
			title = "";
		
		bookmarksPrefix = intent.getStringExtra( "PDF_BOOKMARKS_PREFFIX" );
		// Each read passes the field's current value as the default, so a missing extra keeps the
		// initializer, for example previewMaxPages stays -1.
		startRawPage = intent.getIntExtra(
				"PDF_START_RAW_PAGE_IDX",
				startRawPage
		);
		previewMaxPages = intent.getIntExtra(
				"PDF_PREVIEW_MAX_PAGES",
				previewMaxPages
		);
		landscape50zoom = intent.getBooleanExtra(
				"pdfLandscape50zoom",
				landscape50zoom
		);
		portrait50zoom = intent.getBooleanExtra(
				"pdfPortrait50zoom",
				portrait50zoom
		);
		
		hasMedia = intent.getBooleanExtra(
				"PDF_HAS_MEDIA",
				hasMedia
		);
		
		sendPageByEmail = intent.getBooleanExtra(
				"PDF_SEND_PAGE_BY_EMAIL",
				sendPageByEmail
		);
		
		serverTextSearch = intent.getBooleanExtra(
				"SERVER_TEXT_SEARCH_ENABLED",
				serverTextSearch
		);
		
		localTextSearch = intent.getBooleanExtra(
				"LOCAL_TEXT_SEARCH_ENABLED",
				localTextSearch
		);
		
		// An explicit extra wins; otherwise the value comes from a boolean resource.
		if ( intent.hasExtra( "PORTRAIT_FIT_WIDTH_ONLY" ) )
			portraitFitWidthOnly = intent.getBooleanExtra(
					"PORTRAIT_FIT_WIDTH_ONLY",
					false
			);
		else
			portraitFitWidthOnly = getResources().getBoolean(
					PrimaryIds.portraitFitWidthOnly
			);
		
		groupId = intent.getIntExtra( "PDF_GROUP_ID", groupId );
		issueId = intent.getIntExtra( "PDF_ISSUE_ID", issueId );
		companyId = intent.getIntExtra( "COMPANY_ID", companyId );
		
		// Long.MIN_VALUE marks a missing date, so releaseDate stays null when the extra is absent.
		final long lvalue = intent.getLongExtra( "PDF_RELEASE_DATE", Long.MIN_VALUE );
		if ( lvalue != Long.MIN_VALUE )
			releaseDate = new Date( lvalue );
		
		customTemplatePath = intent.getStringExtra( "pdfAVCustomTemplatePath" );
		
		// These arrays stay null when the launcher did not send them; subclasses such as the index
		// grid read entry 0 directly.
		visiblePhysicalPages = intent.getIntArrayExtra( "PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX" );
		visibleLogicalPages = intent.getIntArrayExtra( "PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX" );
		visibleLogicalPageNumbers = intent.getIntArrayExtra( "PDF_CURR_VISIBLE_LOGICAL_PAGES_NO" );
	}

	protected void close()
	{
		finish();
	}

	
	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Runs before the dialog and input manager are created, so extras are available to
		// everything below and to subclass onCreate code after super.
		readIntentExtras();

		progressDialog = new ProgressDialog( this );
		progressDialog.setIndeterminate( true );
		progressDialog.setCanceledOnTouchOutside( false );

		inputMethodManager = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if ( alertDialog != null && alertDialog.isShowing() )
			alertDialog.dismiss();
		
		if ( progressDialog != null && progressDialog.isShowing() )
			progressDialog.dismiss();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Backs isActivityResumed, which is true only between onResume and onPause.
		resumed = false;
		
		if(RatingManager.getInstance()!=null)
			RatingManager.getInstance().onApplicationPause2();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
	    // PermissionManager gets the result first; when it claims the request, the platform
	    // handler is skipped.
	    if ( PermissionManager.getInstance().onRequestPermissionsResult( requestCode, permissions, grantResults ) )
	        return;

	    super.onRequestPermissionsResult( requestCode, permissions, grantResults );
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		resumed = true;
		
		if(RatingManager.getInstance()!=null)
			RatingManager.getInstance().onApplicationResume2( this );
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		GlobalAppMonitor.sendStartBroadcast( this );
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		GlobalAppMonitor.sendStopBroadcast( this );
	}

	public void showKeyboard( View v )
	{
		inputMethodManager.showSoftInput( v, 0 );
	}

	@Override
	public void startActivity( final Intent intent )
	{
		// Applied to every started intent. Any extra the caller already set under one of these
		// keys is overwritten, because these puts happen last.
		addExtrasTo( intent );
		super.startActivity( intent );
	}

	@Override
	public void startActivityForResult( final Intent intent, final int requestCode )
	{
		addExtrasTo( intent );
		super.startActivityForResult( intent, requestCode );
	}
}
