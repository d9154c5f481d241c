/*
 * Keeps an undo stack of book-part entries, each listing the pages shown in that part, and sets an
 * undo button's selected state from it. openBookPart pushes an entry, addPage appends to the
 * newest one, and undoLastOperation steps back through its pages via the presenter, then into the
 * previous part via the activity, recording each in-part target in lastUndonePage. attach and
 * setUndoView must run first, since addPage and undo use the presenter, activity and undo view.
 */
package app.reader;

import android.view.View;

import java.util.LinkedList;

import app.core.BookUtils;
import ru.taldenix.pocketschool.activities.MainBookActivity;

public class BookUndoManager {
    private static final String logTag = "BookUndoManager";

    private static BookUndoManager instance;
    private View undoButton;

    private BookPresenter bookView;
    private final LinkedList stack = new LinkedList();
    /**
     * Stays -1 until the first undo that moves within a part; undo steps that switch parts leave
     * it unchanged.
     */
    private int lastUndonePage = -1;
    private int pageIndex = -1;

    private MainBookActivity activity;

    public static BookUndoManager getInstance() {
        if (instance == null) {
            instance = new BookUndoManager();
        }

        return instance;
    }

    /**
     * Removes the current part and reloads the previous part at its last recorded page, popping
     * that page; an earlier part with no pages is dropped without loading anything.
     */
    private void restorePreviousPage() {
        stack.removeLast();

        if (stack.size() > 0) {
            UndoPartEntry e2 = (UndoPartEntry) stack.getLast();

            if (e2.pages.size() > 0) {

                activity.loadBookPart(e2.partName, (Integer) e2.pages.getLast(), true);

                e2.pages.removeLast();
            }
        } else {
            BookUtils.log(logTag, "stack is empty 3!");
        }
    }

    /**
     * Stays selected whenever more than one part is open, even if the current part's pages are
     * used up, because undo can still fall back to the earlier part.
     */
    private void updateUndoState() {
        boolean enabled = true;

        if (stack.size() == 1) {
            enabled = ((UndoPartEntry) stack.getLast()).pages.size() > 0;
        } else if (stack.size() > 1) {
            enabled = true;
        } else {
            enabled = false;
        }

        undoButton.setSelected(enabled);
    }

    public void addPage(int page) {
        BookUtils.log(logTag, "-----> addPage: " + page);

        if (stack.size() > 0) {

            // A page equal to the last recorded one is skipped: pages {4} plus addPage(4) stays
            // {4}, then addPage(7) gives {4, 7}; the early return also skips the button update.
            if (((UndoPartEntry) stack.getLast()).pages.size() > 0) {

                if (page == (Integer) ((UndoPartEntry) stack.getLast()).pages.getLast()) {
                    return;
                }
            }

            ((UndoPartEntry) stack.getLast()).pages.add(page);

            BookUtils.log(logTag, "-----> pages list size: " + ((UndoPartEntry) stack.getLast()).pages.size());
        }

        updateUndoState();
    }

    public void reset() {
        instance = null;
    }

    public int getLastUndonePage() {
        return lastUndonePage;
    }

    public void attach(BookPresenter bp, MainBookActivity a) {
        bookView = bp;
        activity = a;
    }

    /**
     * Новая часть книги
     */
    public void openBookPart(String partName) {
        UndoPartEntry e = new UndoPartEntry(partName);
        stack.add(e);

        BookUtils.log(logTag, "<---------------------openBookPart---------------------->");
        BookUtils.log(logTag, "part: " + partName);
        BookUtils.log(logTag, "stack size: " + stack.size());
    }

    /**
     * Назначает View отвечающий за отмену действия
     */
    void setUndoView(View v) {
        undoButton = v;
    }

    /**
     * Отменяет последнее действие
     * Returns false when there was nothing to undo.
     */
    public boolean undoLastOperation() {
        BookUtils.log(logTag, "undoLastOperation - stack size: " + stack.size());

        // Apart from an empty stack, this is the only state reported as nothing to undo.
        if (stack.size() == 1 && ((UndoPartEntry) stack.getLast()).pages.size() == 0) {
            updateUndoState();
            return false;
        }

        if (stack.size() > 0) {

            UndoPartEntry e = (UndoPartEntry) stack.getLast();

            if (e.pages.size() > 0) {

                // Example: pages {4, 7} send the presenter to 7, store 7 here and leave {4}.
                lastUndonePage = (Integer) e.pages.getLast();
                bookView.goToPage((Integer) e.pages.getLast());

                e.pages.removeLast();
            } else if (stack.size() > 0) {
                restorePreviousPage();
            } else {
                BookUtils.log(logTag, "stack is empty 2!");
            }
        } else {
            BookUtils.log(logTag, "stack is empty 1!");
            return false;
        }

        updateUndoState();
        return true;
    }

    private class UndoPartEntry {
        String partName;
        LinkedList pages = new LinkedList();

        UndoPartEntry(String part) {
            partName = part;
            pages = new LinkedList();
        }
    }
}
