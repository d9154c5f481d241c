/*
 * Robolectric tests open test, interactive, instruction and about pages, which WebActivity loads
 * from the book's zip. Helpers choose a menu section, tap a list row and take the intent it
 * starts, then build WebActivity from that intent. fetch calls the WebView client's request
 * interceptor directly to see what a page or a linked file is served as. The tests check the
 * started paths and media types, the loaded URL, the served content and mime type, and bookmarks
 * made from a page. They also cover the landscape rule for interactives, the opening folders of
 * sectioned lists, and the missing bookmark button on instruction and about pages.
 */
package ru.taldenix.pocketschool.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import app.reader.ColorRes;
import app.reader.IdRes;
import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.R;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.activities.WebActivity;
import ru.taldenix.pocketschool.dto.Bookmark;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Each test sets this before calling openList or tap.
     */
    private MainBookActivity activity;

    private RecyclerView openList(int menuId) {
        activity.updateSelection(menuId, false);
        // Idling commits the section's fragment, so the recyclerView found is the one that section
        // shows.
        ShadowLooper.idleMainLooper();
        return activity.findViewById(IdRes.recyclerView);
    }

    /** Taps the row and returns the page it starts (null if none). */
    private Intent tap(RecyclerView list, int position) {
        MediaBooks.row(list, position).performClick();
        // Takes the intent off Robolectric's queue of started activities, so each intent can be
        // read only once, and a tap that starts nothing gives null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static WebActivity show(Intent intent) {
        // setup runs create, start and resume, so the page has already been asked to load when the
        // activity is returned.
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /** What the page's WebView gets for a URL (the page itself or a file it links to). */
    private static String fetch(WebActivity web, String url) throws Exception {
        WebView view = web.findViewById(IdRes.webView);
        // The request is a main-frame GET with no headers, built by hand because no real WebView
        // sends one here.
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
        // ISO-8859-1 turns each byte into one character, so binary entries compare byte for byte.
        // The result is the mime type, a space, then the body, for example "image/png PNG
        // picture".
        return response.getMimeType() + " " + new String(IOUtils.toByteArray(response.getData()), StandardCharsets.ISO_8859_1);
    }

    private static String loaded(WebActivity web) {
        // Robolectric records the last URL passed to loadUrl.
        return shadowOf((WebView) web.findViewById(IdRes.webView)).getLastLoadedUrl();
    }

    /**
     * Tests (menu 7) and interactives (menu 8, landscape only) open their page from the zip in
     * WebActivity, which serves the files the page links to; its bookmark button saves a bookmark
     * that the bookmarks list (menu 10) opens again; Тест: and Интерактив: links open the same.
     */
    @Test
    public void testsAndInteractivesOpenTheirPagesFromTheZip() throws Exception {
        activity = MediaBooks.openReader();
        // Adds a picture entry to the zip so that a file linked from the interactive can be
        // fetched.
        MediaBooks.useVariant("abc_s01_interactive/demo1/pic.png", "PNG picture");

        Intent quiz = tap(openList(7), 0);
        assertEquals("abc_s01_test/quiz1/index.html", quiz.getStringExtra(WebActivity.ARG_PATH));
        WebActivity web = show(quiz);
        assertEquals("Quiz", web.getSupportActionBar().getTitle());
        // The zip path is served under a fixed https host prefix rather than as a file URL.
        assertEquals("https://book.local/abc_s01_test/quiz1/index.html", loaded(web));
        assertTrue(fetch(web, loaded(web)).startsWith("text/html <html><body><h1>Quiz</h1>"));
        // The saved bookmark takes the media type as its type, the page folder as its description
        // and the action bar title as its title.
        web.findViewById(IdRes.bookmarkButton).performClick();
        Bookmark bookmark = Bookmark.getBookmarks(web).get(0);
        assertEquals("Тест", bookmark.type);
        assertEquals("quiz1", bookmark.description);
        assertEquals("Quiz", bookmark.title);
        activity.updateSelection(10, false);
        ShadowLooper.idleMainLooper();
        ListView bookmarks = activity.findViewById(IdRes.bookmarksList);
        // Opening the bookmark again starts the same zip path as the list row did.
        shadowOf(bookmarks).performItemClick(0);
        assertEquals("abc_s01_test/quiz1/index.html", shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.ARG_PATH));

        RecyclerView interactives = openList(8);
        // In portrait the interactive row starts nothing and shows the rotate message instead.
        assertNull(tap(interactives, 0));
        assertEquals(activity.getString(R.string.rotateToLandscape), ShadowToast.getTextOfLatestToast());
        // The landscape qualifier applies to the next tap without reopening the list.
        RuntimeEnvironment.setQualifiers("+land");
        Intent demo = tap(interactives, 0);
        assertEquals("Интерактив", demo.getStringExtra(WebActivity.ARG_MEDIA_TYPE));
        web = show(demo);
        assertEquals("https://book.local/abc_s01_interactive/demo1/index.html", loaded(web));
        // The mime type follows the .png extension of the requested entry.
        assertEquals("image/png PNG picture", fetch(web, "https://book.local/abc_s01_interactive/demo1/pic.png"));

        MediaBooks.presenter(activity).OnPDFAnnotTapped(null, MediaBooks.links("Интерактив:demo1")[0]);
        assertEquals("abc_s01_interactive/demo1/index.html", shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.ARG_PATH));
        MediaBooks.presenter(activity).OnPDFAnnotTapped(null, MediaBooks.links("Тест:quiz1")[0]);
        assertEquals("abc_s01_test/quiz1/index.html", shadowOf(activity).getNextStartedActivity().getStringExtra(WebActivity.ARG_PATH));
    }

    /**
     * Sectioned test and interactive lists group their items under folder headers that open on a
     * tap, the title taking the open colour and the closed one again on the next tap.
     */
    @Test
    public void sectionedListsOpenTheirFolders() throws Exception {
        activity = MediaBooks.openReader();
        // Landscape is set from the start, since a tap on an interactive row would otherwise only
        // show the toast.
        RuntimeEnvironment.setQualifiers("+land");
        // Each list is replaced by one folder header and one item under it.
        MediaBooks.useVariant(
                "abc_s01_xml/int.xml", "<items><item itemtype=\"folder\" keyword=\"Part 1\"/>"
                        + "<item itemtype=\"content\" keyword=\"Demo\" description=\"demo1\"/></items>",
                "abc_s01_xml/tst.xml", "<items><item itemtype=\"folder\" keyword=\"Unit 1\"/>"
                        + "<item itemtype=\"content\" keyword=\"Quiz\" description=\"quiz1\"/></items>");
        for (int menuId : new int[]{7, 8}) {
            RecyclerView list = openList(menuId);
            // A closed folder shows only its header, so the list has one row.
            assertEquals(1, list.getAdapter().getItemCount());
            // Tapping the header opens the folder, which puts the item at row 1.
            MediaBooks.row(list, 0).performClick();
            TextView header = MediaBooks.row(list, 0).findViewById(IdRes.title);
            assertEquals(ContextCompat.getColor(activity, ColorRes.titleExpanded), header.getCurrentTextColor());
            // The item's description names its page folder, so the started path ends in that
            // folder's index.html.
            assertTrue(tap(list, 1).getStringExtra(WebActivity.ARG_PATH).endsWith(menuId == 7 ? "quiz1/index.html" : "demo1/index.html"));
            MediaBooks.row(list, 0).performClick();
            // The second header tap closes the folder again, back to one row.
            assertEquals(1, list.getAdapter().getItemCount());
            assertEquals(ContextCompat.getColor(activity, ColorRes.titleCollapsed), header.getCurrentTextColor());
        }
    }

    /**
     * Instruction (menu 11, s05 books) and About (menu 12, s06 books) show the zip's
     * instruction/android/index.html and about/about.html without the bookmark button.
     */
    @Test
    public void instructionAndAboutShowTheirPagesWithoutBookmark() throws Exception {
        activity = MediaBooks.openReader();
        // Each row holds a book code, the zip path of its page, and text the served page must
        // contain.
        String[][] pages = {{"abc_s05", "instruction/android/index.html", "Instruction"}, {"abc_s06", "about/about.html", "About"}};
        for (int i = 0; i < 2; i++) {
            BookApplication.getInstance().currentBookName = pages[i][0];
            activity.findViewById(IdRes.modeToggle).performClick();
            // 11 + i picks menu 11 for the first row and menu 12 for the second.
            activity.updateSelection(11 + i, false);
            // updateSelection starts WebActivity itself, so the intent is read without idling the
            // looper first.
            WebActivity web = show(shadowOf(activity).getNextStartedActivity());
            assertEquals("https://book.local/" + pages[i][1], loaded(web));
            // A contains check, because only the title text of the page is known.
            assertTrue(fetch(web, loaded(web)).contains(pages[i][2]));
            assertEquals(View.GONE, web.findViewById(IdRes.bookmarkButton).getVisibility());
        }
    }
}
