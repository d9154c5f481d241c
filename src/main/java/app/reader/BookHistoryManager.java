/*
 * Tracks reading history as a stack of book-part entries, each listing the pages visited in that
 * part, and drives an undo button from it. openBookPart pushes an entry, addPage appends to the
 * newest one, and undoLastOperation steps back through that entry's pages via the presenter, then
 * into the previous part via the activity. attach and setUndoView must run before addPage or
 * undoLastOperation, since those use the presenter, activity and undo view.
 */
package app.reader;

import android.view.View;

import java.util.LinkedList;

import app.core.BookUtils;
import ru.taldenix.pocketschool.activities.MainBookActivity;

public class BookHistoryManager {
    private static final String logTag = "BookHistoryManager";

    private static BookHistoryManager instance;
    private View undoButton;

    private BookPresenter bookView;
    /**
     * Holds HistoryPartEntry objects, oldest part first; the last element is the part currently
     * open.
     */
    private final LinkedList stack = new LinkedList();


    private MainBookActivity activity;

    public static BookHistoryManager getInstance() {
        if (instance == null) {
            instance = new BookHistoryManager();
        }

        return instance;
    }

    /**
     * Drops the current part, then reopens the previous part at its last recorded page and pops
     * that page; if the previous part has no pages, the part is still dropped but nothing is
     * loaded.
     */
    private void restorePreviousPage() {
        stack.removeLast();

        if (stack.size() > 0) {
            HistoryPartEntry e2 = (HistoryPartEntry) stack.getLast();

            if (e2.pages.size() > 0) {
                activity.loadBookPart(e2.partName, (Integer) e2.pages.getLast(), true);
                e2.pages.removeLast();
            }
        } else {
            BookUtils.log(logTag, "stack is empty 3!");
        }
    }

    /**
     * The button is selected only when the current part still has a page to go back to, so it
     * turns off after returning into a part whose pages are used up.
     */
    private void updateUndoState() {
        boolean enabled = true;

        if (stack.size() > 0) {
            enabled = ((HistoryPartEntry) stack.getLast()).pages.size() > 0;
        } else {
            enabled = false;
        }

        undoButton.setSelected(enabled);
    }

    /**
     * Pages added before any openBookPart are ignored, because there is no entry to hold them.
     */
    public void addPage(int page) {
        BookUtils.log(logTag, "-----> addPage: " + page);

        if (stack.size() > 0) {
            ((HistoryPartEntry) stack.getLast()).pages.add(page);

            BookUtils.log(logTag, "-----> pages list size: " + ((HistoryPartEntry) stack.getLast()).pages.size());
        }

        updateUndoState();
    }

    /**
     * Only clears the static reference, so the next getInstance builds an empty history; callers
     * holding the old object keep its stack.
     */
    public void reset() {
        instance = null;
    }

    public void attach(BookPresenter bp, MainBookActivity a) {
        bookView = bp;
        activity = a;
    }

    /**
     * Новая часть книги
     */
    public void openBookPart(String partName) {
        HistoryPartEntry e = new HistoryPartEntry(partName);
        stack.add(e);

        BookUtils.log(logTag, "<---------------------openBookPart---------------------->");
        BookUtils.log(logTag, "part: " + partName);
        BookUtils.log(logTag, "stack size: " + stack.size());
    }

    /**
     * Назначает View отвечающий за отмену действия
     */
    public void setUndoView(View v) {
        undoButton = v;
    }

    /**
     * Отменяет последнее действие
     * Returns false when there was nothing to undo.
     */
    public boolean undoLastOperation() {
        BookUtils.log(logTag, "undoLastOperation - stack size: " + stack.size());

        // A single part with no pages means there is nothing left to undo.
        if (stack.size() == 1 && ((HistoryPartEntry) stack.getLast()).pages.size() == 0) {
            updateUndoState();
            return false;
        }

        if (stack.size() > 0) {

            HistoryPartEntry e = (HistoryPartEntry) stack.getLast();

            if (e.pages.size() > 0) {

                // Example: a current part holding pages 3 and 5 goes to page 5 and keeps only 3,
                // so the next undo goes to 3.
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

    private class HistoryPartEntry {
        String partName;
        LinkedList pages = new LinkedList();

        HistoryPartEntry(String part) {
            partName = part;
            pages = new LinkedList();
        }
    }
}
