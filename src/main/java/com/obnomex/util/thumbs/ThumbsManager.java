package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.obnomex.base.App;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;

/**
 * <p>{@link ThumbsManager} for size-limited caching of thumbnail images.</p>
 * <p>
 *   By calling method {@link #init3(android.content.Context, java.io.File)} the Manager can be
 *   initialized for the first time.
 * </p>
 * <p>
 *   This manager can be initialized at any time even when already initialized.
 * </p>
 *
 */
public final class ThumbsManager
{
    /** Log Tag */
    static final String		TAG = "Thumbs";

    /**
     * default RAM cache size in KB
     */

    public static int maxRamKb = 15000;

    /**
     * default file cache size on disk in KB
     */
    public static int maxDiskKb = 100*1000;

    /**
     * max KB a thumb should use
     */
    public static int maxThumbKb = 700;

    /** Maximum size of single bitmap in KiloBytes. */
    public static int maxBitmapKb = 1024;

    /** if set to true manager will print debug infos to logcat */
    public static boolean DEBUG = false;

    /**
     * Not read inside this class.
     */
    public static int defaultSampleSize = 1;

    private File                cacheDir;           // null if no app dir was given
    private Context             context;            // context for connectivity manager
    private ConnectivityManager	connectivityManager;
    private Activity activity = null;
    private long                lastTrimTime = 0l;

    /** url mapped to thumb instance */
    HashMap<String, Thumb> cache;

    /** estimated usage in bytes */
    private int                 usedRamBytes = 0;

    /** list for lru removal */
    private LinkedList<Thumb>   thumbs;
    private HashSet<File>       diskFiles;

    /** max. ram usage */
    private long                maxRamBytes;
    /** max. disk usage */
    private long                maxDiskBytes;
    /** max. thumb ram usage */
    private int                 maxThumbBytes;
    /** max. bitmap ram usage */
    private int                 maxBitmapBytes;

    /**
     * Not read inside this class.
     */
    private static Random random = new Random();

    private static boolean usesInternalCache;

    private ExecutorService 	executor;
    private Handler				mainHandler;

    private long diskTrimTarget;

    private boolean diskCacheReady = false;
    private static ThumbsManager instance;


    /**
     * Private; instances come only from init3.
     */
    private ThumbsManager() {
        this.cache = new HashMap<>();
        this.diskFiles = new HashSet<>();
        this.thumbs = new LinkedList<>();



    }

    /**
     * Must be initialized with {@link #init3(Context, File)} to get an instance.
     *
     * @return the initialized manager
     * @throws IllegalStateException If not intialized
     */
    public static ThumbsManager getInstance()
    {
        ThumbsManager manager = instance;
        if( manager == null )
            throw( new IllegalStateException( "ThumbsManager NOT initialized properly!" ) );

        return( manager );
    }

    /**
     * (Re-)initializes the manager using the current static size settings.
     * An already existing instance is replaced.
     *
     * @param context Application context
     * @param appDir  Directory for the thumbs disk cache, may be null
     */
    public static void init3(Context context, File appDir)
    {
        int ramKb = maxRamKb;
        int diskKb = maxDiskKb;
        int bitmapKb = maxBitmapKb;
        int thumbKb = maxThumbKb;
        if (context == null)
            throw (new IllegalArgumentException("ThumbsManager.init(...): context MAY NOT be null"));
        if( DEBUG )
        {
            Log.i( TAG, "init(...)" );
        }

        // The old instance is shut down and dropped before a new one is built, so getInstance
        // never returns the old one once init3 completes.
        if( instance != null )
        {
            if( DEBUG )
            {
                Log.i( TAG, "clear old instance" );
            }
            if( instance.executor != null )
                instance.executor.shutdown();
            instance = null;
            System.gc();
        }

        File cache = null;

        // Assignment inside the condition: records whether no app dir was given, and then no disk
        // cache directory is used.
        if(usesInternalCache = appDir == null) {
            cache = null;
        } else {
            cache = new File(appDir, ".thumbs");
        }

        ThumbsManager manager = new ThumbsManager();

        manager.context = context;
        manager.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        manager.mainHandler = new Handler(Looper.getMainLooper());

        manager.cacheDir = cache;


        // Sizes use 1024 per KB, held in int before widening: 15000 KB gives 15,360,000 bytes.
        // Very large KB settings would overflow the int.
        manager.maxRamBytes = ramKb * 1024;
        manager.maxDiskBytes = diskKb * 1024;
        manager.maxThumbBytes = thumbKb * 1024;
        manager.maxBitmapBytes = bitmapKb * 1024;
        // Sixty percent of the disk limit: 100000 KB gives 61,440,000 bytes.
        manager.diskTrimTarget = manager.maxDiskBytes * 60 / 100;

        // diskCacheReady is still false here, so the wipe runs whenever external storage is
        // mounted.
        manager.diskCacheReady = manager.clearDiskCache();

        instance = manager;

    }

