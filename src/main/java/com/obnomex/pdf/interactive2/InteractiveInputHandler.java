/*
 * Turns keyboard input into letters in crossword cells. selectObject stores the selected cell, its
 * word direction and the cell that typing moves to, reports the selection to
 * InteractiveObjectManager, places the invisible InputField over the cell and posts
 * FocusKeyboardTask. Each typed change comes back through onTextChanged, which writes the
 * uppercased last character into the cell and moves on, or on deletion clears a letter or steps
 * back. The "interactiveObjsLoadedForPage" event stores each loaded page and redraws the container
 * for allowed pages.
 */
package com.obnomex.pdf.interactive2;

import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.model.Cell;
import com.obnomex.pdf.model.CellState;
import com.obnomex.pdf.model.Direction;

public final class InteractiveInputHandler implements TextWatcher, EventListener {
    ViewGroup container;
    InputField inputField;
    /**
     * The selected cell, also read by FocusKeyboardTask and ScrollToCellTask; null after clear().
     */
    Cell currentObject;
    /**
     * Cell that a typed letter moves to; null at the end of the word, where a typed letter ends
     * the selection instead.
     */
    private Cell nextObject;
    private PageObjects pageObjects;
    private FrameLayout.LayoutParams layoutParams;

    private Cell[] siblingObjects;
    /**
     * Word direction of the selection, Direction.ACROSS or Direction.DOWN, or 0 when none was
     * resolved.
     */
    private int direction;

    /**
     * Mode sent to the manager with the selection. It is non-zero only right after a tap on a cell
     * that starts both an across and a down word, and holds the direction not being typed.
     */
    private int mode = 0;

    /**
     * Page indices whose load event triggers a redraw; only the first two entries are checked.
     */
    private int[] allowedPages;

    /**
     * Added to the cell's pixel position when the input field is placed.
     */
    private float offsetX, offsetY;

    public InteractiveInputHandler(ViewGroup container) {
        this.container = container;
        // The 100 by 100 size is replaced by the cell's size in selectObject.
        layoutParams = new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.LEFT);

        inputField = new InputField(container.getContext());
        inputField.setGravity(Gravity.BOTTOM);
        // Capital letters with the visible-password variation and the no-suggestions flag, so the
        // keyboard offers no word predictions.
        inputField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        inputField.setLayoutParams(layoutParams);
        inputField.setFocusable(true);
        inputField.setFocusableInTouchMode(true);
        container.addView(inputField);

