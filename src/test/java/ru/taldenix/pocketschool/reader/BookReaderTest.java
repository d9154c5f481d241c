/*
 * Exercises the PDF reader on the sample book through MainBookActivity, with TestBooks.reset run
 * before every test. Reader's helpers supply the page view, panel controls, a view's text and link
 * taps. TestBooks.waitFor polls for part switches, which finish later and show up as a new page
 * count: "3" for ubk, "2" for ubk2. PDFLayoutView pages are zero-based, while the page input and
 * bookmarks show one-based numbers, so index 1 appears as "2". Several tests destroy or recreate
 * the activity to check what the next opening restores: part, page, section, view mode and
 * history.
 */
package ru.taldenix.pocketschool.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.taldenix.pocketschool.reader.Reader.pageView;
import static ru.taldenix.pocketschool.reader.Reader.panel;
import static ru.taldenix.pocketschool.reader.Reader.tapLink;
import static ru.taldenix.pocketschool.reader.Reader.text;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import com.radaee.reader.PDFLayoutView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.bookmarks.NotesFragment;
import app.core.BookUtils;
import app.reader.IdRes;
import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.R;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.dto.Bookmark;

/** The reader on the sample book: parts, pages, view modes, search, bookmarks, undo. */
@RunWith(RobolectricTestRunner.class)
public class BookReaderTest {
    @Before
    public void reset() throws Exception {
        TestBooks.reset();
    }

    @Test
    public void opensLastPartAtLastPage() throws Exception {
        ActivityController<MainBookActivity> controller = TestBooks.openReader().setup();
        MainBookActivity activity = controller.get();
        // Every test fetches the page view before reading the state of the opened part.
        pageView(activity);
        // nothing stored: an s01 book opens "ubk", extracted from the zip on first open
        assertEquals("ubk", BookApplication.getInstance().currentBookPart);
        assertTrue(new File(BookUtils.getUserFilesDir(activity), "abc_s01_book/ubk_s01.pdf").exists());
        assertEquals("3", text(activity, R.id.pageCountView));
        // The seek bar's max is the last page index: 3 pages give 2.
        assertEquals(2, ((SeekBar) panel(activity, R.id.pageSeekBar)).getMax());

        // The reader must restore ubk2 at index 1, which the page input shows as "2", when it next
        // opens.
        activity.openBookPart("ubk2", 1);
        TestBooks.waitFor(() -> text(activity, R.id.pageCountView).equals("2"));
        assertEquals("2", text(activity, R.id.pageInput));
        // The activity is torn down fully, so the next open can only use what was persisted.
        controller.pause().stop().destroy();

        MainBookActivity reopened = TestBooks.openReader().setup().get();
        PDFLayoutView view = pageView(reopened);
        assertEquals("ubk2", BookApplication.getInstance().currentBookPart);
        // The part and page come back, and the seek bar progress equals the page index.
        assertEquals(1, view.PDFGetCurrPage());
        assertEquals("2", text(reopened, R.id.pageInput));
        assertEquals(1, ((SeekBar) panel(reopened, R.id.pageSeekBar)).getProgress());
    }

