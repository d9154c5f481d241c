/*
 * Drives the store's download flow for the maths book against the test server. activate taps a
 * cell, waits for the size request to finish, confirms the activation dialog and then the confirm
 * dialog. downloaded reads the stored DOWNLOADED flag for user "pupil" and book 1001. The system
 * property stub.delay slows the server so that cancel and pause land mid-transfer. It is JVM-wide,
 * so the @After method clears it. A second test covers the Wi-Fi-only setting and a missing
 * network.
 */
package ru.taldenix.pocketschool.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.core.AppPrefs;
import app.core.BookUtils;
import app.reader.IdRes;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.StoreActivity;
import ru.taldenix.pocketschool.db.BookContract;
import ru.taldenix.pocketschool.dialogs.BookActivationTextDialog;
import ru.taldenix.pocketschool.dialogs.ConfirmDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String MATH = "Математика. 5 класс";
    private final Context context = RuntimeEnvironment.getApplication();
    private StoreActivity store;

    @Before
    public void openStore() throws Exception {
        TestBooks.reset();
        Store.loginAs("pupil", "token-pupil");
        // Every test starts from a reset state and a logged-in store.
        store = Store.start();
    }

    @After
    public void unpace() {
        // Clears stub.delay even when a test fails partway, so later tests are not slowed.
        System.clearProperty("stub.delay");
    }

    /** Taps the book and confirms the activation dialog, as the user starts a download. */
    private void activate(String name) throws InterruptedException {
        Store.cell(store, name).performClick();
        ShadowLooper.idleMainLooper();
        BookActivationTextDialog dialog = (BookActivationTextDialog) store.getSupportFragmentManager().findFragmentByTag(BookActivationTextDialog.TAG);
        View sizeProgress = dialog.getView().findViewById(IdRes.sizeProgress);
        // The action must wait for the size request to end, which hides sizeProgress; a click
        // before that would race the request.
        TestBooks.waitFor(() -> sizeProgress.getVisibility() == View.GONE);
        dialog.getView().findViewById(IdRes.action).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) store.getSupportFragmentManager().findFragmentByTag(ConfirmDialog.DIALOG_TAG);
        confirm.getDialog().findViewById(IdRes.confirmLeft).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the flag straight from the provider, bypassing the app's cache helpers. moveToFirst's
     * result is not checked, so a missing row throws on getInt.
     */
    private int downloaded() {
        try (Cursor row = context.getContentResolver().query(BookContract.contentUri(BookContract.BookTable.class),
                new String[]{"DOWNLOADED"}, "USER_TOKEN = ? and UNIQUE_ID = ?", new String[]{"pupil", "1001"}, null)) {
            row.moveToFirst();
            return row.getInt(0);
        }
    }

    /**
     * Job 5: activation dialog, download with progress, cancel, pause, resume from the partial
     * file, the archive test and DOWNLOADED=1, then the licence server's refusal as a toast.
     */
    @Test
    public void downloadPausesResumesAndIsRefusedActivation() throws Exception {
        File zip = new File(BookUtils.getUserDownloadDir(context), "abc_s01.zip");
        File served = new File(System.getProperty("stub.books"), "books/abc_s01.zip");
        View cell = Store.cell(store, MATH);
        ProgressBar progress = cell.findViewById(IdRes.downloadProgress);
        // With 300 set, the transfer runs slowly enough for progress, cancel and pause to be
        // observed.
        System.setProperty("stub.delay", "300");

        activate(MATH);
        TestBooks.waitFor(() -> progress.getProgress() > 0);
        cell.findViewById(IdRes.cancelButton).performClick();
        // A cancel hides the progress panel and leaves no archive behind.
        assertEquals(View.GONE, cell.findViewById(IdRes.progressPanel).getVisibility());
        assertFalse(zip.exists());

        // The stand-in serves one request at a time: the dialog's size request is answered after
        // the cancelled download has ended, and a cancel is no download error.
        activate(MATH);
        // The bar still holds the cancelled download's progress until the new one reports: the
        // new file tells when it is under way.
        TestBooks.waitFor(() -> zip.length() > 1024);
        assertFalse(ShadowToast.showedToast(store.getString(StringResourceIds.errorDownload)));
        // The bar's maximum is the archive size in bytes, taken from the size request.
        assertEquals(served.length(), progress.getMax());
        cell.findViewById(IdRes.pauseButton).performClick();
        TestBooks.waitFor(() -> ShadowToast.showedToast(store.getString(StringResourceIds.downloadPaused)));
        long partial = zip.length();
        // More than 1 KB and less than the whole file proves the pause stopped a transfer that had
        // already started.
        assertTrue(partial > 1024 && partial < served.length());

        // Clearing the delay first lets the resumed transfer finish at full speed.
        System.clearProperty("stub.delay");
        // The pause button toggles, so a second click resumes.
        cell.findViewById(IdRes.pauseButton).performClick();
        assertEquals(store.getString(StringResourceIds.downloadContinue), Store.lastToast());
        TestBooks.waitFor(() -> "Сервер лицензий отклонил запрос: активация с этого сервера недоступна".equals(Store.lastToast()));
        // Byte equality proves the resume continued from the partial file's length, with nothing
        // repeated or skipped.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(zip.toPath()));
        assertEquals(1, downloaded());
        assertTrue(Store.shows(((DialogFragment) store.getSupportFragmentManager().findFragmentByTag(ConfirmDialog.DIALOG_TAG)).getDialog().getWindow().getDecorView(),
                store.getString(StringResourceIds.downloadCompleteMessage, MATH)));

        // A file name with a space, percent-encoded in the URL, gets its size too.
        File spaced = new File(served.getParentFile(), "abc s01.zip");
        Files.copy(served.toPath(), spaced.toPath());
        // A one-element array lets the lambda write the result. -1 means no answer yet, since a
        // real size is never negative.
        long[] size = {-1};
        BookUtils.fetchBookSize(context, MATH, "https://textbook-api.example/disk/books/abc%20s01.zip", (text, length) -> size[0] = length);
        TestBooks.waitFor(() -> size[0] >= 0);
        // The copy is deleted before the assertion, so a failed check does not leave it in the
        // served folder.
        assertTrue(spaced.delete());
        assertEquals(served.length(), size[0]);
    }

    /** With the Wi-Fi-only setting on a mobile network, and with no network, nothing is downloaded. */
    @Test
    public void downloadNeedsWifiWhenSetAndANetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected, but over mobile data.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        AppPrefs.getInstance(context).setWifiEnabled(true);
        activate(MATH);
        // With Wi-Fi-only on, the mobile connection is refused with the Wi-Fi message.
        assertEquals(store.getString(StringResourceIds.wifiRequired), Store.lastToast());

        AppPrefs.getInstance(context).setWifiEnabled(false);
        // A null active network means no connection at all, which gives the separate no-network
        // message.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activate(MATH);
        assertEquals(store.getString(StringResourceIds.noNetwork), Store.lastToast());
        assertEquals(View.GONE, Store.cell(store, MATH).findViewById(IdRes.progressPanel).getVisibility());
        // Neither refusal starts a transfer: the panel stays hidden and no archive is written.
        assertFalse(new File(BookUtils.getUserDownloadDir(context), "abc_s01.zip").exists());
    }
}
