/*
 * Loads a page's interactive objects on the manager's executor. It reads them from the page's
 * saved JSON when that file exists and parses, and otherwise detects them in the rendered page
 * bitmap and saves them. publishPage then stores them in the manager's maps, restores each
 * object's saved state and posts interactiveObjsLoadedForPage. With no usable file and no bitmap,
 * nothing is published.
 */
package com.obnomex.pdf.interactive2;

import android.graphics.Bitmap;
import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectIo;

import java.io.File;
import java.util.List;

public final class LoadObjectsTask implements Runnable {

    final InteractiveObjectManager manager;
    /**
     * The rendered page to detect objects in when none are saved; null only loads saved objects.
     */
    protected Bitmap pageBitmap = null;
    protected int pageIndex;

    public LoadObjectsTask(InteractiveObjectManager manager, Bitmap page, int pageIndex) {
        this.manager = manager;
        this.pageBitmap = page;
        this.pageIndex = pageIndex;
    }

    /**
     * save is true only for freshly detected objects, so pages read from their file are not
     * rewritten.
     */
    private void publishPage(List<InteractiveObject> objects, boolean save) {
        //Create page
        PageObjects pg = new PageObjects(manager, manager.issueId, pageIndex, objects);
        // Both maps are updated together under the page map's lock.
        synchronized (manager.objectsByPage) {
            manager.objectsByPage.put(pageIndex, pg);
            // The object map is keyed one-based, like the file names: page index 2 becomes key 3.
            manager.pageObjectLists.put(pg.pageIndex + 1, pg.objects);
        }

        //Save and index
        if (save) {
            InteractiveObjectIo.saveObjects(manager.pageFile(pageIndex), objects);
            // The index of all pages' objects is rewritten after every detection.
            InteractiveObjectIo.saveObjectMap(new File(manager.objectsDir, "interactiveObjects.json"), manager.pageObjectLists);
        }

        //Check for and load exported save state (from jsons)
        for (int i = 0; i < objects.size(); ++i) {
            InteractiveObject obj = objects.get(i);
            // The PageObjects constructor tagged each object with pg, so po is the page just
            // created.
            PageObjects po = (PageObjects) obj.getTag();
            StringBuilder nameBuilder = new StringBuilder(obj.getHash())
                    .append('-').append(po.issueId)
                    .append('-').append(po.pageIndex + 1).append(".json");
            if (!manager.stateDir.exists() || !manager.stateDir.isDirectory())
                manager.stateDir.mkdirs();
            // The name matches what the save tasks write. Example: hash abc, issue 7 and page
            // index 0 give abc-7-1.json.
            File file = new File(manager.stateDir, nameBuilder.toString());
            if (file.exists() && file.canRead()) {
                obj.validateSpec(InteractiveObjectIo.loadJson(file));
            }
        }

        //Post
        pageBitmap = null;
        EventBus.post("interactiveObjsLoadedForPage", pg);
    }

    @Override
    public void run() {
        try {
            // Loads queued while the page was loading find it published: its objects stay.
            if (manager.objectsByPage.get(pageIndex) != null) {
                return;
            }
            File loadFile = manager.pageFile(pageIndex);
            if (loadFile.exists()) {
                List<InteractiveObject> loaded = InteractiveObjectIo.loadObjects(loadFile, manager.objectStore);
                if (loaded != null) {
                    publishPage(loaded, false);
                    return;
                }

                // Couldn't load objects
                loadFile.delete();
            }

            //Detect objects
            if (pageBitmap == null) {
                // Loads queued by getPageObjects carry no bitmap and stop here.
                return;
            }
            int[][] pageGray = InteractiveObjectManager.toGrayMatrix(pageBitmap);
            pageBitmap = null;
            List<InteractiveObject> objects = manager.objectStore.detect(pageGray);

            //publish objects and save them
            publishPage(objects, true);
        } catch (Throwable ex) {
            // Any failure is only logged, and the page stays unpublished.
            Log.e("Interactive", "InteractiveObjectsLoadTask.run()", ex);
        }
    }

}
