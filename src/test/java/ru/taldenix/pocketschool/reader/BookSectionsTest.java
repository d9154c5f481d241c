/*
 * Checks the reader's sections besides the book on the sample book: the tables list, the PDF
 * section and dictionary links. Sections open through updateSelection by menu index: 3 for
 * contents, 5 for the PDF section, 1 for the textbook. Each test asserts which toolbar the shared
 * small menu container shows and how Back, page input and bookmarks act inside the section.
 * PDFLayoutViews are added to fragment views later, so the tests wait for a child before using it.
 * The dictionary test taps links on the book's pages and reads the dialog kept in
 * activity.activeDialog.
 */
package ru.taldenix.pocketschool.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.radaee.reader.PDFLayoutView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import net.lingala.zip4j.model.ZipParameters;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import app.dialogs.DictionaryFragment;
import app.reader.IdRes;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.R;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.dto.Bookmark;
import ru.taldenix.pocketschool.fragments.PdfReaderFragment;
import ru.taldenix.pocketschool.fragments.PdfReaderFragment2;
import ru.taldenix.pocketschool.fragments.TableOfContentsFragment;

/** The reader's sections on the sample book: tables, the PDF section, the dictionary. */
@RunWith(RobolectricTestRunner.class)
public class BookSectionsTest {
    @Before
    public void reset() throws Exception {
        TestBooks.reset();
    }

