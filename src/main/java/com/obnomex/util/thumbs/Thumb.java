package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.util.concurrent.Future;

/**
 * Container for a thumbnail. This class wraps a Bitmap along with information about the url
 * and dimensions, size, etc. Internal use only!
 *
 */
public final class Thumb
{
    /**
     * Copied once when the class loads; later changes to ThumbsManager.DEBUG do not affect Thumb.
     */
    private final static boolean DEBUG = ThumbsManager.DEBUG;

    /** url this thumbnail was created from */
    private String      url;
    private String      tag;
    private Bitmap      bitmap;
    private File        file;
    private int         width = 0, height = 0;
    private int         sizeBytes = 0;
    private int         hash = 0;
    private Future<?>   loader; // may be NULL


    /**
     * Constructor
     */
    Thumb( String url, String tag )
    {
        this.url = url;
        // Hash is cached from the url; url must be non-null or construction throws.
        hash = url.hashCode();
        this.tag = tag;

    }


    /**
     * Releases the bitmap of this Thumb instance by dropping the reference to it.
     *
     * @return The number of bytes that should have been freed up.
     */
    private synchronized int releaseBitmap( boolean disk )
    {
        int freedBytes = 0;

        if( this.bitmap != null )
        {
            // Returns the size recorded by setBitmap, not a freshly measured one, so it is 0 if
            // setBitmap never stored a bitmap.
            freedBytes = this.sizeBytes;

            if( DEBUG )
            {
                Log.i( ThumbsManager.TAG, "Thumb(" + this.hashCode() + ").releaseBitmap:" +
                        (this.bitmap == null ? "null" : "Bmp[" + this.bitmap.getWidth() + "x" + this.bitmap.getHeight() + "]") );
            }

            if( DEBUG )
            {
                if( this.sizeBytes == 0 )
                {
                    Log.e( ThumbsManager.TAG, "mSizeBytes == 0 !!!!!!!" );
                }
            }

            this.bitmap = null;


        }
        return( freedBytes );
    }

    /**
     * Releases the bitmap of this Thumb instance by dropping the reference to it.
     *
     * @return The number of bytes that should have been freed up.
     */
    public synchronized int release()
    {
        return( this.releaseBitmap( false ) );
    }


    /**
     * Sets/updates the internal state variables. Sets the internal member bitmap
     * to the specified value and updates the dimensions and size.
     *
     * @param bitmap The thumbnail image
     * @return True if this Thumb is still up to date and the bitmap shall be kept, false to release the bitmap
     */
    synchronized boolean setBitmap( Bitmap bitmap )
    {
        boolean keepThumb = true;

        // A cancelled loader means the result is outdated; the bitmap is not stored and false is
        // returned.
        if( this.loader != null && this.loader.isCancelled() )
        {
            keepThumb = false;
        }
        else
        {
            this.loader = null;

            this.bitmap = bitmap;

            if( DEBUG )
            {
                Log.i( ThumbsManager.TAG, "Thumb(" + this.hashCode() + ").setup:" +
                        (this.bitmap == null ? "null" : "Bmp[" + this.bitmap.getWidth() + "x" + this.bitmap.getHeight() + "]") );
            }

            // Throws NullPointerException on a null bitmap, although the log line above tolerates
            // null.
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            // Assumes 4 bytes per pixel (ARGB_8888): 100x50 gives 20000 bytes.
            this.sizeBytes = this.width * this.height * 4;
        }
        return( keepThumb );
    }

    /**
     *
     * @param tag tag
     * @return true if Thumb matches given tag
     */
    public final boolean matchesTag( String tag )
    {
        // Throws NullPointerException if this thumb was created with a null tag.
        return this.tag.equals( tag );
    }

    /**
     * Access to the internal bitmap representing this (thumb)nail.
     */
    public final synchronized Bitmap getBitmap2()
    {
        // A recycled bitmap is reported as an exception, while a released one returns null.
        if( this.bitmap != null && this.bitmap.isRecycled() )
        {
            throw( new IllegalStateException( "getBitmap(RECYCLED)" ) );
        }
        return( this.bitmap );
    }

    /**
     * The filename this thumb is stored in
     *
     * @return File
     */
    final File getFile()
    {
        return( this.file );
    }

    /**
     * Approximate bitmap size in bytes. This method is primarily used by the ThumbsManager to
     * estimate if newly acquired Thumbs will fit in the current cache or if they may exceed
     * its capacity and trigger a trim operation.
     *
     * @return The size in bytes.
     */
    public synchronized final int getByteCount()
    {
        // Unlike getSizeBytes, this drops to 0 once the bitmap is released.
        return( this.bitmap == null ? 0 : this.bitmap.getWidth() * this.bitmap.getHeight() * 4 );
    }

    final int getSizeBytes() {
        return this.sizeBytes;
    }


    @Override
    public final boolean equals( Object other )
    {
        // Equal only when hashes and urls match; tag is ignored. A non-Thumb or null throws inside
        // the try and yields false.
        try { Thumb o = (Thumb)other; return( o.hash != this.hash ? false : this.url.equals( o.url ) ); }
        catch( Throwable t ){ }
        return( false );
    }


    final String getUrl() {
        return this.url;
    }

    @Override
    public final int hashCode()
    {
        return( this.hash );
    }

}
