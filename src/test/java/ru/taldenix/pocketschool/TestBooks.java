/*
 * Shared setup for the reader tests. startServer builds the sample book into the server's books
 * directory and starts the server once per class loading; reset clears the app's static state;
 * openReader calls reset, signs in, stores the book row, builds the zip into the user's download
 * directory and fills BookApplication before returning an unstarted MainBookActivity controller.
 * waitFor and pageView let a test wait for work finished on other threads by pumping the main
 * looper. Callers run setup() on the returned controller before pageView.
 */
package ru.taldenix.pocketschool;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.radaee.reader.PDFLayoutView;

import net.lingala.zip4j.core.ZipFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.function.BooleanSupplier;

import app.core.AppPrefs;
import app.core.BookUtils;
import app.reader.BookHistoryManager;
import app.reader.BookUndoManager;
import app.reader.IdRes;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.db.Cache;
import ru.taldenix.pocketschool.dto.Book;
import ru.taldenix.pocketschool.tools.ZipBookUtils;
import ru.taldenix.pocketschool.web.BookDownloadController;
import stubserver.StubServer;

/**
 * What the tests share: the stand-in server (started once, on the port the surefire settings
 * give, with the sample book among its files) and the reader opened on the sample book the way
 * MyLibFragment.openBookReader does once prepareBookFile has passed.
 */
public final class TestBooks {
    /**
     * Matches sampleBook's bookUniqueID and the intent extra in openReader, so the activity finds
     * the cached row by this id.
     */
    public static final long BOOK_ID = 1001;
    /**
     * Static per class loading; each Robolectric sandbox loads its own copy of this class, so each
     * starts at null.
     */
    private static StubServer server;

    private TestBooks() {
    }

    /**
     * Runs the main looper until the condition holds, for work that ends on another thread
     * (AsyncTask, the PDF extraction, downloads); fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give about ten seconds; the condition is checked right
        // after each idle, so work that posted back to the main thread is seen at once.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }

    /**
     * A fresh start for each test: AppPrefs, the download registry and the undo managers are
     * static and would keep an earlier test's user, downloads, parts and pages.
     */
    public static void reset() throws Exception {
        // Clearing the static instance makes the next AppPrefs.getInstance build a fresh one; this
        // depends on the field being named "instance".
        Field prefs = AppPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        BookDownloadController.removeAll();
        BookHistoryManager.getInstance().reset();
        BookUndoManager.getInstance().reset();
    }

    /** Waits for the open part's page view in the content container and returns it. */
    public static PDFLayoutView pageView(MainBookActivity activity) throws InterruptedException {
        ViewGroup content = activity.findViewById(IdRes.contentContainer);
        // Both the child count and its type are checked because the container may still hold
        // something other than the page view while the book loads.
        waitFor(() -> content.getChildCount() > 0 && content.getChildAt(0) instanceof PDFLayoutView);
        return (PDFLayoutView) content.getChildAt(0);
    }

    /** Starts the stand-in server once for the whole run, with abc_s01.zip under books/. */
    public static synchronized void startServer() throws IOException {
        // Together with synchronized, the null check starts the server at most once per class
        // loading.
        if (server != null) return;
        // The stub.books system property gives the root; the zip ends up at books/abc_s01.zip
        // beneath it.
        File books = new File(System.getProperty("stub.books"), "books");
        SampleBook.build(books);
        try {
            // A BindException means the configured port is already held, which the catch treats as
            // the server from another sandbox.
            server = StubServer.startFromSettings();
        } catch (BindException e) {
            // Started by this run already, in another Robolectric sandbox (which loads this class anew).
        }
    }

    /** The sample book's row, as the server lists it for the user "pupil" and my_books stores it. */
    public static Book sampleBook() {
        Book book = new Book();
        book.id = 1;
        book.bookUniqueID = BOOK_ID;
        book.bookCode = 501;
        book.name = "Математика. 5 класс";
        book.url = "https://textbook-api.example/disk/books/abc_s01.zip";
        book.key = "K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1K1";
        book.book_class = "5";
        book.assembly = "1";
        book.downloadedLocal = 1;
        // Set to the current time on each call, so two calls differ only in this field.
        book.activationDate = System.currentTimeMillis();
        return book;
    }

    /**
     * From a fresh start (reset()), logs "pupil" in, stores the sample book as downloaded, fills BookApplication as
     * prepareBookFile leaves it and starts MainBookActivity on it (not yet set up).
     */
    public static ActivityController<MainBookActivity> openReader() throws Exception {
        reset();
        Context context = RuntimeEnvironment.getApplication();
        AppPrefs.getInstance(context).setUserName("pupil");
        AppPrefs.getInstance(context).setUserToken("token-pupil");
        Cache.saveToCache(context, sampleBook());
        // Built after the user name is set, into the directory BookUtils gives for downloads.
        File zip = SampleBook.build(BookUtils.getUserDownloadDir(context));
        BookApplication app = BookApplication.getInstance();
        // The reader expects storage and currentBookName to be filled before onCreate; the main
        // part's name is read from the opened archive.
        app.storage = new ZipFile(zip);
        app.currentBookName = ZipBookUtils.getMainBookName(app.storage);
        app.currentBookUrl = sampleBook().url;
        Intent intent = new Intent(context, MainBookActivity.class).putExtra("ARG_SELECTED_BOOK_ID", BOOK_ID);
        // Returned before setup() so the caller decides when the activity's lifecycle runs.
        return Robolectric.buildActivity(MainBookActivity.class, intent);
    }
}
