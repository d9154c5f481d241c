/*
 * Drives a PDF reader screen: it opens a book through the Radaee Document and PDFLayoutView, wires
 * toolbar views for paging, fit and view modes, search and bookmarks, and reacts to the view's
 * callbacks. openBook either loads the PDF at once or first extracts it on a worker thread.
 * LoadBookTask then finishes setup on the main thread and hands the view to ReaderListener. Layout
 * changes are deferred: applyFitMode and scheduleRefresh store a Runnable in pendingRefresh, which
 * the view's OnPageRendered posts after the next page render. bindViews and setListener must run
 * before a load completes, because onPostExecute and the view callbacks use the bound views and
 * the listener.
 */
package app.reader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.view.VPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import app.core.AppPrefs;
import app.core.BookUtils;
import app.dialogs.DictionaryFragment;
import app.dialogs.ImageDialogFragment;
import app.dialogs.VideoDialogFragment;
import app.listeners.LayoutRefreshListener;

import ru.taldenix.pocketschool.R;
import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.dto.Bookmark;
import ru.taldenix.pocketschool.dto.items.InteractiveItem;
import ru.taldenix.pocketschool.dto.items.MediaItem;
import ru.taldenix.pocketschool.dto.items.TestItem;
import ru.taldenix.pocketschool.fragments.FragmentArgs;
import ru.taldenix.pocketschool.tools.ConfigXmlReader;
import ru.taldenix.pocketschool.tools.XMLParseHelper;
import ru.taldenix.pocketschool.tools.ZipBookUtils;

/**
 * Implements the layout view's listener to keep the page input, seek bar, saved page, undo history
 * and bookmark button in step with the view. It implements LayoutRefreshListener so the activity
 * can ask for the current fit to be reapplied.
 */
public class BookPresenter implements PDFLayoutView.PDFLayoutListener, LayoutRefreshListener {

    private final static String TAG = "BookPresenter";

    /**
     * Callbacks to the host. onViewReady receives the layout view once a book has loaded.
     * onPopupOpened follows each dictionary, video or image dialog shown from a link. onError gets
     * a message built from bookName when opening fails.
     */
    public interface ReaderListener {
        void onViewReady(View view);

        void onPopupOpened();

        void onError(String errorMessage);
    }

    /**
     * Stored in preferences by name() and read back with valueOf, so renaming a constant makes an
     * already saved value throw IllegalArgumentException on the next load.
     */
    private enum FitMode {
        FIT_VERTICAL, FIT_HORIZONTAL
    }

    /**
     * Uses the same by-name storage as FitMode. MODE_TWO_PAGES survives only in landscape, because
     * the portrait branch of applyFitMode resets the field to MODE_ONE_PAGE.
     */
    private enum ViewMode {
        MODE_ONE_PAGE, MODE_TWO_PAGES
    }

    /**
     * Finishes opening a document that Document.Open accepted. The background step runs
     * GetPagesMaxSize off the main thread. onPostExecute attaches the document to the view,
     * restores the saved modes and fills the pagination views. A progress dialog appears only if
     * the whole task takes longer than 500 ms.
     */
    private class LoadBookTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Stays null unless delayedShow has run; onPostExecute uses this to choose between
         * dismissing the dialog and cancelling its pending post.
         */
        private ProgressDialog loadingDialog;
        private Handler handler;
        private Runnable delayedShow;

        @Override
        protected Integer doInBackground(Void... params) {
            document.GetPagesMaxSize();

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A later open that failed has closed the document meanwhile.
            if (document == null) return;
            // show loaded book
            layoutView.PDFOpen(document, BookPresenter.this);
            // Sets style 3, the same style applyFitMode uses for one-page vertical fit;
            // applyViewMode below then picks the final style from the saved modes.
            layoutView.PDFSetView(3);
            // Clears the paired flag, so the first page change reported for this book is not
            // counted as an undo step by OnPDFPageChanged.
            setPairedFlag(false);

            // read default view mode
            fitMode = loadFitMode();
            // Both modes are read before applyViewMode, because it calls applyFitMode, which uses
            // the fitMode and viewMode fields and saves both back to preferences.
            viewMode = loadViewMode();
            applyViewMode(viewMode);

            if (fitMode == FitMode.FIT_HORIZONTAL) {
                verticalFitButton.setSelected(false);
                horizontalFitButton.setSelected(true);
            } else {
                verticalFitButton.setSelected(true);
                horizontalFitButton.setSelected(false);
            }

            // update pagination info
            pageCountView.setText(String.format(Locale.getDefault(), "%d", document.GetPageCount()));
            // The seek bar works in 0-based page indexes: a 120-page book gives max 119, and
            // progress equals the index the view uses.
            pageSeekBar.setMax(document.GetPageCount() - 1);

            // let know book is ready
            listener.onViewReady(layoutView);
            // A shown dialog means the 500 ms post has already run. Otherwise, removing the
            // callback stops the dialog from appearing after the book is ready.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            } else {
                handler.removeCallbacks(delayedShow);
            }

            // Replaces the fit-specific Runnable that applyViewMode just stored in pendingRefresh,
            // so the first render after loading only moves the layout end and redraws.
            scheduleRefresh();

