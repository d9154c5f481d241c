// Stand-in for the Radaee PDF SDK's com.radaee.pdf.Document, written from this app's calls.
// Opens a PDF from a file path or a PDFStream, walks the page tree (/Root /Pages /Kids, MediaBox
// inherited from the parents) and gives the page count, page sizes and Page objects.
// Open/OpenStream return 0 ok, -2 encrypted (not supported), -3 damaged or not a PDF,
// -10 path unreadable. The password is accepted and not needed for unencrypted files.
package com.radaee.pdf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Document {
    /** A PDF held outside a file; PDFMemStream holds one in memory. */
    public interface PDFStream {
        int get_size();

        void seek(int pos);

        /** Reads up to buf.length bytes from the current position, returns the count read. */
        int read(byte[] buf);
    }

    private PdfParser pdf;
    private final List<Page> pages = new ArrayList<>();

    public Document() {
    }

    public int Open(String path, String password) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return -10;
        }
        return load(data);
    }

    public int OpenStream(PDFStream stream, String password) {
        if (stream == null) return -10;
        byte[] data = new byte[Math.max(0, stream.get_size())];
        stream.seek(0);
        int off = 0;
        byte[] buf = new byte[8192];
        while (off < data.length) {
            int n = stream.read(buf);
            if (n <= 0) break;
            n = Math.min(n, data.length - off);
            System.arraycopy(buf, 0, data, off, n);
            off += n;
        }
        return load(data);
    }

    private int load(byte[] data) {
        Close();
        String head = new String(data, 0, Math.min(1024, data.length), java.nio.charset.StandardCharsets.ISO_8859_1);
        if (!head.contains("%PDF-")) return -3;
        PdfParser parser = new PdfParser(data);
        try {
            parser.readObjects();
            if (parser.trailer.containsKey("/Encrypt")) return -2;
            Map<String, Object> root = parser.dict(parser.trailer.get("/Root"));
            if (root == null) {
                for (Object o : parser.objects.values()) {
                    Map<String, Object> d = parser.dict(o);
                    if (d != null && "/Catalog".equals(d.get("/Type"))) root = d;
                }
            }
            if (root != null) walk(parser, root.get("/Pages"), null, 0);
            if (pages.isEmpty()) {
                // No usable page tree: take the /Type /Page objects in object number order.
                for (Object o : new TreeMap<>(parser.objects).values()) {
                    Map<String, Object> d = parser.dict(o);
                    if (d != null && "/Page".equals(d.get("/Type"))) addPage(parser, d, null);
                }
            }
        } catch (RuntimeException e) {
            pages.clear();
        }
        if (pages.isEmpty()) return -3;
        pdf = parser;
        return 0;
    }

    private void walk(PdfParser parser, Object node, float[] box, int depth) {
        Map<String, Object> d = parser.dict(node);
        if (d == null || depth > 64) return;
        float[] own = parser.rect(d.get("/MediaBox"));
        if (own != null) box = own;
        List<?> kids = parser.array(d.get("/Kids"));
        if (kids != null && !"/Page".equals(d.get("/Type"))) {
            for (Object kid : kids) walk(parser, kid, box, depth + 1);
        } else if ("/Page".equals(d.get("/Type"))) {
            addPage(parser, d, box);
        }
    }

    private void addPage(PdfParser parser, Map<String, Object> d, float[] box) {
        Map<String, Object> p = d;
        for (int i = 0; box == null && p != null && i < 64; i++, p = parser.dict(p.get("/Parent"))) {
            box = parser.rect(p.get("/MediaBox"));
        }
        if (box == null) box = new float[]{0, 0, 612, 792};
        pages.add(new Page(parser, d, box, pages.size()));
    }

    public boolean SetCache(String path) {
        // Always returns true and ignores the path; in the SDK, SetCache names a cache file for
        // the document.
        return true;
    }

    public int GetPageCount() {
        return pages.size();
    }

    public float GetPageWidth(int pageno) {
        return pageno >= 0 && pageno < pages.size() ? pages.get(pageno).width() : 0;
    }

    public float GetPageHeight(int pageno) {
        return pageno >= 0 && pageno < pages.size() ? pages.get(pageno).height() : 0;
    }

    /** {max page width, max page height}. */
    public float[] GetPagesMaxSize() {
        float[] size = new float[2];
        for (Page p : pages) {
            size[0] = Math.max(size[0], p.width());
            size[1] = Math.max(size[1], p.height());
        }
        return size;
    }

    public Page GetPage(int pageno) {
        return pageno >= 0 && pageno < pages.size() ? pages.get(pageno) : null;
    }

    public void Close() {
        // Here Close only clears the Java fields; in the SDK it frees the native document.
        pages.clear();
        pdf = null;
    }
}
