/*
 * A storage location identified by its path, with a display label and a reference to its owning
 * Storage. Mounted means EnvironmentCompat reports the "mounted" state; accessible means the path
 * can be both read and written. Both checks are false for a null path. Equality and hash use only
 * the path, so volumes with the same path but different labels are equal, and a null-path volume
 * equals only itself.
 */
package com.obnomex.base;

import androidx.core.os.EnvironmentCompat;

import java.io.File;

public final class StorageVolume
{

    protected StorageVolume(Storage storage1, File file, String s)
    {
        storage = storage1;
        path = file;
        label = s;
    }

    /**
     * Delegates to Storage.getAvailableBytes for the volume's path.
     */
    public final long getFreeBytes()
    {
        return com.obnomex.base.Storage.getAvailableBytes(path);
    }

    public final File getPath()
    {
        return path;
    }

    public final boolean isAccessible()
    {
        if(path == null)
            return false;
        return path.canRead() && path.canWrite();
    }

    public final boolean isMounted()
    {
        if(path == null)
            return false;
        return EnvironmentCompat.getStorageState(path).equals("mounted");
    }

    public final String getLabel()
    {
        return label;
    }

    public final boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(obj != null && getClass() == obj.getClass())
        {
            StorageVolume storagevolume = (StorageVolume)obj;
            if(path != null && storagevolume.path != null && path.equals(storagevolume.path))
                return true;
        }
        return false;
    }

    public final int hashCode()
    {
        return path != null ? path.hashCode() : 0;
    }

    final Storage storage;
    File mountPoint;
    File path;
    String label;
}
