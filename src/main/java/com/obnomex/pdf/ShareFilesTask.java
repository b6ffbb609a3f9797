/*
 * Gathers saved thumbnail files for sharing. Each onThumbnailSaved callback counts one file down
 * from the array length, and the last one schedules run() on the UI thread. run() dismisses the
 * progress dialog and, unless the user cancelled, opens an ACTION_SEND_MULTIPLE chooser. The
 * chooser gets a subject built from the page numbers and one URI per file. Whether or not the
 * share went ahead, the files are marked for deletion on exit.
 */
package com.obnomex.pdf;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.obnomex.resource.Strings;

import java.io.File;
import java.util.ArrayList;

public class ShareFilesTask implements DialogInterface.OnCancelListener, ThumbnailListener, Runnable
{
	final PageListAdapter host;
	int[] pageNumbers;
	/**
	 * Starts at files.length and triggers the share when it reaches zero; an empty array can never
	 * reach zero this way.
	 */
	int pending;
	boolean cancelled;
	
	File[] files;
	
	public ShareFilesTask(PageListAdapter host, File[] files, int[] pageNumbers)
	{
		this.host = host;
		this.cancelled = false;
		this.files = files;
		this.pending = files.length;
		this.pageNumbers = pageNumbers;
	}
	
	/**
	 * Subclasses may return HTML body text; null leaves EXTRA_TEXT out.
	 */
	protected String getBodyText()
	{
		return null;
	}
	
	protected String buildSubject(int[] pageNumbers)
	{
		return String.format(host.activity.getString(Strings.shareSubjectFormat), host.activity.getString(Strings.appName), PageListAdapter.joinPageNumbers(pageNumbers));
	}
	
	@Override
	public final void onThumbnailSaved(File file)
	{
		// After a cancel, later callbacks only mark their file for deletion and stop counting
		// down, so they do not schedule run().
		if(this.cancelled)
		{
			/* do not proceed if sharing was cancelled by user */
			file.deleteOnExit();
		}
		else 
		{
			if(--this.pending == 0)
			{
				host.activity.runOnUiThread(this);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		this.cancelled = true;
	}

	@Override
	public void run()
	{
		host.activity.dismissProgress();
		try
		{
			if(!this.cancelled)
			{
				/* sharing was not cancelled, proceed */
				Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
				share.setType("text/html");
				share.putExtra(Intent.EXTRA_SUBJECT, buildSubject(this.pageNumbers));				
				
				/* add body */
				String bodyText = getBodyText();
				if(bodyText != null)
					share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(bodyText));
				
				/* add files */
				ArrayList<Uri> uris = new ArrayList<Uri>();
				for(int i = 0; i < this.files.length; i++)
				{
					Uri u;
					// Before Android N a file URI is used. From N on, FileProvider URIs with
					// authority "<package>.fileprovider" are used, and these need a matching
					// provider declaration.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
						u = Uri.fromFile(this.files[i]);
					else
						u = FileProvider.getUriForFile(this.host.getActivity().getApplicationContext(),
								this.host.getActivity().getPackageName() + ".fileprovider", this.files[i]);
					uris.add(u);
				}
				share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				
				try
				{
					host.activity.startActivity(Intent.createChooser(share,host.activity.getString(Strings.shareChooserTitle)));
				}
				catch(ActivityNotFoundException e)
				{
					AlertDialog.Builder b = new AlertDialog.Builder(host.activity);
					b.setMessage(Strings.noAppToShareMessage);
					b.setPositiveButton(Strings.okButton, null);
					AlertDialog d = b.create();
					// The fallback dialog is shown only while the activity is not finishing.
					if(!host.activity.isFinishing()) d.show();
				}
			}

			/* delete the shared files on exit */
			for(int i = 0; i < this.files.length; i++)
				this.files[i].deleteOnExit();

		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
}
