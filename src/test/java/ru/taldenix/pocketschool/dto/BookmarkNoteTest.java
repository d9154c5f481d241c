/*
 * Checks that bookmarks and notes persist through their static save, get and delete methods for a
 * signed-in user with a book open. The @Before step sets the user name, book name and part on the
 * shared prefs and application object; bookmarks are then kept per book, so switching
 * currentBookName hides them, and deleting the same id a second time returns false.
 */
package ru.taldenix.pocketschool.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppPrefs;
import ru.taldenix.pocketschool.BookApplication;

@RunWith(RobolectricTestRunner.class)
public class BookmarkNoteTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so both tests see user "pupil" in book abc_s01, part ubk1.
     */
    @Before
    public void openBook() {
        AppPrefs.getInstance(context).setUserName("pupil");
        BookApplication.getInstance().currentBookName = "abc_s01";
        BookApplication.getInstance().currentBookPart = "ubk1";
    }

    @Test
    public void bookmarkIsSavedListedAndDeleted() {
        Bookmark bookmark = new Bookmark(context, 3, "Часть 1, страница 3", "Ссылка");
        Bookmark.saveBookmark(context, bookmark);

        // get(0) is the bookmark just saved only if the list starts empty, which the size check in
        // the delete steps also assumes.
        Bookmark stored = Bookmark.getBookmarks(context).get(0);
        assertEquals(bookmark.bookmarkId, stored.bookmarkId);
        assertEquals(3, stored.pageNum);
        // The part comes from currentBookPart set in openBook, not from the constructor's
        // arguments.
        assertEquals("ubk1", stored.bookPart);
        assertEquals("Ссылка", stored.type);

        BookApplication.getInstance().currentBookName = "other_s02";
        assertTrue("another book has its own bookmarks", Bookmark.getBookmarks(context).isEmpty());
        // Restored before deleting, so the delete looks among abc_s01's bookmarks.
        BookApplication.getInstance().currentBookName = "abc_s01";

        assertTrue(Bookmark.deleteBookmark(context, bookmark.bookmarkId));
        assertTrue(Bookmark.getBookmarks(context).isEmpty());
        // A second delete of the same id finds nothing and reports false.
        assertFalse(Bookmark.deleteBookmark(context, bookmark.bookmarkId));
    }

    @Test
    public void noteIsSavedFoundListedAndDeleted() {
        Note note = new Note(context, "Выучить формулы", "Домашнее задание");
        Note.saveNote(context, note);

        // The constructor takes the description first and the title second, as the assertions
        // below show.
        Note found = Note.getNoteByID(context, note.noteId);
        assertEquals("Домашнее задание", found.title);
        assertEquals("Выучить формулы", found.description);
        assertEquals(1, Note.getNotes(context).size());

        assertTrue(Note.deleteNote(context, note.noteId));
        assertNull(Note.getNoteByID(context, note.noteId));
        assertTrue(Note.getNotes(context).isEmpty());
    }
}
