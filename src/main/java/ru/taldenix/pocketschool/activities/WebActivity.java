/*
 * Sets up one WebView with JavaScript and DOM storage, and a client that answers every request to
 * ZIP_HOST from the book archive in BookApplication's storage. Relative links inside an archived
 * page therefore resolve to further archive entries. Requests to other hosts get null from the
 * interceptor and load normally. onCreate reads the extras, loads the page, then either hides the
 * bookmark button or wires it up through setupBookmark. Back walks the WebView history before
 * closing.
 */
package ru.taldenix.pocketschool.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.bookmarks.BookmarksFragment;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;

import java.io.InputStream;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.dto.Bookmark;
import ru.taldenix.pocketschool.tools.ZipBookUtils;

/**
 * Shows an html page of the book archive (instruction, about, an interactive or a test). With
 * ARG_USE_ZIP_STREAM the page and everything it refers to are read from the archive; otherwise
 * ARG_PATH is loaded as a URL. Interactives and tests can be bookmarked.
 */
public class WebActivity extends AppCompatActivity {
    /**
     * Intent extra keys. ARG_MEDIA_TYPE holds the bookmark type; ARG_HIDE_BOOKMARK_BTN and
     * ARG_USE_ZIP_STREAM are booleans that default to false.
     */
    public static final String PAGE_TITLE_KEY = "PAGE_TITLE_KEY";
    public static final String ARG_PATH = "ARG_PATH";
    public static final String ARG_HIDE_BOOKMARK_BTN = "ARG_HIDE_BOOKMARK_BTN";
    public static final String ARG_MEDIA_TYPE = "ARG_MEDIA_TYPE";
    public static final String ARG_USE_ZIP_STREAM = "ARG_USE_ZIP_STREAM";

    /**
     * Requests to this host are answered from the archive entry named by the URL path.
     */
    private static final String ZIP_HOST = "book.local";

    private WebView webView;
    /**
     * Id of the bookmark matching this page, set when one is found or created. The remove branch
     * deletes by it.
     */
    private String bookmarkId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityWeb);

        final String title = getIntent().getStringExtra(PAGE_TITLE_KEY);
        final String path = getIntent().getStringExtra(ARG_PATH);
        // The title and up arrow are applied only when the theme provides an action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        webView = findViewById(IdRes.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                if (!ZIP_HOST.equals(url.getHost())) return null;
                // "/abc_s01_interactive/demo1/img/a.png" is the entry "abc_s01_interactive/demo1/img/a.png".
                String entry = url.getPath().substring(1);
                InputStream stream = ZipBookUtils.getStreamFromZip(BookApplication.getInstance().storage, entry);
                // A missing entry is answered with an empty 404 instead of going to the network.
                if (stream == null) return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
                // The charset is left to the page (meta tag), UTF-8 when it names none.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(entry.substring(entry.lastIndexOf('.') + 1).toLowerCase());
                return new WebResourceResponse(mimeType != null ? mimeType : "application/octet-stream", null, stream);
            }
        });

        if (getIntent().getBooleanExtra(ARG_USE_ZIP_STREAM, false)) {
            // Uri.Builder places ARG_PATH as the path under ZIP_HOST, and the interceptor strips
            // its leading slash to recover the entry name.
            webView.loadUrl(new Uri.Builder().scheme("https").authority(ZIP_HOST).path(path).build().toString());
        } else {
            // Without the zip flag, ARG_PATH must already be a complete URL.
            webView.loadUrl(path);
        }

        View bookmarkButton = findViewById(IdRes.bookmarkButton);
        // setupBookmark runs only while the button is shown.
        if (getIntent().getBooleanExtra(ARG_HIDE_BOOKMARK_BTN, false)) {
            bookmarkButton.setVisibility(View.GONE);
        } else {
            setupBookmark(bookmarkButton, getIntent().getStringExtra(ARG_MEDIA_TYPE), title, path);
        }
    }

    /**
     * The bookmark keeps the item's folder as its description, e.g. "demo1" for
     * "abc_s01_interactive/demo1/index.html", so BookmarksFragment can open the item again.
     */
    private void setupBookmark(final View bookmarkButton, final String type, final String title, String path) {
        // path must contain at least two slashes, or the substring bounds cross and this throws. A
        // deeper path such as "x/y/z/index.html" yields "y/z".
        final String folder = path.substring(path.indexOf('/') + 1, path.lastIndexOf('/'));
        bookmarkButton.setSelected(false);
        // The button starts unselected and is marked only when a bookmark has the same type and
        // this folder as its description. A null type never matches.
        for (Bookmark bm : Bookmark.getBookmarks(this)) {
            if (type != null && type.equals(bm.type) && folder.equals(bm.description)) {
                bookmarkButton.setSelected(true);
                bookmarkId = bm.bookmarkId;
                break;
            }
        }
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state decides between adding and removing.
                if (!bookmarkButton.isSelected()) {
                    Bookmark bookmark = new Bookmark(WebActivity.this, -1, folder, title, type);
                    bookmarkId = bookmark.bookmarkId;
                    Bookmark.saveBookmark(WebActivity.this, bookmark);
                    Toast.makeText(WebActivity.this, StringResourceIds.bookmark_added, Toast.LENGTH_SHORT).show();
                    bookmarkButton.setSelected(true);
                } else if (Bookmark.deleteBookmark(WebActivity.this, bookmarkId)) {
                    bookmarkButton.setSelected(false);
                    Toast.makeText(WebActivity.this, StringResourceIds.bookmark_removed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(WebActivity.this, StringResourceIds.bookmark_remove_error, Toast.LENGTH_SHORT).show();
                }
                // Called on every click, including a failed removal.
                BookmarksFragment.sendBookmarksChanged(WebActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity at once, skipping the WebView history that Back
        // walks.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