    @Test
    public void tableOpensFromContentsAndBackClosesIt() throws Exception {
        MainBookActivity activity = TestBooks.openReader().setup().get();
        Reader.pageView(activity);
        activity.updateSelection(3, false);
        ShadowLooper.idleMainLooper();
        Fragment contents = activity.getSupportFragmentManager().findFragmentByTag(TableOfContentsFragment.class.getSimpleName());
        ListView list = activity.findViewById(IdRes.tables_list);
        // The sample has a single table, whose row title is "Chapter 1".
        assertEquals(1, list.getAdapter().getCount());
        // The row comes straight from the adapter, and performItemClick fires the list's item
        // click for position 0 with it.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Chapter 1", ((TextView) row.findViewById(IdRes.table_title)).getText().toString());

        list.performItemClick(row, 0, 0);
        ShadowLooper.idleMainLooper();
        // The table opens as a PdfReaderFragment2 in the contents fragment's child manager, not in
        // the activity's.
        ViewGroup table = (ViewGroup) contents.getChildFragmentManager().findFragmentByTag(PdfReaderFragment2.TAG).getView();
        TestBooks.waitFor(() -> table.getChildCount() > 0);
        assertTrue(table.getChildAt(0) instanceof PDFLayoutView);
        assertNotNull(table.getBackground()); // the list under it does not show through
        View controls = activity.findViewById(IdRes.table_controls);
        assertEquals(View.VISIBLE, controls.getVisibility());
        View fitHeight = activity.findViewById(IdRes.zoom_fit_vertical);
        View fitWidth = activity.findViewById(IdRes.zoom_fit_horizontal);
        // Tables start in fit height, and the two fit buttons exclude each other.
        assertTrue(fitHeight.isSelected());
        fitWidth.performClick();
        assertFalse(fitHeight.isSelected());
        assertTrue(fitWidth.isSelected());
        View bookmark = activity.findViewById(IdRes.bookmark_button);
        bookmark.performClick();
        assertTrue(bookmark.isSelected());
        Bookmark saved = Bookmark.getBookmarks(activity).get(0);
        // A table bookmark stores its own type string and the table's file name as description.
        assertEquals("Таблица", saved.type);
        assertEquals("t1.pdf", saved.description);

        // Back closes the open table first: the child fragment is removed, its controls are hidden
        // and the activity stays.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(contents.getChildFragmentManager().findFragmentByTag(PdfReaderFragment2.TAG));
        assertEquals(View.GONE, controls.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pdfSectionHasOwnControlsAndGivesBookOnesBack() throws Exception {
        MainBookActivity activity = TestBooks.openReader().setup().get();
        Reader.pageView(activity);
        activity.openBookPart("ubk2", -1); // so the textbook's return below shows in its page count
        TestBooks.waitFor(() -> Reader.text(activity, R.id.pageCountView).equals("2"));
        // Item 5 opens the PDF section.
        activity.updateSelection(5, false);
        ShadowLooper.idleMainLooper();
        ViewGroup section = (ViewGroup) activity.getSupportFragmentManager()
                .findFragmentByTag(PdfReaderFragment.class.getSimpleName()).getView();
        TestBooks.waitFor(() -> section.getChildCount() > 0);
        PDFLayoutView pdf = (PDFLayoutView) section.getChildAt(0);
        View controls = activity.findViewById(IdRes.menuContainerSmall);
        // The section swaps the book toolbar for its own, whose page count is 2 for this file.
        assertEquals(View.GONE, controls.findViewById(IdRes.small_book_toolbar).getVisibility());
        assertEquals(View.VISIBLE, controls.findViewById(IdRes.small_pdf_toolbar).getVisibility());
        assertEquals("2", ((TextView) controls.findViewById(IdRes.small_page_count)).getText().toString());
        EditText pageInput = controls.findViewById(IdRes.small_page_input);
        pageInput.setText("9"); // past the end: the last page
        // 9 is clamped to the last index, 1.
        pageInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, pdf.PDFGetCurrPage());

        controls.findViewById(IdRes.small_search_button).performClick();
        View search = activity.findViewById(IdRes.menuOverlaySmall);
        assertEquals(View.VISIBLE, search.getVisibility());
        EditText input = search.findViewById(IdRes.search_input);
        input.setText("dictionary a"); // on the page before: not found forward, found backward
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The first search stays at index 1, and search_previous then moves back to the match at
        // index 0.
        assertEquals(1, pdf.PDFGetCurrPage());
        search.findViewById(IdRes.search_previous).performClick();
        assertEquals(0, pdf.PDFGetCurrPage());
        search.findViewById(IdRes.search_close).performClick();

        activity.updateSelection(1, false); // back to the textbook, "ubk"
        TestBooks.waitFor(() -> Reader.text(activity, R.id.pageCountView).equals("3"));
        PDFLayoutView book = Reader.pageView(activity);
        // The book toolbar returns, and the book's page input drives the book view again: "3"
        // lands on index 2.
        assertEquals(View.VISIBLE, controls.findViewById(IdRes.small_book_toolbar).getVisibility());
        assertEquals(View.GONE, controls.findViewById(IdRes.small_pdf_toolbar).getVisibility());
        EditText bookInput = Reader.panel(activity, R.id.pageInput);
        bookInput.setText("3");
        bookInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2, book.PDFGetCurrPage());

        // A section that fails to open says why, and a page typed there goes nowhere.
        ZipParameters entry = new ZipParameters();
        // A zip entry fed from a stream replaces the dictionary PDF in storage with plain text
        // bytes, so reopening section 5 fails.
        entry.setFileNameInZip("abc_s01_dictionary/dct_s01.pdf");
        entry.setSourceExternalStream(true);
        BookApplication.getInstance().storage.removeFile("abc_s01_dictionary/dct_s01.pdf");
        BookApplication.getInstance().storage.addStream(new ByteArrayInputStream("not a pdf".getBytes()), entry);
        activity.updateSelection(5, false);
        ShadowLooper.idleMainLooper();
        // The toast carries the PDF library's open error.
        assertEquals("Open Failed: Damaged or Invalid PDF file", ShadowToast.getTextOfLatestToast());
        pageInput.setText("2");
        // Nothing is asserted after this; handling a page typed into the failed section only has
        // to complete without throwing.
        pageInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void dictionaryLinkShowsWordOrMessage() throws Exception {
        MainBookActivity activity = TestBooks.openReader().setup().get();
        PDFLayoutView view = Reader.pageView(activity);
        // Link 1 on the first page is a dictionary link, and the word's dialog becomes
        // activeDialog.
        Reader.tapLink(view, 1); // "Словарь:Atom"
        ShadowLooper.idleMainLooper();
        assertTrue(activity.activeDialog instanceof DictionaryFragment);
        View dialog = activity.activeDialog.getView();
        assertEquals("Atom", ((TextView) dialog.findViewById(IdRes.title)).getText().toString());
        // the word's page (A4) rendered at 2.8 px a point
        assertEquals(1666, ((BitmapDrawable) ((ImageView) dialog.findViewById(IdRes.pageImage)).getDrawable()).getBitmap().getWidth());
        dialog.findViewById(IdRes.close).performClick();
        ShadowLooper.idleMainLooper();
        // Closing clears activeDialog and hides the dialog shade.
        assertNull(activity.activeDialog);
        assertEquals(View.GONE, activity.findViewById(IdRes.dialogShade).getVisibility());

        view.PDFGotoPage(2);
        Reader.tapLink(view, 0); // "Словарь:Zebra", not in the dictionary
        ShadowLooper.idleMainLooper();
        // A word missing from the dictionary gives the notFound toast and no dialog.
        assertEquals(activity.getString(StringResourceIds.notFound), ShadowToast.getTextOfLatestToast());
        assertNull(activity.activeDialog);
    }
}
