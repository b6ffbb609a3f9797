/*
 * Runs the grid's selection mode: the select button hides the normal views and shows the selection
 * views, cancel reverses this and clears the selection, and delete asks for confirmation.
 * Confirming starts a DeleteArchivesTask with the selected documents and the fragment's progress
 * dialog, then leaves selection mode through the same path as cancel. In selection mode the delete
 * button is enabled only while at least one document is selected.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obnomex.R;
import com.obnomex.base.DeleteArchivesTask;
import com.obnomex.p4p.account.PdfDocument;

import java.util.HashSet;

final class SelectionController implements 
DialogInterface.OnClickListener, 
View.OnClickListener {
	final DownloadListFragment fragment;
	private View selectButton;
	private View cancelButton;
	private View deleteButton;
	private View[] selectionViews;
	private View[] normalViews;
	private AlertDialog confirmDialog;
	private ProgressDialog progressDialog;
	private boolean selectionMode;
	/**
	 * Documents chosen for deletion; as a HashSet, PdfDocument equality decides duplicates.
	 */
	private HashSet<PdfDocument> selectedArticles;
	
	public SelectionController(DownloadListFragment fragment, View selectButton, View cancelButton, View deleteButton, View selectionViews[], View normalOptionViews[], CharSequence message, ProgressDialog dialog) {
		this.fragment = fragment;
		this.selectionMode = false;
		
		this.selectedArticles = new HashSet<PdfDocument>();
		
		this.selectButton = selectButton;
		this.selectButton.setOnClickListener(this);
		  
		this.cancelButton = cancelButton;
		this.cancelButton.setOnClickListener(this);
		  
		this.deleteButton = deleteButton;
		this.deleteButton.setOnClickListener(this);
		  
		this.normalViews = normalOptionViews;
		this.selectionViews = selectionViews;
		  
		// The confirm dialog is built once and reused; both its buttons call back
		// onClick(DialogInterface, int).
		this.confirmDialog = new AlertDialog.Builder(fragment.getActivity())
					.setMessage(message)
					.setPositiveButton(R.string.delete, this)
					.setNegativeButton(R.string.cancel, this)
				.create();
		this.progressDialog = dialog;
	}
	
	private void setSelectionMode(boolean isSelectionMode) {
    	
    	this.selectionMode = isSelectionMode;
    	
    	// Redraws the grid so cells can reflect the new mode.
    	fragment.gridView.invalidateViews();
    }  
	
	public final boolean isSelectionMode() {
		return this.selectionMode;
	}
	
    /**
     * Returns true when the document was added, false when it was removed; removing the last one
     * disables delete.
     */
    public final boolean toggleArticle(PdfDocument article) {
   	 
   	 if (selectedArticles.remove(article)) {
   		 if (selectedArticles.size()==0) {
   			 deleteButton.setEnabled(false);
   			 deleteButton.postInvalidate();
   		 }
   		 
   		 return false;
   	 }
   	 else {
   		 selectedArticles.add(article);
   		  
   		 this.deleteButton.setEnabled(true);
   		 this.deleteButton.postInvalidate();
   		 
   		 return true;
   	 }
     
    }
    
    public final boolean isSelected(Object o)
    {
   	 return selectedArticles.contains(o);
    }


	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
            // Delete button clicked
       	 if (selectedArticles.size()>0) {
         	 DeleteArchivesTask dt = new DeleteArchivesTask(this.selectedArticles, this.progressDialog);
         	 dt.execute((Void)null);
       	 }
       	 
       	 // Leaving selection mode reuses the cancel-button path, which restores the views and
       	 // clears the selection, whether or not a task was started.
       	 this.onClick(cancelButton);
            break;

        case DialogInterface.BUTTON_NEGATIVE:
            // Cancel in the confirm dialog keeps selection mode and the current selection.
            break;
        }
		
	}

	@Override
	public final void onClick(View view) {
		if (view == selectButton) {
			for (int i=0;i<normalViews.length;i++) 
			{
				 normalViews[i].setVisibility(View.GONE);
			}
			 for (int i=0;i<selectionViews.length;i++) 
				 selectionViews[i].setVisibility(View.VISIBLE);
				 
			 // Delete starts disabled because the selection is empty on entry.
			 this.deleteButton.setEnabled(false);
				 
			 setSelectionMode(true);
		  } 
		  else if (view == cancelButton) {
			 
			  
			  for (int i=0;i<selectionViews.length;i++) 
			  {
				  selectionViews[i].setVisibility(View.GONE);
			  }
			  
			  for (int i=0;i<normalViews.length;i++) 
				  normalViews[i].setVisibility(View.VISIBLE);
					 
			  setSelectionMode(false);
			  
			  selectedArticles.clear();
		  }
		  else if (view == deleteButton) {
	       	 // open dialog
	       	 confirmDialog.show();
	       	 
	     }
		
	}
}
