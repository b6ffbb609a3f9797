/*
 * Adds a removable second storage volume to the Robolectric sandbox and makes getExternalFilesDirs
 * list the app's files folder on it. A test calls insert first; the static card then stays set for
 * every later call, and getExternalFilesDirs reads its mount state on each call, so a card whose
 * state is set to anything but mounted drops out of the list again.
 */
package com.obnomex.munchenmerkur;

import android.os.Environment;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What Android offers and Robolectric lacks: a second storage volume, a memory card. Android's
 * Context.getExternalFilesDirs lists the app's folder on every mounted volume, the primary one
 * first; Robolectric's lists the primary one only. With a card inserted (and its state
 * "mounted"), this lists card/Android/data/PACKAGE/files second; a card that is not mounted is
 * left out, as Android leaves it out.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowStorageCard extends ShadowContextImpl {

    /**
     * Shared by all context shadows in the sandbox; null until insert runs, and only the card
     * inserted last counts.
     */
    private static File card;

    /** Puts a memory card into the device (a new volume folder) and returns its root. */
    static File insert(String name) {
        card = ShadowEnvironment.addExternalDir(name);
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        return card;
    }

    /** The app's files folder on the card, as Android names it. */
    static File filesDir() {
        return new File(card, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File primary = getExternalFilesDir(type);
        if (card == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(card))) {
            return new File[] {primary};
        }
        // With a type such as "Download" the folder is card/Android/data/PACKAGE/files/Download.
        File dir = type == null ? filesDir() : new File(filesDir(), type);
        // Created so the returned folder exists; the result of mkdirs is not checked, so a folder
        // that cannot be made is still returned.
        dir.mkdirs();
        return new File[] {primary, dir};
    }
}
