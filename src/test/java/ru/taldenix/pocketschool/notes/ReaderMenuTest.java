/*
 * Checks the reader's side menu and the controls around it on the sample book. menuLabels reads
 * the label of each child of menuLayout, and labels resolves string ids in the given order, so
 * whole menus compare as ordered lists. The test uses one activity for the menu, compact mode and
 * open-on-device; that last click finishes it. A fresh reader is then opened for the dialog shade,
 * Back's priority and logout. showDialog registers its dialog with setActiveDialog, which the
 * shade and Back handling act on. assertResult checks that the finishing activity returned
 * RESULT_OK with a given boolean extra.
 */
package ru.taldenix.pocketschool.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.bookmarks.NotesFragment;
import app.core.AppPrefs;
import app.dialogs.ImageDialogFragment;
import app.reader.IdRes;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.dialogs.ConfirmDialog;
import ru.taldenix.pocketschool.fragments.ProfileEditFragment;

@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {
    /**
     * The menu for the book's code, a click opening its section, the compact mode and back,
     * open-on-device; then the dialog shade, Back's order (dialog, profile, undo) and logout.
     */
    @Test
    public void menuHeaderModeShadeBackAndResults() throws Exception {
        // "s021" is matched before "s02"; the sample "s01" gets the variant parts.
        assertEquals(labels(StringResourceIds.menuContents, StringResourceIds.menuTextbookExtra, StringResourceIds.menuPdf,
                StringResourceIds.menuMultimedia, StringResourceIds.menuTests, StringResourceIds.menuInteractive,
                StringResourceIds.menuNotes, StringResourceIds.menuBookmarks, StringResourceIds.menuInstruction,
                StringResourceIds.menuAbout), menuLabels(NotesBooks.openReader("abc_s021")));
        // With a null code the sample book opens, and its list has the textbook and workbook
        // variant entries in place of the textbook extra.
        MainBookActivity activity = NotesBooks.openReader(null);
        ViewGroup menu = activity.findViewById(IdRes.menuLayout);
        assertEquals(labels(StringResourceIds.menuContents, StringResourceIds.menuTextbookVariant, StringResourceIds.menuWorkbookVariant,
                StringResourceIds.menuPdf, StringResourceIds.menuMultimedia, StringResourceIds.menuTests,
                StringResourceIds.menuInteractive, StringResourceIds.menuNotes, StringResourceIds.menuBookmarks,
                StringResourceIds.menuInstruction, StringResourceIds.menuAbout), menuLabels(activity));

        // A click opens the section, shows the selection and closes the drawer.
        DrawerLayout drawer = activity.findViewById(IdRes.drawerLayout);
        View drawerContent = activity.findViewById(IdRes.drawerContent);
        drawer.openDrawer(drawerContent, false);
        // Child 7 is the eighth entry, menuNotes in the sample's list; the compact-mode label
        // check below relies on the same index.
        menu.getChildAt(7).performClick();
        // Idling a full second lets the posted section transaction and the drawer's scheduled
        // close work run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(NotesFragment.class.getSimpleName()));
        assertTrue(menu.getChildAt(7).findViewById(IdRes.menuItemIcon).isSelected());
        assertFalse(menu.getChildAt(0).findViewById(IdRes.menuItemIcon).isSelected());
        drawer.computeScroll(); // the frame that ends the slide
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.isDrawerOpen(drawerContent));

        // The mode toggle: compact menu and header, then back to the full ones.
        View toggle = activity.findViewById(IdRes.modeToggle);
        toggle.performClick();
        // The toggle writes the mode to AppPrefs.
        assertTrue(AppPrefs.getInstance(activity).isUseShortMenu());
        // Compact mode empties the labels but keeps the selection; the header drops bookName and
        // shows the logout button.
        assertEquals("", ((TextView) menu.getChildAt(7).findViewById(IdRes.menuItemLabel)).getText().toString());
        assertTrue(menu.getChildAt(7).findViewById(IdRes.menuItemIcon).isSelected());
        assertNull(activity.findViewById(IdRes.bookName));
        assertNotNull(activity.findViewById(IdRes.logoutButton));
        toggle.performClick();
        assertEquals(activity.getString(StringResourceIds.menuNotes),
                ((TextView) menu.getChildAt(7).findViewById(IdRes.menuItemLabel)).getText().toString());
        // Back in full mode, the header shows the sample book's name again.
        assertEquals(TestBooks.sampleBook().name, ((TextView) activity.findViewById(IdRes.bookName)).getText().toString());

        activity.findViewById(IdRes.openOnDeviceButton).performClick();
        // Open-on-device finishes this activity, so the checks below open a new reader.
        assertResult(activity, "RESULT_OPEN_ON_DEVICE_TAB");

        activity = NotesBooks.openReader(null);
        FragmentManager fm = activity.getSupportFragmentManager();
        View shade = activity.findViewById(IdRes.dialogShade);
        ViewGroup menuContainer = activity.findViewById(IdRes.menuContainerSmall);
        // The active dialog's shade: shown with the dialog, a tap on it dismisses the dialog.
        showDialog(activity);
        assertEquals(View.VISIBLE, shade.getVisibility());
        // While a dialog is active, the first control of the small menu container is disabled; it
        // is enabled again once the shade dismisses the dialog.
        assertFalse(menuContainer.getChildAt(0).isEnabled());
        shade.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, shade.getVisibility());
        assertNull(fm.findFragmentByTag("image"));
        assertTrue(menuContainer.getChildAt(0).isEnabled());

        // Back: a dialog first, then the profile, then the book's undo.
        showDialog(activity);
        // Back with an active dialog closes only the dialog.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(fm.findFragmentByTag("image"));
        // The profile overlay comes next: Back closes it before touching the book.
        activity.findViewById(IdRes.avatar).performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(fm.findFragmentByTag(ProfileEditFragment.TAG));
        // With nothing over the book, Back undoes the part jump. The stored last-opened part
        // returns to ubk and the activity keeps running.
        activity.openBookPart("ubk2", -1);
        activity.onBackPressed();
        assertEquals("ubk", AppPrefs.getInstance(activity).getLastOpenedBookPart(TestBooks.BOOK_ID));
        assertFalse(activity.isFinishing());

        // Logout asks first (Back just closes the question), then returns its result.
        activity.findViewById(IdRes.logoutButton).performClick();
        ShadowLooper.idleMainLooper();
        // Back while the logout question is shown only closes the question; no result is set.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(fm.findFragmentByTag(ConfirmDialog.DIALOG_TAG));
        activity.findViewById(IdRes.logoutButton).performClick();
        ShadowLooper.idleMainLooper();
        ((DialogFragment) fm.findFragmentByTag(ConfirmDialog.DIALOG_TAG)).getDialog().findViewById(IdRes.confirmLeft).performClick();
        assertResult(activity, "RESULT_LOGOUT");
        assertNull(AppPrefs.getInstance(activity).getUserToken());
    }

    private static void showDialog(MainBookActivity activity) {
        // The dialog is shown under the tag "image", which the shade and Back assertions look up.
        DialogFragment dialog = ImageDialogFragment.newInstance("mphoto.jpg", "");
        dialog.show(activity.getSupportFragmentManager(), "image");
        // show alone is only a fragment transaction; registering the dialog as active is what the
        // activity's shade and Back logic use, and the idle commits the transaction.
        activity.setActiveDialog(dialog);
        ShadowLooper.idleMainLooper();
    }

    private static void assertResult(Activity activity, String extra) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // A missing extra reads as false, so an absent flag fails the check.
        assertTrue(result.getBooleanExtra(extra, false));
    }

    private static List<String> labels(int... ids) {
        List<String> labels = new ArrayList<>();
        // Strings come from the application, so expected labels can be built without an activity.
        for (int id : ids) labels.add(org.robolectric.RuntimeEnvironment.getApplication().getString(id));
        return labels;
    }

    private static List<String> menuLabels(MainBookActivity activity) {
        ViewGroup menu = activity.findViewById(IdRes.menuLayout);
        String[] labels = new String[menu.getChildCount()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = ((TextView) menu.getChildAt(i).findViewById(IdRes.menuItemLabel)).getText().toString();
        return Arrays.asList(labels);
    }
}
