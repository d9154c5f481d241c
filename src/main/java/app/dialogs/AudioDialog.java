/*
 * Plays one audio entry from the current book in a dialog with play/pause, a long-press stop, a
 * seek bar and an elapsed-time label. onCreateView reads the page, file name and title from the
 * arguments, copies the book's media stream to a temporary file and prepares a MediaPlayer
 * asynchronously; onPrepared then starts playback. While playing, a Runnable posted on a Handler
 * every 100 ms advances the elapsed counter and the seek bar. Every pause, stop or drag removes
 * that Runnable first, so only one chain of updates runs. Dismissing releases the player and
 * clears the activity's active state, and the window is resized on resume and on layout refresh.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.core.BookUtils;
import app.listeners.LayoutRefreshListener;
import app.reader.Drawables;
import app.reader.IdRes;
import app.reader.Layouts;
import app.reader.StringResourceIds;
import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.tools.ZipBookUtils;

public class AudioDialog extends BookmarkFragment implements LayoutRefreshListener {

    private static final String TAG = "AudioDialog";

    private MediaPlayer mediaPlayer;
    /**
     * Stays -1 until onCreateView reads the arguments, and is then passed to the bookmark button.
     */
    private int currentPage = -1;
    private ImageView playButton;
    private TextView timeText;
    /**
     * Starts false, so a tap on play before the player is prepared takes the pause branch;
     * pausePlayback checks isPlaying, so it does not touch a player that is not playing.
     */
    private boolean paused = false;
    /**
     * Counted by the updater in 100 ms steps rather than read from the player. It is set to the
     * player's real position after a seek, and to 0 on stop and on completion.
     */
    private long elapsedMs = 0;
    private String fileName, title;
    private SeekBar seekBar;
    private Handler handler;

    /**
     * Each run adds 100 ms, shows the total and moves the seek bar to the player's actual
     * position, then posts itself again; after 30 runs the label shows 3000 ms. Once the player is
     * released and nulled, it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && seekBar != null) {
                int currentPosition = mediaPlayer.getCurrentPosition();
                elapsedMs += 100;
                timeText.setText(BookUtils.formatDuration(elapsedMs));
                seekBar.setProgress(currentPosition);
                handler.postDelayed(this, 100);
            }
        }

    };

    /**
     * The three values are stored under the keys that onCreateView reads back, so they survive
     * fragment recreation.
     */
    public static AudioDialog newInstance(int page, String fileName, String title) {
        AudioDialog fragment = new AudioDialog();
        Bundle args = new Bundle();
        args.putInt("CUR_PAGE_KEY", page);
        args.putString("MEDIA_NAME_KEY", fileName);
        args.putString("MEDIA_TITLE_KEY", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both modes reset the label, the bar and the icon. With release false, the rewound player is
     * kept so a later play tap restarts it; with release true, the player is stopped, released and
     * nulled.
     */
    private void stopPlayback(boolean release) {
        paused = true;
        elapsedMs = 0;
        // The updater is removed before the label is reset, so a pending tick cannot write a
        // nonzero time over the 0.
        handler.removeCallbacks(progressUpdater);
        timeText.setText(BookUtils.formatDuration(elapsedMs));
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
            // A player that cannot be stopped (still preparing) is released all the same.
            if (release && mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * Keeps both the player position and elapsedMs, so a later startPlayback resumes the counter
     * where it left off.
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
     * Needs a prepared, non-null player; it is called from onPrepared and from the play tap.
     */
    private void startPlayback() {
        paused = false;
        mediaPlayer.start();
        playButton.setImageResource(Drawables.pauseButton);
        startProgressUpdates();
    }

    @Override
    public void onResume() {
        super.onResume();
        resizeWindow();
    }

    @Override
    public void refreshLayout() {
        resizeWindow();
    }

    /**
     * Small screens get a full-width window. getDialog is null when the fragment is not shown as a
     * dialog, so the call is skipped then.
     */
    private void resizeWindow() {
        if (!BookApplication.isLargeScreen && getDialog() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Releases the player on every dismissal path: a cancel by outside touch, the close
        // button, or the early dismiss calls in onCreateView.
        stopPlayback(true);
        if (getActivity() instanceof MainBookActivity) {
            ((MainBookActivity) getActivity()).clearActiveState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle args = getArguments();
        if (args != null) {
            this.currentPage = args.getInt("CUR_PAGE_KEY");
            this.fileName = args.getString("MEDIA_NAME_KEY");
            BookUtils.log(TAG, "currentPage: " + this.currentPage);
            BookUtils.log(TAG, "mFileName: " + this.fileName);
            this.title = args.getString("MEDIA_TITLE_KEY");
        }

        View rootView = inflater.inflate(Layouts.audioDialog, container);
        Dialog d = getDialog();
        d.setTitle(null);

        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window does not take input focus. A tap outside cancels the dialog, which leads to
        // onDismiss.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        d.setCancelable(true);
        d.setCanceledOnTouchOutside(true);

        // Created on the thread that runs onCreateView, so progressUpdater runs on that thread and
        // can touch the views.
        handler = new Handler();

        TextView t = rootView.findViewById(IdRes.title);
        // The title is parsed as HTML, so markup in it is rendered rather than shown as text.
        t.setText(Html.fromHtml(this.title));

        timeText = rootView.findViewById(IdRes.soundTime);
        playButton = rootView.findViewById(IdRes.playButton);
        seekBar = rootView.findViewById(IdRes.seekBar);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to where the thumb was released and resyncs elapsedMs to the real
                // position. The updater is restarted only when not paused, so a drag while paused
                // leaves it stopped.
                handler.removeCallbacks(progressUpdater);
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(seekBar.getProgress());
                    elapsedMs = mediaPlayer.getCurrentPosition();
                }
                if (!paused) {
                    startProgressUpdates();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the updates during a drag so they do not pull the thumb back to the player
                // position.
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // paused decides the branch, so each tap toggles between pausePlayback and
                // startPlayback.
                if (!paused) {
                    pausePlayback();
                    Toast toast = Toast.makeText(getActivity(), getActivity().getString(StringResourceIds.soundPaused), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    startPlayback();
                    Toast toast = Toast.makeText(getActivity(), getActivity().getString(StringResourceIds.soundPlaying), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });

        // stop playback
        playButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Keeps the player, so the next tap sees paused true and restarts playback from
                // the beginning.
                stopPlayback(false);
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(StringResourceIds.soundStopped), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return true;
            }
        });

        // The bookmark is stored with the kind "SOUND" for this page and file.
        bindBookmarkButton(rootView, currentPage, fileName, title, "SOUND");

        ImageButton closeButton = rootView.findViewById(IdRes.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The player is only stopped here; the release happens in onDismiss, which dismiss
                // triggers.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                AudioDialog.this.dismiss();
            }
        });

        String login = BookApplication.getInstance().currentBookName;

        // The current book name is passed as the second argument to locate the media entry inside
        // the book storage.
        InputStream inputStream = ZipBookUtils.getBookMultimediaStream(BookApplication.getInstance().storage, login, fileName);
        // The player is given a file path, so the entry is first written to a temporary file; a
        // null result leads to the early dismiss below.
        File audioFile = BookUtils.writeStreamToTempFile(inputStream, fileName);

        // Created before the checks, so even on the early-return paths onDismiss finds a non-null
        // player and releases it.
        mediaPlayer = new MediaPlayer();
        if (audioFile != null) {
            String path = audioFile.getAbsolutePath();
            BookUtils.log(TAG, "path: " + path);
            try {
                mediaPlayer.setDataSource(path);
            } catch (IOException | IllegalArgumentException e) {
                // An empty file (the entry is missing from the book) is refused as an argument.
                BookUtils.log(TAG, "IOException: " + e.toString());
                Toast toast = Toast.makeText(this.getActivity(), StringResourceIds.audioLoadError, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // Returns before any listeners are attached or preparation starts, so nothing
                // plays.
                dismiss();
                return rootView;
            }
        } else {
            BookUtils.log(TAG, "audioFile is null");
            dismiss();
            return rootView;
        }

        // on sound end
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // pausePlayback stops the updater and shows the play icon, and the counter is
                // reset for the next run; the seek bar keeps its last position.
                paused = true;
                pausePlayback();
                elapsedMs = 0;

            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                BookUtils.log(TAG, "mPlayer prepared");
                startPlayback();
            }
        });

        // Preparation runs asynchronously, and onPrepared starts playback as soon as it finishes.
        mediaPlayer.prepareAsync();

        ((MainBookActivity) getActivity()).setSecondaryConfigListener(this);
        return rootView;

    }

    /**
     * The bar maximum is set from the duration on each start, because the duration is only known
     * once the player is prepared. The first tick comes 100 ms later.
     */
    public void startProgressUpdates() {
        if (mediaPlayer != null) {
            seekBar.setMax(mediaPlayer.getDuration());
        }
        handler.postDelayed(progressUpdater, 100);
    }

}