    @Test
    public void recreatedReaderReopensItsPartOrSection() throws Exception {
        ActivityController<MainBookActivity> controller = TestBooks.openReader().setup();
        pageView(controller.get()).PDFGotoPage(2);
        // Recreation keeps the page: index 2 survives.
        controller.recreate();
        assertEquals(2, pageView(controller.get()).PDFGetCurrPage());

        // Selecting item 9 opens the notes section. After recreation the reader must bring that
        // section back, so the wait requires a resumed NotesFragment in the content container.
        controller.get().updateSelection(9, false);
        controller.recreate();
        TestBooks.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(IdRes.contentContainer)
                instanceof NotesFragment && controller.get().getSupportFragmentManager().findFragmentById(IdRes.contentContainer).isResumed());
    }

    @Test
    public void pageControlsAndLinksNavigate() throws Exception {
        MainBookActivity activity = TestBooks.openReader().setup().get();
        PDFLayoutView view = pageView(activity);
        SeekBar seekBar = panel(activity, R.id.pageSeekBar);
        seekBar.setProgress(1);
        // setProgress alone does not navigate; onStopTrackingTouch is called by hand, because the
        // jump happens when the drag ends.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(1, view.PDFGetCurrPage());
        assertEquals("2", text(activity, R.id.pageInput));

        EditText pageInput = panel(activity, R.id.pageInput);
        pageInput.setText("99"); // past the end: the last page
        // The typed page is applied on IME_ACTION_DONE; 99 is clamped to the last index 2, and the
        // seek bar follows.
        pageInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2, view.PDFGetCurrPage());
        assertEquals(2, seekBar.getProgress());

        pageInput.setText("1");
        pageInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // From index 0, the first link targets page 3 of the same part, index 2.
        tapLink(view, 0); // "Страница:3"
        assertEquals(2, view.PDFGetCurrPage());

        pageInput.setText("2");
        pageInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // From index 1, the first link points into ubk2, so the part switches and opens at index
        // 0.
        tapLink(view, 0); // "Страница:ubk2_1"
        TestBooks.waitFor(() -> text(activity, R.id.pageCountView).equals("2"));
        assertEquals("ubk2", BookApplication.getInstance().currentBookPart);
        assertEquals(0, view.PDFGetCurrPage());
    }

    @Test
    public void viewModesKeptPerPart() throws Exception {
        // The landscape qualifier is set before setup so that the reader starts with its landscape
        // defaults.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<MainBookActivity> controller = TestBooks.openReader().setup();
        MainBookActivity activity = controller.get();
        PDFLayoutView view = pageView(activity);
        View twoPages = panel(activity, R.id.oneModeButton); // selected while one page is shown
        View fitHeight = panel(activity, R.id.verticalFitButton);
        View fitWidth = panel(activity, R.id.horizontalFitButton);
        // Style values as the view reports them: -1 for this default, 3 after fit height, 4 after
        // the two-page button.
        assertEquals(-1, view.getStyle()); // landscape default: one page, fit width
        assertTrue(fitWidth.isSelected());
        view.PDFGotoPage(1);
        view.PDFGotoPage(2);
        view.PDFGotoPage(0);
        // Three turns make three history entries; one Back undoes the last, from index 0 back to
        // 2.
        activity.onBackPressed(); // with full history, each page turned is undone in turn
        assertEquals(2, view.PDFGetCurrPage());
        fitHeight.performClick();
        // render lets the view apply the new style before getStyle is read.
        Reader.render(view);
        assertEquals(3, view.getStyle());
        twoPages.performClick();
        Reader.render(view);
        assertEquals(4, view.getStyle());
        // oneModeButton is selected only while one page shows, so two-page mode clears it.
        assertFalse(twoPages.isSelected());

        activity.openBookPart("ubk2", -1);
        TestBooks.waitFor(() -> text(activity, R.id.pageCountView).equals("2"));
        // ubk2 opens with the default style, and returning to ubk restores 4 with fit height
        // selected, so modes are stored per part.
        assertEquals(-1, view.getStyle());
        assertTrue(twoPages.isSelected());
        activity.openBookPart("ubk", -1);
        TestBooks.waitFor(() -> text(activity, R.id.pageCountView).equals("3"));
        assertEquals(4, view.getStyle());
        assertTrue(fitHeight.isSelected());

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // In portrait the two-page style drops to 3; the two-page button is refused with a toast
        // and the style stays 3.
        assertEquals(3, view.getStyle()); // portrait shows one page
        twoPages.performClick();
        assertEquals(activity.getString(R.string.two_pages_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(3, view.getStyle());
    }

    @Test
    public void searchFindsOrTellsNotFound() throws Exception {
        MainBookActivity activity = TestBooks.openReader().setup().get();
        PDFLayoutView view = pageView(activity);
        View searchPanel = activity.findViewById(IdRes.menuOverlaySmall);
        panel(activity, R.id.searchOpenButton).performClick();
        assertEquals(View.VISIBLE, searchPanel.getVisibility());

        EditText input = searchPanel.findViewById(R.id.searchInput);
        input.setText("crystal");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search completes on the main looper, so 100 ms of idling lets it finish; "crystal"
        // is found at index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, view.PDFGetCurrPage());

        input.setText("zebra");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(activity.getString(R.string.search_not_found), ShadowToast.getTextOfLatestToast());
        // A failed search leaves the page where it was.
        assertEquals(2, view.PDFGetCurrPage());

        searchPanel.findViewById(R.id.searchCloseButton).performClick();
        // Closing hides the search overlay as INVISIBLE and shows the small menu container again.
        assertEquals(View.VISIBLE, activity.findViewById(IdRes.menuContainerSmall).getVisibility());
        assertEquals(View.INVISIBLE, searchPanel.getVisibility());
    }

    @Test
    public void bookmarkTogglesAndFollowsPage() throws Exception {
        MainBookActivity activity = TestBooks.openReader().setup().get();
        PDFLayoutView view = pageView(activity);
        View bookmark = panel(activity, R.id.bookmarkButton);
        view.PDFGotoPage(1);
        // A bookmark made at index 1 stores pageNum 2, part ubk and a description formatted from
        // bookmark_part_page with 1 and 2.
        bookmark.performClick();
        assertTrue(bookmark.isSelected());
        Bookmark saved = Bookmark.getBookmarks(activity).get(0);
        assertEquals(2, saved.pageNum);
        assertEquals("ubk", saved.bookPart);
        assertEquals("Ссылка", saved.type);
        assertEquals(activity.getString(R.string.bookmark_part_page, 1, 2), saved.description);

        view.PDFGotoPage(2);
        // The button follows the current page: off at index 2, on again back at index 1.
        assertFalse(bookmark.isSelected());
        view.PDFGotoPage(1);
        assertTrue(bookmark.isSelected());
        bookmark.performClick();
        assertFalse(bookmark.isSelected());
        // A second click on a bookmarked page deletes the bookmark, leaving the list empty.
        assertTrue(Bookmark.getBookmarks(activity).isEmpty());
    }

    @Test
    public void undoAndHistoryByConfig() throws Exception {
        // isFullBack true (the sample's config.xml): the undo list keeps link jumps and page turns
        ActivityController<MainBookActivity> controller = TestBooks.openReader().setup();
        MainBookActivity activity = controller.get();
        PDFLayoutView view = pageView(activity);
        View undo = panel(activity, R.id.undoButton);
        tapLink(view, 0); // "Страница:3"
        view.PDFGotoPage(1); // a page turned in the view
        // Undo shows as selected while the history has entries.
        assertTrue(undo.isSelected());
        undo.performClick();
        // Undo reverts the page turn to the link target, index 2; Back then reverts the link jump
        // to index 0 and empties the history.
        assertEquals(2, view.PDFGetCurrPage());
        activity.onBackPressed();
        assertEquals(0, view.PDFGetCurrPage());
        assertFalse(undo.isSelected());
        activity.onBackPressed();
        // With the history empty, Back finishes the activity.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // no config.xml: the history keeps part and link jumps only, and Back reopens the part left
        ActivityController<MainBookActivity> second = TestBooks.openReader();
        // config.xml is removed after openReader but before setup, so the reader starts without
        // it.
        BookApplication.getInstance().storage.removeFile("config.xml");
        MainBookActivity reader = second.setup().get();
        view = pageView(reader);
        view.PDFGotoPage(1);
        tapLink(view, 0); // "Страница:ubk2_1"
        TestBooks.waitFor(() -> text(reader, R.id.pageCountView).equals("2"));
        // This turn is not recorded without full history, so Back returns to ubk at the page left
        // there, index 1.
        view.PDFGotoPage(1);
        reader.onBackPressed();
        TestBooks.waitFor(() -> text(reader, R.id.pageCountView).equals("3"));
        assertEquals("ubk", BookApplication.getInstance().currentBookPart);
        assertEquals(1, view.PDFGetCurrPage());
        reader.onBackPressed();
        // The part jump was the only entry, so the second Back finishes.
        assertTrue(reader.isFinishing());
    }
}
