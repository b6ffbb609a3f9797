/*
 * Tracks where the app keeps its external files: a primary volume built from the default external
 * files directory, and a saved volume persisted by path in app preferences. A lazily created
 * singleton caches both. Readiness checks post EventBus events when storage is not mounted, and
 * the static helpers show a storage alert or a chooser dialog.
 */
package com.obnomex.base;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.events.EventBus;
import com.obnomex.resource.Strings;

import java.io.File;

public final class Storage
{
    /**
     * Created on the first getInstance call; the constructor builds the primary volume without
     * checking its state.
     */
    protected static Storage instance;

    protected StorageVolume primaryStorage;
    protected StorageVolume savedStorage;

    protected Storage()
    {
        this.getPrimaryStorage( false );
    }

    /**
     * Returns the total bytes of the file system that holds path, or -1 if StatFs fails. Both
     * factors are long locals, so the product is computed in long even on pre-18 APIs where the
     * getters return int: 1,000,000 blocks of 4096 bytes give 4,096,000,000.
     */
    public static long getTotalBytes( File path )
    {
        long size = -1;
        try
        {
            StatFs statfs = new StatFs( path.getAbsolutePath() );
            long blocks;
            long blockSize;

            if( Build.VERSION.SDK_INT < 18 ){
                blockSize = statfs.getBlockSize();
            }else{
                blockSize = statfs.getBlockSizeLong();
            }

            if( Build.VERSION.SDK_INT < 18 ){
                blocks = statfs.getBlockCount();
            }else{
                blocks = statfs.getBlockCountLong();
            }

            size  = blocks* blockSize;
        }
        catch( Throwable e )
        {
        }
        return size;
    }

    public static P4PStorageEventListener createDialogHelper( Activity activity )
    {
        return new P4PStorageEventListener( activity );
    }

    public static void showDialog( Activity activity, String message, String confirmTxt, String optionalTxt )
    {
        // runOnUiThread runs the runnable at once when already on the UI thread and otherwise
        // posts it.
        activity.runOnUiThread( new ShowDialogRunnable( activity, message, confirmTxt, optionalTxt ) );
    }

    /**
     * The storage alert currently tracked: ShowDialogRunnable sets it, and DialogDismissListener
     * clears it when that dialog is dismissed.
     */
    static AlertDialog storageDialog;



    /**
     * Ready only when both the primary and the saved volume exist, are mounted and are accessible;
     * each state check may post an unmount event along the way.
     */
    public static boolean isStorageReady()
    {
        StorageVolume storage = Storage.getInstance().getPrimaryStorage( true );
        if( storage == null || !storage.isMounted() || !storage.isAccessible() )
        {
            return false;
        }else{
        	StorageVolume archStorage = Storage.getInstance().getSavedStorage( true );
        	if( archStorage == null || !archStorage.isMounted() || !archStorage.isAccessible() )
        	{
        		return false;
        	}
        }

        return true;
    }

    /**
     * Same computation as getTotalBytes, but over the available blocks.
     */
    public static long getAvailableBytes( File path )
    {
        long size = -1;
        try
        {
            StatFs statfs = new StatFs( path.getAbsolutePath() );
            long blocks;
            long blockSize;

            if( Build.VERSION.SDK_INT < 18 ){
                blockSize = statfs.getBlockSize();
            }else{
                blockSize = statfs.getBlockSizeLong();
            }

            if( Build.VERSION.SDK_INT < 18 ){
                blocks = statfs.getAvailableBlocks();
            }else{
                blocks = statfs.getAvailableBlocksLong();
            }

            size  = blocks* blockSize;
        }
        catch( Throwable e )
        {
        }
        return size;
    }

    public static Storage getInstance()
    {
        if( instance == null )
        {
            instance = new Storage();
        }

        return instance;
    }
    /**
     * Any state other than mounted, including read-only, counts as unmounted and posts the
     * primary-storage event.
     */
    private static boolean isUnmounted( File storage )
    {
        String state = androidx.core.os.EnvironmentCompat.getStorageState( storage );
        if( state.equals( Environment.MEDIA_MOUNTED ) )
        {
            return false;
        }
        EventBus.post("evP4PStoragePrimaryStorageUnmounted", (Object) null);

        return true;
    }
    private static boolean isMainStorageUnmounted()
    {
        String state = Environment.getExternalStorageState();
        if( state.equals( Environment.MEDIA_MOUNTED ) )
        {
            return false;
        }
        EventBus.post("evP4PStorageMainStorageUnmounted", (Object) null);
        return true;
    }

    public final StorageVolume getPrimaryStorage( boolean checkState )
    {
        // With checkState, the main storage state is checked on every call before the cache, so a
        // cached volume is withheld while storage is unmounted.
        if( checkState && isMainStorageUnmounted() ){
            return null;
        }
        if( this.primaryStorage != null )
        {
            return this.primaryStorage;
        }

        final File path = App.getInstance().getExternalFilesDir( null );
        final File mount = App.getInstance().getExternalCacheDir();
        // A removable main storage gets the indexed label with index 0; a fixed one gets the
        // internal label.
        String name = Environment.isExternalStorageRemovable() ?
        		App.getInstance().getString( Strings.storageNameIndexed, 0 ).trim() :
        		App.getInstance().getString( Strings.storageNameInternal );

        this.primaryStorage = new StorageVolume( this, path, name );
        this.primaryStorage.mountPoint = mount;

        return this.primaryStorage;
    }

