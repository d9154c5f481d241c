/*
 * Shows one PDF from the book archive inside the fragment and adds page navigation and text
 * search. The book name comes from the fragment arguments, or from saved state after recreation.
 * openDocument reads the whole archive entry into memory and opens it with the Radaee engine. On
 * success, OpenDocumentTask does one engine call in the background, then attaches a PDFLayoutView
 * to the empty RelativeLayout root. The host passes its controls and search layouts to
 * setupControls, which swaps the book toolbars for the PDF toolbar and connects search, seek bar
 * and page input to the layout view; restoreControls reverses this. showDocument writes to the
 * page views that setupControls looks up, so setupControls has to run before the document finishes
 * loading. closeDocument and the background step lock the fragment so the document is not closed
 * while the background step is using it.
 */
package ru.taldenix.pocketschool.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.util.PDFMemStream;
import com.radaee.view.VPage;

import app.core.BookUtils;
import app.reader.ColorRes;
import app.reader.IdRes;
import app.reader.StringResourceIds;

import java.util.Locale;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.tools.ZipBookUtils;
import net.lingala.zip4j.io.ZipInputStream;

/**
 * PDF reader fragment with page navigation and search functionality
 */
public class PdfReaderFragment extends BaseFragment {

    /**
     * Tag passed to BookUtils.log.
     */
    public static final String TAG = "c";

    /**
     * Null before the fragment's view is created, after a failed open and after closeDocument. The
     * page-input handlers and onPostExecute check for null before using it.
     */
    private Document document;
    private PDFLayoutView layoutView;
    /**
     * Stays null until setupControls runs. onResume uses it to decide whether the controls need
     * wiring again.
     */
    private View controlsView;
    private View searchBar;
    private EditText searchInput;
    private TextView pageCountView;
    private EditText pageInput;
    private ImageView previousButton;
    private ImageView nextButton;
    private SeekBar pageSeekBar;
    private String bookName;

    /**
     * Stores the name under "BOOK_NAME_PARAM", the same key onSaveInstanceState writes, so
     * onViewCreated reads it the same way in both cases.
     */
    public static PdfReaderFragment newInstance(String bookName) {
        PdfReaderFragment fragment = new PdfReaderFragment();
        Bundle arguments = new Bundle();
        arguments.putString("BOOK_NAME_PARAM", bookName);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // The root stays empty until showDocument adds layoutView, so nothing is drawn while the
        // book loads or if it fails to open.
        return new RelativeLayout(getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved state takes precedence over the arguments. If neither holds a name, bookName stays
        // null and is passed to openDocument as it is.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                bookName = getArguments().getString("BOOK_NAME_PARAM");
            }
        } else {
            bookName = savedInstanceState.getString("BOOK_NAME_PARAM");
        }

        // The engine is initialised with the activity before any Document or PDFLayoutView is
        // created, and this repeats each time the view is created.
        Global.Init(activity);
        Global.debug_mode = false;
        document = new Document();
        layoutView = new PDFLayoutView(activity);
        // ARGB_4444 uses two bytes per pixel instead of the four of ARGB_8888, which halves the
        // memory used by the rendered page bitmaps.
        layoutView.PDFSetBmpFormat(Bitmap.Config.ARGB_4444);

