/*
 * Runs on the manager's executor when the selection leaves a crossword. Each file it writes is the
 * one LoadObjectsTask later restores that object's state from. An exception stops the remaining
 * objects and is only printed.
 */
package com.obnomex.pdf.interactive2;

import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectIo;

import java.io.File;

/**
 * Writes the export state of each given object to stateDir as hash-issueId-page.json.
 */
public final class SaveObjectsTask implements Runnable {

    final InteractiveObjectManager manager;
    protected InteractiveObject[] objects;

    public SaveObjectsTask(InteractiveObjectManager manager, InteractiveObject... objects) {
        this.manager = manager;
        this.objects = objects;
    }

    @Override
    public void run() {
        try {
            for (int i = 0; i < objects.length; ++i) {
                InteractiveObject obj = objects[i];

                PageObjects pg = (PageObjects) obj.getTag();
                // Example: hash h1, issue 12 and page index 4 give h1-12-5.json.
                StringBuilder nameBuilder = new StringBuilder(obj.getHash())
                        .append('-').append(pg.issueId)
                        .append('-').append(pg.pageIndex + 1).append(".json");
                if (!manager.stateDir.exists() || !manager.stateDir.isDirectory())
                    manager.stateDir.mkdirs();

                InteractiveObjectIo.saveExportJson(new File(manager.stateDir, nameBuilder.toString()), obj);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
