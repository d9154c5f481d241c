/*
 * A panel that plays an audio entry from the current book, shows elapsed time and a seek bar, and
 * toggles a bookmark for that entry. setupPlayer must run first: it binds the child views, creates
 * the Handler, extracts the entry to a temp file and prepares a MediaPlayer asynchronously, and
 * playback begins once preparation finishes. While playing, progressUpdater reposts itself every
 * 100 ms to refresh the time and seek bar, and pausing, stopping, dragging and completion remove
 * it. The paused flag, positionMs, mediaPlayer and handler are shared by all the listeners set up
 * here.
 */
package ru.taldenix.pocketschool.widgets;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import app.reader.Drawables;
import app.reader.IdRes;
import app.reader.StringResourceIds;

import java.io.File;
import java.io.IOException;
import java.util.List;

import app.bookmarks.BookmarksFragment;

import app.core.BookUtils;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.dto.Bookmark;
import ru.taldenix.pocketschool.tools.ZipBookUtils;

public class SoundLayout extends LinearLayout {
    private static final String TAG = "SoundLayout";
    /**
     * The play button's click handler treats false as playing, so this flag decides whether a tap
     * pauses or plays.
     */
    private boolean paused = false;
    /**
     * The displayed elapsed time in ms. Each tick adds 100 to it rather than reading the player. A
     * stop or completion resets it to zero, and it is re-read from the player after a seek.
     */
    private long positionMs = 0;
    private TextView timeText;
    private ImageView playButton;
    private Handler handler;
    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    /**
     * The id of the bookmark that matches the current entry, found in setupBookmarkButton or
     * created on click; deletion uses it.
     */
    private String bookmarkId;
    /**
     * Each run sets the seek bar from the player's position and adds 100 ms to the displayed time,
     * so after 25 ticks the text shows 2500 ms formatted. Once the player is null after a release,
     * the run does not repost and the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (mediaPlayer != null && seekBar != null) {
                long currentTime = mediaPlayer.getCurrentPosition();
                positionMs += 100;
                timeText.setText(BookUtils.formatDuration(positionMs));
                seekBar.setProgress((int) currentTime);
                handler.postDelayed(this, 100);
            }
        }
    };

    public SoundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This releases the player as well as hiding the panel, so only another setupPlayer call can
     * play again.
     */
    private void hide() {
        this.setVisibility(GONE);
        stopPlayback(true);
    }

