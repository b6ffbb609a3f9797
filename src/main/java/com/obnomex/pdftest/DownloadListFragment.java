/*
 * Lists the archive store's documents in a grid and handles taps: download, open, re-download
 * changed ones, or toggle selection. onResume registers for evAppInitDone; when it arrives,
 * onItemSelected reads the app state's status code and shows an update or error dialog or rebuilds
 * the list. SelectionController owns selection and deletion, and the deletion progress dialog
 * reports its dismissal to onDismiss, which refreshes the list. Long-click stores a pending
 * document and zoom flags in fields that ZoomOptionListener writes and ConfirmOpenListener reads.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.obnomex.R;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;
import com.obnomex.base.AppState;
import com.obnomex.base.ItemSelectionListener;
import com.obnomex.base.P4PFragment;
import com.obnomex.p4p.account.ChangedPdfDocument;
import com.obnomex.p4p.account.PdfDocument;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public final class DownloadListFragment extends P4PFragment implements
		DialogInterface.OnDismissListener,
		AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener,
		EventListener,
		ItemSelectionListener {
	View cancelSelectButton;
	List<ChangedPdfDocument> items;
	View selectModeButton;
	View deleteButton;
	GridView gridView;
	
	/**
	 * Zoom flags for pendingArticle; seeded from its group properties on long-click, changed by
	 * ZoomOptionListener and read by ConfirmOpenListener.
	 */
	boolean portraitZoomEnabled,landscapeZoomEnabled;
	SelectionController selectionController;
	ArticleListAdapter                    adapter;
	ProgressDialog modalDlg;
	static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	String countFormat = null;
	
	/**
	 * Document chosen by the last long-click on a state 3 item; null until then.
	 */
	PdfDocument pendingArticle=null;
	
	

	@Override
	public final void onResume() {
		super.onResume();

		// Registering on each resume lets evAppInitDone reach onEvent, which ignores it while the
		// fragment is not added.
		EventBus.register("evAppInitDone", this);

		// When refreshState(false) returns true, the archive store is reloaded if present and the
		// activity's loading dialog is shown until onReset hides it.
		if (App.getInstance().refreshState(false)) {

			if (App.getInstance().getArchStore() != null) {
				App.getInstance().getArchStore().load();		
			}
			((PdfTestActivity)getActivity()).onRecycle();	
		}

	}
	
	@Override
    public final View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        
        
        View ret = inflater.inflate(R.layout.fragment_download_list, container, false);
        
        countFormat = "%1$s / %2$s";
        
        gridView = (GridView) ret.findViewById(R.id.grid);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
        
        selectModeButton=ret.findViewById(R.id.select_button);
		cancelSelectButton = ret.findViewById(R.id.cancel_button);
		deleteButton= ret.findViewById(R.id.delete_button);   
		// The delete and cancel buttons show only in selection mode, the select button only
		// outside it; SelectionController swaps their visibility.
		View selectionModeViews[]=new View[] {deleteButton,cancelSelectButton};
		View normalOptionViews[]=new View[] {selectModeButton};
		
		// Non-cancellable dialog handed to the delete task; when it is dismissed, onDismiss
		// reloads the grid.
		modalDlg = new ProgressDialog(getActivity());
		modalDlg.setIndeterminate(true);
		modalDlg.setCancelable(false);
		modalDlg.setMessage(getText(R.string.deleting));
		modalDlg.setOnDismissListener(this);
		
		selectionController =new SelectionController(this, selectModeButton, cancelSelectButton, deleteButton, selectionModeViews, normalOptionViews, getText(R.string.delete_confirm),modalDlg); 
		return ret;
    }
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       // initialise application
       App.getInstance(). initializeApp();
	}
	
	/**
	 * Rebuilds the grid from the archive store's entries for the app state's pages, with a new
	 * adapter each time, so the old adapter's cached header view is dropped.
	 */
	private void refreshList() {
		items = App.getInstance().getArchStore().entriesForAll(App.getInstance().getAppState().getPages(), false, App.getInstance().getIssueManager());

		adapter = new ArticleListAdapter(this,  items);
		gridView.setAdapter(adapter);
	}
	
	/**
	 * Hides the activity's loading dialog, then branches on the status code: 100 shows the update
	 * text with the store link, -1 and -1000 show error dialogs whose OK and cancel both finish
	 * the activity, and any other code refreshes the list.
	 */
	@Override
	public final void onItemSelected(AppState iState) {
		((PdfTestActivity)getActivity()).onReset();
		
		
		if (iState.getStatusCode() == 100) {
			
			// get account settings
			com.obnomex.p4p.account.AppConfig s = iState.getAccount();
			
			// show error and offer installation from Android store
			((PdfTestActivity)getActivity()).showMessageDialog(null, s.getUpdateText(), s.getAndroidStoreLink());
		} else if (iState.getStatusCode() == -1) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getText(R.string.update_check_error).toString());
			builder.setNegativeButton("Ok", new ErrorOkListener(this));

			builder.setOnCancelListener(new ErrorCancelListener(this));
			
			AlertDialog alert = builder.create();
			alert.show();
			
		}
		else if (iState.getStatusCode() == -1000) 
		{			
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setMessage(R.string.network_error);
				alertDialogBuilder.setNegativeButton(android.R.string.ok, new ServerErrorOkListener(this));

				alertDialogBuilder.setOnCancelListener(new ServerErrorCancelListener(this));
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
		}	
		else 
			refreshList();
		
	}


	
	@Override
	public final boolean onEvent(String iEventName, Object iData) {
		// Events are ignored while isAdded() is false, so a dismissed fragment does not touch
		// getActivity() or the views.
		if (!isAdded()) 
			return false;

		if (iEventName.equals("evAppInitDone")) {
			onItemSelected((AppState)iData);

			// Returns isAdded() again because the handling above may have finished the activity.
			return isAdded();
		}

		return false;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		refreshList();
	}
    
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		
		ThumbnailViewHolder vt = (ThumbnailViewHolder) view.getTag();
		if (selectionController.isSelectionMode()) {
			
			// In selection mode only items whose download state is not 0 can be toggled; state 0
			// items are ignored.
			if (vt.download.getState() != 0)
				selectionController.toggleArticle(vt.item);
			
		} else {
		// Status 0 starts a download; status 3 opens the document or, when hasChanged() is true,
		// removes it and downloads it again.
		if (vt.download.getState() == 0) {
			Log.i("PDF_DOWNLOAD",vt.download.getName());
			App.getInstance().downloadIssue(vt.item);
			
		}
		else if (vt.download.getState()==3){
			if(vt.item.hasChanged()){
				App.getInstance().getArchStore().removeIssue(vt.item);
				vt.download.delete();
				App.getInstance().downloadIssue(vt.item);
			}else {
				((PdfTestActivity)getActivity()).openDocument(vt.item, 0, false, vt.item.getGroup().getProperties().isPortrait50Zoom(), vt.item.getGroup().getProperties().isLandscape50Zoom());
			}
		}
		
		}
		gridView.invalidateViews();
	}

	@Override
	public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		// In selection mode long-clicks are left unhandled, so no open dialog appears.
		if (selectionController.isSelectionMode()) 
			return false;
		
		ThumbnailViewHolder vt = (ThumbnailViewHolder) view.getTag();
		
		// Only state 3 documents get the open dialog; its checkboxes start from the group's zoom
		// properties, and ZoomOptionListener updates the two flags before Open reads them.
		if(vt.download.getState()==3){
		pendingArticle=vt.item;
		portraitZoomEnabled=pendingArticle.getGroup().getProperties().isPortrait50Zoom();
		landscapeZoomEnabled=pendingArticle.getGroup().getProperties().isLandscape50Zoom();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The order of choiceList fixes the indices ZoomOptionListener switches on: 0 is portrait,
		// 1 is landscape.
		CharSequence[] choiceList=new CharSequence[] {"pdfPortrait50zoom","pdfLandscape50zoom"};
		boolean[] choices=new boolean[] {portraitZoomEnabled,landscapeZoomEnabled};
		builder.setMultiChoiceItems(choiceList,choices,zoomChoiceListener);
		builder.setPositiveButton("Open", openClickListener);
		AlertDialog dialog=builder.create();
		dialog.show();
		
		return true;
		} else {
			return false;
		}
	}
	
	
	DialogInterface.OnClickListener openClickListener=new ConfirmOpenListener(this);
	
	DialogInterface.OnMultiChoiceClickListener zoomChoiceListener=new ZoomOptionListener(this);

	
}
