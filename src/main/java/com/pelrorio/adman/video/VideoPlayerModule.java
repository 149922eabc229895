/*
 * Drives the overlay controls around a video player view: play/pause and subtitle on/off button
 * pairs that swap visibility, a progress view, a microphone indicator, and blurred copies of
 * portrait and landscape banner images loaded in the background. The module listens to no events.
 * Its owner calls the public methods to mirror player state, and release() drops the IAdman and
 * the cached blurs. The constructor wires all four buttons, so every view passed in must be
 * non-null.
 */
package com.pelrorio.adman.video;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.event.EventType;
import com.pelrorio.adman.module.BaseAdmanModule;
import com.pelrorio.core.android.net.BitmapLoader;
import com.pelrorio.core.net.ICallback;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class VideoPlayerModule extends BaseAdmanModule {

    public static final String ID = "video_player";

    private static final String TAG = "VideoPlayerModule";

    /**
     * Not final: release() clears it, and the image callbacks check it for null before blurring.
     */
    private IAdman adman;

    private final PlayerView playerView;
    private final ImageView blurOverlay;
    private final ImageView playBtn;
    private final ImageView pauseBtn;
    private final ImageView subtitlesOnBtn;
    private final ImageView subtitlesOffBtn;
    private final View progressView;
    private final View micActiveView;

    /**
     * Only assigned on the main thread through posted runnables; release() drops both.
     */
    private Bitmap portraitBlur;
    private Bitmap landscapeBlur;

    public VideoPlayerModule(IAdman admanIn, PlayerView playerView,
                             ImageView blurOverlay, ImageView playBtn, ImageView pauseBtn,
                             ImageView subtitlesOnBtn, ImageView subtitlesOffBtn, View progressView,
                             View micActiveView) {
        adman = admanIn;
        this.playerView = playerView;
        this.blurOverlay = blurOverlay;
        this.playBtn = playBtn;
        this.pauseBtn = pauseBtn;
        this.subtitlesOnBtn = subtitlesOnBtn;
        this.subtitlesOffBtn = subtitlesOffBtn;
        this.progressView = progressView;
        this.micActiveView = micActiveView;

        // Play and pause clicks first command the IAdman, then swap the button pair via play() or
        // pause(); subtitle clicks change only the view.
        this.playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerModule.this.adman.play();
                play();
            }
        });

        this.pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerModule.this.adman.pause();
                pause();
            }
        });

        this.subtitlesOnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSubTitles(true);
            }
        });

        this.subtitlesOffBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableSubTitles(false);
            }
        });
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public EventType[] eventTypes() {
        // Subscribes to no event types, so all updates come through direct calls.
        return new EventType[]{};
    }

    public void release() {
        adman = null;
        portraitBlur = null;
        landscapeBlur = null;
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    public void pause() {
        // Only the button pair changes here; playback itself is left to the caller.
        pauseBtn.setVisibility(View.INVISIBLE);
        playBtn.setVisibility(View.VISIBLE);
    }

    public void play() {
        pauseBtn.setVisibility(View.VISIBLE);
        playBtn.setVisibility(View.INVISIBLE);
    }

    public void enableSubTitles(boolean enable) {

        // The button shown is the one that switches to the other state: with subtitles on, only
        // the off button is visible.
        if (enable) {
            subtitlesOnBtn.setVisibility(View.INVISIBLE);
            subtitlesOffBtn.setVisibility(View.VISIBLE);
        } else {
            subtitlesOnBtn.setVisibility(View.VISIBLE);
            subtitlesOffBtn.setVisibility(View.INVISIBLE);
        }

        blurOverlay.setVisibility(View.INVISIBLE);

        if (playerView.getSubtitleView() != null) {
            // Enabling first restyles the subtitle view and lifts it 148 dp above the bottom;
            // disabling keeps the last layout and only hides the view.
            if (enable) {
                setSubtitleMargin(148);
            }
            playerView.getSubtitleView().setVisibility((enable) ? View.VISIBLE : View.INVISIBLE);
            playerView.getSubtitleView().invalidate();
        }
    }

    /**
     * Either URL may be null, which skips that image. The two downloads are independent and may
     * finish in either order. On each success the image is blurred, its source is recycled, and
     * the result is stored on the main thread, replacing the earlier blur for that orientation.
     * Failures are only logged.
     */
    public void preloadImage(String imageUrl, String imageUrlLandscape) {

        Log.d(TAG, "preloadImage");

        if (imageUrl != null) {
            new BitmapLoader().GET(imageUrl, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap data) {

                    Log.d(TAG, "Load banner image success");

                    // release() may have dropped adman while the image was loading.
                    if (adman == null || adman.getContext() == null) return;
                    BlurTransformation blurTransformation = new BlurTransformation(adman.getContext(), 100, 1);

                    final Bitmap bitmap = blurTransformation.transform(data);
                    // The isRecycled check avoids recycling the source a second time if the
                    // transformation has already done so.
                    if (data != null && !data.isRecycled()) {
                        data.recycle();
                    }
                    // Posting to the main looper keeps every write to the blur fields on the main
                    // thread, whatever thread runs this callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (portraitBlur != null && !portraitBlur.isRecycled()) {
                                portraitBlur = null;
                            }
                            portraitBlur = bitmap;
                        }
                    });
                }

                @Override
                public void onFail(Throwable t) {
                    Log.e(TAG, "Load banner image failed", t);
                }
            });
        }

        if (imageUrlLandscape != null) {
            // Same steps as the portrait load, but the result is written to landscapeBlur.
            new BitmapLoader().GET(imageUrlLandscape, new ICallback<Bitmap>() {
                @Override
                public void onSuccess(final Bitmap data) {

                    Log.d(TAG, "Load banner image success");

                    // release() may have dropped adman while the image was loading.
                    if (adman == null || adman.getContext() == null) return;
                    BlurTransformation blurTransformation = new BlurTransformation(adman.getContext(), 100, 1);

                    final Bitmap bitmap = blurTransformation.transform(data);
                    if (data != null && !data.isRecycled()) {
                        data.recycle();
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (landscapeBlur != null && !landscapeBlur.isRecycled()) {
                                landscapeBlur = null;
                            }
                            landscapeBlur = bitmap;
                        }
                    });
                }

                @Override
                public void onFail(Throwable t) {
                    Log.e(TAG, "Load banner image failed", t);
                }
            });
        }
    }

    /**
     * Requires the subtitle view's layout params to be FrameLayout params, because they are cast
     * without a check. Text is fixed at 18 dp and the side margins at 32 dp. Nothing happens when
     * the player has no subtitle view.
     */
    public void setSubtitleMargin(int marginBottom) {
        if (playerView.getSubtitleView() != null) {
            playerView.getSubtitleView().setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            ViewGroup.LayoutParams params = playerView.getSubtitleView().getLayoutParams();
            ((FrameLayout.LayoutParams) params).bottomMargin = (int) convertDpToPx(marginBottom);
            ((FrameLayout.LayoutParams) params).leftMargin = (int) convertDpToPx(32);
            ((FrameLayout.LayoutParams) params).rightMargin = (int) convertDpToPx(32);
            playerView.getSubtitleView().setLayoutParams(params);
        }
    }

    public float convertDpToPx(int dp) {
        // densityDpi / 160 gives the scale against the 160 dpi baseline; at 480 dpi, 148 dp
        // becomes 148 × 3 = 444 px, which callers truncate with an int cast.
        float density = playerView.getContext().getResources().getDisplayMetrics().densityDpi / 160F;
        return dp * density;
    }

    public void enableControls(boolean enable) {
        // The subtitle buttons are not affected and stay clickable.
        playBtn.setEnabled(enable);
        pauseBtn.setEnabled(enable);
    }

    public void showProgress(boolean showProgress) {
        // Hiding uses INVISIBLE, so the view keeps its layout space.
        progressView.setVisibility((showProgress) ? View.VISIBLE : View.INVISIBLE);
    }

    public void showMic(boolean show) {
        micActiveView.setVisibility((show) ? View.VISIBLE : View.INVISIBLE);
    }

}
