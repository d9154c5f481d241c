/*
 * Plays a video from the current book inside a dialog with bookmark, fullscreen and close buttons.
 * onCreateView reads the arguments and styles the window. It then builds an ExoPlayer fed by a
 * BookDataSource over the book's media path, and hides the loading view once the first frame
 * renders. The fullscreen button flips isFullscreen and calls updateLayout, which sizes the window
 * and player from the flag and the display's orientation. The activity can trigger the same resize
 * through refreshLayout, since this fragment registers itself as its listener. onDismiss stops and
 * releases the player and clears the activity's active state.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.video.VideoListener;

import app.core.BookDataSource;
import app.core.BookUtils;
import app.listeners.LayoutRefreshListener;
import app.reader.DimenRes;
import app.reader.Drawables;
import app.reader.IdRes;
import app.reader.Layouts;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.activities.MainBookActivity;
import ru.taldenix.pocketschool.tools.ZipBookUtils;

public class VideoDialogFragment extends BookmarkFragment implements LayoutRefreshListener {

	private static final String TAG = "VideoDialogFragment";

	/**
	 * Stays -1 if no arguments were supplied.
	 */
	private int currentPage = -1;
	private String mediaFileName;
	private String mediaTitle;

	private View loadingView;
	private ViewGroup playerContainer;

	private SimpleExoPlayer player;
	private PlayerView playerView;

	private ImageButton fullscreenButton;
	/**
	 * Flipped only by the fullscreen button; updateLayout reads it to choose the window and player
	 * sizes.
	 */
	private boolean isFullscreen = false;

	/**
	 * The three bundle keys here must match the keys read back in onCreateView.
	 */
	public static VideoDialogFragment newInstance(int curPage, String fileName, String title) {
		VideoDialogFragment fragment = new VideoDialogFragment();
		Bundle args = new Bundle();
		args.putInt("CUR_PAGE_KEY", curPage);
		args.putString("MEDIA_NAME_KEY", fileName);
		args.putString("MEDIA_TITLE_KEY", title);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args != null) {
			currentPage = args.getInt("CUR_PAGE_KEY");
			// The raw name goes through toBookKey before it is used as both the media path part
			// and the bookmark key.
			mediaFileName = BookUtils.toBookKey(args.getString("MEDIA_NAME_KEY"));
			BookUtils.log(TAG, "currentPage: " + currentPage);
			BookUtils.log(TAG, "mFileName: " + mediaFileName);
			mediaTitle = args.getString("MEDIA_TITLE_KEY");

		}

		final View view = inflater.inflate(Layouts.videoDialog, container);

		getDialog().setTitle(null);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		getDialog().setCancelable(true);
		getDialog().setCanceledOnTouchOutside(true);

		playerContainer = view.findViewById(IdRes.playerContainer);

		loadingView = view.findViewById(IdRes.loading);


		TextView titleTextView = view.findViewById(IdRes.title);
		// The title is parsed as HTML, so markup in it is rendered rather than shown literally.
		titleTextView.setText(Html.fromHtml(mediaTitle));

		playerView = view.findViewById(IdRes.playerView);
		// Fixed width is the windowed setting; updateLayout switches to fixed height only for
		// landscape fullscreen.
		playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);

		Context context = this.getContext();

		// Create a default TrackSelector
		DefaultTrackSelector trackSelector = new DefaultTrackSelector(context,
				new AdaptiveTrackSelection.Factory());

		// Create the player
		player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context))
				.setTrackSelector(trackSelector)
				.build();

		// Set before prepare, so playback starts as soon as enough data has loaded.
		player.setPlayWhenReady(true);
		playerView.setPlayer(player);


		// Only onRenderedFirstFrame changes the UI. It hides the loading view and lays the player
		// out below the header at full width with wrapped height, as the windowed layout does.
		player.addVideoListener(new VideoListener() {

			@Override
			public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
				BookUtils.log(TAG, "width: " + width);
				BookUtils.log(TAG, "height: " + height);
			}

			@Override
			public void onRenderedFirstFrame() {
				BookUtils.log(TAG, "onRenderedFirstFrame");
				loadingView.setVisibility(View.GONE);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.BELOW, IdRes.header);
				playerView.setLayoutParams(layoutParams);
			}
		});


		// The path is built from the current book's name and the normalized media file name.
		Uri uri = Uri.parse(ZipBookUtils.getMediaPath(BookApplication.getInstance().currentBookName, mediaFileName));
		DataSpec request = new DataSpec(uri);
		// The factory below returns this same instance; the player opens it when it prepares.
		final BookDataSource dataSource = new BookDataSource(request);


		// Every data source request is served by this one book source.
		DataSource.Factory dataSourceFactory = () -> dataSource;

		// This is the MediaSource representing the media to be played.
		ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
				.createMediaSource(MediaItem.fromUri(uri));
		// Prepare the player with the source.
		player.setMediaSource(videoSource);

		// Starts loading through the book data source; with playWhenReady already true, this also
		// starts playback.
		player.prepare();

		// Unlike the dictionary dialog, this passes the real page number, the title and "mp4".
		this.bindBookmarkButton(view, currentPage, mediaFileName, mediaTitle, "mp4");

		fullscreenButton = view.findViewById(IdRes.fullscreen);
		fullscreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is flipped before updateLayout so the layout reflects the new state.
				isFullscreen = !isFullscreen;
				updateLayout();
			}
		});

		ImageButton close = view.findViewById(IdRes.close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoDialogFragment.this.dismiss();
			}
		});

		((MainBookActivity) getActivity()).setSecondaryConfigListener(this);

		return view;
	}

	/**
	 * Does nothing if the window or activity is gone. In fullscreen on a 1920x1080 display, width
	 * exceeds height, so the window and player fill the screen and the video fits the height. On a
	 * 1080x1920 display, the window spans the full width with wrapped height and the video fits
	 * the width. When windowed, the window takes the dialogWidth dimension.
	 */
	private void updateLayout() {
		if (getDialog().getWindow() == null || getActivity() == null) {
			return;
		}
		if (isFullscreen) {
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

			// Animates the layout changes that follow, in fullscreen only.
			TransitionManager.beginDelayedTransition((ViewGroup) playerContainer.getParent());

			RelativeLayout.LayoutParams params;
			// A square display (equal width and height) takes the portrait branch.
			if (dm.widthPixels > dm.heightPixels) {
				playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
				getDialog().getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			} else {
				playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
				getDialog().getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.BELOW, IdRes.header);
			playerView.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.BELOW, IdRes.header);
			playerView.setLayoutParams(params);
			getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(DimenRes.dialogWidth), RelativeLayout.LayoutParams.WRAP_CONTENT);
			playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
		}

		// The icon shows exit while fullscreen and enter otherwise.
		fullscreenButton.setImageResource(isFullscreen ? Drawables.fullscreenExit : Drawables.fullscreenEnter);
	}

	/**
	 * Reapplies the current mode with fresh display metrics. If width and height have swapped
	 * while fullscreen, the other orientation branch is chosen.
	 */
	@Override
	public void refreshLayout() {
		updateLayout();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Stops playback before releasing the player's resources; the null check covers a dismiss
		// before the player was built.
		if (player != null) {
			player.setPlayWhenReady(false);
			player.release();
		}

		if (getActivity() instanceof MainBookActivity) {
			((MainBookActivity) getActivity()).clearActiveState();
		}
	}

}
