// Stand-in for the Radaee PDF SDK's com.radaee.pdf.Page, written from this app's calls.
// RenderToBmp draws a plain placeholder of the page (white sheet, border, outlines of the link
// areas, the 1-based page number) through the Matrix; no real PDF rendering. Annotations are read
// from the page's /Annots (URI links: /A << /S /URI /URI (...) >>), the text from the strings its
// content stream shows. Page coordinates count from the lower-left corner of the MediaBox.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Page {
    /** An annotation of the page: its rectangle and, for URI links, the URI text. */
    public static class Annotation {
        private final float[] rect;
        private final String uri;

        Annotation(float[] rect, String uri) {
            this.rect = rect;
            this.uri = uri;
        }

        /** The URI of a URI link action, or null. */
        public String GetURI() {
            return uri;
        }

        /** {left, bottom, right, top} in page coordinates (used by the stand-in view). */
        public float[] GetRect() {
            return rect.clone();
        }
    }

    private final PdfParser pdf;
    private final Map<String, Object> dict;
    private final float[] box;
    private final int index;
    private List<Annotation> annots;
    private String text;

    Page(PdfParser pdf, Map<String, Object> dict, float[] box, int index) {
        this.pdf = pdf;
        this.dict = dict;
        this.box = box;
        this.index = index;
    }

    float width() {
        return box[2] - box[0];
    }

    float height() {
        return box[3] - box[1];
    }

    public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
        if (bmp == null || mat == null || !bmp.isMutable()) return false;
        Canvas canvas = new Canvas(bmp);
        RectF r = map(mat, new float[]{0, 0, width(), height()});
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, Math.min(r.width(), r.height()) / 200));
        paint.setColor(Color.GRAY);
        canvas.drawRect(r, paint);
        paint.setColor(0xff3366cc);
        for (Annotation a : annotations()) {
            if (a.uri != null) canvas.drawRect(map(mat, a.rect), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(8, Math.min(r.width(), r.height()) / 6));
        canvas.drawText(String.valueOf(index + 1), r.centerX(), r.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        return true;
    }

    private static RectF map(Matrix m, float[] rect) {
        RectF r = new RectF(m.x(rect[0]), m.y(rect[1]), m.x(rect[2]), m.y(rect[3]));
        r.sort();
        return r;
    }

    /**
     * Empty here, while the SDK's Page.Close frees the native page.
     */
    public void Close() {
    }

    /** The page's annotations that have a rectangle (used by the stand-in view). */
    public List<Annotation> annotations() {
        if (annots != null) return annots;
        List<Annotation> list = new ArrayList<>();
        List<?> refs = pdf.array(dict.get("/Annots"));
        if (refs != null) {
            for (Object ref : refs) {
                Map<String, Object> a = pdf.dict(ref);
                float[] rect = a == null ? null : pdf.rect(a.get("/Rect"));
                if (rect == null) continue;
                rect = new float[]{rect[0] - box[0], rect[1] - box[1], rect[2] - box[0], rect[3] - box[1]};
                Map<String, Object> action = pdf.dict(a.get("/A"));
                String uri = null;
                if (action != null && "/URI".equals(pdf.resolve(action.get("/S")))) {
                    uri = PdfParser.text(pdf.resolve(action.get("/URI")));
                }
                list.add(new Annotation(rect, uri));
            }
        }
        return annots = list;
    }

    /** The text the page's content streams show (used by the stand-in view's search). */
    public String text() {
        if (text != null) return text;
        Object contents = pdf.resolve(dict.get("/Contents"));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        List<?> parts = contents instanceof List ? (List<?>) contents : java.util.Collections.singletonList(contents);
        for (Object part : parts) {
            byte[] data = pdf.streamData(part);
            all.write(data, 0, data.length);
            all.write('\n');
        }
        return text = PdfParser.contentText(all.toByteArray());
    }
}