            // Cleared last, so any refreshLayout call that arrives during the whole setup is
            // ignored.
            loading = false;
        }

        @Override
        protected void onPreExecute() {
            // Set before the dialog is posted, so refreshLayout does nothing until onPostExecute
            // finishes.
            loading = true;
            // Created in onPreExecute, which runs on the main thread, so delayedShow also runs
            // there and can show the dialog.
            handler = new Handler();
            delayedShow = new Runnable() {
                @Override
                public void run() {
                    loadingDialog = ProgressDialog.show(activity, activity.getString(R.string.progress_title), activity.getString(R.string.progress_loading), true);
                }
            };
            handler.postDelayed(delayedShow , 500);
        }
    }


    /**
     * The file last passed to loadBookFromFile; onLoadFailed deletes it.
     */
    private File bookFile;
    /**
     * Null before the first open, after close and after a failed load. openBook replaces it with a
     * new Document each time.
     */
    private Document document;
    private PDFLayoutView layoutView;
    private String bookName;
    private SeekBar pageSeekBar;
    private EditText pageInput;
    private TextView pageCountView;
    private EditText searchInput;
    private ImageView searchPrevButton;
    private ImageView searchNextButton;
    private View verticalFitButton;
    private View horizontalFitButton;
    private View oneModeButton;
    private ReaderListener listener;

    private MainBookActivity activity;
    private View bookmarkButton;
    /**
     * Id of the bookmark that the selected bookmark button stands for. It is set by the scan in
     * OnPDFPageChanged or when a bookmark is added, and it is used for deletion.
     */
    private String currentBookmarkId;
    /**
     * The extraction dialog shown by downloadBook and dismissed from its main-thread post.
     */
    private ProgressDialog progressDialog;

    /**
     * Counts page changes while fullBack is on. OnPDFPageChanged resets it according to the view
     * style, so that one undo entry is added per step.
     */
    private int pageChangeCount = 0;
    /**
     * Layout work waiting for the next rendered page. OnPageRendered posts it whenever it is
     * non-null, and each Runnable sets it back to null when it runs.
     */
    private Runnable pendingRefresh = null;

    /**
     * True during book extraction and during LoadBookTask; refreshLayout is skipped while it is
     * set.
     */
    private boolean loading = false;

    /**
     * Identifies the open book within the current login. It selects the PDF path, the preference
     * keys, the saved page and the paired flag entry.
     */
    private String bookKey = "";
    /**
     * Raw map from bookKey to Boolean. A true entry means a page change has already been seen
     * since the last reset, which OnPDFPageChanged requires before it counts changes for undo.
     */
    private Map pairedPageFlags = new HashMap();

    private FitMode fitMode = FitMode.FIT_VERTICAL;
    private ViewMode viewMode = ViewMode.MODE_ONE_PAGE;

    /**
     * Set when two-page mode steps back one page. skipPendingPage steps forward again the next
     * time a one-page mode is applied.
     */
    private boolean skipNextPage = false;

    /**
     * Initialises the Radaee Global state before creating the layout view. The anonymous view
     * subclass hooks search results and page renders.
     */
    public BookPresenter(MainBookActivity activity) {
        Global.Init(activity);
        Global.debug_mode = false;
        this.activity = activity;

        layoutView = new PDFLayoutView(activity) {
            @Override
            public void OnFound(boolean bFound) {
                super.OnFound(bFound);
                // A failed search removes the highlight from both search arrows, which the search
                // listeners in bindViews set.
                if (!bFound) {
                    Toast.makeText(getContext(), R.string.search_not_found, Toast.LENGTH_SHORT).show();

                    searchPrevButton.setColorFilter(null);
                    searchNextButton.setColorFilter(null);
                }
            }

            @Override
            public void OnPageRendered(int pageno) {
                // Posting queues the Runnable as a later message on this thread's looper, so it
                // runs after super.OnPageRendered has returned.
                if (pendingRefresh != null) {
                    try {
                        // new Handler() throws when the calling thread has no Looper; the empty
                        // catch drops the refresh in that case.
                        Handler handler = new Handler();
                        handler.post(pendingRefresh);
                    } catch (Exception e) {
                    }
                }
                super.OnPageRendered(pageno);
            }
        };
        // ARGB_4444 stores two bytes per pixel instead of the four of ARGB_8888, which halves page
        // bitmap memory but lowers colour depth.
        layoutView.PDFSetBmpFormat(Bitmap.Config.ARGB_4444);
    }

    /**
     * Reapplies the current fit mode, which also rebuilds pendingRefresh for the current screen
     * shape.
     */
    @Override
    public void refreshLayout() {
        if (!loading) {
            applyFitMode(fitMode);
        }
    }

    /**
     * A missing key counts as false, so a book whose flag has never been set reads as unpaired.
     */
    private boolean isPairedFlagSet() {
        if (pairedPageFlags.containsKey(bookKey)) {
            return (boolean) pairedPageFlags.get(bookKey);
        }

        return false;
    }

    private void setPairedFlag(boolean flag) {
        pairedPageFlags.put(bookKey, flag);
    }

    public String getBookKey() {
        return bookKey;
    }

    /**
     * Reverses the step back made by two-page mode: if the view is on index 3 after two-page mode
     * moved there from 4, it goes back to 4 and clears the flag. It does nothing when no step back
     * is pending.
     */
    private void skipPendingPage(int currentPage) {
        if (skipNextPage) {
            layoutView.PDFGotoPage(currentPage + 1);
            skipNextPage = false;
        }
    }

    /**
     * Queues a plain refresh for the next rendered page. The refresh moves to the layout end and
     * redraws, and it logs any exception instead of throwing.
     */
    private void scheduleRefresh() {
        pendingRefresh = new Runnable() {
            @Override
            public void run() {
                try {
                    // Cleared before the work, so an exception below still leaves no refresh
                    // pending.
                    pendingRefresh = null;
                    layoutView.getLayout().vMoveEnd();
                    layoutView.invalidate();
                } catch (Exception ex) {
                    BookUtils.log(TAG, "refreshUI Exception: " + ex.toString());
                }
            }
        };
    }

    /**
     * Closes any open document, creates a new one and builds the PDF path from the current login
     * and bookKey. For login "ab_cd" and key "k1", the path is "ab_cd_book/k1_cd.pdf" under the
     * user files folder. Without an underscore, indexOf returns -1 and the whole login is reused.
     * A missing file is first extracted, and the load continues in the extraction callback.
     */
    public void openBook(String bookKey) {
        if(document != null) {
            layoutView.PDFClose();
            document.Close();
            document = null;
        }
        document = new Document();
        this.bookKey = bookKey;

        String login = BookApplication.getInstance().currentBookName;

        File folder = BookUtils.getUserFilesDir(activity);
        // With no user files folder, the method returns and the new Document stays unopened.
        if (folder == null) {
            return;
        }

        String loginClean = login.substring(login.indexOf("_") + 1);
        String pathToBook = login + "_book/" + bookKey + "_" + loginClean + ".pdf";
        File pdfFile = new File(folder, pathToBook);
        if (!pdfFile.exists()) {
            // downloadBook calls this Observer on the main thread with the expected file; the
            // instanceof check guards the cast.
            downloadBook(login, bookKey, new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    if (arg instanceof File) {
                        File bookFile = (File) arg;
                        loadBookFromFile(bookFile);
                    }
                }
            });
        } else {
            loadBookFromFile(pdfFile);
        }
    }

    /**
     * Opens the file, passing BookApplication's language value as the second argument of
     * Document.Open, and sets the render cache file. A result of 0 starts LoadBookTask; any other
     * result goes to onLoadFailed.
     */
    private void loadBookFromFile(File bookFile) {
        this.bookFile = bookFile;
        String path = bookFile.getPath();

        int bookState = document.Open(path, BookApplication.getInstance().language);
        // The cache name is formatted from a fixed 0, so every book uses the same file name under
        // Global.tmp_path.
        document.SetCache(String.format("%s/temp%08x.dat", Global.tmp_path, 0));
        BookUtils.log(TAG, "loadBookFromPath - book loaded: " + path);

        // result codes of Document.Open, 0 means success
        switch (bookState) {
            // The listed codes and the default branch do the same thing: any result other than 0
            // fails.
            case -10:
            case -3:
            case -2:
            case -1:
                onLoadFailed();
                break;
            case 0:
                new LoadBookTask().execute();
                break;
            default:
                onLoadFailed();
                break;
        }
    }

    /**
     * Releases the document, so an earlier LoadBookTask still finishing sees null and stops. It
     * deletes the book file, so the next openBook extracts it again, and it reports the error
     * through the listener.
     */
    private void onLoadFailed() {
        document.Close();
        document = null;

        // The toast appears only when the delete succeeds; the error is reported either way.
        if (bookFile.delete()) {
            activity.showToast(activity.getString(R.string.book_file_removed, bookName));
        }

        listener.onError(activity.getString(R.string.book_open_error, bookName));
    }
    
    /**
     * On a worker thread, behind a progress dialog, calls ZipBookUtils to extract books from
     * BookApplication's storage and then remove them from it. It rebuilds the book path the same
     * way openBook does. The observer receives that path on the main thread whether or not the
     * file now exists.
     */
    private void downloadBook(final String login, final String bookKey, final Observer observer) {
        // Set while extracting, so refreshLayout is ignored. It is cleared in the main-thread post
        // before loading continues, and LoadBookTask then sets it again.
        loading = true;

        // open dialog
        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.progress_title),
                activity.getString(R.string.progress_extracting), true);

        new Thread(new Runnable() {
            @Override
            public void run() {

                ZipBookUtils.extractBooks(activity, BookApplication.getInstance().storage);

                ZipBookUtils.removeBooksFromArchive(BookApplication.getInstance().storage);

                File folder = BookUtils.getUserFilesDir(activity);
                String loginClean = login.substring(login.indexOf("_") + 1);
                String pathToBook = login + "_book/" + bookKey + "_" + loginClean + ".pdf";
                final File bookFile = new File(folder, pathToBook);

                // Posts to the main looper, because dismissing the dialog and opening the document
                // through the observer touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        loading = false;
                        observer.update(null, bookFile);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the fit saved for this login and book. Without a saved value, the default is vertical
     * fit, except that screens not flagged as large default to horizontal fit in landscape.
     */
    private FitMode loadFitMode() {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);

        String defaultFitMode = FitMode.FIT_VERTICAL.name();
        if(!BookApplication.isLargeScreen) {
            // Reads orientation from the system resources configuration, not from the activity's
            // own resources.
            int orientation = Resources.getSystem().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                defaultFitMode = FitMode.FIT_HORIZONTAL.name();
        }
        // The key joins currentBookName, bookKey and a suffix, so each book in each login has its
        // own setting in the activity's private preferences.
        String fitMode = preferences.getString(BookApplication.getInstance().currentBookName + bookKey + "DATA_PAGES_FIT", defaultFitMode);

        return FitMode.valueOf(fitMode);
    }

    /**
     * Reads the saved view mode under the same per-book key scheme, defaulting to one page.
     */
    private ViewMode loadViewMode() {
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        String viewMode = preferences.getString(BookApplication.getInstance().currentBookName + bookKey + "DATA_PAGES_MODE", ViewMode.MODE_ONE_PAGE.name());

        return ViewMode.valueOf(viewMode);
    }

    /**
     * apply() writes to disk asynchronously, but a read made right after it already sees the new
     * value in memory.
     */
    private void saveFitMode(FitMode fitMode) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(BookApplication.getInstance().currentBookName + bookKey + "DATA_PAGES_FIT", fitMode.name());
        editor.apply();
    }

    private void saveViewMode(ViewMode viewMode) {
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putString(BookApplication.getInstance().currentBookName + bookKey + "DATA_PAGES_MODE", viewMode.name());
        editor.apply();
    }

    /**
     * Shows the mode on the one-page button, then rebuilds the layout through applyFitMode.
     * applyFitMode reads the viewMode field rather than this parameter, and both callers set the
     * field first.
     */
    private void applyViewMode(ViewMode viewMode) {
        if (viewMode == ViewMode.MODE_ONE_PAGE) {
            oneModeButton.setSelected(true);
        } else if (viewMode == ViewMode.MODE_TWO_PAGES) {
            oneModeButton.setSelected(false);
        }

        applyFitMode(fitMode);
    }

    /**
     * Picks the view style and the pending refresh from the screen shape, fit mode and view mode,
     * and saves both modes. A display wider than it is tall allows both view modes; otherwise
     * viewMode is forced to one page. The scale and target page are applied later by
     * pendingRefresh, after the next page render, using the page index read on entry.
     */
    private void applyFitMode(final FitMode fitMode) {
        // The Display is kept for the Runnables, which read the metrics again when they run, so
        // they use the size at that moment.
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Clearing the paired flag means the next OnPDFPageChanged is not counted for undo. It
        // also makes the horizontal one-page refresh below treat an odd page as unpaired.
        setPairedFlag(false);

        // Read before any style change, so every branch aims back at the page shown on entry.
        final int currentPage = layoutView.PDFGetCurrPage();

        // Saves the fitMode field, which every caller has already set to the value passed in.
        // viewMode is saved here, before the portrait branch below can change it.
        saveFitMode(this.fitMode);
        saveViewMode(viewMode);

        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            if (fitMode == FitMode.FIT_HORIZONTAL) {
                verticalFitButton.setSelected(false);
                horizontalFitButton.setSelected(true);

                if (viewMode == ViewMode.MODE_ONE_PAGE) {
                    oneModeButton.setSelected(true);
                    layoutView.PDFSetView(-1);
                    skipPendingPage(currentPage);

                    pendingRefresh = new Runnable() {
                        @Override
                        public void run() {
                            DisplayMetrics dm = new DisplayMetrics();
                            display.getMetrics(dm);
                            layoutView.resetScale(dm.widthPixels, dm.heightPixels);
                            pendingRefresh = null;
                            layoutView.getLayout().vMoveEnd();

                            // Even indexes are kept. An odd index moves forward one page unless
                            // the paired flag has been set again since the clear above, which only
                            // OnPDFPageChanged does, with fullBack on. For example, index 5 with
                            // no page change in between goes to 6.
                            if (currentPage % 2 == 0) {
                                layoutView.PDFGotoPage(currentPage);
                            } else {
                                if(!isPairedFlagSet()) {
                                    layoutView.PDFGotoPage(currentPage + 1);
                                } else {
                                    layoutView.PDFGotoPage(currentPage);
                                }
                            }

                            layoutView.invalidate();
                        }
                    };
                } else if (viewMode == ViewMode.MODE_TWO_PAGES) {
                    oneModeButton.setSelected(false);
                    layoutView.PDFSetView(4);
                    // The condition holds for even indexes, so a spread that starts at index 4 is
                    // shown from 3, and skipNextPage records the step back for skipPendingPage.
                    if ((currentPage + 1) % 2 != 0) {
                        layoutView.PDFGotoPage(currentPage - 1);
                        skipNextPage = true;
                    }

                    pendingRefresh = new Runnable() {
                        @Override
                        public void run() {
                            DisplayMetrics dm = new DisplayMetrics();
                            display.getMetrics(dm);
                            // setZoomFitHorizontal gets the index read on entry, not the one the
                            // view moved to above.
                            layoutView.setZoomFitHorizontal(currentPage, dm.widthPixels, dm.heightPixels);
                            pendingRefresh = null;
                            layoutView.getLayout().vMoveEnd();
                        }
                    };
                }
            } else if (fitMode == FitMode.FIT_VERTICAL) {
                horizontalFitButton.setSelected(false);
                verticalFitButton.setSelected(true);

                if (viewMode == ViewMode.MODE_ONE_PAGE) {
                    oneModeButton.setSelected(true);
                    layoutView.PDFSetView(3);
                    skipPendingPage(currentPage);
                } else if (viewMode == ViewMode.MODE_TWO_PAGES) {
                    oneModeButton.setSelected(false);
                    layoutView.PDFSetView(4);
                    if ((currentPage + 1) % 2 != 0) {
                        layoutView.PDFGotoPage(currentPage - 1);
                        skipNextPage = true;
                    }
                }

                // Subtracts the toolbarHeight dimension from the display height so the vertical
                // fit leaves room for the toolbar. This refresh does not call PDFGotoPage;
                // setZoomFitVertical receives the entry page instead.
                pendingRefresh = new Runnable() {
                    @Override
                    public void run() {
                        DisplayMetrics dm = new DisplayMetrics();
                        display.getMetrics(dm);
                        int toolbarHeight = activity.getResources().getDimensionPixelSize(R.dimen.toolbarHeight);
                        layoutView.setZoomFitVertical(currentPage, dm.widthPixels, dm.heightPixels - toolbarHeight);
                        pendingRefresh = null;
                        layoutView.getLayout().vMoveEnd();
                        layoutView.invalidate();
                    }
                };
            }
        } else {
            // Portrait always shows one page. The field is overwritten here, so the next save
            // stores MODE_ONE_PAGE.
            oneModeButton.setSelected(true);
            viewMode = ViewMode.MODE_ONE_PAGE;

            if (fitMode == FitMode.FIT_HORIZONTAL) {
                verticalFitButton.setSelected(false);
                horizontalFitButton.setSelected(true);

                layoutView.PDFSetView(-1);

                // Both portrait refreshes reset the scale to the current display size and return
                // to the page shown on entry; they differ only in the style set before them.
                pendingRefresh = new Runnable() {
                    @Override
                    public void run() {
                        DisplayMetrics dm = new DisplayMetrics();
                        display.getMetrics(dm);
                        layoutView.resetScale(dm.widthPixels, dm.heightPixels);
                        pendingRefresh = null;
                        layoutView.getLayout().vMoveEnd();
                        layoutView.PDFGotoPage(currentPage);
                        layoutView.invalidate();
                    }
                };
            } else if (fitMode == FitMode.FIT_VERTICAL) {
                horizontalFitButton.setSelected(false);
                verticalFitButton.setSelected(true);

                layoutView.PDFSetView(3);

                pendingRefresh = new Runnable() {
                    @Override
                    public void run() {
                        DisplayMetrics dm = new DisplayMetrics();
                        display.getMetrics(dm);
                        layoutView.resetScale(dm.widthPixels, dm.heightPixels);
                        pendingRefresh = null;
                        layoutView.getLayout().vMoveEnd();
                        layoutView.PDFGotoPage(currentPage);
                        layoutView.invalidate();
                    }
                };
            }
        }
    }

    /**
     * Detaches and closes the document if one is open, then calls Global.RemoveTmp either way.
     */
    public void close() {
        if(document != null) {
            layoutView.PDFClose();
            document.Close();
            document = null;
        }
        Global.RemoveTmp();
    }

    @Override
    public void OnPDFZoomStart() {
    }

    /**
     * After a pinch zoom ends, the next rendered page triggers a move to the layout end and a
     * redraw.
     */
    @Override
    public void OnPDFZoomEnd() {
        scheduleRefresh();
    }

    @Override
    public void OnPDFPageModified(int pageno) {
    }

    /**
     * Keeps the page input (1-based) and the seek bar (0-based) in step with the view, and stores
     * the index with AppPrefs, which goToPage(-1) reads back. With fullBack on, it also feeds
     * BookUndoManager. It always recomputes the bookmark button.
     */
    @Override
    public void OnPDFPageChanged(int pageno, int prev_pageno) {
        pageInput.setText(String.format(Locale.getDefault(), "%d", pageno + 1));
        pageSeekBar.setProgress(pageno);

        AppPrefs.getInstance(activity).setBookInt(bookKey, pageno);


        if (ConfigXmlReader.getInstance().fullBack) {
            if (isPairedFlagSet()) {
                ++pageChangeCount;

                if (pageChangeCount == 1) {
                    // On the first counted change, prev_pageno is saved for undo, unless the view
                    // has just landed on the page BookUndoManager last undid. This keeps an undo
                    // from pushing the page back onto the history.
                    if (BookUndoManager.getInstance().getLastUndonePage() != pageno) {
                        BookUndoManager.getInstance().addPage(prev_pageno);
                    }
                }

                // The one-page styles 3 and -1 reset the count after each change. Style 4 resets
                // after two, so a two-page step adds one entry.
                if (((layoutView.getStyle() == 4) && (pageChangeCount == 2)) || (layoutView.getStyle() == 3) || (layoutView.getStyle() == -1)) {
                    pageChangeCount = 0;
                }
            }

            // Set after every change, so the change that follows is counted. A jump through
            // goToPageAndHideKeyboard or applyFitMode clears the flag first.
            setPairedFlag(true);
        }

        // Cleared before the scan, so a page without a matching bookmark shows as unselected;
        // currentBookmarkId keeps its old value in that case.
        bookmarkButton.setSelected(false);
        for (Bookmark bookmark : Bookmark.getBookmarks(activity)) {
            // Bookmarks store 1-based pages. Only "Ссылка" bookmarks whose bookPart equals
            // currentBookPart light the button, and the first match supplies the id used for
            // deletion.
            if ((bookmark.pageNum - 1 == pageno) && "Ссылка".equals(bookmark.type) && BookApplication.getInstance().currentBookPart.equals(bookmark.bookPart)) {
                bookmarkButton.setSelected(true);
                currentBookmarkId = bookmark.bookmarkId;
                break;
            }
        }
    }

    @Override
    public void OnPDFBlankTapped() {
    }

    /**
     * Dispatches link annotations by the prefix of their decoded URI. Dictionary words open
     * DictionaryFragment. Media, interactive and test names are looked up in the book's XML. Page
     * links open a book part at a page. URIs with any other prefix do nothing.
     */
    @Override
    public void OnPDFAnnotTapped(VPage vPage, Page.Annotation annotation) {
        // Links without a URI (page jumps inside the PDF) have nothing to dispatch.
        if (annotation == null || annotation.GetURI() == null) {
            BookUtils.log(TAG, "OnPDFAnnotTapped: annot is null!");
            return;
        }

        // Uri.decode turns percent-escapes back into characters, so the prefixes are compared
        // against readable text.
        String annotation_url = Uri.decode(annotation.GetURI());
        BookUtils.log(TAG, "OnPDFAnnotTapped: " + annotation_url);
        // Passed to the dialogs as the page on which the link was tapped.
        int currentPage = layoutView.PDFGetCurrPage();
        if (annotation_url.startsWith("Словарь:")) {
            // replace removes every occurrence of the prefix, not only the leading one.
            String word = annotation_url.replace("Словарь:", "");
            if (word != null) {
                DialogFragment fragment = DictionaryFragment.newInstance(activity, currentPage, word);
                if (fragment != null) {
                    fragment.show(activity.getSupportFragmentManager(), DictionaryFragment.class.getSimpleName());
                    activity.setActiveDialog(fragment);
                    listener.onPopupOpened();
                }
            }
        } else if (annotation_url.startsWith("Мультимедиа:")) {
            String mediaItemName = annotation_url.replace("Мультимедиа:", "");
            if (mediaItemName != null) {
                // The normalized name is matched as a substring of item paths in findMediaItem.
                mediaItemName = normalizeItemName(mediaItemName);
                BookUtils.log(TAG, "OnPDFAnnotTapped - mediaName: " + mediaItemName);
                MediaItem item = findMediaItem(mediaItemName);
                if (item != null) {
                    BookUtils.log(TAG, "OnPDFAnnotTapped - media item found: " + item.path);
                    BookUtils.log(TAG, "OnPDFAnnotTapped - keyword: " + item.keyword);
                    BookUtils.log(TAG, "OnPDFAnnotTapped - type: " + item.type);

                    // Types other than the four listed do nothing. SOUND goes to the activity
                    // instead of a dialog, so onPopupOpened is not called for it.
                    switch (item.type) {
                        case "ANIMATION":
                        case "VIDEO":
                            DialogFragment fragment = VideoDialogFragment.newInstance(currentPage, item.path, item.keyword);
                            fragment.show(activity.getSupportFragmentManager(), VideoDialogFragment.class.getSimpleName());
                            activity.setActiveDialog(fragment);
                            listener.onPopupOpened();
                            break;
                        case "IMAGE":
                            fragment = ImageDialogFragment.newInstance(item.path, item.keyword);
                            fragment.show(activity.getSupportFragmentManager(), ImageDialogFragment.class.getSimpleName());
                            activity.setActiveDialog(fragment);
                            listener.onPopupOpened();
                            break;
                        case "SOUND":
                            activity.showSoundMessage(currentPage, item.path, item.keyword);
                            break;
                    }
                } else {
                    activity.showMessage(R.string.item_not_found);
                }
            }
        } else if (annotation_url.startsWith("Интерактив:")) {
            String intName = annotation_url.replace("Интерактив:", "");
            if (intName != null) {
                intName = normalizeItemName(intName);
                BookUtils.log(TAG, "OnPDFAnnotTapped - intName: " + intName);

                InteractiveItem interactiveItem = findInteractiveItem(intName);
                if (interactiveItem != null) {
                    BookUtils.log(TAG, "OnPDFAnnotTapped - interactive item found: " + interactiveItem.description);
                    BookUtils.log(TAG, "OnPDFAnnotTapped - keyWord: " + interactiveItem.keyWord);

                    BookUtils.openInteractive(activity, interactiveItem);
                } else {
                    activity.showMessage(R.string.item_not_found);
                }
            }
        } else if (annotation_url.startsWith("Тест:")) {
            String testName = annotation_url.replace("Тест:", "");
            if (testName != null) {
                testName = normalizeItemName(testName);
                BookUtils.log(TAG, "OnPDFAnnotTapped - testName: " + testName);

                TestItem testItem = findTestItem(testName);
                if (testItem != null) {
                    BookUtils.log(TAG, "OnPDFAnnotTapped - test item found: " + testItem.description);
                    BookUtils.log(TAG, "OnPDFAnnotTapped - keyWord: " + testItem.keyWord);

                    BookUtils.openTest(activity, testItem);
                } else {
                    activity.showMessage(R.string.item_not_found);
                }
            }
        }

        // Checked apart from the chain above; because the prefixes differ, a URI matches at most
        // one of them.
        if (annotation_url.startsWith("Страница:")) {
            String page = annotation_url.replace("Страница:", "");
            if(page != null) {
                int pageNum = -1;
                String bookPart = "";
                if(page.contains("_")) {
                    // With an underscore, the part and page come from the text after
                    // FragmentArgs.PAGE_LINK_PREFIX in the full URI. For example, "2_15" gives part "2"
                    // and page 15, opened as index 14.
                    String data = annotation_url.substring(annotation_url.indexOf(FragmentArgs.PAGE_LINK_PREFIX) + FragmentArgs.PAGE_LINK_PREFIX.length());
                    BookUtils.log(TAG, "data: " + data);

                    try {
                        bookPart = data.substring(0, data.indexOf("_"));
                        BookUtils.log(TAG, "OnPDFAnnotTapped bookPart: " + bookPart);

                        String bookPageText = data.substring(data.indexOf("_") + 1, data.length());
                        BookUtils.log(TAG, "OnPDFAnnotTapped bookPageText: " + bookPageText);
                        pageNum = Integer.parseInt(bookPageText);
                        BookUtils.log(TAG, "OnPDFAnnotTapped bookPage: " + pageNum);
                    } catch (Exception e) {
                        BookUtils.log(TAG, "OnPDFAnnotTapped Exception: " + e.toString());
                    }

                    activity.openBookPart(bookPart, pageNum-1);
                } else {
                    // Without an underscore, the text is a 1-based page in the current book: "12"
                    // opens bookKey at index 11. A non-number leaves pageNum at -1, and nothing
                    // opens.
                    try {
                        pageNum = Integer.parseInt(page);
                    } catch (Exception e) {
                        BookUtils.log(TAG, "OnPDFAnnotTapped page parse exception: " + e.toString());
                    }

                    if(pageNum != -1) {
                        activity.openBookPart(bookKey, pageNum -1);
                    }
                }
            }
        }
    }

    /**
     * Drops all dots and lowercases with the default locale, so "Video.01" becomes "video01".
     */
    private String normalizeItemName(String itemName) {
        return itemName.replace(".", "").toLowerCase();
    }

    /**
     * Chooses a parser by the resource type detected in the multimedia XML and returns the first
     * item whose path contains the name, or null. Some branches read items through storage, and
     * the flat sectioned branch parses the XML string directly. The map branches follow the
     * returned map's key order.
     */
    private MediaItem findMediaItem(String mediaItemName) {
        String mediaItemsXml = ZipBookUtils.getMultimediaXml(BookApplication.getInstance().storage);
        XMLParseHelper.ResourceType type = XMLParseHelper.getResourceType(mediaItemsXml);
        switch (type) {
            case TYPE_FILE_NORMAL:
            case TYPE_FILE_SECTIONED:
                Map<String, ArrayList<MediaItem>> mediaItemsMap = XMLParseHelper.getMediaItemsByFolder(BookApplication.getInstance().storage);
                Set<String> keys = mediaItemsMap.keySet();
                for (String key : keys) {
                    ArrayList<MediaItem> items = mediaItemsMap.get(key);
                    for (MediaItem item : items) {
                        if (item.path.contains(mediaItemName)) {
                            return item;
                        }
                    }
                }
                break;
            case TYPE_FILE_NORMAL_NEW:
                ArrayList<MediaItem> mediaItems = XMLParseHelper.getSimpleMediaItems(BookApplication.getInstance().storage);
                for (MediaItem item : mediaItems) {
                    if (item.path.contains(mediaItemName)) {
                        return item;
                    }
                }
                break;
            case TYPE_FILE_SECTIONED_FLAT:
                Map<String, ArrayList<MediaItem>> mediaItemsMapRaw = XMLParseHelper.parseMediaItemsByType(mediaItemsXml);
                Set<String> keysRaw = mediaItemsMapRaw.keySet();
                for (String key : keysRaw) {
                    ArrayList<MediaItem> items = mediaItemsMapRaw.get(key);
                    for (MediaItem item : items) {
                        if (item.path.contains(mediaItemName)) {
                            return item;
                        }
                    }
                }
                break;
            case TYPE_OLD:
                mediaItems = XMLParseHelper.getMediaItems(BookApplication.getInstance().storage);
                for (MediaItem item : mediaItems) {
                    if (item.path.contains(mediaItemName)) {
                        return item;
                    }
                }
                break;
        }
        return null;
    }

    /**
     * Uses the same type-driven search as findMediaItem, but over interactive items, matching the
     * name as a substring of description. contains is case-sensitive, so the lowercased name from
     * normalizeItemName matches only descriptions that hold the same lowercase text.
     */
    private InteractiveItem findInteractiveItem(String intName) {
        String interactiveXml = ZipBookUtils.getInteractiveXml(BookApplication.getInstance().storage);
        XMLParseHelper.ResourceType type = XMLParseHelper.getResourceType(interactiveXml);
        switch (type) {
            case TYPE_FILE_NORMAL:
            case TYPE_FILE_NORMAL_NEW:
                ArrayList<InteractiveItem> interactiveItems = XMLParseHelper.parseInteractiveContent(interactiveXml);
                for (InteractiveItem item : interactiveItems) {
                    if (item.description.contains(intName)) {
                        return item;
                    }
                }
                break;
            case TYPE_FILE_SECTIONED_FLAT:
                interactiveItems = XMLParseHelper.parseInteractiveItems(interactiveXml);
                for (InteractiveItem item : interactiveItems) {
                    if (item.description.contains(intName)) {
                        return item;
                    }
                }
                break;
            case TYPE_FILE_SECTIONED:
                Map<String, ArrayList<InteractiveItem>> interactiveItemsMap = XMLParseHelper.parseInteractiveItemsByFolder(interactiveXml);
                Set<String> keys = interactiveItemsMap.keySet();
                for (String key : keys) {
                    ArrayList<InteractiveItem> items = interactiveItemsMap.get(key);
                    for (InteractiveItem item : items) {
                        if (item.description.contains(intName)) {
                            return item;
                        }
                    }
                }
                break;
            case TYPE_OLD:
                interactiveItems = XMLParseHelper.getInteractiveItems(BookApplication.getInstance().storage);
                for (InteractiveItem item : interactiveItems) {
                    if (item.description.contains(intName)) {
                        return item;
                    }
                }
                break;
        }
        return null;
    }

    /**
     * Mirrors findInteractiveItem for tests, using the test XML and its parsers, with the same
     * case-sensitive substring match on description.
     */
    private TestItem findTestItem(String testName) {
        String testXml = ZipBookUtils.getTestXml(BookApplication.getInstance().storage);
        XMLParseHelper.ResourceType type = XMLParseHelper.getResourceType(testXml);
        switch (type) {
            case TYPE_FILE_NORMAL:
            case TYPE_FILE_NORMAL_NEW:
                ArrayList<TestItem> items = XMLParseHelper.parseTestContent(testXml);
                for (TestItem item : items) {
                    if (item.description.contains(testName)) {
                        return item;
                    }
                }
                break;
            case TYPE_FILE_SECTIONED_FLAT:
                items = XMLParseHelper.parseTestItems(testXml);
                for (TestItem item : items) {
                    if (item.description.contains(testName)) {
                        return item;
                    }
                }
                break;
            case TYPE_FILE_SECTIONED:
                Map<String, ArrayList<TestItem>> itemsMap = XMLParseHelper.parseTestItemsByFolder(testXml);
                Set<String> keys = itemsMap.keySet();
                for (String key : keys) {
                    ArrayList<TestItem> folderItems = itemsMap.get(key);
                    for (TestItem item : folderItems) {
                        if (item.description.contains(testName)) {
                            return item;
                        }
                    }
                }
                break;
            case TYPE_OLD:
                items = XMLParseHelper.getTestItems(BookApplication.getInstance().storage);
                for (TestItem item : items) {
                    if (item.description.contains(testName)) {
                        return item;
                    }
                }
                break;
        }
        return null;
    }

    @Override
    public void OnPDFSelectEnd(String str) {
    }

    /**
     * These view callbacks are only logged; link taps are handled in OnPDFAnnotTapped.
     */
    @Override
    public void OnPDFOpenSound(int[] soundData, String str) {
        BookUtils.log(TAG, "OnPDFOpenSound: " + str);
    }

    @Override
    public void OnPDFOpenMovie(String str) {
        BookUtils.log(TAG, "OnPDFOpenMovie: " + str);
    }

    @Override
    public void OnPDFOpenAttachment(String str) {
        BookUtils.log(TAG, "OnPDFOpenAttachment: " + str);
    }

    @Override
    public void OnPDFOpen3D(String str) {
        BookUtils.log(TAG, "OnPDFOpen3D: " + str);
    }

    @Override
    public void OnPDFOpenJS(String str) {
        BookUtils.log(TAG, "OnPDFOpenJS: " + str);
    }

    @Override
    public void OnPDFOpenURI(String str) {
        BookUtils.log(TAG, "OnPDFOpenURI: " + str);
    }


    /**
     * Looks up and wires the toolbar views from both panels and registers this presenter with the
     * activity as its LayoutRefreshListener. It must run before a book finishes loading, because
     * LoadBookTask and the view callbacks use these fields. The search open and close buttons
     * switch the visibility of the two panels.
     */
    public void bindViews(final View mainPanel, final View searchPanel) {
        activity.setPrimaryConfigListener(this);

        // search panel
        searchInput = searchPanel.findViewById(R.id.searchInput);
        View searchCloseButton = searchPanel.findViewById(R.id.searchCloseButton);
        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainPanel.setVisibility(View.VISIBLE);
                searchPanel.setVisibility(View.INVISIBLE);
            }
        });

        // main panel PAGINATION BLOCK
        pageSeekBar = mainPanel.findViewById(R.id.pageSeekBar);
        // Dragging updates only the page input; the view moves when the touch ends.
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pageInput.setText(String.format(Locale.getDefault(), "%d", progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                BookUtils.hideKeyboard(activity, pageInput);
                pageInput.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is already a 0-based index, so it is passed on unchanged.
                goToPageAndHideKeyboard(seekBar.getProgress());
            }
        });
        pageInput = mainPanel.findViewById(R.id.pageInput);
        // Both the IME done action here and Enter in the key listener below clamp only the upper
        // end: 999 in a 120-page book goes to index 119.
        pageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE: {
                        if(document != null) {
                            int pageNum;
                            try {
                                pageNum = Integer.parseInt(pageInput.getText().toString());
                            } catch (NumberFormatException e) {
                                // Non-numeric text is ignored, and the event passes on.
                                return false;
                            }
                            if (pageNum > document.GetPageCount()) {
                                pageNum = document.GetPageCount();
                            }
                            goToPageAndHideKeyboard(pageNum - 1);
                            break;
                        }
                    }
                }
                return false; // true если обработали
            }
        });
        pageInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if(document != null) {
                            int pageNum;
                            try {
                                pageNum = Integer.parseInt(pageInput.getText().toString());
                            } catch (NumberFormatException e) {
                                return false;
                            }
                            if (pageNum > document.GetPageCount()) {
                                pageNum = document.GetPageCount();
                            }
                            goToPageAndHideKeyboard(pageNum - 1);
                        }
                    }
                }
                return false;
            }
        });
        pageCountView = mainPanel.findViewById(R.id.pageCountView);


        // MAIN PANEL VIEWS
        View historyButton = mainPanel.findViewById(R.id.undoButton);
        // fullBack chooses which manager undoes; both managers get the same button through
        // setUndoView below.
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ConfigXmlReader.getInstance().fullBack) {
                    BookUndoManager.getInstance().undoLastOperation();
                } else {
                    BookHistoryManager.getInstance().undoLastOperation();
                }
            }
        });
        BookHistoryManager.getInstance().setUndoView(historyButton);
        BookUndoManager.getInstance().setUndoView(historyButton);

        // view modes
        oneModeButton = mainPanel.findViewById(R.id.oneModeButton);
        oneModeButton.setSelected(true);
        // A selected button means one-page mode is active. Pressing it asks for two pages, which
        // portrait refuses with a message.
        oneModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (oneModeButton.isSelected()) {
                    if(BookUtils.getScreenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT){
                        activity.showMessage(R.string.two_pages_unavailable);
                    } else {
                        viewMode = ViewMode.MODE_TWO_PAGES;
                        applyViewMode(viewMode);
                    }
                } else {
                    viewMode = ViewMode.MODE_ONE_PAGE;
                    applyViewMode(viewMode);
                }
            }
        });

        verticalFitButton = mainPanel.findViewById(R.id.verticalFitButton);
        verticalFitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fitMode = FitMode.FIT_VERTICAL;

                applyFitMode(fitMode);
            }
        });

        horizontalFitButton = mainPanel.findViewById(R.id.horizontalFitButton);
        horizontalFitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fitMode = FitMode.FIT_HORIZONTAL;

                applyFitMode(fitMode);
            }
        });

        // The initial selection uses the fitMode field, which is FIT_VERTICAL unless a load has
        // already run; onPostExecute sets the pair again from the saved mode.
        verticalFitButton.setSelected(false);
        horizontalFitButton.setSelected(false);
        if (fitMode == FitMode.FIT_HORIZONTAL) {
            verticalFitButton.setSelected(false);
            horizontalFitButton.setSelected(true);
        } else {
            verticalFitButton.setSelected(true);
            horizontalFitButton.setSelected(false);
        }

        bookmarkButton = mainPanel.findViewById(R.id.bookmarkButton);
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unselected means no bookmark is known for this page, so a press adds one;
                // selected means the press deletes currentBookmarkId.
                if (!bookmarkButton.isSelected()) {
                    int pageNum = layoutView.PDFGetCurrPage() + 1;
                    String bookmarkLabel = "";
                    String login = BookApplication.getInstance().currentBookName;
                    // The label format is chosen by substrings of the login and bookKey, tested in
                    // order, so a login matching several patterns takes the first branch. "s021"
                    // is excluded from the second branch so that it reaches the third.
                    // Combinations without a matching branch, such as an "s72" key without "ubk1"
                    // or "ubk2", keep an empty label.
                    if (login.contains("s01")) {
                        if (bookKey.contains("zbk")) { // 2 часть
                            bookmarkLabel = activity.getString(R.string.bookmark_part_page, 2, pageNum);
                        } else { // 1 часть
                            bookmarkLabel = activity.getString(R.string.bookmark_part_page, 1, pageNum);
                        }
                    } else if ((login.contains("s02") && !login.contains("s021")) || login.contains("s03") ||
                            login.contains("s04") || login.contains("s200")) {
                        bookmarkLabel = activity.getString(R.string.bookmark_page, pageNum);
                    } else if (login.contains("s201") || login.contains("s021")) {
                        bookmarkLabel = activity.getString(R.string.bookmark_s201_page, pageNum);
                    } else if (login.contains("s05")) {
                        if (bookKey.contains("zbk")) {
                            bookmarkLabel = activity.getString(R.string.bookmark_zbk_s05_page, pageNum);
                        } else {
                            bookmarkLabel = activity.getString(R.string.bookmark_page, pageNum);
                        }
                    } else if (login.contains("s06")) {
                        if (bookKey.contains("zbk")) {
                            bookmarkLabel = activity.getString(R.string.bookmark_zbk_s06_page, pageNum);
                        } else {
                            bookmarkLabel = activity.getString(R.string.bookmark_page, pageNum);
                        }
                    } else if (login.contains("s07")) {
                        if (bookKey.contains("zbk")) {
                            bookmarkLabel = activity.getString(R.string.bookmark_zbk_s07_page, pageNum);
                        } else {
                            bookmarkLabel = activity.getString(R.string.bookmark_page, pageNum);
                        }
                    } else if (login.contains("s71")) {
                        if (bookKey.contains("ubk1")) {
                            bookmarkLabel = activity.getString(R.string.bookmark_part_page, 1, pageNum);
                        } else if (bookKey.contains("ubk2")) {
                            bookmarkLabel = activity.getString(R.string.bookmark_part_page, 2, pageNum);
                        } else {
                            bookmarkLabel = activity.getString(R.string.bookmark_part_page, 3, pageNum);
                        }
                    } else if (login.contains("s72") || login.contains("s73")) {
                        if (bookKey.contains("ubk1")) {
                            bookmarkLabel = activity.getString(R.string.bookmark_part_page, 1, pageNum);
                        } else if (bookKey.contains("ubk2")) {
                            bookmarkLabel = activity.getString(R.string.bookmark_part_page, 2, pageNum);
                        }
                    } else if (login.contains("s91") || login.contains("s92") ||
                            login.contains("s97") || login.contains("s98")) {
                        if (bookKey.contains("ubk1")) {
                            bookmarkLabel = activity.getString(R.string.bookmark_part_page, 1, pageNum);
                        } else if (bookKey.contains("ubk2")) {
                            bookmarkLabel = activity.getString(R.string.bookmark_part_page, 2, pageNum);
                        } else if (bookKey.contains("ubk3")) {
                            bookmarkLabel = activity.getString(R.string.bookmark_part_page, 3, pageNum);
                        } else if (bookKey.contains("ubk4")) {
                            bookmarkLabel = activity.getString(R.string.bookmark_part_page, 4, pageNum);
                        }
                    } else {
                        bookmarkLabel = activity.getString(R.string.bookmark_login_page, login, pageNum);
                    }

                    // Pages are stored 1-based, to match the pageNum - 1 comparison in
                    // OnPDFPageChanged, and the type string must equal the one that scan checks.
                    Bookmark bookmark = new Bookmark(activity, pageNum, bookmarkLabel, "Ссылка");
                    currentBookmarkId = bookmark.bookmarkId;

                    Bookmark.saveBookmark(activity, bookmark);
                    Toast.makeText(activity, R.string.bookmark_added, Toast.LENGTH_SHORT).show();
                    bookmarkButton.setSelected(true);
                } else {
                    // The button stays selected when deletion fails.
                    if (Bookmark.deleteBookmark(activity, currentBookmarkId)) {
                        bookmarkButton.setSelected(false);
                        Toast.makeText(activity, R.string.bookmark_removed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, R.string.bookmark_remove_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // search panel views
        searchPrevButton = searchPanel.findViewById(R.id.searchPrevButton);
        searchNextButton = searchPanel.findViewById(R.id.searchNextButton);

        // main screen search open button
        View searchOpenButton = mainPanel.findViewById(R.id.searchOpenButton);
        searchOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainPanel.setVisibility(View.INVISIBLE);
                searchPanel.setVisibility(View.VISIBLE);
            }
        });

        //search input listeners
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // Highlights the forward arrow because the new search starts with a
                        // forward find.
                        searchNextButton.setColorFilter(ContextCompat.getColor(activity, R.color.highlightColor), PorterDuff.Mode.SRC_ATOP);
                        searchPrevButton.setColorFilter(null);
                        startSearch(searchInput.getText().toString());
                        break;
                }
                return false; // true если обработали
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        searchNextButton.setColorFilter(ContextCompat.getColor(activity, R.color.highlightColor), PorterDuff.Mode.SRC_ATOP);
                        searchPrevButton.setColorFilter(null);
                        startSearch(searchInput.getText().toString());
                    }
                }
                return false;
            }
        });

        // search prev button
        searchPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // -1 steps to the previous match and 1 to the next; OnFound in the view subclass
                // reports a miss.
                layoutView.PDFFind(-1);

                searchPrevButton.setColorFilter(ContextCompat.getColor(activity, R.color.highlightColor), PorterDuff.Mode.SRC_ATOP);
                searchNextButton.setColorFilter(null);
            }
        });

        // search next button
        searchNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchNextButton.setColorFilter(ContextCompat.getColor(activity, R.color.highlightColor), PorterDuff.Mode.SRC_ATOP);
                searchPrevButton.setColorFilter(null);

                layoutView.PDFFind(1);
            }
        });
    }

    /**
     * For a non-empty keyword, starts a search session and asks for the first forward match 100 ms
     * later. An empty keyword only hides the keyboard.
     */
    private void startSearch(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            layoutView.PDFFindStart(keyword, false, false);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutView.PDFFind(1);
                }
            }, 100);
        }

        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the search field's window token, which hides the keyboard for the whole window
            // whichever field opened it.
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    /**
     * Takes a 0-based index. It clears the paired flag first, so the page change this jump causes
     * is not counted by the undo tracking in OnPDFPageChanged.
     */
    private void goToPageAndHideKeyboard(int pageNum) {
        setPairedFlag(false);
        layoutView.PDFGotoPage(pageNum);

        BookUtils.hideKeyboard(activity, pageInput);
        pageInput.clearFocus();
    }

    /**
     * Takes a 0-based index; -1 restores the index that OnPDFPageChanged last stored for this
     * bookKey.
     */
    public void goToPage(int pageNum) {
        if(pageNum == -1) {
            pageNum = AppPrefs.getInstance(activity).getBookInt(bookKey);
        }
        layoutView.PDFGotoPage(pageNum);
    }

    public int getCurrentPage() {
        // Returns -2 when there is no layout view, which keeps it apart from the -1 that goToPage
        // treats as a request to restore.
        return (layoutView != null) ? layoutView.PDFGetCurrPage() : -2;
    }

    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }

    /**
     * The name is used only in the removal toast and the error message of onLoadFailed.
     */
    public void setBookName(String bookName) {
        this.bookName = bookName;
    }
}
