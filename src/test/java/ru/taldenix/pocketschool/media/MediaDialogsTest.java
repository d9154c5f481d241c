/*
 * Checks the media dialogs the reader opens, both from the multimedia list (section 6) and from
 * Мультимедиа links tapped on the page. openFromList switches to the section, lays the list out
 * and clicks a row, returning the dialog the activity tracks as activeDialog; the link test
 * instead hands BookPresenter annotations built by MediaBooks.links. Other checks cover
 * BookDataSource's byte ranges within a zip entry and the shared close behaviour: player stopped,
 * shade hidden, drawer toggle enabled again. Each test opens its own reader, and useVariant swaps
 * the archive under it when a case needs other entries.
 */
package ru.taldenix.pocketschool.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import app.core.BookDataSource;
import app.core.BookUtils;
import app.dialogs.AudioDialog;
import app.dialogs.ImageDialogFragment;
import app.dialogs.VideoDialogFragment;
import app.reader.BookPresenter;
import app.reader.DimenRes;
import app.reader.IdRes;
import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.R;
import ru.taldenix.pocketschool.TestBooks;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.dto.Bookmark;
import uk.co.senab.photoview.PhotoViewAttacher;

@RunWith(RobolectricTestRunner.class)
public class MediaDialogsTest {
    /**
     * Set by each test before the helpers below, which read it.
     */
    private MainBookActivity activity;

    private DialogFragment openFromList(int row) {
        activity.updateSelection(6, false);
        ShadowLooper.idleMainLooper();
        MediaBooks.row(activity.findViewById(IdRes.multimedia_list), row).performClick();
        ShadowLooper.idleMainLooper();
        // activeDialog can be null when no dialog opened, as in the missing-picture case.
        return activity.activeDialog;
    }

