/*
 * Process-wide singleton that finds and keeps the interactive objects of each page of the open
 * document. Page renders and page lookups queue LoadObjectsTask on one single-thread executor that
 * also runs the save tasks, so loads and saves run one at a time in the order queued. getInstance
 * resets the per-document maps whenever the reader's directory or issue id changes. Selection
 * changes go to CrosswordRenderer and queue a state save when the selection leaves a crossword.
 */
package com.obnomex.pdf.interactive2;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.obnomex.base.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.RenderListener;
import com.obnomex.pdf.engine.Tile;
import com.obnomex.pdf.interactive.DefaultBoxDetectorConfig;
import com.obnomex.pdf.interactive.InteractiveDetectionPipeline;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectType;
import com.obnomex.pdf.model.Cell;
import com.obnomex.pdf.histogram.ObjectParser;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class InteractiveObjectManager implements RenderListener {

    private static InteractiveObjectManager instance;

    /**
     * Builds the instance once with its executor, detector and painters. Every call then compares
     * the open reader's directory and issue id with the stored ones and starts new page maps when
     * they differ or none exist yet. Without a reader the maps are left as they are.
     */
    public static InteractiveObjectManager getInstance() {
        if (InteractiveObjectManager.instance == null) {
            InteractiveObjectManager instance = (InteractiveObjectManager.instance = new InteractiveObjectManager());
            instance.executor = Executors.newSingleThreadExecutor();

            DefaultBoxDetectorConfig cfg = DefaultBoxDetectorConfig.createDefaultConfig();
            instance.objectStore = new InteractiveDetectionPipeline(new ObjectParser(cfg));
            instance.renderer = new ObjectPainter();
            instance.stateStore = new CrosswordRenderer(App.getInstance());
        }

        InteractiveObjectManager instance = InteractiveObjectManager.instance;
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        if (reader != null) {
            File docdir = reader.getDirectory();
            int issueId = reader.getIssueId();
            if (instance.objectsByPage == null || !docdir.equals(instance.documentDir) || issueId != instance.issueId) {
                instance.documentDir = docdir;
                // The issue id becomes part of every state file name.
                instance.issueId = issueId;
                // Detected objects are kept in the document's own directory, while saved states
                // share one directory for all documents.
                instance.objectsDir = new File(docdir, "interactiveObjects");
                instance.stateDir = new File(App.getInstance().getExternalFilesRoot(), "interactiveObjectsState");
                if (!instance.objectsDir.exists())
                    instance.objectsDir.mkdir();
                // New maps drop the pages loaded for the previous document.
                instance.objectsByPage = new SparseArray<>();
                instance.pageObjectLists = new HashMap<>();
            }
        }

        return InteractiveObjectManager.instance;
    }

    protected ExecutorService executor = null;
    protected File stateDir;
    protected File documentDir;
    protected File objectsDir;
    protected SparseArray<PageObjects> objectsByPage;
    protected HashMap<Integer, List<InteractiveObject>> pageObjectLists;
    protected boolean renderEnabled = false;
    protected ObjectPainter renderer;
    protected InteractiveDetectionPipeline objectStore;
    protected HashMap<ObjectType, Boolean> enabledTypes = new HashMap<>();
    protected CrosswordRenderer stateStore;
    protected Cell selected;
    protected int selectionState;
    protected int issueId;

    /**
     * Averages the blue, green and red bytes of each pixel into 0..255, indexed [row][column], and
     * ignores alpha. Example: 0xFF306090 gives (0x90 + 0x60 + 0x30) / 3 = (144 + 96 + 48) / 3 =
     * 96.
     */
    public static int[][] toGrayMatrix(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int[][] result = new int[height][width];
        for (int y = 0; y < result.length; ++y) {
            int[] dest = result[y];
            for (int x = 0; x < dest.length; ++x) {
                int p = bitmap.getPixel(x, y);
                dest[x] = (((p & 0xff) + ((p >> 8) & 0xff) + ((p >> 16) & 0xff)) / 3) & 0xff;
            }
        }

        return result;
    }

    /**
     * Returns the loaded page, or null after queuing a load. That load has no bitmap, so it can
     * only read the saved file, and callers learn of its result through the
     * interactiveObjsLoadedForPage event.
     */
    public PageObjects getPageObjects(int pageIndex) {
        PageObjects found = objectsByPage.get(pageIndex);
        if (found == null) {
            LoadObjectsTask task = new LoadObjectsTask(this, null, pageIndex);
            executor.execute(task);
        }
        return found;
    }

    public void setSelection(Cell selection, int state) {
        // A save of the previous crossword is queued when the selection is cleared or moves to
        // another crossword; moving within the same crossword saves nothing.
        if (selected != null && (selection == null || selected.getCrossword() != selection.getCrossword())) {
            SaveObjectsTask task = new SaveObjectsTask(this, selected.getCrossword());
            executor.execute(task);
        }
        selected = selection;
        selectionState = state;
        stateStore.setSelection(selection, state);
    }

    /**
     * A whole page rendered for the reader (not a thumbnail): unless its objects are known, they
     * are loaded, or detected in the page.
     */
    @Override
    public void onPageRendered(Tile tile, boolean renderLast) {
        if (renderLast && !tile.isThumb())
            executor.execute(new LoadObjectsTask(this, tile.getBitmap(), tile.getPageIndex()));
    }

    public boolean isTypeEnabled(ObjectType type) {
        // Types never put into enabledTypes count as disabled.
        if (enabledTypes.containsKey(type))
            return enabledTypes.get(type);
        return false;
    }

    protected File pageFile(int pageIdx) {
        // Names are one-based: page index 0 is stored as 1.json.
        return new File(objectsDir, (pageIdx + 1) + ".json");
    }

    /**
     * Queues a save of every object on the selected crossword's page; SaveAndExitTask then ends
     * the process. Returns false, queuing nothing, when no cell is selected.
     */
    public boolean saveSelectedPage() {
        if (selected == null)
            return false;
        PageObjects objs = (PageObjects) selected.getCrossword().getTag();
        SaveAndExitTask task = new SaveAndExitTask(this, objs, true);
        executor.execute(task);
        return true;
    }
}