        inputField.addTextChangedListener(this);
        // From here on onEvent receives the load event for every page.
        EventBus.register("interactiveObjsLoadedForPage", this);
    }

    /**
     * Ends the selection. Passing null to setSelection makes the manager queue a save of the
     * crossword that was selected.
     */
    public void clear() {
        PdfReaderActivity.getInstance().hideKeyboard(inputField);
        currentObject = null;
        direction = 0;
        nextObject = null;
        InteractiveObjectManager.getInstance().setSelection(null, 0);
    }

    public void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setAllowedPages(int[] pages) {
        this.allowedPages = pages;
    }

    /**
     * isNewSelection is true for a tap and false when typing or deleting moves the cursor. A
     * direction of 0 lets the cell choose one through resolveAcross.
     */
    public void selectObject(Cell cell, boolean isNewSelection, int direction) {

        //Tapping the neighbour of the current cell in the active puzzle mode keeps the current cell and switches direction
        if (isNewSelection && currentObject != null && cell == currentObject.getDownCell() && mode == Direction.DOWN) {
            cell = currentObject;
            direction = Direction.DOWN;
        } else if (isNewSelection && currentObject != null && cell == currentObject.getRightCell() && mode == Direction.ACROSS) {
            cell = currentObject;
            direction = Direction.ACROSS;
        }

        // Stored before the direction is resolved, so the word lookups below use the new cell.
        currentObject = cell;

        int layoutMode = 0;
        if (isNewSelection) {
            if (direction == 0) {
                // With direction 0, the cell's resolveAcross result becomes both the local value
                // and the stored direction.
                this.direction = direction = cell.resolveAcross();
            }
            this.direction = direction;
            if (this.direction == Direction.ACROSS) {
                siblingObjects = currentObject.getAcrossWord();
                // The static last result is what onTextChanged later reads to decide whether
                // backspace moves left or up.
                Cell.setLastResult(this.direction);
            } else if (this.direction == Direction.DOWN) {
                siblingObjects = currentObject.getDownWord();
                Cell.setLastResult(this.direction);
            } else {
                siblingObjects = null; //none
                Cell.setLastResult(0);
            }

            //Check if puzzle
            final boolean isPuzzle = ((!currentObject.hasUpCell() && !currentObject.hasLeftCell())
                    || (currentObject.hasLeftCell() && currentObject.getLeftCell().isEmpty() && currentObject.hasUpCell() && currentObject.getUpCell().isEmpty())
                    || (currentObject.hasLeftCell() && currentObject.getLeftCell().hasClue() && currentObject.hasUpCell() && currentObject.getUpCell().hasClue()))
                    && currentObject.hasRightCell() && currentObject.getRightCell().isEmpty() && currentObject.hasDownCell()
                    && currentObject.getDownCell().isEmpty() && currentObject.getAcrossWord().length > 2
                    && currentObject.getDownWord().length > 2;

            if (isPuzzle) {
                // layoutMode takes the other direction. Example: a tap that types across sets mode
                // DOWN, so a later tap on the down neighbour switches to typing down.
                if (direction == Direction.ACROSS) {
                    layoutMode = Direction.DOWN;
                } else if (direction == Direction.DOWN) {
                    layoutMode = Direction.ACROSS;
                }
            }
        }

        //Find the next cell, skipping autosolved cells that already hold a letter
        if (currentObject != null) {
            if (this.direction == Direction.ACROSS) {
                if (!currentObject.hasRightCell()) {
                    nextObject = null;
                } else {
                    // Steps right past cells that are AUTOSOLVE and hold a clue. Example: current,
                    // then an autosolved lettered cell, then an empty cell gives the empty cell.
                    // If such an autosolved cell ends the row, nextObject becomes null.
                    Cell cursor = currentObject;
                    do {
                        cursor = cursor.getRightCell();
                        nextObject = cursor;
                        if (nextObject != null && nextObject.getState() == CellState.AUTOSOLVE && nextObject.hasClue() && !nextObject.hasRightCell()) {
                            nextObject = null;
                        }
                    } while (nextObject != null && nextObject.getState() == CellState.AUTOSOLVE && nextObject.hasClue());
                }
            } else if (this.direction == Direction.DOWN) {
                if (!currentObject.hasDownCell()) {
                    nextObject = null;
                } else {
                    // Same walk as across, stepping down through autosolved lettered cells.
                    Cell cursor = currentObject;
                    do {
                        cursor = cursor.getDownCell();
                        nextObject = cursor;
                        if (nextObject != null && nextObject.getState() == CellState.AUTOSOLVE && nextObject.hasClue() && !nextObject.hasDownCell()) {
                            nextObject = null;
                        }
                    } while (nextObject != null && nextObject.getState() == CellState.AUTOSOLVE && nextObject.hasClue());
                }
            }
        }

        // When typing moves the cursor, layoutMode is still 0 here, so the neighbour-tap switch
        // only works straight after a tap.
        mode = layoutMode;

        InteractiveObjectManager.getInstance().setSelection(currentObject, mode);

        // The listener is detached while the cell's letter is appended, so the append does not
        // come back through onTextChanged and move the cursor.
        inputField.removeTextChangedListener(this);
        if (cell.getClue() != null) {
            inputField.append(cell.getClue());
        }
        inputField.addTextChangedListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The field sits at the cell's offset position. Its height is twice the cell height,
            // cut to the space left below. Example: cell height 40 and top margin 900 in a
            // 920-high container give a height of 20.
            layoutParams.setMargins(Math.round(cell.getLeftPx() + offsetX), Math.round(cell.getTopPx() + offsetY), 0, 0);
            layoutParams.width = cell.getWidthPx();
            layoutParams.height = Math.min(container.getHeight() - layoutParams.topMargin, cell.getHeightPx() * 2);
            inputField.setLayoutParams(layoutParams);

            // Focus and keyboard follow 200 ms later, after the new layout parameters apply.
            inputField.postDelayed(new FocusKeyboardTask(this), 200L);
        }
    }

    @Override
    public boolean onEvent(String name, Object param) {
        if (name.equals("interactiveObjsLoadedForPage")) {
            // The page is stored even when it is not one of the allowed pages.
            this.pageObjects = (PageObjects) param;

            // Skips the redraw unless the page matches the first or the second allowed index.
            // Example: allowedPages {3} with page 4 returns without a redraw.
            if (allowedPages != null &&
                    pageObjects.pageIndex != allowedPages[0] &&
                    (allowedPages.length == 1 || pageObjects.pageIndex != allowedPages[1]))
                return true;

            container.postInvalidate();

            // True marks this event as handled; every other event name returns false.
            return true;
        }

        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (currentObject == null) {
            return;
        }

        // count > 0 means characters were inserted; any other change is treated as a deletion.
        if (count > 0) {
            // The field keeps everything typed, so only the last character of its whole text is
            // used.
            String value = String.valueOf(s.charAt(s.length() - 1)).toUpperCase();
            currentObject.setClue(value);
            if (nextObject == null) {
                // No next cell: the word is finished and the selection ends.
                clear();
            } else {
                // false keeps the stored direction, so the cursor continues along the same word.
                selectObject(nextObject, false, 0);
            }
            container.postInvalidate();
        } else {
            if (currentObject.isEmpty()) {  //Jump to previous cell
                Cell next = null;
                // Backspace on an empty cell steps back along the last used direction.
                if (Cell.getLastResult() == Direction.ACROSS) {
                    next = currentObject.getLeftCell();
                } else if (Cell.getLastResult() == Direction.DOWN) {
                    next = currentObject.getUpCell();
                }

                if (next == null) {
                    //Try again after resolving the direction
                    if (currentObject.resolveDown() == 0) {
                        clear();
                    } else {
                        if (Cell.getLastResult() == Direction.ACROSS) {
                            next = currentObject.getLeftCell();
                        } else if (Cell.getLastResult() == Direction.DOWN) {
                            next = currentObject.getUpCell();
                        }
                        if (next != null) {
                            // The previous cell's letter is cleared before it is selected, so one
                            // backspace from an empty cell deletes the letter behind it.
                            next.setClue(null);
                            selectObject(next, false, 0);
                        } else {
                            clear();
                        }
                    }
                } else {
                    next.setClue(null);
                    selectObject(next, false, 0);
                }
            } else {//Cell not empty (has an entry)
                currentObject.resolveDown();
                // The cursor stays in place and only this cell's letter is removed.
                currentObject.setClue(null); //Clear the letter and stay in the cell
            }
        }

        container.postInvalidate();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
