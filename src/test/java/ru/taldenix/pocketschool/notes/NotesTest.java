/*
 * A Robolectric test walks the notes section through its whole life. It checks the empty message,
 * then adds a note through NoteActivity started for a result. It edits that note with the title
 * locked, watches the add button slide away and back as the list scrolls, and deletes the note
 * through a confirm dialog. NoteActivity is built as its own activity from the intent the reader
 * started, and its result is handed back to the reader, which then reloads the list.
 */
package ru.taldenix.pocketschool.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.reader.IdRes;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.activities.NoteActivity;
import ru.taldenix.pocketschool.dto.Note;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /** Menu 9: empty text, a note added, edited and deleted, the add button sliding on scroll. */
    @Test
    public void notesListAddEditDeleteAndAddButtonOnScroll() throws Exception {
        MainBookActivity activity = NotesBooks.openReader(null);
        activity.updateSelection(9, false);
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(IdRes.listView);
        TextView empty = activity.findViewById(IdRes.emptyView);
        // With no notes the empty view is shown and carries the noNotes text.
        assertTrue(empty.isShown());
        assertEquals(activity.getString(StringResourceIds.noNotes), empty.getText().toString());

        // Add: NoteActivity for a result, saved, the list reloads.
        activity.findViewById(IdRes.addButton).performClick();
        // The add button starts NoteActivity for a result, and that same intent is used to build
        // it.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        NoteActivity add = Robolectric.buildActivity(NoteActivity.class, request).setup().get();
        ((EditText) add.findViewById(IdRes.noteTitle)).setText("Atoms");
        ((EditText) add.findViewById(IdRes.noteDescription)).setText("small");
        add.findViewById(IdRes.saveNote).performClick();
        // Saving finishes NoteActivity.
        assertTrue(add.isFinishing());
        // receiveResult delivers the result code and data that NoteActivity set, which makes the
        // reader reload the list.
        shadowOf(activity).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(empty.isShown());
        // Kept so the edit and the final delete can be checked against its id.
        Note note = (Note) list.getAdapter().getItem(0);

        // Edit: the row opens the note with its title locked; the new text is stored.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A row tap starts NoteActivity with a plain start, not for a result.
        NoteActivity edit = Robolectric.buildActivity(NoteActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertFalse(edit.findViewById(IdRes.noteTitle).isEnabled());
        ((EditText) edit.findViewById(IdRes.noteDescription)).setText("very small");
        edit.findViewById(IdRes.saveNote).performClick();
        // Read from the store rather than the list, since no result is delivered for the edit.
        assertEquals("very small", Note.getNoteByID(activity, note.noteId).description);

        // Scroll: with enough rows the add button slides out going down and back going up.
        for (int i = 0; i < 30; i++) Note.saveNote(activity, new Note(activity, "d", "Note " + i));
        // Reopening menu 9 rebuilds the section, so the list and the button are looked up again.
        activity.updateSelection(9, false);
        ShadowLooper.idleMainLooper();
        list = activity.findViewById(IdRes.listView);
        View addButton = activity.findViewById(IdRes.addButton);
        list.setSelection(20);
        // One second lets the slide animation finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A positive Y translation means the button moved down, out of view.
        assertTrue(addButton.getTranslationY() > 0);
        list.setSelection(0);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Back at the top the button returns to its place, within 0.01.
        assertEquals(0f, addButton.getTranslationY(), 0.01f);

        // Delete after the confirm dialog.
        int count = list.getAdapter().getCount();
        // The first row has to be the Atoms note, or the check that its id is gone fails.
        list.getChildAt(0).findViewById(IdRes.deleteButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(count - 1, list.getAdapter().getCount());
        assertEquals(null, Note.getNoteByID(activity, note.noteId));
    }
}
