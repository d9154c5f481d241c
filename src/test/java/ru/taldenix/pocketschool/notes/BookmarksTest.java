/*
 * A Robolectric test fills the bookmark store with one bookmark of each type and opens the
 * bookmarks section. It taps every row, checking the row's prefixed text and where the tap leads:
 * a table inside the section, a dialog over the reader, NoteActivity, or WebActivity. It then
 * deletes a row through the confirm dialog, and saves another bookmark and sends the change
 * broadcast to see the list reload. Last it taps the page link, which closes the section and moves
 * the reader to the bookmark's part.
 */
package ru.taldenix.pocketschool.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.bookmarks.BookmarksFragment;
import app.core.AppPrefs;
import app.dialogs.AudioDialog;
import app.dialogs.DictionaryFragment;
import app.dialogs.ImageDialogFragment;
import app.dialogs.VideoDialogFragment;
import app.reader.IdRes;
import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.activities.NoteActivity;
import ru.taldenix.pocketschool.activities.WebActivity;
import ru.taldenix.pocketschool.dto.Bookmark;
import ru.taldenix.pocketschool.dto.Note;
import ru.taldenix.pocketschool.fragments.PdfReaderFragment2;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    /**
     * Menu 10: each type shown with its prefix and opened where it belongs, a delete after the
     * confirm dialog, a reload on the local broadcast, and the page link leaving the section.
     */
    @Test
    public void bookmarksOpenEachTypeDeleteAndReload() throws Exception {
        RuntimeEnvironment.setQualifiers("+land"); // interactives open only in landscape
        // Robolectric's player knows no media; the sample sound is given a length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The null login opens the sample book and waits for its page view.
        MainBookActivity activity = NotesBooks.openReader(null);
        Note note = new Note(activity, "text", "My note");
        // Saved first so the Заметка bookmark points at a note that exists, and its tap can be
        // matched against note.noteId.
        Note.saveNote(activity, note);
        // type, description (the item), title, the row's text, what a tap opens
        Object[][] marks = {
                {"Таблица", "t1.pdf", null, "Таблица. t1.pdf", PdfReaderFragment2.class},
                {"Тест", "quiz1", "Quiz", "Тест. Quiz", "abc_s01_test/quiz1/index.html"},
                {"Интерактив", "demo1", "Demo", "Интерактив. Demo", "abc_s01_interactive/demo1/index.html"},
                {"Словарь", "Atom", null, "Словарь. Atom", DictionaryFragment.class},
                {"Заметка", note.noteId, "My note", "Заметка. My note", note.noteId},
                {"jpg", "mphoto.jpg", "Photo", "Изображение. Photo", ImageDialogFragment.class},
                {"mp4", "mclip.mp4", "Clip", "Видео. Clip", VideoDialogFragment.class},
                {"SOUND", "msong.mp3", "Song", "Аудио. Song", AudioDialog.class},
                {"Ссылка", "abc_s01", null, "abc_s01", null},
        };
        for (Object[] m : marks) {
            // All bookmarks share 2 as their second argument and ubk2 as their book part; only
            // type, description and title differ.
            Bookmark bookmark = new Bookmark(activity, 2, (String) m[1], (String) m[2], (String) m[0]);
            bookmark.bookPart = "ubk2";
            Bookmark.saveBookmark(activity, bookmark);
        }
        activity.updateSelection(10, false);
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(IdRes.bookmarksList);
        Fragment section = activity.getSupportFragmentManager().findFragmentByTag(BookmarksFragment.class.getSimpleName());
        // One row per saved bookmark, nine in all.
        assertEquals(marks.length, list.getAdapter().getCount());

        // The last mark, the page link, is left out here because its tap leaves the section; it is
        // checked at the end.
        for (int i = 0; i < marks.length - 1; i++) {
            // The row is built by the adapter, so the check does not depend on which children are
            // laid out.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(marks[i][3], ((TextView) row.findViewById(IdRes.bookmarkTitle)).getText().toString());
            list.performItemClick(row, i, i);
            ShadowLooper.idleMainLooper();
            Object target = marks[i][4];
            // Tables open as a child fragment of the bookmarks section, not as a dialog.
            if (target == PdfReaderFragment2.class) {
                assertNotNull(section.getChildFragmentManager().findFragmentByTag(PdfReaderFragment2.TAG));
                activity.onBackPressed(); // the table is the section's own back step
                ShadowLooper.idleMainLooper();
                assertNull(section.getChildFragmentManager().findFragmentByTag(PdfReaderFragment2.TAG));
            } else if (target instanceof Class) {
                // Dialog types become the activity's active dialog with the shade shown behind
                // them. Dismissing clears both before the next row.
                assertEquals(target, activity.activeDialog.getClass());
                assertEquals(View.VISIBLE, activity.findViewById(IdRes.dialogShade).getVisibility());
                activity.dismissActiveDialog();
                ShadowLooper.idleMainLooper();
            } else if (marks[i][0].equals("Заметка")) {
                // The note id is passed as ARG_NOTE_ID.
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(NoteActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(target, intent.getStringExtra("ARG_NOTE_ID"));
            } else {
                // Tests and interactives go to WebActivity, with the bookmark type as the media
                // type and the zip path as the path.
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(marks[i][0], intent.getStringExtra("ARG_MEDIA_TYPE"));
                assertEquals(target, intent.getStringExtra("ARG_PATH"));
            }
        }

        // Delete after the confirm dialog; a bookmark added elsewhere reloads the list.
        list.getAdapter().getView(0, null, list).findViewById(IdRes.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(marks.length - 1, list.getAdapter().getCount());
        // This bookmark is saved outside the section, so the list shows it only after the
        // broadcast.
        Bookmark.saveBookmark(activity, new Bookmark(activity, 3, "abc_s01", "Ссылка"));
        BookmarksFragment.sendBookmarksChanged(activity);
        ShadowLooper.idleMainLooper();
        // The list is back to nine rows.
        assertEquals(marks.length, list.getAdapter().getCount());

        // The page link leaves the section for its part and page.
        int link = marks.length - 2;
        list.performItemClick(list.getAdapter().getView(link, null, list), link, link);
        ShadowLooper.idleMainLooper();
        // The bookmarks section's fragment is removed.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(BookmarksFragment.class.getSimpleName()));
        // The bookmark's part is stored as the book's last opened part and also made the current
        // part.
        assertEquals("ubk2", AppPrefs.getInstance(activity).getLastOpenedBookPart(TestBooks.BOOK_ID));
        assertEquals("ubk2", BookApplication.getInstance().currentBookPart);
        assertEquals(1, TestBooks.pageView(activity).PDFGetCurrPage());
    }
}
