/*
 * Shows one image from the book's zip storage in a zoomable, bookmarkable dialog. onCreateView
 * reads the media name and title that newInstance stored, sets up the window and calls setupViews.
 * setupViews checks that the entry exists and starts an ImageLoader on its own thread. The loader
 * decodes the bitmap and posts it to the UI thread, where it is shown and the window is sized to
 * its aspect ratio. refreshLayout resizes the window again, and onDismiss recycles the bitmap.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.core.BookUtils;
import app.listeners.LayoutRefreshListener;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.tools.ZipBookUtils;
import net.lingala.zip4j.core.ZipFile;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 *  Этот класс наследуется от класса BookmarkFragment
 */

public class ImageDialogFragment extends BookmarkFragment implements LayoutRefreshListener {
    private final static String TAG = "ImageDialogFragment";

    /**
     * Assigned in setupViews before the loader's result is posted, which is the only place it
     * receives the bitmap.
     */
    private ImageView imageView;
    private String mediaName;
    private String mediaTitle;
    private View headerPanel;

    /**
     * Reused buffer for display size; refreshed before each use because rotation changes it.
     */
    private final DisplayMetrics metrics = new DisplayMetrics();

    /**
     * Null until the loaded bitmap reaches the UI thread and again after onDismiss;
     * adjustWindowSize treats null as no image.
     */
    private Bitmap bitmap;

