/*
 * Opens the main reader activity from a fresh state, either on the sample book with its page view
 * awaited, or under a given book code.
 */
package ru.taldenix.pocketschool.notes;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.MainBookActivity;

/** What these tests share: the reader started from a fresh state. */
final class NotesBooks {
    private NotesBooks() {
    }

    /**
     * From a fresh start (TestBooks.openReader resets), with login null the sample book opens and its page view is awaited (a section
     * opened while the part still loads would lose its view to the page); otherwise the book runs
     * under that book code.
     */
    static MainBookActivity openReader(String login) throws Exception {
        ActivityController<MainBookActivity> controller = TestBooks.openReader();
        // Set before setup, so the activity is created under this book code.
        if (login != null) BookApplication.getInstance().currentBookName = login;
        MainBookActivity activity = controller.setup().get();
        ShadowLooper.idleMainLooper();
        // Only the sample book waits for its page view; book codes return right after the looper
        // has idled.
        if (login == null) TestBooks.pageView(activity);
        return activity;
    }
}
