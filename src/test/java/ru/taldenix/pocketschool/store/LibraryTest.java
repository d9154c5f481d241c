/*
 * Checks how the store shows and stores the server's book list. The test creates an empty
 * version-3 book table, so the app must upgrade it when it opens the database. It then checks that
 * each book's URL and KEY are stored encrypted. Next it switches the grid's grouping through the
 * sort popup and checks the search field's filter and its closing. Last, it marks one book
 * downloaded and checks the on-device tab.
 */
package ru.taldenix.pocketschool.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import app.core.BookUtils;
import app.reader.IdRes;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.StoreActivity;
import ru.taldenix.pocketschool.db.BookContract;
import ru.taldenix.pocketschool.tools.encode.StringCipher;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private static final String MATH = "Математика. 5 класс";
    private static final String PHYS = "Физика. 7-9 классы";
    private static final String CHEM = "Химия. 8 класс";

    /**
     * The sort button opens a PopupWindow, not a menu, so the item is clicked inside the latest
     * popup's content view.
     */
    private static void group(StoreActivity store, int menuItem) {
        store.getToolbar().findViewById(IdRes.sortButton).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(menuItem).performClick();
    }

    /**
     * Job 4: the server's books are stored for the user (URL and KEY encrypted) and shown; the
     * grid groups by class and category, filters by search and has an on-device tab.
     */
    @Test
    public void libraryShowsGroupsAndSearchesTheServersBooks() throws Exception {
        TestBooks.reset();
        // The books are stored in a database upgraded from version 3.
        try (SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase(BookContract.DATABASE, 0, null)) {
            // The table has only _id, so opening it must add the other columns. Without the
            // upgrade, the app's book inserts and queries would fail.
            old.execSQL("create table " + BookContract.getTableName(BookContract.BookTable.class) + " (_id integer primary key)");
            old.setVersion(3);
        }
        Store.loginAs("pupil", "token-pupil");
        StoreActivity store = Store.start();
        assertEquals(Arrays.asList(MATH, PHYS, CHEM), Store.cellNames(store));
        Context context = RuntimeEnvironment.getApplication();
        try (Cursor row = context.getContentResolver().query(BookContract.contentUri(BookContract.BookTable.class),
                new String[]{"URL", "KEY"}, "USER_TOKEN = ? and UNIQUE_ID = ?", new String[]{"pupil", "1001"}, null)) {
            assertTrue(row.moveToFirst());
            // The raw column must differ from the plain URL, and StringCipher.decrypt must give it
            // back exactly.
            assertNotEquals(TestBooks.sampleBook().url, row.getString(0));
            assertEquals(TestBooks.sampleBook().url, StringCipher.decrypt(context, row.getString(0)));
            assertEquals(TestBooks.sampleBook().key, StringCipher.decrypt(context, row.getString(1)));
        }

        group(store, IdRes.menuClasses);
        // Headers are the group titles in brackets, in ascending order; the books keep their
        // server order.
        assertEquals(Arrays.asList("[5 КЛАСС]", "[7 КЛАСС]", "[8 КЛАСС]"), Store.grid(store));
        assertEquals(Arrays.asList(MATH, PHYS, CHEM), Store.cellNames(store));
        group(store, IdRes.menuCategories);
        assertEquals(Arrays.asList("[Естествознание]", "[Математика]"), Store.grid(store));
        // Grouping by category reorders the books: both science books under their header come
        // first, then maths.
        assertEquals(Arrays.asList(PHYS, CHEM, MATH), Store.cellNames(store));
        group(store, IdRes.menuNoGrouping);
        assertEquals(Arrays.asList(), Store.grid(store));

        Toolbar toolbar = store.getToolbar();
        toolbar.findViewById(IdRes.searchButton).performClick();
        // While search is open, the drawer icon is replaced by the toolbar's back arrow.
        assertFalse(store.drawerToggle.isDrawerIndicatorEnabled());
        ((EditText) toolbar.findViewById(IdRes.searchField)).setText("ХИМ");
        // "ХИМ" is upper case, yet it matches the "Химия" title, so the filter ignores case.
        assertEquals(Arrays.asList(CHEM), Store.cellNames(store));
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's back arrow is found by its type rather than an id and clicked, which
            // closes search.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertEquals(View.GONE, toolbar.findViewById(IdRes.searchField).getVisibility());
        assertTrue(store.drawerToggle.isDrawerIndicatorEnabled());

        // Book 1003 is the chemistry book, per the assertion below.
        BookUtils.updateBookDownloaded(context, 1003, true);
        store.findViewById(IdRes.onDeviceTab).performClick();
        // The tab's list reloads asynchronously, so the test polls until it shows only the
        // downloaded book.
        TestBooks.waitFor(() -> Store.cellNames(store).equals(Arrays.asList(CHEM)));
    }
}
