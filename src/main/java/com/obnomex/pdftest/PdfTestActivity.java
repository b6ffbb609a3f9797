/*
 * Base activity for the test screens: it owns a loading progress dialog that onRecycle shows and
 * onReset dismisses, shows the update message dialog, opens PDF documents with chosen zoom flags,
 * and can finish without an exit animation. Cancelling the loading dialog closes the activity.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.obnomex.R;
import com.obnomex.base.P4PActivity;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.account.VersionGate;
import com.obnomex.pdf.PdfIntentBuilder;
import com.obnomex.util.gui.PictureCallbacks;

import java.util.ArrayList;

public class PdfTestActivity extends P4PActivity implements PictureCallbacks {

	private ProgressDialog progressDialog2;

	// shows the force update check report of the current account
	static void showForceUpdateCheckResults(PdfTestActivity activity) {
		// Joins the report built for the current account into one message, one entry per line.
		ArrayList<String> report = VersionGate.buildReport(PdfTestApp.getInstance().getAppState().getAccount());
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("ForceUpdateCheck test results");
		builder.setMessage(TextUtils.join("\n", report));
		builder.create().show();
	}

	@Override
	protected final void showMessageDialog(String title, String body, String link) {
		
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(body);
		// OK passes the store link to UpdateDialogClickListener, which either opens it or shows
		// the check report; setCancelable(false) keeps back from dismissing the dialog.
		ad.setPositiveButton(R.string.ok, new UpdateDialogClickListener(this, link));
		ad.setCancelable(false);
		AlertDialog dailog = ad.create();
		dailog.show();
		
	}
	
	protected final boolean openDocument(PdfDocument pdfDocument, int page,boolean freemium,boolean portrait,boolean landscape){
		// The zoom flags are applied to the builder before start(), whose result is returned.
		PdfIntentBuilder pib = createPdfViewer(pdfDocument, 0, false);		
		pib.setPortrait50Zoom(portrait);
		pib.setLandscape50Zoom(landscape);
		return pib.start();
	}

	@Override
	public final void onReset() {
		// Returns early when the dialog has not been created yet, and dismisses only if it is
		// showing.
		if (progressDialog2 == null)
			return;

		if (progressDialog2.isShowing())
			progressDialog2.dismiss();
	}
	

	public void finishFromLayout(View v) {
		finishWithoutAnimation();
	}

	protected final void finishWithoutAnimation() {
		finish();
		// Passing 0 for both animations suppresses the transition that finish() would otherwise
		// play.
		overridePendingTransition(0, 0);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog2 = new ProgressDialog(this);
        progressDialog2.setMessage(getText(R.string.loading));
        progressDialog2.setIndeterminate(true);
        progressDialog2.setCanceledOnTouchOutside(false);
        progressDialog2.setOnCancelListener(new ActivityCancelListener(this));

        
    }
 

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public final void onRecycle() {
		if (progressDialog2 == null)
			return;

		progressDialog2.show();
	}
	
}