    /**
     * Sets the saved volume, leaving primaryStorage untouched, and persists its path with a
     * synchronous commit; a null, unmounted or inaccessible volume is refused with no change.
     */
    public final boolean setPrimaryStorage( StorageVolume storage )
    {
        if( storage == null || !storage.isMounted() || !storage.isAccessible() )
        {
            return false;
        }
        this.savedStorage = storage;
        String path = storage.path.getPath();
        SharedPreferences.Editor editor = App.getAppPreferencesEditor();
        editor.putString( "prefP4PStoragePrimaryStoragePath", path ).commit();
        
        return true;
    }

    static protected StorageMoveTask volumeState;

    public final void showStorageDialog( Activity activity )
    {
        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        
        StorageChooser chooser = new StorageChooser( this, activity );
        builder.setView( chooser.getView());
        // Cancel re-runs the readiness check; confirm goes to CopyConfirmListener with this
        // activity and the chooser.
        builder.setNegativeButton(Strings.storageDialogCancel, new RefreshStorageOnClickListener(this));
        builder.setPositiveButton(Strings.storageDialogConfirm, new CopyConfirmListener(this, activity, chooser));
        builder.setTitle(Strings.storageDialogTitle);
        
        AlertDialog dialog = builder.create();
        chooser.attachDialog( dialog );
        // Passing false means the primary lookup never returns null here, so the matching entry
        // keeps the primary label.
        chooser.populateVolumes( this.getStorageLocations( false ) );
        dialog.show();
    }

    /**
     * Builds one volume per external files directory, in the order ContextCompat returns them;
     * mounted only decides whether the primary lookup checks state, and when that lookup yields
     * null every entry gets an indexed label.
     */
    public final StorageVolume[] getStorageLocations( boolean mounted )
    {
    	File[] mounts = androidx.core.content.ContextCompat.getExternalCacheDirs(App.getInstance());

        File[] paths = androidx.core.content.ContextCompat.getExternalFilesDirs( App.getInstance(), null );
        StorageVolume[] storages = new StorageVolume[paths.length];
        StorageVolume primary = this.getPrimaryStorage( mounted );
        File primaryPath = primary == null ? null : primary.path;

        for( int index = 0; index < paths.length; index++ )
        {
            String name;
            if( primaryPath != null && primaryPath.equals( paths[index] ) )
            {
                name = primary.label;
            }
            else
            {
                name = App.getInstance().getString( Strings.storageNameIndexed, index ).trim();
            }

            storages[index] = new StorageVolume( this, paths[index], name );
            
            StorageVolume curStorage = storages[index];
            File parentFile;
            
            {
	            File currentPath = curStorage.path;
	            if(currentPath == null){
	            	parentFile = null;
	            }else{
	            	parentFile = currentPath.getParentFile();
	            }
            }
            // The cache directory whose parent equals the files directory's parent becomes the
            // mount point, pairing a files and a cache folder under the same app folder; with no
            // match, mountPoint is not set here.
            if(parentFile != null){
	            //try to find matching mountpoint
	            for(int b = 0; b < mounts.length; b++){
	            	
	            	File curr = mounts[b];
	            
	            	if(curr != null){
	            		if(curr.getParentFile() != null){
		            		if(curr.getParentFile().equals(parentFile)){
		            			curStorage.mountPoint = curr;
		            			break;
		            		}		
	            		}	            		            		            		
	            	}
	            }
            }else{
            	// A directory reported as null, which ContextCompat gives for an unavailable
            	// volume, takes the primary volume's mount point, fetched without a state check.
            	curStorage.mountPoint = curStorage.storage.getPrimaryStorage(false).mountPoint;
            }
        }

        return storages;
    }

    /**
     * Returns the volume whose path setPrimaryStorage persisted, or the primary one when nothing
     * is saved.
     */
    public final StorageVolume getSavedStorage( boolean checkMounted )
    {
        String path = App.getAppPreferences().getString( "prefP4PStoragePrimaryStoragePath", null );

        if( path == null )
        {
            return this.getPrimaryStorage( checkMounted );
        }

        File storage = new File( path );
        // With checkMounted, an unmounted saved path yields null and posts the primary-storage
        // event.
        if( checkMounted && isUnmounted( storage ) )
        {
            return null;
        }
        // Once found, the volume is cached and the persisted path is not compared again; if no
        // mounted entry matches, null is returned and the search repeats on the next call.
        if( this.savedStorage == null )
        {
            StorageVolume[] storages = this.getStorageLocations( checkMounted );
            for( int index = 0; index < storages.length; index++ )
            {
                StorageVolume entry = storages[index];
                if( entry != null && entry.isMounted() && entry.path.equals( storage ) )
                {
                    this.savedStorage = entry;
                    break;
                }
            }
        }
        return this.savedStorage;
    }
}