        openDocument(bookName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BookUtils.log(TAG, "destroyEngine");
        closeDocument();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("BOOK_NAME_PARAM", bookName);
        BookUtils.log(TAG, "onSaveInstanceState bookName: " + bookName);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controlsView != null) {
            // Re-applies the toolbar swap and listeners with the stored layouts, but only after
            // the host has called setupControls once.
            setupControls(controlsView, searchBar);
        }
    }

    /**
     * Synchronized on the fragment, the same lock prepareDocument holds, so the document cannot be
     * closed during the background call. The view is closed before the document. Nulling the field
     * makes repeat calls skip this block. Global.RemoveTmp runs even when no document is open.
     */
    private synchronized void closeDocument() {
        if (document != null) {
            layoutView.PDFClose();
            document.Close();
            document = null;
        }
        Global.RemoveTmp();
    }

    /**
     * Shows again the book controls that setupControls hid and clears the search text.
     */
    @Override public void restoreControls() {
        super.restoreControls();

        // Nothing to restore until setupControls has stored the layouts. Each branch undoes
        // exactly the visibility changes setupControls made for the same screen size.
        if (controlsView != null) {
            if (BookApplication.isLargeScreen) {
                controlsView.findViewById(IdRes.large_book_controls).setVisibility(View.VISIBLE);
                controlsView.findViewById(IdRes.large_book_navigation).setVisibility(View.VISIBLE);
                controlsView.findViewById(IdRes.large_book_tools).setVisibility(View.VISIBLE);
                controlsView.findViewById(IdRes.large_book_menu).setVisibility(View.VISIBLE);
                controlsView.findViewById(IdRes.large_book_actions).setVisibility(View.VISIBLE);
            } else {
                controlsView.findViewById(IdRes.small_book_toolbar).setVisibility(View.VISIBLE);
                controlsView.findViewById(IdRes.small_book_menu).setVisibility(View.VISIBLE);
                controlsView.findViewById(IdRes.small_pdf_toolbar).setVisibility(View.GONE);
            }
            searchInput.setText("");
        }
    }

    /**
     * Stores both layouts in fields so onResume can call this again and restoreControls can undo
     * it. Every call sets the listeners afresh on the same views. On large screens five control
     * groups are hidden; on small screens the book toolbar and menu are hidden and the PDF toolbar
     * is shown.
     */
    public void setupControls(final View controlsLayout, final View searchLayout) {
        this.controlsView = controlsLayout;
        this.searchBar = searchLayout;

        if (BookApplication.isLargeScreen) {
            controlsLayout.findViewById(IdRes.large_book_controls).setVisibility(View.GONE);
            controlsLayout.findViewById(IdRes.large_book_navigation).setVisibility(View.GONE);
            controlsLayout.findViewById(IdRes.large_book_tools).setVisibility(View.GONE);
            controlsLayout.findViewById(IdRes.large_book_menu).setVisibility(View.GONE);
            controlsLayout.findViewById(IdRes.large_book_actions).setVisibility(View.GONE);
        } else {
            controlsLayout.findViewById(IdRes.small_book_toolbar).setVisibility(View.GONE);
            controlsLayout.findViewById(IdRes.small_book_menu).setVisibility(View.GONE);
            controlsLayout.findViewById(IdRes.small_pdf_toolbar).setVisibility(View.VISIBLE);
        }

        searchInput = searchLayout.findViewById(IdRes.search_input);

        searchLayout.findViewById(IdRes.search_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlsLayout.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE, so the search bar keeps its place in the layout.
                searchLayout.setVisibility(View.INVISIBLE);
            }
        });

        previousButton = searchLayout.findViewById(IdRes.search_previous);
        nextButton = searchLayout.findViewById(IdRes.search_next);

        int findButtonId;

        // The button that opens search depends on screen size, and so do the page controls looked
        // up further down.
        if (BookApplication.isLargeScreen) {
            findButtonId = IdRes.large_search_button;
        } else {
            findButtonId = IdRes.small_search_button;
        }

        controlsLayout.findViewById(findButtonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controlsLayout.setVisibility(View.INVISIBLE);
                searchLayout.setVisibility(View.VISIBLE);
            }
        });

        // The IME search action and the hardware Enter key below do the same thing: mark the
        // forward arrow as active, clear the back arrow, and search. Returning false lets the
        // default key handling go on.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    nextButton.setColorFilter(ContextCompat.getColor(controlsLayout.getContext(), ColorRes.search_arrow_active), PorterDuff.Mode.SRC_ATOP);
                    previousButton.setColorFilter(null);

                    searchText(searchInput.getText().toString());
                }
                return false;
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            nextButton.setColorFilter(ContextCompat.getColor(controlsLayout.getContext(), ColorRes.search_arrow_active), PorterDuff.Mode.SRC_ATOP);
                            previousButton.setColorFilter(null);
                            searchText(searchInput.getText().toString());
                            return false;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Searches backward. The tint always marks the arrow pressed last, so exactly one arrow is
        // tinted after any search step.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutView.PDFFind(-1);

                previousButton.setColorFilter(ContextCompat.getColor(controlsLayout.getContext(), ColorRes.search_arrow_active), PorterDuff.Mode.SRC_ATOP);
                nextButton.setColorFilter(null);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextButton.setColorFilter(ContextCompat.getColor(controlsLayout.getContext(), ColorRes.search_arrow_active), PorterDuff.Mode.SRC_ATOP);
                previousButton.setColorFilter(null);

                layoutView.PDFFind(1);
            }
        });

        int pageSeekBarId;
        int pageCountViewId;
        int pageInputId;

        if (BookApplication.isLargeScreen) {
            pageSeekBarId = IdRes.large_page_seek_bar;
            pageCountViewId = IdRes.large_page_count;
            pageInputId = IdRes.large_page_input;
        } else {
            pageSeekBarId = IdRes.small_page_seek_bar;
            pageCountViewId = IdRes.small_page_count;
            pageInputId = IdRes.small_page_input;
        }

        pageSeekBar = controlsLayout.findViewById(pageSeekBarId);
        // Progress is the zero-based page index, and the input shows it plus one; progress 0 shows
        // "1". While the thumb is dragged only the number changes; the jump happens once, on
        // release.
        pageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override 
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pageInput.setText(String.format(Locale.getDefault(), "%d", progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Hides the keyboard and drops focus from the page box when dragging starts, so
                // the box doesn't keep a half-typed number while the seek bar writes to it.
                BookUtils.hideKeyboard(activity, pageInput);
                pageInput.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                layoutView.PDFGotoPage(seekBar.getProgress());
            }
        });

        pageCountView = controlsLayout.findViewById(pageCountViewId);
        pageInput = controlsLayout.findViewById(pageInputId);
        pageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // The user types a one-based page number. Text that isn't an integer is ignored.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    int pageIndex;
                    try {
                        pageIndex = Integer.parseInt(pageInput.getText().toString());
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    // Numbers past the end go to the last page: 500 with 120 pages becomes 120,
                    // then index 119. A book that failed to open has no pages to go to.
                    if (document == null) return false;
                    if (pageIndex > document.GetPageCount()) {
                        pageIndex = document.GetPageCount();
                    }

                    // Converts to the zero-based index the layout view expects: typed 1 goes to
                    // index 0.
                    layoutView.PDFGotoPage(pageIndex - 1);
                }
                return false;
            }
        });

        // The hardware Enter key repeats the Done-action logic above, with the same parsing,
        // clamping and conversion to a zero-based index.
        pageInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:

                            int pageIndex;
                            try {
                                pageIndex = Integer.parseInt(pageInput.getText().toString());
                            } catch (NumberFormatException e) {
                                return false;
                            }

                            if (document == null) return false;
                            if (pageIndex > document.GetPageCount()) {
                                pageIndex = document.GetPageCount();
                            }

                            layoutView.PDFGotoPage(pageIndex - 1);
                            return false;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        // Starts each wiring with an empty search box.
        searchInput.setText("");
    }

    /**
     * Reads the whole archive entry into a byte array and opens the PDF from memory, so a large
     * book can raise OutOfMemoryError, which is caught separately. BookApplication's language
     * value is passed as the second argument to OpenStream. The cache path is Global.tmp_path plus
     * "/temp%08x.dat" with 0, for example ".../temp00000000.dat".
     */
    private void openDocument(String bookName) {
        try {
            ZipInputStream stream = ZipBookUtils.getBookDictionaryStream(BookApplication.getInstance().storage, bookName);
            byte[] bookData = BookUtils.readStreamToBytes(stream);
            PDFMemStream memStream = new PDFMemStream(bookData);
            int result = document.OpenStream(memStream, BookApplication.getInstance().language);
            document.SetCache(String.format("%s/temp%08x.dat", Global.tmp_path, 0));
            handleOpenResult(result);
            // The stream is closed only after the document has been opened from the in-memory
            // copy.
            stream.close();
        } catch (OutOfMemoryError e) {
            System.out.println("Недостаточно памяти");
            if (e.getMessage() != null) {
                showError(e.getMessage());
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                if (e.getMessage().contains("Wrong Password")) {
                    showError("Ошибка распаковки. Неверный пароль");
                } else {
                    showError(e.getMessage());
                }
            } else {
                showError(e.toString());
            }
        }
    }

    /**
     * Only 0 starts loading. -1, -2, -3 and -10 each get their own message, and any other code
     * gets the unknown-error message.
     */
    private void handleOpenResult(int result) {
        switch (result) {
            case 0:
                new OpenDocumentTask().execute();
                break;
            case -1:
                showOpenError("Open Failed: Invalid Password");
                break;
            case -2:
                showOpenError("Open Failed: Unknown Encryption");
                break;
            case -3:
                showOpenError("Open Failed: Damaged or Invalid PDF file");
                break;
            case -10:
                showOpenError("Open Failed: Access denied or Invalid path");
                break;
            default:
                showOpenError("Open Failed: Unknown Error");
                break;
        }
    }

    /**
     * Closes and nulls the document so later page input and onPostExecute find null and do
     * nothing. closeDocument then skips its close block.
     */
    private void showOpenError(String message) {
        document.Close();
        document = null;
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * onPreExecute, on the UI thread, schedules the progress dialog to appear after 500 ms, so a
     * fast load never shows it. doInBackground makes one engine call under the fragment's lock.
     * onPostExecute attaches the view, or only clears the dialog if the document was closed
     * meanwhile. The Integer result is always null.
     */
    private class OpenDocumentTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialog progressDialog;

        private Handler handler;
        private Runnable showProgressRunnable;

        @Override
        protected Integer doInBackground(Void... voids) {
            prepareDocument();
            return null;
        }

        private void prepareDocument() {
            // Held against closeDocument, which onDestroy may run meanwhile.
            synchronized (PdfReaderFragment.this) {
                // The null check sits inside the lock, so closeDocument cannot null the document
                // between the check and the call.
                if (document != null) document.GetPagesMaxSize();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The user left while the book loaded: only the pending progress dialog is cleared.
            if (document == null) {
                handler.removeCallbacks(showProgressRunnable);
                if (progressDialog != null) progressDialog.dismiss();
                return;
            }
            showDocument(result);
        }

        /**
         * Of all the callbacks, only page changes are handled. They keep the page box and the seek
         * bar in step with scrolling in the reader.
         */
        private void showDocument(Integer result) {
            layoutView.PDFOpen(document, new PDFLayoutView.PDFLayoutListener() {
                @Override
                public void OnPDFPageModified(int pageNumber) {

                }

                @Override
                public void OnPDFPageChanged(int pageNo, int otherPageNo) {
                    // The page number is zero-based: page 4 shows "5" in the box and sets the seek
                    // bar to 4.
                    pageInput.setText(String.format(Locale.getDefault(), "%d", pageNo + 1));
                    pageSeekBar.setProgress(pageNo);
                }

                @Override
                public void OnPDFBlankTapped() {

                }

                @Override
                public void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot) {

                }

                @Override
                public void OnPDFOpenURI(String uri) {

                }

                @Override
                public void OnPDFOpenJS(String js) {

                }

                @Override
                public void OnPDFOpenSound(int[] paras, String path) {

                }

                @Override
                public void OnPDFOpenMovie(String path) {

                }

                @Override
                public void OnPDFOpen3D(String path) {

                }

                @Override
                public void OnPDFOpenAttachment(String path) {

                }

                @Override
                public void OnPDFSelectEnd(String text) {

                }

                @Override
                public void OnPDFZoomStart() {

                }

                @Override
                public void OnPDFZoomEnd() {

                }
            });

            pageCountView.setText(String.format(Locale.getDefault(), "%d", document.GetPageCount()));

            // A book of 120 pages gets a maximum of 119, so progress 0 to 119 covers every page
            // and matches the index PDFGotoPage takes.
            pageSeekBar.setMax(document.GetPageCount() - 1);

            layoutView.PDFSetView(3);

            // If the 500 ms delay has already passed, the dialog is dismissed. Otherwise the
            // pending runnable is removed so the dialog never appears after the book is shown.
            if (progressDialog != null) {
                progressDialog.dismiss();
            } else {
                handler.removeCallbacks(showProgressRunnable);
            }

            // The view is added only if the fragment still has its root view.
            if (getView() != null) {
                ((ViewGroup) getView()).addView(layoutView);
            }
        }

        @Override
        protected void onPreExecute() {
            // A Handler created with no arguments uses the current thread's looper. Here that is
            // the UI thread, so the delayed progress dialog runs on the UI thread.
            handler = new Handler();
            showProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    progressDialog = ProgressDialog.show(activity, getString(StringResourceIds.progress_title), getString(StringResourceIds.progress_message), true);
                }
            };
            handler.postDelayed(showProgressRunnable, 500);
        }
    }

    /**
     * Empty text starts no search but still hides the keyboard. For other text, the search is set
     * up first, and the first forward match is requested 100 ms later on a new Handler.
     */
    private void searchText(String searchText) {
        if (!TextUtils.isEmpty(searchText)) {
            layoutView.PDFFindStart(searchText, false, false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutView.PDFFind(1);
                }
            }, 100);
        }

        BookUtils.hideKeyboard(activity, searchInput);
    }
}
