/*
 * Writes the export state of every object on one page to the state directory, under the
 * hash-issueId-page.json names that LoadObjectsTask reads back. It then ends the process with
 * System.exit(0) when an exit was requested. Errors while saving are printed and do not prevent
 * the exit.
 */
package com.obnomex.pdf.interactive2;

import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectIo;

import java.io.File;

public final class SaveAndExitTask implements Runnable {

    final InteractiveObjectManager manager;
    protected PageObjects pageObjects;
    protected boolean exitAfterSave = false;

    public SaveAndExitTask(InteractiveObjectManager manager, PageObjects objs, boolean exit) {
        this.manager = manager;
        pageObjects = objs;
        // The exit flag follows the argument.
        exitAfterSave = exit;
    }

    @Override
    public void run() {
        //Save state jsons
        try {
            for (int i = 0; i < pageObjects.objects.size(); ++i) {
                InteractiveObject obj = pageObjects.objects.get(i);
                PageObjects pg = (PageObjects) obj.getTag();
                StringBuilder nameBuilder = new StringBuilder(obj.getHash())
                        .append('-').append(pg.issueId)
                        .append('-').append(pg.pageIndex + 1).append(".json");
                // The directory is checked for each object, so a page with no objects creates
                // none.
                if (!manager.stateDir.exists() || !manager.stateDir.isDirectory())
                    manager.stateDir.mkdirs();

                InteractiveObjectIo.saveExportJson(new File(manager.stateDir, nameBuilder.toString()), obj);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        //Exit the app
        if (exitAfterSave) {
            System.exit(0);
        }
    }

}