    public static ImageDialogFragment newInstance(String mediaName, String mediaTitle) {
        ImageDialogFragment fragment = new ImageDialogFragment();
        Bundle args = new Bundle();
        args.putString("MEDIA_NAME_KEY", mediaName);
        args.putString("MEDIA_TITLE_KEY",mediaTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fits the window to the image. Landscape, 1920x1080 display, 120 px header, 60 px status
     * inset and an 800x600 image: (1080-120-60)*1.333 = 1200 px wide, wrapped height. Portrait
     * 1080x1920 with a 600x900 image: 1740*0.667 = 1160, clamped to 1080.
     */
    private void adjustWindowSize() {
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth;
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        Window window = getDialog().getWindow();
        // Starts from the window's current attributes so only width and height change when they
        // are applied.
        windowParams.copyFrom(window.getAttributes());

        if (metrics.heightPixels < metrics.widthPixels) {
            if(bitmap!=null){
                if (getActivity() != null) {
                    Rect rect = new Rect();
                    getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                    // Width that lets the full-height image keep its aspect ratio; the float cast
                    // matters, since 800/600 in ints gives 1, not 1.333. headerPanel is already
                    // measured here because the bitmap arrives by a UI-thread post that runs after
                    // setupViews returns.
                    screenWidth = (int) ((metrics.heightPixels - headerPanel.getMeasuredHeight() - rect.top) * ((float)bitmap.getWidth()/bitmap.getHeight()));
                    // Caps the width at the display width for images wider than the space allows.
                    screenWidth = (screenWidth > metrics.widthPixels) ? metrics.widthPixels : screenWidth;
                    windowParams.width = screenWidth;
                    windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }else{
                windowParams.width= ViewGroup.LayoutParams.MATCH_PARENT;
                windowParams.height= ViewGroup.LayoutParams.MATCH_PARENT;
            }
        } else {
            if (bitmap != null) {
                // Only strictly wide images take full width; a square image falls to the
                // height-fitting branch.
                if(bitmap.getWidth() > bitmap.getHeight()){
                    windowParams.width= ViewGroup.LayoutParams.MATCH_PARENT;
                    windowParams.height= ViewGroup.LayoutParams.WRAP_CONTENT;
                }else if (getActivity() != null) {
                    Rect rect = new Rect();
                    getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                    screenWidth = (int) ((metrics.heightPixels - headerPanel.getMeasuredHeight() - rect.top) * ((float)bitmap.getWidth()/bitmap.getHeight()));
                    screenWidth = (screenWidth > metrics.widthPixels) ? metrics.widthPixels : screenWidth;
                    windowParams.width = screenWidth;
                    windowParams.height= ViewGroup.LayoutParams.MATCH_PARENT;
                }
            } else {
                // Before the image loads in portrait, the window fills the width and wraps the
                // loading view.
                windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        window.setAttributes(windowParams);
    }

    @Override
    public void refreshLayout() {
        // Invoked by MainBookActivity, which setupViews registers this fragment with, to recompute
        // the size for the current display.
        adjustWindowSize();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The isRecycled check avoids recycling twice; nulling the field makes later resizes use
        // the no-image layout.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (getActivity() instanceof MainBookActivity) {
            ((MainBookActivity) getActivity()).clearActiveState();
        }
    }

    /**
     * Binds the title, loader, bookmark and close buttons, and the header measurement. When the
     * media entry is missing, it only shows a toast: no loader starts and no listener is
     * registered.
     */
    protected void setupViews(final View view) {
        // Fresh display size for this setup; adjustWindowSize queries it again itself.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        BookUtils.log(TAG, "mediaTitle: " + mediaTitle);
        BookUtils.log(TAG, "mediaName: " + mediaName);

        TextView title = view.findViewById(IdRes.mediaTitleText);
        // The title is parsed as HTML, so markup in it is rendered rather than shown as text.
        title.setText(Html.fromHtml(mediaTitle));

        imageView = view.findViewById(IdRes.mediaImage);

        final String bookName = BookApplication.getInstance().currentBookName;
        ZipFile storage = BookApplication.getInstance().storage;

        // Opened only to test that the entry exists; the loader opens its own stream to decode.
        InputStream multimediaStream = ZipBookUtils.getBookMultimediaStream(storage, bookName, mediaName);
        if (multimediaStream != null) {
            try {
                multimediaStream.close();
            } catch (IOException ignored) {
                // the unread entry fails its CRC check, after the stream is closed
            }
            // The constructor submits the load at once, so decoding runs alongside the rest of
            // this setup.
            new ImageLoader(storage, bookName, new ImageCallback() {
                @Override
                public void onLoaded(final Bitmap bitmap) {
                    // The callback runs on the loader thread. View work is posted to the UI thread
                    // and skipped if getActivity() is null by then.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.findViewById(IdRes.loadingIndicator).setVisibility(View.GONE);
                                ImageDialogFragment.this.bitmap = bitmap;
                                imageView.setImageBitmap(bitmap);

                                // Zoom is attached only after the bitmap is set, on the same
                                // UI-thread pass.
                                PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
                                attacher.setZoomable(true);
                                attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                adjustWindowSize();
                            }
                        });
                    }
                }

            });

            // Page -1 makes it a whole-item bookmark keyed by mediaName, so the button state is
            // the same wherever the image is opened.
            bindBookmarkButton(view, -1, mediaName, mediaTitle, "jpg");

            ImageButton close = view.findViewById(IdRes.closeButton);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            headerPanel = view.findViewById(IdRes.headerPanel);
            // A zero spec is UNSPECIFIED mode, so the header takes its natural height and
            // getMeasuredHeight is valid before layout for adjustWindowSize.
            headerPanel.measure(0, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            ((MainBookActivity)getActivity()).setSecondaryConfigListener(this);
        } else {
            Toast toast = Toast.makeText(getActivity(), StringResourceIds.mediaNotFound, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // прочитать параметры
        Bundle args = getArguments();
        // Without arguments mediaName and mediaTitle stay null.
        if (args != null){
            mediaName = args.getString("MEDIA_NAME_KEY");
            BookUtils.log(TAG, "mFileName: " + mediaName);
            mediaTitle = args.getString("MEDIA_TITLE_KEY");
        }

        // загрузить базовый файл макета
        View view = inflater.inflate(Layouts.imageDialogLayout, container);

        // убрать заголовок
        getDialog().setTitle(null);

        // установить прозрачный фон и отменить область заголовка
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features can be requested only before content is added to the window, and this
        // runs before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // окно не получает фокус
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Настройка диалоговых характеристик
        getDialog().setCancelable(true);
        // Touching outside the image closes the dialog, which leads to onDismiss and recycling.
        getDialog().setCanceledOnTouchOutside(true);

        // Настройка отображения
        setupViews(view);

        // вернуть представление
        return view;
    }

    /**
     * Called on the loader thread; the bitmap is null when BitmapFactory cannot decode the data.
     */
    private interface ImageCallback{
        void onLoaded(Bitmap bitmap);
    }

    /**
     * Runs one load on its own single-thread executor and shuts that executor down when the load
     * finishes, so the thread does not outlive the work.
     */
    private class ImageLoader {
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Runnable task;
        private Future future;

        public ImageLoader(final ZipFile storage, final String bookName, final ImageCallback callback) {
            task = new Runnable() {
                @Override
                public void run() {
                    loadBitmap(storage, bookName, callback);
                }
            };

            future = executor.submit(task);
        }

        /**
         * Called at the end of the task itself; shutdown lets the executor thread end once the
         * task returns.
         */
        public void cancel(){
            if (task != null) {
                future.cancel(true);
            }
            executor.shutdown();
        }

        /**
         * The callback gets the bitmap before the stream is closed, so its UI post is queued
         * first.
         */
        protected void loadBitmap(final ZipFile storage, String bookName, ImageCallback callback) {
            InputStream stream = ZipBookUtils.getBookMultimediaStream(storage, bookName, mediaName);
            callback.onLoaded(BitmapFactory.decodeStream(stream));
            try {
                if (stream != null) stream.close();
            } catch (IOException ignored) {
            }
            cancel();
        }
    }
}
