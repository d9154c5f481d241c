/*
 * Checks the multimedia section's list against four layouts of mmd.xml, swapping the file in the
 * open archive with MediaBooks.useVariant between checks and reopening section 6 each time so the
 * list is rebuilt from the new entry. Flat layouts get a MediaItemAdapter whose rows open a
 * dialog; folder and element layouts get a MediaGroupAdapter whose header rows expand and
 * collapse, changing the item count and the header's title colour.
 */
package ru.taldenix.pocketschool.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import adapter.MediaGroupAdapter;
import adapter.MediaItemAdapter;
import app.dialogs.ImageDialogFragment;
import app.dialogs.VideoDialogFragment;
import app.reader.ColorRes;
import app.reader.IdRes;
import ru.taldenix.pocketschool.R;
import ru.taldenix.pocketschool.activities.MainBookActivity;

@RunWith(RobolectricTestRunner.class)
public class MultimediaListTest {
    private static final String MMD = "abc_s01_xml/mmd.xml";

    private MainBookActivity activity;

    /**
     * Selecting section 6 again rebuilds the list from the current storage, which is how each
     * variant below takes effect.
     */
    private RecyclerView openMultimedia() {
        activity.updateSelection(6, false);
        ShadowLooper.idleMainLooper();
        return activity.findViewById(IdRes.multimedia_list);
    }

    /**
     * Goes through MediaBooks.row, so the list is laid out before the title is read.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) MediaBooks.row(list, position).findViewById(IdRes.title)).getText().toString();
    }

    /**
     * Menu 6 lists the book's media in each layout of mmd.xml: attribute items without folders
     * and the old keyword/path/type lists flat, folders and the element layout as groups (by
     * folder, by type) that open and close on a header tap, the title taking the open colour.
     */
    @Test
    public void multimediaSectionListsEachXmlLayout() throws Exception {
        activity = MediaBooks.openReader();

        RecyclerView list = openMultimedia();
        assertTrue(list.getAdapter() instanceof MediaItemAdapter);
        // Three rows in mmd.xml order (Photo, Clip, Song); clicking row 0, the picture, opens the
        // image dialog.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Clip", title(list, 1));
        MediaBooks.row(list, 0).performClick();
        assertTrue(activity.activeDialog instanceof ImageDialogFragment);
        activity.dismissActiveDialog();

        // Keywords, paths and types are siblings in one element here, and the first entry has no
        // type; the second, typed "animation" with an mp4 path, is row 1 and opens the video
        // dialog.
        MediaBooks.useVariant(MMD, "<media><keyword>Song</keyword><path>msong.mp3</path>" // no type
                + "<keyword>Cartoon</keyword><path>mclip.mp4</path><type>animation</type></media>");
        list = openMultimedia();
        assertTrue(list.getAdapter() instanceof MediaItemAdapter);
        assertEquals("Cartoon", title(list, 1));
        MediaBooks.row(list, 1).performClick();
        assertTrue(activity.activeDialog instanceof VideoDialogFragment);
        activity.dismissActiveDialog();

        MediaBooks.useVariant(MMD, "<items><item itemtype=\"folder\" keyword=\"Chapter 1\"/>"
                + "<item itemtype=\"content\" keyword=\"Photo\" path=\"mphoto.jpg\" type=\"IMAGE\"/>"
                + "<item itemtype=\"folder\" keyword=\"Chapter 2\"/>"
                + "<item itemtype=\"content\" keyword=\"Clip\" path=\"mclip.mp4\" type=\"VIDEO\"/></items>");
        // Two folders collapse to two header rows; tapping "Chapter 2" inserts its one item after
        // it, making three rows, with Clip at position 2.
        list = openMultimedia();
        assertTrue(list.getAdapter() instanceof MediaGroupAdapter);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Chapter 2", title(list, 1));
        MediaBooks.row(list, 1).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        TextView header = MediaBooks.row(list, 1).findViewById(IdRes.title);
        // The header's TextView is held across the collapse below, so the colour must change on
        // that same view.
        assertEquals(ContextCompat.getColor(activity, ColorRes.expandedTitle), header.getCurrentTextColor());
        MediaBooks.row(list, 2).performClick();
        assertTrue(activity.activeDialog instanceof VideoDialogFragment);
        activity.dismissActiveDialog();
        MediaBooks.row(list, 1).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(ContextCompat.getColor(activity, ColorRes.collapsedTitle), header.getCurrentTextColor());

        // Element items grouped by type: the image group comes first and the sound group second;
        // opening group 0 puts Photo at 1 and Map at 2, even though mmap.jpg is not in the zip.
        MediaBooks.useVariant(MMD, "<items><item><keyword>Photo</keyword><path>mphoto.jpg</path><type>IMAGE</type></item>"
                + "<item><keyword>Song</keyword><path>msong.mp3</path><type>SOUND</type></item>"
                + "<item><keyword>Map</keyword><path>mmap.jpg</path><type>IMAGE</type></item></items>");
        list = openMultimedia();
        assertTrue(list.getAdapter() instanceof MediaGroupAdapter);
        assertEquals(activity.getString(R.string.mediaTypeImage), title(list, 0));
        assertEquals(activity.getString(R.string.mediaTypeSound), title(list, 1));
        MediaBooks.row(list, 0).performClick();
        assertEquals("Map", title(list, 2));
    }
}
