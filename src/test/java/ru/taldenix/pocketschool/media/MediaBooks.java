/*
 * Helpers for the media tests. useVariant rebuilds the sample book into a fresh cache directory,
 * copies it to variant.zip with chosen entries replaced or added, and installs that zip as
 * BookApplication.storage, so an already open reader reads the new content the next time it looks
 * up an entry. openReader waits for the first page view, presenter reads the activity's private
 * bookView field, links turns URIs into real annotations through the PDF engine, and row forces a
 * layout so a list row exists to click.
 */
package ru.taldenix.pocketschool.media;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.lingala.zip4j.core.ZipFile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.util.PDFMemStream;

import app.reader.BookPresenter;
import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.SampleBook;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.MainBookActivity;

/** What the media tests share: book variants, the reader's presenter and list rows. */
final class MediaBooks {
    private MediaBooks() {
    }

    /**
     * Makes the sample book with the given entries replaced or added (name, text, name, text ...)
     * the open archive, as the reader would have it.
     */
    static ZipFile useVariant(String... entries) throws Exception {
        // nanoTime gives each call its own directory, so a new variant never overwrites a zip an
        // earlier call installed.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "variant" + System.nanoTime());
        File sample = SampleBook.build(dir);
        File variant = new File(dir, "variant.zip");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(sample));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(variant))) {
            // Entries named in the arguments are skipped here and written after the copy, so a
            // replaced entry moves to the end of the archive; a name the sample lacks is simply
            // added.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // indexOf compares only the even positions, the names, never the texts.
                if (indexOf(entries, e.getName()) >= 0) continue;
                out.putNextEntry(new ZipEntry(e.getName()));
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            // Arguments must come in pairs; an odd count throws ArrayIndexOutOfBoundsException at
            // entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        ZipFile zip = new ZipFile(variant);
        // Replacing storage affects only later lookups; anything the reader has already read stays
        // as it was.
        BookApplication.getInstance().storage = zip;
        return zip;
    }

    private static int indexOf(String[] entries, String name) {
        for (int i = 0; i < entries.length; i += 2) if (entries[i].equals(name)) return i;
        return -1;
    }

    /**
     * The reader on the sample book, once its page view is shown: a section opened while the book
     * still loads would be replaced by the page when it arrives.
     */
    static MainBookActivity openReader() throws Exception {
        // Waiting for the page view matters: a section opened while the book still loads would be
        // replaced when the page arrives.
        MainBookActivity activity = TestBooks.openReader().setup().get();
        TestBooks.pageView(activity);
        return activity;
    }

    /** The presenter MainBookActivity made in onCreate (the listener of the book's links). */
    static BookPresenter presenter(MainBookActivity activity) throws Exception {
        // Depends on the private field name "bookView" in MainBookActivity.
        Field field = MainBookActivity.class.getDeclaredField("bookView");
        field.setAccessible(true);
        return (BookPresenter) field.get(activity);
    }

    /** The link annotations of a one-page PDF carrying these URIs, as the page view reports them. */
    static Page.Annotation[] links(String... uris) {
        Document doc = new Document();
        // One page with one link annotation per URI, encoded by SampleBook.pdf just as the book's
        // own links are; the null argument is the password.
        doc.OpenStream(new PDFMemStream(SampleBook.pdf(new String[]{"Links"}, new String[][]{uris})), null);
        return doc.GetPage(0).annotations().toArray(new Page.Annotation[0]);
    }

    /** Lays the list out and returns its row at the adapter position. */
    static View row(RecyclerView list, int position) {
        ShadowLooper.idleMainLooper();
        // A fixed 480x2000 px layout binds the rows that fit; findViewHolderForAdapterPosition
        // returns null for an unbound row, so an off-screen position would throw here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
