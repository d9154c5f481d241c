// Stand-in for the Radaee PDF SDK's com.radaee.reader.PDFLayoutView, written from this app's calls
// (including the app-specific fit setters and the two-argument OnPDFPageChanged).
// A View that draws the current page (style 4: page 0 alone, then pairs 1-2, 3-4, ...) through
// Page.RenderToBmp, scaled to the kept fit mode; a vertical drag scrolls a page taller than the
// view, a horizontal swipe (or, in the vertical styles, a drag past the end) turns the page, and a
// tap on a URI link reports OnPDFAnnotTapped. PDFFind searches the text of the content streams.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

import java.util.ArrayList;
import java.util.List;

public class PDFLayoutView extends View {
    public interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);
        void OnPDFPageChanged(int pageno, int prevPageno);
        void OnPDFBlankTapped();
        void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot);
        void OnPDFOpenURI(String uri);
        void OnPDFOpenJS(String js);
        void OnPDFOpenMovie(String path);
        void OnPDFOpenSound(int[] paras, String path);
        void OnPDFOpenAttachment(String path);
        void OnPDFOpen3D(String path);
        void OnPDFSelectEnd(String text);
        void OnPDFZoomStart();
        void OnPDFZoomEnd();
    }

    private static final int FIT_BASE = 0, FIT_WIDTH = 1, FIT_HEIGHT = 2;

    private Document doc;
    private PDFLayoutListener listener;
    private final PDFLayout layout = new PDFLayout();
    private int style = 3;
    private int page;
    private int fit = FIT_BASE;
    private Bitmap.Config bmpFormat = Bitmap.Config.ARGB_8888;
    private Bitmap bmp;
    /** Pages drawn last: {pageno, scale, x of the page's left edge, y of its bottom edge}. */
    private final List<float[]> shown = new ArrayList<>();
    private String findText;
    private boolean findCase, findWhole;
    private int findPage = -1, findIndex;
    private float downX, downY, lastY;
    private boolean moved;

    public PDFLayoutView(Context context) {
        super(context);
    }

    public void PDFSetBmpFormat(Bitmap.Config format) {
        bmpFormat = format;
        bmp = null;
        invalidate();
    }

    public void PDFOpen(Document doc, PDFLayoutListener listener) {
        this.doc = doc;
        this.listener = listener;
        page = 0;
        findPage = -1;
        layout.vReset();
        invalidate();
    }

    public void PDFClose() {
        doc = null;
        listener = null;
        shown.clear();
        bmp = null;
        invalidate();
    }

    /** 3 one page, 4 two pages, any other a vertical page (fits the width by default). */
    public void PDFSetView(int style) {
        this.style = style;
        layout.vReset();
        invalidate();
    }

    public int getStyle() {
        return style;
    }

    public PDFLayout getLayout() {
        return layout;
    }

    /** Base fit: the whole page(s) in styles 3 and 4, the width in the vertical style. */
    public void resetScale(int w, int h) {
        setFit(FIT_BASE);
    }

    /** The shown page or pair fills the view's width (the page number is not needed here). */
    public void setZoomFitHorizontal(int pageno, int w, int h) {
        setFit(FIT_WIDTH);
    }

    public void setZoomFitHorizontalOnePage(int pageno, int w, int h) {
        setFit(FIT_WIDTH);
    }

    public void setZoomFitVertical(int pageno, int w, int h) {
        setFit(FIT_HEIGHT);
    }

    private void setFit(int fit) {
        this.fit = fit;
        layout.vReset();
        invalidate();
    }

    public int PDFGetCurrPage() {
        return page;
    }

    public void PDFGotoPage(int pageno) {
        if (doc == null || pageno < 0 || pageno >= doc.GetPageCount()) return;
        invalidate();
        if (pageno == page) return;
        int prev = page;
        page = pageno;
        layout.vReset();
        if (listener != null) listener.OnPDFPageChanged(pageno, prev);
    }

    public void PDFFindStart(String text, boolean matchCase, boolean wholeWord) {
        findText = text;
        findCase = matchCase;
        findWhole = wholeWord;
        findPage = -1;
    }

    /** Goes to the next (dir > 0) or previous match from the last one, or from the current page. */
    public void PDFFind(int dir) {
        if (doc == null || findText == null || findText.isEmpty()) {
            OnFound(false);
            return;
        }
        dir = dir < 0 ? -1 : 1;
        boolean fresh = findPage != page;
        int from = fresh ? (dir > 0 ? -1 : Integer.MAX_VALUE) : findIndex;
        for (int p = page; p >= 0 && p < doc.GetPageCount(); p += dir) {
            int i = match(doc.GetPage(p).text(), from, dir);
            if (i >= 0) {
                findPage = p;
                findIndex = i;
                PDFGotoPage(p);
                OnFound(true);
                return;
            }
            from = dir > 0 ? -1 : Integer.MAX_VALUE;
        }
        OnFound(false);
    }

    private int match(String text, int from, int dir) {
        String hay = findCase ? text : text.toLowerCase();
        String needle = findCase ? findText : findText.toLowerCase();
        int i = from;
        do {
            i = dir > 0 ? hay.indexOf(needle, i + 1) : hay.lastIndexOf(needle, i == Integer.MAX_VALUE ? i : i - 1);
        } while (i >= 0 && findWhole && !(isWordEdge(hay, i - 1) && isWordEdge(hay, i + needle.length())));
        return i;
    }

    private static boolean isWordEdge(String s, int i) {
        return i < 0 || i >= s.length() || !Character.isLetterOrDigit(s.charAt(i));
    }

    /** Called after a search step; true when a match was found and its page shown. */
    public void OnFound(boolean found) {
        invalidate();
    }

    /** Called after the current page has been drawn. */
    public void OnPageRendered(int pageno) {
    }

    private int[] pagesShown() {
        if (style != 4 || page == 0) return new int[]{page};
        int left = page % 2 == 1 ? page : page - 1;
        return left + 1 < doc.GetPageCount() ? new int[]{left, left + 1} : new int[]{left};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        shown.clear();
        int vw = getWidth(), vh = getHeight();
        if (doc == null || doc.GetPageCount() == 0 || vw <= 0 || vh <= 0) return;
        int[] pages = pagesShown();
        float cw = 0, ch = 0;
        for (int p : pages) {
            cw += doc.GetPageWidth(p);
            ch = Math.max(ch, doc.GetPageHeight(p));
        }
        float sw = vw / cw, sh = vh / ch;
        float scale = fit == FIT_WIDTH ? sw : fit == FIT_HEIGHT ? sh : (style == 3 || style == 4) ? Math.min(sw, sh) : sw;
        layout.vSetMax((int) (ch * scale) - vh);
        float left = Math.max(0, (vw - cw * scale) / 2);
        float top = ch * scale <= vh ? (vh - ch * scale) / 2 : -layout.vGetY();
        if (bmp == null || bmp.getWidth() != vw || bmp.getHeight() != vh) {
            bmp = Bitmap.createBitmap(vw, vh, bmpFormat);
        }
        bmp.eraseColor(Color.LTGRAY);
        for (int p : pages) {
            float h = doc.GetPageHeight(p) * scale;
            float bottom = top + (ch * scale + h) / 2;
            Matrix mat = new Matrix(scale, -scale, left, bottom);
            doc.GetPage(p).RenderToBmp(bmp, mat);
            mat.Destroy();
            shown.add(new float[]{p, scale, left, bottom});
            left += doc.GetPageWidth(p) * scale;
        }
        canvas.drawBitmap(bmp, 0, 0, null);
        OnPageRendered(page);
    }

    /**
     * This stub handles only one-finger drags, taps and swipes, and it never calls OnPDFZoomStart
     * or OnPDFZoomEnd, unlike Radaee's PDFLayoutView, which zooms on a pinch gesture and reports
     * it through those callbacks.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (doc == null) return super.onTouchEvent(ev);
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = lastY = y;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) moved = true;
                if (moved) {
                    layout.vMove((int) (lastY - y), getHeight());
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                int dragged = layout.vGetY();
                layout.vMoveEnd();
                float dx = x - downX, dy = y - downY;
                if (!moved) {
                    tap(x, y);
                } else if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > getWidth() / 8f) {
                    turn(dx < 0 ? 1 : -1);
                } else if (style != 3 && style != 4 && Math.abs(dragged - layout.vGetY()) > getHeight() / 8) {
                    turn(dragged > layout.vGetY() ? 1 : -1);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                layout.vMoveEnd();
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void turn(int dir) {
        int target = page + dir;
        if (style == 4) {
            int left = page == 0 ? 0 : (page % 2 == 1 ? page : page - 1);
            target = dir > 0 ? (left == 0 ? 1 : left + 2) : (left <= 1 ? 0 : left - 2);
        }
        PDFGotoPage(target);
    }

    private void tap(float x, float y) {
        if (listener == null) return;
        for (float[] s : shown) {
            int p = (int) s[0];
            float px = (x - s[2]) / s[1], py = (s[3] - y) / s[1];
            for (Page.Annotation a : doc.GetPage(p).annotations()) {
                float[] r = a.GetRect();
                if (a.GetURI() != null && px >= r[0] && px <= r[2] && py >= r[1] && py <= r[3]) {
                    listener.OnPDFAnnotTapped(new VPage(p), a);
                    return;
                }
            }
        }
        listener.OnPDFBlankTapped();
    }
}
