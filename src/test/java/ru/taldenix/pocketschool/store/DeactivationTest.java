/*
 * Checks that deactivating a downloaded book removes its archive and marks it not downloaded.
 * Another archive whose name begins with this book's file name must survive. The test first stores
 * the sample book as downloaded and writes its archive into the user's download folder. It then
 * opens the store and goes through the cell's long-press action, the activation dialog and the
 * confirm dialog. Last, it checks the files, the database flag, the status icon and the
 * licence-server refusal toast.
 */
package ru.taldenix.pocketschool.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.core.BookUtils;
import app.reader.Drawables;
import app.reader.IdRes;
import ru.taldenix.pocketschool.SampleBook;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.StoreActivity;
import ru.taldenix.pocketschool.db.Cache;
import ru.taldenix.pocketschool.dialogs.BookActivationTextDialog;
import ru.taldenix.pocketschool.dialogs.ConfirmDialog;
import ru.taldenix.pocketschool.dto.Book;

@RunWith(RobolectricTestRunner.class)
public class DeactivationTest {
    /** Job 6: deactivating a downloaded book deletes its files and marks it not downloaded. */
    @Test
    public void deactivationDeletesTheBook() throws Exception {
        TestBooks.reset();
        Store.loginAs("pupil", "token-pupil");
        Context context = RuntimeEnvironment.getApplication();
        Cache.saveToCache(context, TestBooks.sampleBook());
        // The cache row has to say downloaded, or the cell's action would offer a download instead
        // of deactivation.
        BookUtils.updateBookDownloaded(context, TestBooks.BOOK_ID, true);
        File zip = SampleBook.build(BookUtils.getUserDownloadDir(context));
        File other = new File(zip.getParentFile(), "abc_s011.zip"); // another book's, named with this one's as prefix
        assertTrue(other.createNewFile());
        StoreActivity store = Store.start();

        View cell = Store.cell(store, TestBooks.sampleBook().name);
        // The long press is what shows the cell's action button, so the click that follows depends
        // on it.
        cell.performLongClick();
        cell.findViewById(IdRes.actionButton).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) store.getSupportFragmentManager().findFragmentByTag(BookActivationTextDialog.TAG);
        dialog.getView().findViewById(IdRes.action).performClick();
        ShadowLooper.idleMainLooper();
        // The confirm dialog appears only after the activation dialog's action has been clicked
        // and the looper has run.
        DialogFragment confirm = (DialogFragment) store.getSupportFragmentManager().findFragmentByTag(ConfirmDialog.DIALOG_TAG);
        confirm.getDialog().findViewById(IdRes.confirmLeft).performClick();

        assertFalse(zip.exists());
        // A deletion that matched files by prefix would remove this file too.
        assertTrue(other.exists());
        Book stored = BookUtils.getBookFromCacheById(context, TestBooks.BOOK_ID);
        assertEquals(0, stored.downloadedLocal);
        // Checks the icon's source resource id, not just that some drawable is set.
        assertEquals(Drawables.bookNotDownloaded, shadowOf(((ImageView) cell.findViewById(IdRes.statusIcon)).getDrawable()).getCreatedFromResId());
        // The refusal arrives later, so the test polls for it. It does so only after the local
        // deletion and the flag have been checked.
        TestBooks.waitFor(() -> "Сервер лицензий отклонил запрос: активация с этого сервера недоступна".equals(Store.lastToast()));
    }
}
