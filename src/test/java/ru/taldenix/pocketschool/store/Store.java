/*
 * Shared helpers for the store's Robolectric tests. loginAs writes a user name and token into
 * AppPrefs, and tests call it before start so the user is in place when the activity is built.
 * start brings the book server up, posts the connectivity broadcast, builds StoreActivity and
 * blocks until the grid holds books. cellNames, cell and grid all walk the bookContainer view: one
 * table per group, rows inside each table, and cells recognised by their bookName TextView.
 * lastToast and shows read back what the user would see.
 */
package ru.taldenix.pocketschool.store;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.bookmarks.BlankFragment;
import app.core.AppPrefs;
import app.reader.IdRes;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.StoreActivity;

/** What the store tests share: a logged-in user, the store started as the system starts it, the grid's cells. */
final class Store {
    private Store() {
    }

    /** The user as LoginFragment leaves it after an online login. */
    static void loginAs(String user, String token) {
        AppPrefs prefs = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        prefs.setUserName(user);
        prefs.setUserToken(token);
    }

    /**
     * Starts StoreActivity with the stand-in server up. The system's connectivity broadcast is
     * sticky, so MyLibFragment's receiver gets it on registration and loads the server's books.
     */
    static StoreActivity start(Intent intent) throws Exception {
        // The server must already answer when the activity starts, because the library asks it for
        // books as soon as the connectivity broadcast reaches the receiver.
        TestBooks.startServer();
        // This is sent before buildActivity on purpose: a sticky broadcast is also delivered to
        // receivers that register later, so the fragment still gets it once it exists.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // setup() runs create, start, postCreate, resume and visible, so the fragments are
        // attached and their receivers registered before the wait begins.
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        waitForBooks(activity);
        return activity;
    }

    /** Waits until the library's load has ended (its progress overlay is gone) and shows books. */
    private static void waitForBooks(StoreActivity activity) throws InterruptedException {
        // Drains the tasks queued on the main looper during setup before polling, so work posted
        // there has already run.
        ShadowLooper.idleMainLooper();
        // Both conditions are needed: the fragment tagged BlankFragment.TAG is the progress
        // overlay, and an empty grid would pass the first check before any book is drawn.
        TestBooks.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(BlankFragment.TAG) == null
                && !cellNames(activity).isEmpty());
    }

    static StoreActivity start() throws Exception {
        // An explicit intent with no extras.
        return start(new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class));
    }

    /** The names in the grid's cells, in grid order. */
    static List<String> cellNames(Activity activity) {
        List<String> names = new ArrayList<>();
        // The casts and the lookup cannot meet a missing view here, because cells() only returns
        // views in which bookName was found.
        for (View cell : cells(activity)) names.add(((TextView) cell.findViewById(IdRes.bookName)).getText().toString());
        return names;
    }

    /** The grid's group titles and cell names in grid order, for checking grouping. */
    static List<String> grid(Activity activity) {
        List<String> items = new ArrayList<>();
        ViewGroup container = activity.findViewById(IdRes.bookContainer);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // Button extends TextView, so the second check keeps buttons out. Each remaining
            // direct TextView child is taken as a group title and wrapped in brackets; a title
            // Maths gives "[Maths]".
            if (child instanceof TextView && !(child instanceof Button)) items.add("[" + ((TextView) child).getText() + "]");
        }
        return items;
    }

    /** The cell of the book with this name. */
    static View cell(Activity activity, String name) {
        for (View cell : cells(activity)) {
            // The first cell whose name matches exactly wins, so a later cell with the same name
            // is never reached.
            if (name.equals(((TextView) cell.findViewById(IdRes.bookName)).getText().toString())) return cell;
        }
        // A missing book fails the test with its name in the message, instead of causing a
        // NullPointerException further on in the caller.
        throw new AssertionError("no cell " + name);
    }

    /** The book cells: the grid is a column of tables (one per group) whose rows hold the cells. */
    private static List<View> cells(Activity activity) {
        List<View> cells = new ArrayList<>();
        ViewGroup container = activity.findViewById(IdRes.bookContainer);
        // A missing container gives an empty list, which waitForBooks treats as not loaded yet.
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            // Children that are not tables are skipped; these include the title TextViews that
            // grid() reads.
            if (!(container.getChildAt(i) instanceof TableLayout)) continue;
            TableLayout table = (TableLayout) container.getChildAt(i);
            for (int j = 0; j < table.getChildCount(); j++) {
                // Every child of a group table is cast to TableRow.
                TableRow row = (TableRow) table.getChildAt(j);
                for (int k = 0; k < row.getChildCount(); k++) {
                    // Only views that contain a bookName view count as cells; other views in a row
                    // are left out.
                    if (row.getChildAt(k).findViewById(IdRes.bookName) != null) cells.add(row.getChildAt(k));
                }
            }
        }
        return cells;
    }

    /** The text of the latest toast, made with makeText or with the app's toast layout. */
    static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Gives null, not an empty string, when no toast has been shown yet.
        if (toast == null) return null;
        // A toast built from the app's layout carries its text in the toastText view, so the text
        // is read from there; any other toast gives the text that was passed to makeText.
        if (toast.getView() != null && toast.getView().findViewById(IdRes.toastText) != null) {
            return ((TextView) toast.getView().findViewById(IdRes.toastText)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** True if a TextView under root shows this text. */
    static boolean shows(View root, String text) {
        // A matching TextView counts only when isShown is true, meaning it and all its ancestors
        // are visible. A hidden match returns false for that branch, and the search goes on in
        // other branches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root.isShown();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth-first search: the first visible match anywhere under root ends it.
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
