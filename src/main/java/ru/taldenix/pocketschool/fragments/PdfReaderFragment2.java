/*
 * Shows one PDF table from the current book's archive inside this fragment. onResume builds a
 * fresh Document and PDFLayoutView, openDocument reads the archive entry into memory and opens it,
 * and on success PdfOpenTask computes page sizes off the UI thread before attaching the view to
 * the root layout. onPause undoes all of that: it closes the document and detaches the view. The
 * zoom and bookmark buttons belong to the activity's layout. Their selected state is the only
 * record of the current fit mode and of whether this table is bookmarked.
 */
package ru.taldenix.pocketschool.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.bookmarks.BookmarksFragment;
import app.core.BookUtils;
import app.reader.DimenRes;
import app.reader.IdRes;
import app.reader.StringResourceIds;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.reader.PDFLayoutView;
import com.radaee.util.PDFMemStream;

import app.listeners.LayoutRefreshListener;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.dto.Bookmark;
import ru.taldenix.pocketschool.tools.ZipBookUtils;
import net.lingala.zip4j.io.ZipInputStream;

public class PdfReaderFragment2 extends BaseFragment implements LayoutRefreshListener {
    public static final String TAG = "f";

    private PDFLayoutView pdfView;

    /**
     * Replaced on each onResume and nulled on close or on a failed open; PdfOpenTask compares
     * against it to detect that it has gone stale.
     */
    private Document document; // The open document.
    private View tableControls;

    /**
     * Each is selected while its fit mode is active; refreshLayout reads them back.
     */
    private View fitHorizontalButton;
    private View fitVerticalButton;

    private String bookmarkId;

    /**
     * Synchronized on the fragment, the same lock PdfOpenTask.doInBackground takes, so the
     * document cannot be closed while page sizes are being computed. The view is closed before the
     * document it displays.
     */
    private synchronized void closeDocument() {
        if (document != null) {
            pdfView.PDFClose();
            document.Close();
            document = null;
        }
        // Runs even when no document is open, so the library's temporary files, including the
        // cache set in openDocument, are cleared on every pause.
        Global.RemoveTmp();
    }

    /**
     * Fits one page to the full screen width and height. Unlike zoomFitVertical, it does not
     * subtract the bottom menu.
     */
    private void zoomFitHorizontal(){
        if( activity != null ) {
            Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            pdfView.setZoomFitHorizontalOnePage(0, metrics.widthPixels, metrics.heightPixels);
            fitVerticalButton.setSelected(false);
            fitHorizontalButton.setSelected(true);
        }
    }

    private void zoomFitVertical(){
        if( activity != null ) {
            Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int bottomMenu = activity.getResources().getDimensionPixelSize(DimenRes.bottom_menu_height);
            // The bottom menu's height is taken off the available height. For example, a 1920 px
            // screen with a 150 px menu is fitted to 1770 px.
            pdfView.setZoomFitVertical(0, metrics.widthPixels, metrics.heightPixels - bottomMenu);
            fitVerticalButton.setSelected(true);
            fitHorizontalButton.setSelected(false);
        }
    }

