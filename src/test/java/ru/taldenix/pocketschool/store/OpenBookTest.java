/*
 * Checks what a tap does to a downloaded book that the server has in a newer assembly. The book is
 * first stored as downloaded and its sample archive written. The first tap offers an update dialog
 * with an open button and an update button; update downloads the book again and stores the
 * server's assembly date. The second tap runs the key expiry check, which refuses the book with a
 * toast, and no reader activity is started.
 */
package ru.taldenix.pocketschool.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.core.BookUtils;
import app.reader.IdRes;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.SampleBook;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.StoreActivity;
import ru.taldenix.pocketschool.db.Cache;
import ru.taldenix.pocketschool.dialogs.ConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {
    /**
     * Job 7: a downloaded book with a newer assembly on the server offers the update, whose
     * button downloads it again; tapped then, the book goes through the expiry check, which
     * refuses it, and the reader does not start.
     */
    @Test
    public void tappedBookIsUpdatedThenRefusedByTheKeyCheck() throws Exception {
        TestBooks.reset();
        Store.loginAs("pupil", "token-pupil");
        Context context = RuntimeEnvironment.getApplication();
        Cache.saveToCache(context, TestBooks.sampleBook());
        BookUtils.updateBookDownloaded(context, TestBooks.BOOK_ID, true);
        // The archive must be on disk, or the cell would not count as downloaded with an openable
        // file.
        SampleBook.build(BookUtils.getUserDownloadDir(context));
        StoreActivity store = Store.start();
        View cell = Store.cell(store, TestBooks.sampleBook().name);

        cell.performClick();
        ShadowLooper.idleMainLooper();
        // The update offer is a ConfirmDialog: the right button opens the book, the left one
        // updates it.
        DialogFragment update = (DialogFragment) store.getSupportFragmentManager().findFragmentByTag(ConfirmDialog.DIALOG_TAG);
        View dialog = update.getDialog().getWindow().getDecorView();
        assertTrue(Store.shows(dialog, store.getString(StringResourceIds.updateAvailableMessage)));
        assertTrue(Store.shows(dialog.findViewById(IdRes.confirmRight), store.getString(StringResourceIds.openButton)));
        assertTrue(Store.shows(dialog.findViewById(IdRes.confirmLeft), store.getString(StringResourceIds.updateButton)));
        dialog.findViewById(IdRes.confirmLeft).performClick();
        // The update downloads asynchronously, so the test polls for the updated toast before
        // reading the cache.
        TestBooks.waitFor(() -> ShadowToast.showedToast(store.getString(StringResourceIds.bookUpdated)));
        // The stored assembly date now matches the server's, so the next tap skips the update
        // offer.
        assertEquals("01.09.2026", BookUtils.getBookFromCacheById(context, TestBooks.BOOK_ID).assembly_date);

        cell.performClick();
        // The toast is read right after the click, so the key check and its refusal happen within
        // the click.
        assertEquals(store.getString(StringResourceIds.keyCheckFailed), Store.lastToast());
        // A null next intent proves the refused book did not start the reader.
        assertNull(shadowOf(store).getNextStartedActivity());
    }
}
