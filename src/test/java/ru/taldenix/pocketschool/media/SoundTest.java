/*
 * Robolectric tests drive the book's sound player through its two front ends, the dialog opened
 * from the multimedia list and the sound panel opened by a link in the reader, and then through
 * the load-failure path. ShadowMediaPlayer's create listener stores each new player's shadow in
 * the player field, so every check reads the player made most recently. The media info provider
 * gives each sound a length. The shared playPauseSeekStop routine runs the same control sequence
 * on whichever root view hosts the controls. The idle helper advances the main looper so the
 * player's clock keeps updating the time label.
 */
package ru.taldenix.pocketschool.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.time.Duration;

import app.core.BookUtils;
import app.dialogs.AudioDialog;
import app.reader.IdRes;
import ru.taldenix.pocketschool.R;
import ru.taldenix.pocketschool.activities.MainBookActivity;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Reassigned by the create listener for every new player, so once the dialog's player is
     * released, the panel's new player takes its place here.
     */
    private ShadowMediaPlayer player;

    /** Lets ms pass in steps of the players' 100 ms clock tick. */
    private static void idle(long ms) {
        // Runs work that is already due before any time passes, so idle(0) only flushes pending
        // tasks such as the start of playback.
        shadowOf(Looper.getMainLooper()).idle();
        // Steps 100 ms at a time so that each tick of the player clock gets to run. A length that
        // is not a multiple of 100 rounds up: 150 ms steps at t = 0 and t = 100, 200 ms in all.
        // 1000 ms is ten steps.
        for (long t = 0; t < ms; t += 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Play, pause, play again, seek and stop on the player's own controls. */
    private void playPauseSeekStop(View root) {
        View play = root.findViewById(IdRes.playButton);
        SeekBar seekBar = root.findViewById(IdRes.seekBar);
        idle(0);
        // Opening the sound starts it without any tap.
        assertEquals(State.STARTED, player.getState());
        idle(1000);
        assertEquals("00:01", text(root, IdRes.soundTime));

        play.performClick();
        assertEquals(State.PAUSED, player.getState());
        idle(1000);
        // While paused, one more second must leave the label at 00:01.
        assertEquals("00:01", text(root, IdRes.soundTime));
        play.performClick();
        assertEquals(State.STARTED, player.getState());
        idle(1000);
        // Resuming continues from the paused position, so the label shows 00:02 (two playing
        // seconds) rather than 00:03 (which would count the paused one).
        assertEquals("00:02", text(root, IdRes.soundTime));

        // Setting progress from code is not a touch, so the stop-tracking callback is called by
        // hand to make the seek happen. 4000 ms lies inside the 60000 ms length given below.
        seekBar.setProgress(4000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(1000);
        // Both the player and the bar must be at or past 4000 ms, which shows the seek reached the
        // player and the bar followed it.
        assertTrue(player.getCurrentPositionRaw() >= 4000 && seekBar.getProgress() >= 4000);

        play.performLongClick();
        assertEquals(root.getContext().getString(R.string.soundStopped), ShadowToast.getTextOfLatestToast());
        assertEquals("00:00", text(root, IdRes.soundTime));
        assertEquals(0, seekBar.getProgress());
        play.performClick();
        idle(0);
        assertEquals(State.STARTED, player.getState());
        // After a stop, play starts again from the beginning; under 100 ms means at most one clock
        // step has passed.
        assertTrue(player.getCurrentPositionRaw() < 100);
    }

    /**
     * The book's sound plays in AudioDialog (the multimedia list) and in the reader's SoundLayout
     * (a Мультимедиа: link): play, pause, resume at the same pace, seek, stop and play again; the
     * close button releases the player.
     */
    @Test
    public void soundPlaysPausesSeeksAndStops() throws Exception {
        // Every source reports 60000 ms with no preparation delay, so preparing finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        MainBookActivity activity = MediaBooks.openReader();

        // Menu 6 holds the multimedia list. Idling commits the section before its row is looked
        // up.
        activity.updateSelection(6, false);
        ShadowLooper.idleMainLooper();
        MediaBooks.row(activity.findViewById(IdRes.multimedia_list), 2).performClick();
        idle(0);
        AudioDialog dialog = (AudioDialog) activity.activeDialog;
        assertEquals("Song", text(dialog.getView(), IdRes.title));
        playPauseSeekStop(dialog.getView());
        dialog.getView().findViewById(IdRes.closeButton).performClick();
        idle(0);
        // END means the close button released the player, not just stopped it.
        assertEquals(State.END, player.getState());
        assertNull(activity.activeDialog);

        View soundLayout = activity.findViewById(IdRes.soundLayout);
        // The tap goes straight to the presenter with the first link parsed from the Мультимедиа:
        // text, so no page tap is needed.
        MediaBooks.presenter(activity).OnPDFAnnotTapped(null, MediaBooks.links("Мультимедиа:msong")[0]);
        assertEquals(View.VISIBLE, soundLayout.getVisibility());
        assertEquals("Song", text(soundLayout, IdRes.soundHtml));
        playPauseSeekStop(soundLayout);
        soundLayout.findViewById(IdRes.closeButton).performClick();
        assertEquals(View.GONE, soundLayout.getVisibility());
        assertEquals(State.END, player.getState());
    }

    /**
     * A sound the player refuses (here: its entry is missing, so the file is empty) shows the
     * app's message and closes the dialog or the sound panel without a crash.
     */
    @Test
    public void soundThatFailsToLoadShowsTheMessage() throws Exception {
        MainBookActivity activity = MediaBooks.openReader();
        // No media info provider is set in this test. The list is replaced by a single sound whose
        // mlost.mp3 path has no entry.
        MediaBooks.useVariant("abc_s01_xml/mmd.xml",
                "<items><item itemtype=\"content\" keyword=\"Lost\" path=\"mlost.mp3\" type=\"SOUND\"/></items>");

        activity.updateSelection(6, false);
        ShadowLooper.idleMainLooper();
        // Row 0 is the only item in the replaced list.
        MediaBooks.row(activity.findViewById(IdRes.multimedia_list), 0).performClick();
        idle(0);
        assertEquals(activity.getString(R.string.audioLoadError), ShadowToast.getTextOfLatestToast());
        assertNull(activity.activeDialog);
        // Checks the fragment manager as well, so no AudioDialog stays attached behind a cleared
        // activeDialog field.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof AudioDialog));

        // Clears the first toast so the next check can only pass on a message raised by the link
        // tap.
        ShadowToast.reset();
        MediaBooks.presenter(activity).OnPDFAnnotTapped(null, MediaBooks.links("Мультимедиа:mlost")[0]);
        assertEquals(activity.getString(R.string.audioLoadError), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(IdRes.soundLayout).getVisibility());

        // A copy that fails part way leaves an empty file, refused like the missing entry.
        InputStream failing = new SequenceInputStream(new ByteArrayInputStream(new byte[20000]), new InputStream() {
            public int read() throws IOException { throw new IOException("read failed"); }
        });
        // The returned file has length 0, not 20000: a failed copy keeps none of what it read.
        assertEquals(0, BookUtils.writeStreamToTempFile(failing, "mpart.mp3").length());
    }
}