    /**
     * Настраивает кнопки масштабирования и закладки для таблицы.
     */
    private void setupControls(final String path){
        // Default selection is fit-vertical, but no zoom is applied until refreshLayout runs.
        fitVerticalButton = activity.findViewById(IdRes.zoom_fit_vertical);
        fitVerticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomFitVertical();
            }
        });
        // Each click handler only calls the zoom method, and each zoom method sets the selection
        // of both buttons, so exactly one of them stays selected after any click.
        fitHorizontalButton = activity.findViewById(IdRes.zoom_fit_horizontal);
        fitHorizontalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomFitHorizontal();
            }
        });

        fitHorizontalButton.setSelected(false);
        fitVerticalButton.setSelected(true);

        /* bookmark */
        final View bookmarkButton = activity.findViewById(IdRes.bookmark_button);
        // Adding a bookmark stores its id in bookmarkId so that a later tap deletes exactly that
        // bookmark. If the delete fails, the button stays selected. Listeners are told of a change
        // after either branch.
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bookmarkButton.isSelected()) {
                    Bookmark bookmark = new Bookmark(activity, -1, path, "Таблица");
                    bookmarkId = bookmark.bookmarkId;
                    Bookmark.saveBookmark(activity, bookmark);
                    Toast.makeText(activity, StringResourceIds.bookmark_added, Toast.LENGTH_SHORT).show();
                    bookmarkButton.setSelected(true);
                } else {
                    if (Bookmark.deleteBookmark(activity, bookmarkId)) {
                        bookmarkButton.setSelected(false);
                        Toast.makeText(activity, StringResourceIds.bookmark_removed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, StringResourceIds.bookmark_remove_error, Toast.LENGTH_SHORT).show();
                    }
                }
                BookmarksFragment.sendBookmarksChanged(getActivity());
            }
        });

        bookmarkButton.setSelected(false);
        // An existing table bookmark is recognised by pageNum -1 and a description equal to this
        // table's path. The first match sets the button and remembers its id.
        for (Bookmark bm : Bookmark.getBookmarks(activity)) {
            if( bm.pageNum == -1 ){
                if( path.equals(bm.description) ){
                    bookmarkButton.setSelected(true);
                    bookmarkId = bm.bookmarkId;
                    break;
                }
            }
        }
    }

    /**
     * The whole archive entry is read into a byte array, and the PDF is opened from memory rather
     * than from a file.
     */
    private void openDocument(String path, String key) {
        String temp_path;

        try {
            ZipInputStream bookStream = ZipBookUtils.getTablePdfStream(BookApplication.getInstance().storage, key, path );
            byte[] data = BookUtils.readStreamToBytes( bookStream );
            PDFMemStream memMyStream = new PDFMemStream(data);
            int ret = document.OpenStream(memMyStream, BookApplication.getInstance().language);
            int page_i = 0;
            // The cache file name is built from page index 0 as eight hex digits, giving
            // temp00000000.dat in the library's temp directory.
            temp_path = String.format("%s/temp%08x.dat", Global.tmp_path, page_i);
            document.SetCache(temp_path);

            // ret is 0 on success. Any other value releases the document at once, and no view is
            // attached.
            onDocumentOpened(ret);

            bookStream.close();
        } catch( OutOfMemoryError e ){
            System.out.println("Недостаточно памяти");
            if( e.getMessage() != null ) {
                showMessage( e.getMessage() );
            }
        } catch (Exception e) {
            BookUtils.log(PdfReaderFragment2.TAG, "Exception: " + e.toString());
            // Password errors from the archive get their own message. Every other exception shows
            // the generic opening error.
            if( e.getMessage() != null && e.getMessage().contains("Wrong Password") ){
                showMessage( "Ошибка распаковки. Неверный пароль" );
            } else {
                showMessageRes(StringResourceIds.error_opening_file);
            }
        }
    }

    /**
     * bookName is later used as the key for the archive lookup, and pagePath as the table's path
     * inside it.
     */
    public static PdfReaderFragment2 newInstance(String bookName, String pagePath) {
        PdfReaderFragment2 fragment = new PdfReaderFragment2();
        Bundle args = new Bundle();
        args.putString("BOOK_NAME_PARAM", bookName);
        args.putString("TABLE_PATH_PARAM", pagePath);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used only after a failed open, before pdfView has been given the document, so only the
     * document itself is closed.
     */
    private void releaseDocument() {
        document.Close();
        document = null;
    }

    private void onDocumentOpened(int ret) {
        if (ret != 0) {
            releaseDocument();
        } else {
            new PdfOpenTask().execute();
        }
    }

    /**
     * Computes page sizes in the background and then hands the document to pdfView on the UI
     * thread.
     */
    class PdfOpenTask extends AsyncTask<Void, Integer, Integer> {
        private Handler        handler;
        private ProgressDialog dlg;
        private Runnable       runnable;
        // onPause may close this document, and onResume replace it, before the task ends.
        private final Document opened = document;

        @Override
        protected void onPreExecute() {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    dlg = ProgressDialog.show(activity, getString(StringResourceIds.loading_title), getString(StringResourceIds.loading_message), true);
                }
            };
            // The progress dialog appears only if loading takes longer than 500 ms. Faster loads
            // cancel the posted runnable, so no dialog ever shows.
            handler.postDelayed(runnable, 500);
        }

        @Override
        protected Integer doInBackground(Void... none) {
            synchronized (PdfReaderFragment2.this) {
                // Does the work only if the document is still the current one. A closed or
                // replaced document is skipped.
                if (opened == document) opened.GetPagesMaxSize();
            }
            return null;
        }

        protected void onPostExecute(Integer ret) {
            // A stale task removes its dialog, or cancels the pending one, and attaches nothing.
            if (opened != document) {
                handler.removeCallbacks(runnable);
                if (dlg != null) dlg.dismiss();
                return;
            }
            // The page contents are displayed in this view.
            pdfView.PDFOpen(document, null);
            // Sets the layout's view mode and is passed to the library unchanged.
            pdfView.PDFSetView(3);

            if (dlg != null) {
                dlg.dismiss();
            } else {
                handler.removeCallbacks(runnable);
            }

            if (getView() != null) { // contents are display inside this layout
                ((ViewGroup) getView()).addView(pdfView);
            }
        }
    }

    /**
     * Pairs with onResume, which builds a new document and view each time.
     */
    @Override
    public void onPause() {
        super.onPause();
        // tableControls belongs to the activity, so it must be hidden here or it would stay on
        // screen under other content.
        tableControls.setVisibility(View.GONE);
        closeDocument();
        // Detaching the view lets the next onResume attach the new PDFLayoutView built for the new
        // document.
        if (pdfView != null && getView() != null) ((ViewGroup) getView()).removeView(pdfView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shown before the arguments check, so the controls stay visible even when onResume
        // returns early.
        tableControls.setVisibility(View.VISIBLE);
        if( getArguments() != null ){
            if( activity == null ){
                return;
            }
            String key = getArguments().getString("BOOK_NAME_PARAM");
            String path = getArguments().getString("TABLE_PATH_PARAM");
            // Global.Init runs before the Document is created, on every resume.
            Global.Init(activity);
            Global.debug_mode = false;
            document = new Document();
            pdfView = new PDFLayoutView(activity) {
                @Override
                public void OnPageRendered(int page_no) {
                    super.OnPageRendered(page_no);
                }
            };
            // ARGB_4444 stores 4 bits per channel, halving bitmap memory compared with ARGB_8888
            // at the cost of colour depth.
            pdfView.PDFSetBmpFormat(Bitmap.Config.ARGB_4444);
            openDocument(path, key );

            // Runs after openDocument has started, but independently of its result, so the buttons
            // are wired even when opening fails.
            setupControls(path);
            // Assumes MainBookActivity is the host; any other activity fails the cast. The
            // fragment registers itself as the activity's LayoutRefreshListener.
            MainBookActivity mainBookActivity = (MainBookActivity) activity;
            mainBookActivity.setTertiaryConfigListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        BookUtils.log(TAG, "onSaveInstanceState");
        super.onSaveInstanceState( outState );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Starts empty; pdfView is added once PdfOpenTask finishes. Opaque and clickable, so the
        // table list under it neither shows through nor takes its taps.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setBackgroundColor(Color.WHITE);
        root.setClickable(true);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up in the activity rather than in this fragment's view, because the controls live
        // outside the fragment's layout.
        tableControls = activity.findViewById(IdRes.table_controls);
    }

    /**
     * Установка режима отображения таблиц/картинок.
     * Выполняется с задержкой в 100 миллисекунд.
     */
    @Override
    public void refreshLayout() {
        if (isAdded()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-applies whichever fit mode is selected, with vertical checked first. If
                    // neither button is selected, the zoom is left unchanged.
                    if (fitVerticalButton.isSelected()) {
                        zoomFitVertical();
                    } else {
                        if (fitHorizontalButton.isSelected()) {
                            zoomFitHorizontal();
                        }
                    }
                }
            }, 100);
        }
    }

}
