/*
 * Writes a bitmap to the app's external cache directory off the main thread and then shares it.
 * onPreExecute shows a progress dialog, doInBackground saves the file and returns its Uri, and
 * onPostExecute dismisses the dialog and passes the Uri to ImageShareHelper.shareUri. A null Uri,
 * from any save failure, ends the task without sharing.
 */
package com.obnomex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.obnomex.R;
import com.obnomex.base.App;

import java.io.File;
import java.io.FileOutputStream;

final class ImageShareTask extends AsyncTask {
    protected ProgressDialog progressDialog;
    protected Bitmap bitmap;
    protected String mimeType;
    protected Activity activity;
    protected String title;


    public ImageShareTask(Activity activity, Bitmap bitmap, String mimeType, String title) {
        this.bitmap = bitmap;
        this.mimeType = mimeType;
        this.activity = activity;
        this.title = title;
    }

    private Uri saveBitmapToUri() {
        Bitmap.CompressFormat compressFormat;
        String file;
        FileOutputStream os = null;
        try {
            File path1 = App.getInstance().getExternalCacheDir();
            if (!path1.exists()) {
                path1.mkdirs();
            }
            // The name is the resource prefix plus the current time in whole seconds, so two
            // shares within the same second write to the same file.
            file = activity.getString(R.string.share_image_file_prefix) + "-" + (System.currentTimeMillis() / 1000);
            // Only the JPEG and PNG MIME types get a matching compress format and file extension.
            if (mimeType.equalsIgnoreCase("image/jpeg")) {
                compressFormat = Bitmap.CompressFormat.JPEG;
                file = file + ".jpg";
            } else if (mimeType.equalsIgnoreCase("image/png")) {
                compressFormat = Bitmap.CompressFormat.PNG;
                file = file + ".png";
            } else {
                compressFormat = null;
            }
            File myFile = new File(path1, file);
            os = new FileOutputStream(myFile);
            // Quality 85 is applied to the chosen format.
            this.bitmap.compress(compressFormat, 85, os);
            Uri uri = null;
            // From Android N the file is exposed through a FileProvider whose authority is the
            // package name plus .fileprovider, which has to match the provider the app declares;
            // older versions use a plain file Uri.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", myFile);
            } else {
                uri = Uri.fromFile(myFile);
            }
            return uri;
        } catch (Throwable th) {
            Log.e(ImageShareHelper.TAG, "FAILED ImgShareTask( " + mimeType + ": " + null + " )", th);
            return null;
        } finally {
            try {
                // os can still be null here if opening failed; that error is swallowed as well.
                os.close();
            } catch (Throwable ignored) {
            }
        }
    }


    @Override
    protected Object doInBackground(Object[] params) {
        Uri uri = saveBitmapToUri();
        return uri;
    }

    @Override
    protected void onPostExecute(Object param) {
        Uri uri = (Uri) param;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (uri != null) {
            ImageShareHelper.shareUri(activity, uri, mimeType, title);
        }
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.share_image_progress_title);
        progressDialog.show();
    }
}