    /**
     * The picture comes from the zip into a zoomable view (PhotoView); a picture the book lacks
     * shows the app's message.
     */
    @Test
    public void imageDialogShowsThePictureWithZoom() throws Exception {
        activity = MediaBooks.openReader();
        ImageView image = openFromList(0).getView().findViewById(IdRes.mediaImage);
        // The picture is decoded asynchronously, so the test waits for the drawable.
        TestBooks.waitFor(() -> image.getDrawable() != null);
        // A width of 40 matches SampleBook's jpeg(), showing that the bitmap is the zip's picture.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The MATRIX scale type together with a PhotoViewAttacher touch listener shows zoom is
        // attached to the view.
        assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
        assertTrue(shadowOf(image).getOnTouchListener() instanceof PhotoViewAttacher);
        activity.dismissActiveDialog();

        // The only item now names a file absent from _media, so row 0 points at nothing and the
        // reader shows mediaNotFound instead of a dialog.
        MediaBooks.useVariant("abc_s01_xml/mmd.xml",
                "<items><item itemtype=\"content\" keyword=\"Lost\" path=\"mlost.jpg\" type=\"IMAGE\"/></items>");
        openFromList(0);
        assertEquals(activity.getString(R.string.mediaNotFound), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The clip plays from the zip through BookDataSource (under Robolectric ExoPlayer gets the
     * entry's bytes and cannot recognise them); fullscreen widens the window and back; close
     * releases the player and clears the reader's shade.
     */
    @Test
    public void videoDialogPlaysTheClipFromTheZip() throws Exception {
        activity = MediaBooks.openReader();
        DialogFragment dialog = openFromList(1);
        PlayerView playerView = dialog.getView().findViewById(IdRes.playerView);
        SimpleExoPlayer player = (SimpleExoPlayer) playerView.getPlayer();
        // The media URI is the entry path inside the zip: NAME + "_media/" + the item's path.
        assertEquals(Uri.parse("abc_s01_media/mclip.mp4"), player.getCurrentMediaItem().playbackProperties.uri);
        assertEquals("mf_1", BookUtils.toBookKey("Ф#1")); // the media key's "Ф#" prefix fix
        // Up to 300 rounds of 20 ms looper time plus a 10 ms sleep, about nine seconds, for the
        // player's loading thread to fail.
        for (int i = 0; i < 300 && player.getPlayerError() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // The 64 zero bytes reach ExoPlayer but match no container, so this error shows the data
        // came from the entry.
        assertTrue(player.getPlayerError().getSourceException() instanceof UnrecognizedInputFormatException);

        View fullscreen = dialog.getView().findViewById(IdRes.fullscreen);
        fullscreen.performClick();
        // In portrait the first click widens the window to MATCH_PARENT, and the second restores
        // the dialogWidth dimension.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getDialog().getWindow().getAttributes().width);
        fullscreen.performClick();
        assertEquals(activity.getResources().getDimensionPixelSize(DimenRes.dialogWidth),
                dialog.getDialog().getWindow().getAttributes().width);
        // Adds the landscape qualifier; the third click then sets resize mode 2, ExoPlayer's
        // RESIZE_MODE_FIXED_HEIGHT, and full height.
        RuntimeEnvironment.setQualifiers("+land");
        fullscreen.performClick();
        assertEquals(2, playerView.getResizeMode());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getDialog().getWindow().getAttributes().height);

        dialog.getView().findViewById(IdRes.close).performClick();
        ShadowLooper.idleMainLooper();
        // After close, play-when-ready is off and the player is back in STATE_IDLE.
        assertFalse(player.getPlayWhenReady());
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertNull(activity.activeDialog);
        assertEquals(View.GONE, activity.findViewById(IdRes.dialogShade).getVisibility());
    }

    /**
     * BookDataSource serves the player's requests from the zip entry: from the requested
     * position, for the requested length or up to the entry's end; a missing entry fails to open.
     */
    @Test
    public void bookDataSourceReadsTheEntryFromThePosition() throws Exception {
        StringBuilder clip = new StringBuilder();
        // Characters 0 to 99 are each one byte in UTF-8, so the entry holds exactly the bytes 0 to
        // 99, each equal to its index.
        for (int i = 0; i < 100; i++) clip.append((char) i);
        MediaBooks.useVariant("abc_s01_media/mclip.mp4", clip.toString());
        Uri uri = Uri.parse("abc_s01_media/mclip.mp4");
        BookDataSource source = new BookDataSource(new DataSpec(uri));
        byte[] buffer = new byte[200];

        // Position 30 with no length reads to the end: 100 - 30 = 70 bytes, the first being 30 and
        // the one at index 69 being 99.
        assertEquals(70, source.open(new DataSpec(uri, 30, C.LENGTH_UNSET)));
        int read = 0;
        // Reads until -1, each call writing just after the bytes already read.
        for (int n; (n = source.read(buffer, read, buffer.length - read)) != -1; ) read += n;
        assertEquals(70, read);
        assertEquals(30, buffer[0]);
        assertEquals(99, buffer[69]);
        source.close();

        // Position 90 with length 5 serves only 5 bytes even though 100 are asked for; the next
        // read then returns -1.
        assertEquals(5, source.open(new DataSpec(uri, 90, 5)));
        assertEquals(5, source.read(buffer, 0, 100));
        assertEquals(90, buffer[0]);
        assertEquals(-1, source.read(buffer, 0, 100));
        source.close();

        try {
            // The same source is reused after close; a missing entry makes open throw an
            // IOException whose cause is FileNotFoundException.
            source.open(new DataSpec(Uri.parse("abc_s01_media/mlost.mp4")));
            throw new AssertionError("a missing entry opened");
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
    }

    /**
     * Assumes no bookmarks exist beforehand: one click stores exactly one and selects the button,
     * a second click removes it and clears the selection.
     */
    private void bookmarkAddsAndRemoves(View root, String description, String type) {
        View button = root.findViewById(IdRes.bookmarkButton);
        button.performClick();
        List<Bookmark> bookmarks = Bookmark.getBookmarks(activity);
        assertEquals(1, bookmarks.size());
        assertEquals(description, bookmarks.get(0).description);
        assertEquals(type, bookmarks.get(0).type);
        assertTrue(button.isSelected());
        button.performClick();
        assertTrue(Bookmark.getBookmarks(activity).isEmpty());
        assertFalse(button.isSelected());
    }

    private void closeClearsShadeAndMenu(View root, int closeId) {
        View shade = activity.findViewById(IdRes.dialogShade);
        // Which toggle id is used depends on BookApplication.isLargeScreen.
        View drawerToggle = activity.findViewById(BookApplication.isLargeScreen ? IdRes.drawerToggleLarge : IdRes.drawerToggleSmall);
        assertEquals(View.VISIBLE, shade.getVisibility());
        assertFalse(drawerToggle.isEnabled());
        root.findViewById(closeId).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.activeDialog);
        assertEquals(View.GONE, shade.getVisibility());
        assertTrue(drawerToggle.isEnabled());
    }

    /**
     * Мультимедиа: links open the matching media (picture, clip, the sound panel), an unknown
     * name shows the app's message; each media view's bookmark button adds and removes its
     * bookmark, and closing a dialog clears the reader's shade and menu lock.
     */
    @Test
    public void mediaLinksOpenTheirDialogsWithBookmarks() throws Exception {
        // Every media file reports a 60000 ms duration with no preparation delay, so the sound
        // panel gets a playable length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = MediaBooks.openReader();
        BookPresenter presenter = MediaBooks.presenter(activity);

        // Annotations come from a real PDF page, so the presenter decodes the same encoded URI a
        // book link carries; the view argument is null.
        presenter.OnPDFAnnotTapped(null, MediaBooks.links("Мультимедиа:mphoto")[0]);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.activeDialog instanceof ImageDialogFragment);
        // Image and video bookmarks take the file name as description and its extension as type;
        // the sound's type is "SOUND".
        bookmarkAddsAndRemoves(activity.activeDialog.getView(), "mphoto.jpg", "jpg");
        closeClearsShadeAndMenu(activity.activeDialog.getView(), IdRes.closeButton);

        presenter.OnPDFAnnotTapped(null, MediaBooks.links("Мультимедиа:mclip")[0]);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.activeDialog instanceof VideoDialogFragment);
        bookmarkAddsAndRemoves(activity.activeDialog.getView(), "mclip.mp4", "mp4");
        closeClearsShadeAndMenu(activity.activeDialog.getView(), IdRes.close);

        // The sound opens as a panel inside the activity, not as a dialog, so it is looked up by
        // id and closed by its own button.
        presenter.OnPDFAnnotTapped(null, MediaBooks.links("Мультимедиа:msong")[0]);
        View soundLayout = activity.findViewById(IdRes.soundLayout);
        assertEquals(View.VISIBLE, soundLayout.getVisibility());
        bookmarkAddsAndRemoves(soundLayout, "msong.mp3", "SOUND");
        soundLayout.findViewById(IdRes.closeButton).performClick();

        // Row 2 is Song, in mmd.xml order.
        AudioDialog audio = (AudioDialog) openFromList(2);
        bookmarkAddsAndRemoves(audio.getView(), "msong.mp3", "SOUND");
        closeClearsShadeAndMenu(audio.getView(), IdRes.closeButton);

        // An unknown media name shows item_not_found, a different message from mediaNotFound for a
        // listed file missing from the zip.
        presenter.OnPDFAnnotTapped(null, MediaBooks.links("Мультимедиа:mnothing")[0]);
        assertEquals(activity.getString(R.string.item_not_found), ShadowToast.getTextOfLatestToast());
    }
}
