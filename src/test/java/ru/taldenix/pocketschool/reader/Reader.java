/*
 * Helpers the reader tests share for driving a book screen. pageView waits until the book has
 * loaded and shows its page count. panel and text read the bound controls from the small-screen
 * menu container. render draws the page view once and runs the main-looper work that the draw
 * queued. tapLink builds on render, converting a link's page coordinates into a screen tap.
 */
package ru.taldenix.pocketschool.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.radaee.reader.PDFLayoutView;

import org.robolectric.shadows.ShadowLooper;

import app.reader.IdRes;
import ru.taldenix.pocketschool.R;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.MainBookActivity;

/** What the reader tests share: a fresh state, the page view, the book controls, a tap on a link. */
final class Reader {
    private Reader() {
    }

    /** Waits for the part's page view in the content container, its page count shown. */
    static PDFLayoutView pageView(MainBookActivity activity) throws InterruptedException {
        PDFLayoutView view = TestBooks.pageView(activity);
        // A non-empty page-count label means the document has opened, so later calls see a page
        // count and can step through pages.
        TestBooks.waitFor(() -> text(activity, R.id.pageCountView).length() > 0);
        return view;
    }

    /** A view of the book controls the reader binds (the bottom panel on this screen size). */
    static <T extends View> T panel(MainBookActivity activity, int id) {
        // Looks only inside menuContainerSmall, so ids that also exist in other layouts are not
        // matched by mistake.
        return activity.findViewById(IdRes.menuContainerSmall).findViewById(id);
    }

    static String text(MainBookActivity activity, int id) {
        // The id must name a TextView, or the cast throws.
        return ((TextView) panel(activity, id)).getText().toString();
    }

    /** Draws the view once, as the screen would, and runs what the app deferred to that render. */
    static void render(PDFLayoutView view) {
        // The bitmap has the view's own size, so the view must be laid out first;
        // Bitmap.createBitmap rejects a zero width or height.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Renders the shown page (one page, whole-page fit) and taps the middle of its link k: the
     * sample's links lie at x 72-300, y 600-60k to 640-60k on an A4 page.
     */
    static void tapLink(PDFLayoutView view, int k) {
        render(view);
        int w = view.getWidth(), h = view.getHeight();
        // The page scales to fit its narrower side and is centred. Example, 1080x1920 view: s =
        // min(1.815, 2.280) = 1.815, so x = 0 + 186*1.815 ≈ 337.6.
        float s = Math.min(w / 595f, h / 842f);
        // 186 is the middle of 72-300. y flips the page's bottom-up coordinates: 842 - (620 -
        // 60k). For k = 0 in a 1080x1920 view, y = 195.8 + 222*1.815 ≈ 598.8.
        float x = (w - 595 * s) / 2 + 186 * s, y = (h - 842 * s) / 2 + (842 - 620 + 60 * k) * s;
        long t = SystemClock.uptimeMillis();
        // Down and up land on the same point 50 ms apart, which reads as a tap and not a drag or
        // long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
