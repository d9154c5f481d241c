/*
 * Tracks per-book downloads in a static SparseArray keyed by the book id cast to int.
 * isAllowToAddNewDownload caps the number of entries at ten, but add itself does not enforce that
 * limit. Each controller exposes a ProgressListener that the download code drives. That listener
 * posts progress to the UI listener through a Handler, stores the latest counts, and feeds them to
 * a timer task that repeats them once a second while the status is DOWNLOADING. stop() sets the
 * cancel flag that hasCancelled reports and shuts down the timer. remove and removeAll call stop()
 * before dropping entries.
 */
package ru.taldenix.pocketschool.web;

import android.os.Handler;
import android.util.SparseArray;

import com.yandex.disk.client.ProgressListener;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.core.BookUtils;

import ru.taldenix.pocketschool.dto.Book;

public class BookDownloadController {
    private static final String TAG = BookDownloadController.class.getSimpleName();

    private static final int MAX_CONTROLLERS_COUNT = 10;
    private static SparseArray<BookDownloadController> controllerMap = new SparseArray<>();

    /**
     * If an entry already exists for the id, the new controller is ignored and the first one
     * stays. The key is the id cast to int, so ids 1 and 4294967297 share a slot.
     */
    public static void add(BookDownloadController bc) {
        final BookDownloadController controller = controllerMap.get((int) bc.getBookUniqueID());
        if (controller == null) {
            controllerMap.append((int) bc.getBookUniqueID(), bc);
        }
    }

    public static BookDownloadController get(long bookUniqueID) {
        return controllerMap.get((int) bookUniqueID);
    }

    /**
     * Stops the controller before dropping it, so its download sees hasCancelled() as true. An
     * unknown id is a no-op.
     */
    public static void remove(long bookUniqueID) {
        final BookDownloadController controller = controllerMap.get((int) bookUniqueID);
        if (controller != null) {
            controller.stop();
        }
        controllerMap.remove((int) bookUniqueID);
    }

    public static void removeAll() {
        for (int i = 0; i < controllerMap.size(); i++) {
            BookDownloadController controller = controllerMap.valueAt(i);
            if (controller != null) {
                controller.stop();
            }
        }
        controllerMap.clear();
    }

    /**
     * Callers check this before calling add: with ten entries registered it returns false.
     */
    public static boolean isAllowToAddNewDownload() {
        return controllerMap.size()<MAX_CONTROLLERS_COUNT;
    }

    /**
     * Sums each controller's last reported total. A controller that has had no progress callback
     * yet adds 0.
     */
    public static long getTotalDownloadingBooksSize() {
        long totalSize = 0;
        for (int i = 0; i < controllerMap.size(); i++) {
            BookDownloadController controller = controllerMap.valueAt(i);
            if (controller != null) {
                totalSize += controller.getTotalBookSize();
            }
        }
        return totalSize;
    }

    private long bookUniqueID;
    private long getTotalBookSize() {return total;}
    private Book.DownloadingStatus downloadingStatus;
    /**
     * Written by stop() on the caller's thread and read through hasCancelled by the download code,
     * so it is volatile to make the change visible across threads.
     */
    private volatile boolean isCancel;
    private long loaded;
    private long total;
    /**
     * Created with no arguments, so it binds to the Looper of the thread that constructs the
     * controller, and posted progress runs on that thread.
     */
    private Handler handler = new Handler();

    private OnUIUpdateListener onUIUpdateListener;
    public interface OnUIUpdateListener {
        void updateProgress(long loaded, long total);
        void updateTimerProgress(long loaded, long total);
        void onError(String error);
    }

    private Timer progressTimer;
    private ProgressTimerTask progressTimerTask;

    public BookDownloadController(Book book) {
        this.bookUniqueID = book.bookUniqueID;
        downloadingStatus = book.status;
    }

    /**
     * Resets the cancel flag, so a stopped controller can resume. Each DOWNLOADING call starts a
     * new Timer that fires at once and then every 1000 ms.
     */
    public void updateDownloadingStatus(Book.DownloadingStatus status) {
        downloadingStatus = status;
        isCancel = false;
        if (status == Book.DownloadingStatus.DOWNLOADING) {
            progressTimerTask = new ProgressTimerTask();
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(progressTimerTask, 0,1000);
        }
    }

    public void updateUIListener(OnUIUpdateListener listener) {
        this.onUIUpdateListener = listener;
    }

    public void forceUpdateUIListener() {
        BookUtils.log(TAG,
                String.format(Locale.getDefault(),"forceUpdateUIListener [ %d / %d ]", loaded, total));
        // Sends nothing while loaded < total is false, for example 0/0 before the first callback
        // or 500/500 once the download is complete.
        if (onUIUpdateListener != null && loaded < total) {
            onUIUpdateListener.updateProgress(loaded, total);
            // Both callbacks run directly on the caller's thread here, not through the Handler.
            onUIUpdateListener.updateTimerProgress(loaded, total);
        }
    }

    public boolean isUIListenerEmpty() {
        return onUIUpdateListener == null;
    }

    public void onError(String message) {
        if (onUIUpdateListener != null) {
            onUIUpdateListener.onError(message);
        }
    }

    public void stop() {
        BookUtils.log(TAG, "stop");
        isCancel = true;
        if (progressTimer != null) {
            progressTimer.cancel();
            // The task is cancelled and nulled as well, so later updateProgress calls stop feeding
            // it.
            progressTimerTask.cancel();
            progressTimer = null;
            progressTimerTask = null;
        }
    }

    private long getBookUniqueID() {return bookUniqueID;}

    public Book.DownloadingStatus getDownloadingStatus() {
        return downloadingStatus;
    }

    public ProgressListener progressListener = new ProgressListener() {
        @Override
        public boolean hasCancelled() {
            return isCancel;
        }

        @Override
        public void updateProgress(final long loaded, final long total) {
            // The listener field is read when the runnable runs, not when it is posted, so a
            // listener swapped in between receives the update.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onUIUpdateListener != null) {
                        onUIUpdateListener.updateProgress(loaded, total);
                    }
                }
            });

            // The task exists only between a DOWNLOADING status update and stop().
            if (progressTimerTask!=null) {
                progressTimerTask.updateData(loaded, total);
            }

            BookDownloadController.this.loaded = loaded;
            BookDownloadController.this.total = total;
        }
    };

    /**
     * Runs on the Timer's own thread, so updateTimerProgress is called off the Handler thread. It
     * keeps its own copy of the counts, which updateData refreshes.
     */
    private class ProgressTimerTask extends TimerTask {
        private long loaded;
        private long total;

        void updateData(long loaded, long total) {
            this.loaded = loaded;
            this.total = total;
        }

        @Override
        public void run() {
            if (onUIUpdateListener != null) {
                onUIUpdateListener.updateTimerProgress(loaded, total);
            }
        }
    }


}
