/*
 * A Robolectric test opens a lab book and an s07 book and checks their side menus. For the lab
 * book it checks the five entries, the start on the interactive list with the first entry
 * selected, and the lab-interactive entry starting the first interactive page directly. For the
 * s07 book it checks that the trainer entry opens the test list. Each book is opened with
 * NotesBooks.openReader under its own book code.
 */
package ru.taldenix.pocketschool.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.bookmarks.InteractiveListFragment;
import app.bookmarks.TestListFragment;
import app.reader.IdRes;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.activities.MainBookActivity;

@RunWith(RobolectricTestRunner.class)
public class LabAndTrainerTest {
    /**
     * A lab book (s104) starts on menu 17, the lab: the book's interactives; its lab-interactive
     * row opens the first one directly. Menu 15, the trainer, is the book's test list.
     */
    @Test
    public void labStartsOnInteractivesAndTrainerListsTests() throws Exception {
        RuntimeEnvironment.setQualifiers("+land"); // interactives open only in landscape
        MainBookActivity activity = NotesBooks.openReader("abc_s104");
        ViewGroup menu = activity.findViewById(IdRes.menuLayout);
        int[] labels = {StringResourceIds.menuLabAuto, StringResourceIds.menuLabInteractive, StringResourceIds.menuNotes,
                StringResourceIds.menuInstruction, StringResourceIds.menuAbout};
        // The lab menu has exactly these five entries, in this order.
        assertEquals(labels.length, menu.getChildCount());
        for (int i = 0; i < labels.length; i++)
            assertEquals(activity.getString(labels[i]), ((TextView) menu.getChildAt(i).findViewById(IdRes.menuItemLabel)).getText().toString());
        // The first entry is selected at start, and its interactive list is already shown without
        // a tap.
        assertTrue(menu.getChildAt(0).findViewById(IdRes.menuItemIcon).isSelected());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(InteractiveListFragment.class.getSimpleName()));
        assertEquals(1, ((RecyclerView) activity.findViewById(IdRes.recyclerView)).getAdapter().getItemCount());
        menu.getChildAt(1).performClick();
        // This entry shows no list; the tap starts WebActivity on the first interactive.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals("abc_s104_interactive/demo1/index.html", web.getStringExtra("ARG_PATH"));

        // The trainer row of an s07 book (third, in the workbook's place).
        activity = NotesBooks.openReader("abc_s07");
        menu = activity.findViewById(IdRes.menuLayout);
        assertEquals(activity.getString(StringResourceIds.menuNativeTest),
                ((TextView) menu.getChildAt(2).findViewById(IdRes.menuItemLabel)).getText().toString());
        menu.getChildAt(2).performClick();
        // Idling commits the test list fragment before it is looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(TestListFragment.class.getSimpleName()));
        assertEquals(1, ((RecyclerView) activity.findViewById(IdRes.recyclerView)).getAdapter().getItemCount());
    }
}
