package com.obnomex.util.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

/**
 * Print Helper class
 *
 */
public final class PrintHelper
{

    private static final String TAG = PrintHelper.class.getSimpleName();



    private PrintHelper() { }

    /**
     * checks if print is supported (API >= 19)
     * @return true if printing is supported
     */
    public static final boolean isPrintSupported()
    {
        // KITKAT is API 19, the first level with PrintManager.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Prints the given bitmap
     * @param activity
     * @param bmp
     * @param rotation
     */
    public static void exportBitmap( String title, Bitmap bmp, Activity activity, int rotation )
    {
        // A null activity or bitmap does nothing; any exception while printing is swallowed.
        if( activity != null && bmp != null )
        {
            try
            {
                // The argument passed to setScaleMode( 1 ) is forwarded unchanged, and rotation is not used.
                androidx.print.PrintHelper pHelper= new androidx.print.PrintHelper( activity );

                pHelper.setScaleMode( 1 );

                // watched until printed, as printWebView does
                activity.startService( new Intent( activity, PrintJobMonitorService.class ) );
                pHelper.printBitmap( title, bmp );


            }
            catch( Exception e ) { }
        }
    }

    /**
     * Prints the content of the given WebView
     *
     * @param wv    WebView
     */
    public static Object printWebView( String jobName, Activity activity, WebView wv )
    {
        // Returns null, not a job, for a null WebView, a device below API 19, or any exception;
        // callers must handle null.
        if( wv == null )
        {
            return( null );
        }

        if( !isPrintSupported() )
        {
            return( null );
        }

        try
        {
            // Start job, thus triggering a "print view" (actually PDF creation) by the app
            // The print job monitor service keeps running while the job is active,
            // thus guaranteeing delivery of the PDF even should the app be killed
            // by the OS in the meantime. Once all jobs have finished, the service stops itself.
            activity.startService( new Intent( activity, PrintJobMonitorService.class ) );

            PrintManager pm = (PrintManager) activity.getSystemService( Context.PRINT_SERVICE );

            // Job settings
            PrintAttributes attrs = new PrintAttributes.Builder()
                    .build();

            // Start print job
            PrintJob job = pm.print( jobName, wv.createPrintDocumentAdapter(), attrs );

            // The PrintJob is returned typed as Object so the signature does not depend on API 19
            // classes.
            return( job );
        }
        catch( Exception e )
        { }

        return( null );
    }



}
