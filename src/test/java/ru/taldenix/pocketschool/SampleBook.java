/*
 * Writes the sample book archive used by the reader tests. build creates the zip and fills it
 * entry by entry through the two put overloads: text goes in as UTF-8, the picture as a real JPEG
 * from jpeg(), and every PDF part comes from pdf(). pdf keeps the PDF as a list of object bodies
 * numbered by their position, then writes each body while recording its byte offset for the
 * cross-reference table that lets a PDF reader find them. Nothing is kept between calls, so build
 * can target any directory, and calling it again on the same one overwrites the zip.
 */
package ru.taldenix.pocketschool;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds the small sample book the tests open: a zip laid out as the app reads it (main PDFs,
 * index XMLs, tables, media, interactives, tests, dictionary, config.xml), with plain,
 * uncompressed PDFs whose pages carry their text and link annotations.
 */
public final class SampleBook {
    /**
     * Prefixes every book-specific entry and names the zip itself, so entry paths and file name
     * always agree; the other tests spell the same "abc_s01" literally.
     */
    public static final String NAME = "abc_s01";

    private SampleBook() {
    }

    /** Writes abc_s01.zip into dir and returns it. */
    public static File build(File dir) throws IOException {
        // The result of mkdirs is not checked; if the directory cannot be made, the
        // FileOutputStream below throws instead.
        dir.mkdirs();
        File zip = new File(dir, NAME + ".zip");
        // Closing the stream at the end of the try block writes the zip's central directory, so
        // the file is only a complete archive after the block, which is why zip is returned there.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // "ubk": the part an s01 book opens first (MainBookActivity); ubk1 is for s71-s98 books
            put(out, NAME + "_book/ubk_s01.pdf", pdf(new String[]{"Atom page one", "Molecule page two", "Crystal page three"},
                    new String[][]{{"Страница:3", "Словарь:Atom", "Мультимедиа:mphoto"}, {"Страница:ubk2_1"}, {"Словарь:Zebra"}}));
            // The links above give page one a page number, a dictionary word and a media name,
            // page two a jump to the second part, and page three the word "Zebra", which dct.xml
            // below does not list.
            put(out, NAME + "_book/ubk2_s01.pdf", pdf(new String[]{"Second part one", "Second part two"}, new String[][]{{}, {}}));
            put(out, NAME + "_book/zbk_s01.pdf", pdf(new String[]{"Workbook one"}, new String[][]{{}}));
            // Index items name their file by path relative to the matching folder, here t1.pdf
            // under _table.
            put(out, NAME + "_xml/tbl.xml", "<items><item itemtype=\"content\" keyword=\"Chapter 1\" path=\"t1.pdf\"/></items>");
            put(out, NAME + "_table/t1.pdf", pdf(new String[]{"Table one"}, new String[][]{{}}));
            // The three media items are listed in this order, and the list tests rely on it (row 0
            // Photo, 1 Clip, 2 Song); type decides which dialog a row opens.
            put(out, NAME + "_xml/mmd.xml", "<items><item itemtype=\"content\" keyword=\"Photo\" path=\"mphoto.jpg\" type=\"IMAGE\"/>"
                    + "<item itemtype=\"content\" keyword=\"Clip\" path=\"mclip.mp4\" type=\"VIDEO\"/>"
                    + "<item itemtype=\"content\" keyword=\"Song\" path=\"msong.mp3\" type=\"SOUND\"/></items>");
            put(out, NAME + "_media/mphoto.jpg", jpeg());
            // Clip and song are 64 zero bytes: a player receives bytes from the entry but finds no
            // format it recognises, which the video test expects.
            put(out, NAME + "_media/mclip.mp4", new byte[64]);
            put(out, NAME + "_media/msong.mp3", new byte[64]);
            // Interactive and test items point by description to a folder holding index.html,
            // rather than by path.
            put(out, NAME + "_xml/int.xml", "<items><item itemtype=\"content\" keyword=\"Demo\" description=\"demo1\"/></items>");
            put(out, NAME + "_interactive/demo1/index.html", "<html><body><h1>Demo</h1><img src=\"pic.png\"></body></html>");
            put(out, NAME + "_xml/tst.xml", "<items><item itemtype=\"content\" keyword=\"Quiz\" description=\"quiz1\"/></items>");
            put(out, NAME + "_test/quiz1/index.html", "<html><body><h1>Quiz</h1></body></html>");
            put(out, NAME + "_xml/dct.xml", "<items><item itemtype=\"content\" keyword=\"Atom\" path=\"atom.pdf\"/></items>");
            put(out, NAME + "_dictionary/atom.pdf", pdf(new String[]{"Atom: the smallest particle"}, new String[][]{{}}));
            put(out, NAME + "_dictionary/dct_s01.pdf", pdf(new String[]{"Dictionary A", "Dictionary B"}, new String[][]{{}, {}}));
            // Instruction, about and config.xml sit at the archive root, outside the NAME prefix.
            put(out, "instruction/android/index.html", "<html><body>Instruction</body></html>");
            put(out, "about/about.html", "<html><body>About</body></html>");
            put(out, "config.xml", "<config><item><keyword>isFullBack</keyword><data>true</data></item>"
                    + "<item><keyword>MaterialWindow</keyword><data>3</data></item></config>");
        }
        return zip;
    }

    /**
     * UTF-8, so the Cyrillic link texts and XML keep their characters.
     */
    private static void put(ZipOutputStream out, String name, String text) throws IOException {
        put(out, name, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void put(ZipOutputStream out, String name, byte[] data) throws IOException {
        // Each entry uses ZipOutputStream's default DEFLATED method; the entry is finished by
        // closeEntry before the next one starts.
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    private static byte[] jpeg() throws IOException {
        // A 40x30 image with no pixels set, so it is all black; the image dialog test checks the
        // decoded width of 40.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    /**
     * A plain PDF: one A4-sized page per text, each showing its text, with one URI link
     * annotation per entry of links[page] (the URI percent-encoded, as the app decodes it).
     */
    public static byte[] pdf(String[] pages, String[][] links) {
        // The body at list index i becomes object number i + 1, so the catalog is object 1 and the
        // page tree object 2, as every "2 0 R" below assumes.
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        // A null placeholder keeps index 1 for the page tree until the page numbers it must list
        // are known.
        objects.add(null); // the page tree, once the kids are known
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.length; i++) {
            // The page takes the next object number. For the first page two objects exist, so the
            // page is 3, its content 4 and three links 5, 6 and 7; the next page then starts at 8.
            int pageNum = objects.size() + 1;
            // The page text goes into the literal string unescaped, so page texts stay plain ASCII
            // without parentheses or backslashes, as all callers' texts are.
            String content = "BT /F1 24 Tf 72 720 Td (" + pages[i] + ") Tj ET";
            StringBuilder annots = new StringBuilder();
            List<String> annotObjects = new ArrayList<>();
            for (int k = 0; k < links[i].length; k++) {
                // Link boxes are 40 units tall and stacked 60 apart downwards: k = 0 gives 600 to
                // 640, k = 1 gives 540 to 580, k = 2 gives 480 to 520.
                int y = 600 - 60 * k;
                // Uri.encode keeps ":" and percent-encodes the rest, so Cyrillic link texts become
                // ASCII escapes that survive the ISO-8859-1 output.
                annotObjects.add("<< /Type /Annot /Subtype /Link /Rect [72 " + y + " 300 " + (y + 40) + "] /A << /S /URI /URI ("
                        + android.net.Uri.encode(links[i][k], ":") + ") >> >>");
                // Annotations are added right after the page and its content stream, hence object
                // number pageNum + 2 + k.
                annots.append(pageNum + 2 + k).append(" 0 R ");
            }
            // An empty /Annots array is left out entirely for pages without links.
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents " + (pageNum + 1) + " 0 R"
                    + " /Resources << /Font << /F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> >> >>"
                    + (annotObjects.isEmpty() ? "" : " /Annots [" + annots + "]") + " >>");
            // /Length counts characters, which equals bytes because the content is ASCII.
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
            objects.addAll(annotObjects);
            kids.append(pageNum).append(" 0 R ");
        }
        // Filled in last, once kids holds every page reference, e.g. "[3 0 R 8 0 R ]" for two
        // pages.
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.length + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // Offsets are measured in ISO-8859-1 bytes, one per character, matching the encoding
            // of the final result.
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        // Entry 0 is the head of the free list, so the table and /Size count objects.size() + 1;
        // every entry is exactly 20 bytes, as the format requires.
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        // startxref gives the byte offset of the "xref" keyword measured just before it was
        // appended.
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