    public static void loadImage3( Fragment fragment, String url, String tag, ImageView v )
    {
        if( DEBUG )
        {
            Log.i( TAG, "loadImage( url=" + url + "; tag=" + tag + " >>" );
        }

        ((RequestBuilder) ((RequestBuilder)com.bumptech.glide.Glide.with(fragment).load(url)
                .signature( new com.bumptech.glide.signature.ObjectKey( tag ) ) )
                .diskCacheStrategy( DiskCacheStrategy.ALL ) )
                .into( v );
    }

    public static void loadImage2( Fragment fragment, String url, String tag, ImageView v, RequestListener<Drawable> listener )
    {
        if( DEBUG )
        {
            Log.i( ThumbsManager.TAG, "loadImage( url=" + url + "; tag=" + tag + " >>" );
        }

        ((RequestBuilder) ((RequestBuilder) com.bumptech.glide.Glide.with(fragment).load(url)
                .listener( listener )
                .signature( new com.bumptech.glide.signature.ObjectKey( tag ) ) )
                .diskCacheStrategy( DiskCacheStrategy.ALL ) )
                .into( v );
    }

    public static void loadImageMaxQuality2( Activity fragment, String url, String tag, ImageView v, RequestListener<Bitmap> listener )
    {
        if( DEBUG )
            Log.i( ThumbsManager.TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>" );

        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder)com.bumptech.glide.Glide.with(fragment).asBitmap().load(url)
                .listener( listener )
                .signature( new com.bumptech.glide.signature.ObjectKey( tag ) ) )
                .diskCacheStrategy( DiskCacheStrategy.ALL ) )
                .override( Integer.MIN_VALUE, Integer.MIN_VALUE ) )
                .into( v );
    }


    /**
     * Returns the cached thumb for the given url if its tag matches and its bitmap is still loaded.
     * Otherwise a thumb for the url is created (or reused) and returned, and the image is loaded
     * asynchronously. The url is used as key to store the loaded thumbnail.
     *
     * @param url   Image URL
     * @param tag   optional tag suffix used to differentiate between different thumbs on same url. null is treated as empty tag.
     * @param info  will be used as callback once the bitmap has been loaded
     *
     */
    public final synchronized Thumb getThumb2(String url, String tag, ThumbFilter info ) {
        if( DEBUG ) {
            Log.i(TAG, "getThumb( url=" + url + "; tag=" + tag + " >>");
        }
        Thumb thumb = this.cache.get(url);
        if (tag == null)
            tag = "";
        // Reused only with the same tag and a loaded bitmap; a tag change or released bitmap
        // triggers a new load for the same url.
        if (thumb != null && thumb.matchesTag(tag) && thumb.getBitmap2() != null) {
            // Move thumb to end of lru list - this means most recently accessed.
            this.touchThumb(thumb);

            return thumb;
        }

        // start loading, reuse thumb if exist
        boolean isNew = thumb == null;
        if (isNew) {
            // One Thumb per url: a new tag reuses the existing Thumb, whose own tag is not
            // changed.
            thumb = new Thumb(url, tag );
            this.cache.put(url, thumb);
        }

        // Begin loading the thumb

        ((RequestBuilder) ((RequestBuilder) com.bumptech.glide.Glide.with( App.getInstance().getApplicationContext() ).asBitmap().load(url)
                .signature( new com.bumptech.glide.signature.ObjectKey( tag ) ) )
                .diskCacheStrategy( DiskCacheStrategy.ALL ) )
                .into( new ThumbTarget( this, url, tag, info ) );





        return thumb;
    }

    /**
     * Called by the thumb loader to move the loaded/cached thumb to the end of the lru list.
     *
     * @param thumb The thumb to update.
     */
    final synchronized void touchThumb( Thumb thumb )
    {
        // Puts the thumb back into the map in case the url entry was replaced meanwhile.
        this.cache.put( thumb.getUrl(), thumb );
        // Removal from a LinkedList is linear and uses Thumb.equals, so a thumb with the same url
        // is replaced, never duplicated.
        this.thumbs.remove( thumb );
        this.thumbs.add( thumb );
        // A thumb with a null file removes null from the set.
        this.diskFiles.remove( thumb.getFile() );
    }

    /**
     * Helper method used to remove a directory with all files in it.
     * @param dir  The directory to remove.
     */
    private static boolean deleteRecursive( File dir )
    {
        // Returns false if the directory is missing or not a directory, including a null dir,
        // which throws inside the try.
        try
        {
            if( !dir.exists() || !dir.isDirectory() )
                return( false );

            File file = null;
            File[] files = dir.listFiles();

            if( files != null )
            {
                for( int i=0; i<files.length; i++ )
                {
                    file = files[ i ];
                    if( file.isDirectory() )
                        deleteRecursive( file );
                    else
                        file.delete();
                }
            }

            dir.delete();
        }
        catch( Throwable t )
        { return( false ); }
        return( true );
    }

    /**
     * Called during initialization to clear the external disk cache.
     */
    private boolean clearDiskCache()
    {
        // Only wipes when external storage is mounted and the cache is not yet marked ready.
        if( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) && !diskCacheReady )
        {
            try { deleteRecursive( this.cacheDir ); return true; }
            catch( Throwable t )
            { return false; }
        }
        return false;
    }


    /**
     * Make sure to have targetBytes free in RAM. This is done by calling
     * {@link Thumb#release()} on the oldest thumbs as long as the sum of all freed memory
     * together with the current free memory yields the requested number of bytes.
     * @param targetBytes  Number of bytes want to be free in thumb cache RAM
     */
    final synchronized void ensureFreeRam2(int targetBytes )
    {
        // Recomputed from loaded bitmaps each time, so any drift from addUsedRam is discarded
        // here.
        usedRamBytes = 0;
        for( int i=0; i<this.thumbs.size(); i++ )
        {
            usedRamBytes += this.thumbs.get( i ).getByteCount();
        }

        int freedBytes = 0;

        int i=0;
        while( i < this.thumbs.size() )
        {
            // Oldest first: release stops once targetBytes fits under the limit, e.g. limit
            // 15,360,000, used 15,000,000, target 400,000 releases until used drops to 14,960,000
            // or below.
            if( targetBytes <= this.maxRamBytes - usedRamBytes )
                break;
            // Released thumbs stay in the list and the map; they reload on the next getThumb2.
            freedBytes = this.thumbs.get( i ).release();
            usedRamBytes -= freedBytes;
            if( DEBUG && freedBytes > 0 )
            {
                Log.i( TAG, "ensureFreeRam(" + targetBytes+ ") >> RELEASED_Thumb(" + this.thumbs.get( i ).hashCode() + ")_idx_(i=" + i +
                        " of " + this.thumbs.size() + "): " + freedBytes + " >> USED: " + usedRamBytes );
            }
            i++;
        }

    }


    final synchronized void addUsedRam( int usedBytes ) {
        usedRamBytes += usedBytes;
    }

}