    /**
     * The callbacks are removed first so no queued tick redraws progress after the pause. The
     * player is paused only if it is actually playing.
     */
    private void pausePlayback() {
        handler.removeCallbacks(progressUpdater);
        playButton.setImageResource(Drawables.playButton);
        paused = true;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Saved bookmarks are scanned for one whose description equals rel and whose pageNum is -1 or
     * equals page. The first match marks the button selected and records its id. With no match the
     * button starts unselected.
     */
    private void setupBookmarkButton(View view, final int page, final String rel, final String html, final String type) {
        final ImageButton bookmarkButton = view.findViewById(IdRes.bookmarkButton);
        bookmarkButton.setSelected(false);
        List<Bookmark> bookmarks = Bookmark.getBookmarks(getContext());
        for (Bookmark bookmark : bookmarks) {
            if (bookmark.pageNum == -1) {
                if (rel.equals(bookmark.description)) {
                    bookmarkButton.setSelected(true);
                    this.bookmarkId = bookmark.bookmarkId;
                    break;
                }
            } else if (bookmark.pageNum == page) {
                if (rel.equals(bookmark.description)) {
                    bookmarkButton.setSelected(true);
                    this.bookmarkId = bookmark.bookmarkId;
                    break;
                }
            }
        }
        bookmarkButton.setVisibility(VISIBLE);
        // An unselected button creates and saves a bookmark and remembers its id. A selected one
        // deletes by bookmarkId and stays selected if deletion reports failure. Every click
        // broadcasts a bookmark change.
        bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bookmarkButton.isSelected()) {
                    Bookmark bookmark = new Bookmark(getContext(), page, rel, html, type);
                    SoundLayout.this.bookmarkId = bookmark.bookmarkId;
                    Bookmark.saveBookmark(getContext(), bookmark);
                    Toast.makeText(getContext(), StringResourceIds.bookmarkAdded, Toast.LENGTH_SHORT).show();
                    bookmarkButton.setSelected(true);
                } else if (Bookmark.deleteBookmark(getContext(), bookmarkId)) {
                    bookmarkButton.setSelected(false);
                    Toast.makeText(getContext(), StringResourceIds.bookmarkDeleted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), StringResourceIds.bookmarkDeleteFailed, Toast.LENGTH_SHORT).show();
                }
                BookmarksFragment.sendBookmarksChanged(getContext());
            }
        });
    }

    /**
     * This expects a prepared player; it is called from onPrepared and from the play click.
     * updateProgress sets the seek range and schedules the first tick.
     */
    private void startPlayback() {
        paused = false;
        mediaPlayer.start();
        playButton.setImageResource(Drawables.pauseButton);
        updateProgress();
    }

    /**
     * The UI is reset before the player calls, so the display shows zero even when a player call
     * throws; that exception is only logged.
     */
    private void stopPlayback(boolean release) {
        // After a release, mediaPlayer is null until setupPlayer creates a new one.
        paused = true;
        positionMs = 0;
        handler.removeCallbacks(progressUpdater);
        timeText.setText(BookUtils.formatDuration(positionMs));
        seekBar.setProgress(0);
        playButton.setImageResource(Drawables.playButton);
        try {
            if (mediaPlayer != null && !release) {
                // A stop by long press keeps the player, rewound, so play starts it again.
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                mediaPlayer.seekTo(0);
            } else if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            BookUtils.log(TAG, "stopPlaying() failed");
        }
    }

    /**
     * The page argument only reaches the bookmark lookup; the audio is chosen by rel alone.
     */
    public void setupPlayer(final int page, final String rel, final String html) {
        this.setVisibility(VISIBLE);
        View.OnClickListener clickListener;

        // The handler binds to the calling thread's looper, so the progress updater runs on that
        // thread. A player and updater chain left from an earlier call are stopped first.
        if (handler != null)
            stopPlayback(true);
        handler = new Handler();

        // setup html description
        TextView soundHtml = this.findViewById(IdRes.soundHtml);
        Spanned spannedHtml = Html.fromHtml(html);
        soundHtml.setText(spannedHtml);

        // set up elapsed time
        timeText = this.findViewById(IdRes.soundTime);

        // setup buttons
        playButton = this.findViewById(IdRes.playButton);
        seekBar = this.findViewById(IdRes.seekBar);
        // The seek bar's progress values are milliseconds because updateProgress sets its max to
        // the duration. The updater is removed when touch starts so ticks don't fight the drag.
        // When touch ends, the player seeks, the time is re-synced, and ticking resumes only if
        // not paused.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressUpdater);
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                    positionMs = mediaPlayer.getCurrentPosition();
                }
                if (!paused) {
                    updateProgress();
                }
            }
        });

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!paused) {
                    /* Pause */
                    pausePlayback();
                    Toast toast = Toast.makeText(getContext(), getContext().getString(StringResourceIds.soundPaused), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    /* Play */
                    startPlayback();
                    Toast toast = Toast.makeText(getContext(), getContext().getString(StringResourceIds.soundPlaying), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        };
        playButton.setOnClickListener(clickListener);
        // Returning true consumes the long press, so the ordinary click does not also toggle
        // playback.
        playButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                stopPlayback(false);
                Toast toast = Toast.makeText(getContext(), getContext().getString(StringResourceIds.soundStopped), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return true;
            }
        });
        ImageButton closeButton = this.findViewById(IdRes.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                hide();
            }
        });

        String login = BookApplication.getInstance().currentBookName;
        // The entry named rel is read from the current book in storage and written to a temp file.
        // A null result hides the panel without creating a data source.
        File audioFile = BookUtils.writeStreamToTempFile(ZipBookUtils.getBookMultimediaStream(BookApplication.getInstance().storage, login, rel), rel);

        // A player still held at this point is released before the new one replaces it.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();

        if (audioFile != null) {

            String audioPath = audioFile.getAbsolutePath();
            BookUtils.log(TAG, "path: " + audioPath);
            try {
                mediaPlayer.setDataSource(audioPath);
            } catch (IOException | IllegalArgumentException e) {
                // An empty file (the entry is missing from the book) is refused as an argument.
                BookUtils.log(TAG, "IOException: " + e.toString());
                Toast toast = Toast.makeText(getContext(), StringResourceIds.audioLoadError, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                hide();
                return;
            }
        } else {
            BookUtils.log(TAG, "audioFile is null");
            hide();
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                paused = true;
                // At completion the player is no longer playing, so this only stops the updater
                // and resets the button; the time starts again from zero.
                pausePlayback();
                positionMs = 0;
            }
        });
        // Playback starts automatically once asynchronous preparation finishes, with no tap
        // needed.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                BookUtils.log(TAG, "mPlayer prepared");
                startPlayback();
            }
        });
        // This returns immediately, and setupPlayer ends before any sound plays.
        mediaPlayer.prepareAsync(); // prepare player for playback, asynchronously
        // Page -1 means only bookmarks stored with pageNum -1 and a matching rel select the
        // button, and a new bookmark is saved with page -1.
        setupBookmarkButton(this, -1, rel, html, "SOUND");
    }

    /**
     * Setting the max on each call keeps the seek bar range equal to the duration in ms. The
     * handler created by setupPlayer must exist, and the first tick runs 100 ms later.
     */
    public void updateProgress() {
        if (mediaPlayer != null) {
            seekBar.setMax(mediaPlayer.getDuration());
        }
        handler.postDelayed(progressUpdater, 100);
    }
}
