/*
 * Runs the app end to end under Robolectric. The backend grants issue 5001, and the kiosk opens
 * the reader on page 4. The test then reads the crossword that the InteractiveObjectManager
 * singleton holds for that page. It taps the first square and types a word through the focused
 * view's InputConnection. It then closes the reader, clears the singleton by reflection and
 * reopens the issue to check that the letters come back. The backend starts once for the class and
 * stops after it. rows turns the grid into a string through any per-cell function, so state
 * letters and clues compare as plain strings.
 */
package com.obnomex.munchenmerkur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.ObjectType;
import com.obnomex.pdf.interactive2.InteractiveObjectManager;
import com.obnomex.pdf.interactive2.PageObjects;
import com.obnomex.pdf.model.Cell;
import com.obnomex.pdf.model.CrosswordAnnotation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import backend.EpaperBackend;
import de.wr.epaper.android.R;

/**
 * The crossword on page 4 of issue 5001 (stubs/backend/data/issues/5001/zip/5001.pdf), from the
 * start against the backend stand-in: the reader finds the grid in the rendered page, a tap on a
 * square and the keyboard fill in a word, and the letters are there again when the issue is
 * closed and opened anew. A phone's screen (720 x 1280 px): the page is rendered at that width.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "de-rDE-w360dp-h640dp-xhdpi")
public class CrosswordTest {

    /**
     * The reopened reader's screen is saved to this PNG at the end of the test.
     */
    static final File CROSSWORD = new File("target/crossword.png");

    private static EpaperBackend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = AppStart.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pages rendered for real: the grid is found in them
    public void lettersTypedIntoTheCrosswordSurviveClosingAndReopeningTheIssue() throws Exception {
        backend.grantPurchase(AppStart.ISSUE_5001);
        MainActivity kiosk = AppStart.launch();
        PdfActivity reader = openPage4(kiosk);
        // The same Cell objects are read again after typing, so the typed letters must land in
        // these instances.
        Cell[][] cells = crossword().getCells();
        assertEquals("white squares to fill in, black ones between",
                "EEEEEE E_E_E_ EEEEEE E_E_E_ EEEEEE", rows(cells, c -> c.getState().name().charAt(0)));

        // Tapping the centre of the top-left square gives focus to a view inside the pager; the
        // input connection on the next line comes from that focused view.
        ReaderPages.tap(reader, cells[0][0].getCenterX(), cells[0][0].getCenterY());
        InputConnection keyboard = reader.findViewById(R.id.pager).findFocus().onCreateInputConnection(new EditorInfo());
        // Each letter is committed on its own and followed by 300 ms of frames before the next one
        // goes in.
        for (char letter : "kurier".toCharArray()) {
            keyboard.commitText(String.valueOf(letter), 1);
            AppStart.frames(reader, 300);
        }
        // Typed in lower case, read back in upper case; substring(0, 6) is the first row, the six
        // squares across.
        assertEquals("the word across, letter by letter", "KURIER", rows(cells, Cell::getClue).substring(0, 6));

        reader.onBackPressed();
        // Must run between closing and reopening: otherwise the reopened reader could find the old
        // objects still in memory, and the check would not show that the letters were stored.
        endReaderProcess();
        PdfActivity reopened = openPage4(kiosk);
        // Only the first row holds letters; '.' is a square with no clue and '_' is no square.
        assertEquals("KURIER ._._._ ...... ._._._ ......", rows(crossword().getCells(), Cell::getClue));
        AppStarter.savePng(reopened, CROSSWORD);
    }

    /** Taps the issue in the kiosk and turns to page 4, where the grid is found (or loaded). */
    private static PdfActivity openPage4(MainActivity kiosk) throws ClassNotFoundException {
        PdfActivity reader = AppStart.openFirstIssue(kiosk);
        // Waits until the reader has a current page before turning to page 4.
        AppStart.idleUntil(() -> reader.getCurrentPage() != null, 10);
        // Index 3 is the fourth page, the same one crossword() looks up.
        reader.goToRawPage(new int[] {3}, false);
        // Both a rendered screen and a crossword object must be there before the caller taps or
        // checks cells.
        assertTrue("the grid on page 4", AppStart.idleUntil(() -> AppStarter.screen(reader) != null && crossword() != null, 30));
        // Runs 500 ms of frames after the grid appears, before taps land on cell coordinates.
        AppStart.frames(reader, 500);
        return reader;
    }

    /**
     * The reader's process ends when it closes (PdfReaderActivity.onDestroy exits it); in the
     * same JVM here, the crossword objects it held go with it, as in a new process.
     */
    private static void endReaderProcess() throws ReflectiveOperationException {
        // Setting the static instance field to null leaves the old manager, and the crossword
        // objects it held, unreachable through it. The field name must match
        // InteractiveObjectManager's, or this throws NoSuchFieldException.
        Field manager = InteractiveObjectManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    private static CrosswordAnnotation crossword() {
        // Returns the first CROSSWORD object on page index 3, or null when that page has no
        // objects yet or none of them is a crossword; openPage4 polls on this.
        PageObjects page = InteractiveObjectManager.getInstance().getPageObjects(3);
        if (page != null) {
            for (InteractiveObject o : page.objects) {
                if (o.getType() == ObjectType.CROSSWORD) {
                    return (CrosswordAnnotation) o;
                }
            }
        }
        return null;
    }

    /** The grid's rows, one character per square ('_' no square, '.' nothing), space between rows. */
    private static String rows(Cell[][] cells, Function<Cell, Object> show) {
        StringBuilder rows = new StringBuilder();
        for (Cell[] row : cells) {
            // A space goes before every row except the first, so this string has no trailing
            // space, unlike the one in the detection test.
            rows.append(rows.length() > 0 ? " " : "");
            for (Cell cell : row) {
                // A null cell prints '_' without calling the function; a cell whose function gives
                // null, such as an empty clue, prints '.'.
                Object shown = cell == null ? "_" : show.apply(cell);
                rows.append(shown == null ? "." : shown);
            }
        }
        return rows.toString();
    }
}
