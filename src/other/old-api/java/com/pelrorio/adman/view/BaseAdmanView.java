/*
 * Renders an ad player as an inflated layout added to a container, and keeps its controls in step
 * with playback. prepareView inflates a portrait or landscape layout and looks up whichever
 * optional subviews a subclass gave ids for. show and close add and remove that layout, guarded by
 * the displaying flag. State changes arrive through changeState, which drives control visibility;
 * progress updates fill the time labels and reveal the close button.
 */
package com.pelrorio.adman.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanId;
import com.pelrorio.adman.IAdman;
import com.pelrorio.adman.data.AdmanData;
import com.pelrorio.core.android.UiThread;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAdmanView extends Adman implements IAdmanView, View.OnClickListener {

	/**
	 * Subclasses set these ids before show. A value of 0 or less means the layout has no such
	 * view, so its field stays null and every use of it is skipped. The portrait and landscape ids
	 * fall back to layoutId when not positive.
	 */
	protected int layoutId, landscapeLayoutId, portraitLayoutId, bannerViewId, restartViewId, textViewId, playViewId, pauseViewId, leftViewId,
			aboutViewId, progressViewId, timeViewId, durationViewId, skipViewId, closeViewId;

	protected View view;
	protected ViewGroup target;
	private View play, pause, restart, about, close, skip;
	private ViewGroup banner;
	private TextView text, left, time, duration;
	private SeekBar progress;

	private boolean closeable;
	private boolean displaying;

	/**
	 * In seconds. changeProgress compares it with a position in milliseconds, so 5 reveals the
	 * close button once playback passes 5000 ms.
	 */
	private int closeDelay = 5;

	public BaseAdmanView(Context context, AdmanId admanId) {
		this(context, admanId, null);
	}

	public BaseAdmanView(Context context, AdmanId admanId, Region region) {
		super(context, admanId, region);
		closeable = true;
	}

	public void setCloseable(boolean state){
		closeable = state;
	}

	/**
	 * Inflated without a parent; show attaches it later. For example, in portrait with
	 * portraitLayoutId 0 this inflates layoutId.
	 */
	protected View newView(){
		LayoutInflater inflater = LayoutInflater.from(context);
		int orientation = context.getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_PORTRAIT){
			return inflater.inflate(portraitLayoutId > 0 ? portraitLayoutId : layoutId, null, false);
		} else {
			return inflater.inflate(landscapeLayoutId > 0 ? landscapeLayoutId : layoutId, null, false);
		}
	}

	/**
	 * Every call inflates a fresh view, so the lookups below must rerun to point the fields at the
	 * new children.
	 */
	protected void prepareView(){
		view = newView();

		if(bannerViewId > 0){
			banner = view.findViewById(bannerViewId);
		}
		if(restartViewId > 0){
			restart = view.findViewById(restartViewId);
		}
		if(textViewId > 0){
			text = view.findViewById(textViewId);
		}
		if(playViewId > 0){
			play = view.findViewById(playViewId);
		}
		if(pauseViewId > 0){
			pause = view.findViewById(pauseViewId);
		}
		if(leftViewId > 0){
			left = view.findViewById(leftViewId);
		}
		if(aboutViewId > 0){
			about = view.findViewById(aboutViewId);
		}

		if(restart != null) restart.setOnClickListener(this);
		if(play != null) play.setOnClickListener(this);
		if(pause != null) pause.setOnClickListener(this);
		if(about != null) about.setOnClickListener(this);
		if(text != null) text.setOnClickListener(this);

		if(progressViewId > 0){
			progress = view.findViewById(progressViewId);
		}

		if(timeViewId > 0){
			time = view.findViewById(timeViewId);
		}

		if(durationViewId > 0){
			duration = view.findViewById(durationViewId);
		}

		if(skipViewId > 0){
			skip = view.findViewById(skipViewId);
		}

		if(closeViewId > 0){
			close = view.findViewById(closeViewId);
		}

		if(skip != null) skip.setOnClickListener(this);
		if(close != null) close.setOnClickListener(this);

		// hide items
		if(banner != null){
			banner.setVisibility(View.INVISIBLE);
		}
		// Close starts INVISIBLE so changeProgress can reveal it later. When the view isn't
		// closeable it is GONE, and changeProgress also checks closeable, so it stays hidden.
		if(close != null) close.setVisibility(closeable ? View.INVISIBLE : View.GONE);
		if(skip != null) skip.setVisibility(View.GONE);
		if(play != null) play.setVisibility(View.GONE);
	}

	public View getView(){
		return view;
	}

	public void setTarget(ViewGroup target){
		this.target = target;
	}

	/**
	 * The fallback casts context to Activity, so without a set target a non-Activity context
	 * throws ClassCastException.
	 */
	public ViewGroup getTarget(){
		if (target != null) {
			return target;
		} else {
			return ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
		}
	}

	public void show(){
		// The displaying flag keeps the view from being inflated and added twice. setSelected lets
		// a marquee TextView scroll.
		if(!displaying){
			prepareView();
			if(text != null && getData() != null){
				text.setText(getData().adText);
				text.setSelected(true);
			}
			getTarget().addView(getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			displaying = true;
		}
	}

	public void close(){
		// Dropping the view reference means the next show inflates a new layout.
		if(displaying){
			getTarget().removeView(getView());
			displaying = false;
			view.destroyDrawingCache();
			view = null;
		}
	}

	/**
	 * Removes the view, then replays PLAYBACK_STARTED so show inflates it again for the current
	 * orientation. A paused ad then gets its paused controls back. processChangeState is called
	 * directly, so the state held by the superclass doesn't change.
	 */
	public void rebuild(){
		close();
		if(getState() == AdmanState.PLAYING || getState() == AdmanState.PAUSED){
			processChangeState(AdmanState.PLAYBACK_STARTED);
			if(getState() == AdmanState.PAUSED){
				processChangeState(AdmanState.PAUSED);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Unmatched clicks fall through to the superclass handler.
		int id = v.getId();
		if(id == restartViewId){
			rewind();
		} else if(id == playViewId){
			play();
		} else if(id == pauseViewId){
			pause();
		} else if(id == aboutViewId){
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://adplatform.example"));
			context.startActivity(i);
		} else if(id == skipViewId){
			stop();
		} else if(id == textViewId){
			onLinkClick();
		} else if(id == closeViewId){
			// Closing resumes a paused ad and then notifies any listener.
			close();
			if(getState() == AdmanState.PAUSED) resume();
			if(listener != null) listener.onViewClosed();
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void changeState(AdmanState state) {
		super.changeState(state);
		processChangeState(state);
	}

	/**
	 * UI work is posted through UiThread.run. PLAYBACK_STARTED builds the view only when it isn't
	 * already shown and data exists.
	 */
	private void processChangeState(AdmanState state) {
		switch (state){
			case PLAYBACK_STARTED:
				UiThread.run(new Runnable() {
					public void run() {
						if(play != null) play.setVisibility(View.GONE);

						if(pause != null) pause.setVisibility(View.VISIBLE);

						AdmanData data = getData();
						if(!displaying && data != null){
							show();

							if(banner != null){
								if(canShowBanner()){
									banner.setVisibility(View.VISIBLE);
									showBannerInPlaceholder(banner);

								} else {
									banner.setVisibility(View.INVISIBLE);
								}
							}

							if(skip != null){
								// The skip button keeps its space but stays hidden until the timer
								// fires. For example, a skipTime of 10 schedules it for 10000 ms.
								if(data.settings.allowSkip && data.settings.skipTime > 0){
									skip.setVisibility(View.INVISIBLE);
									final Timer timer = new Timer();
									timer.schedule(new TimerTask(){
										@Override
										public void run() {
											// One shot: its thread ends with it.
											timer.cancel();
											UiThread.run(new Runnable() {
												@Override
												public void run() {
													skip.setVisibility(View.VISIBLE);
												}
											});
										}
									}, data.settings.skipTime * 1000);
								} else {
									skip.setVisibility(View.GONE);
								}
							}

							if(text != null){
								text.setVisibility(View.VISIBLE);
							}

							// Fills the time labels right away instead of waiting for the first
							// progress update.
							changeProgress(getPosition(), getDuration());
						}
					}
				});

				break;

			case PLAYING:
				UiThread.run(new Runnable() {
					public void run() {
						if(play != null) play.setVisibility(View.GONE);

						if(pause != null) pause.setVisibility(View.VISIBLE);
					}
				});
				break;

			case PAUSED:
				UiThread.run(new Runnable() {
					public void run() {
						if(play != null) play.setVisibility(View.VISIBLE);

						if(pause != null) pause.setVisibility(View.GONE);
					}
				});

				break;

			// Completion and error both remove the view. close is called here directly, not
			// through UiThread.run.
			case PLAYBACK_COMPLETED:
				close();
				break;

			case ERROR:
				close();
				break;

			default:
				break;
		}

		// Runs after every state, so control enablement always follows canPlay.
		UiThread.run(new Runnable() {
			public void run() {
				if(restart != null) restart.setEnabled( canPlay() );
				if(play != null) play.setEnabled( canPlay() );
				if(pause != null) pause.setEnabled( canPlay() );
			}
		});

	}

	@Override
	protected void changeProgress(int position, int duration) {
		super.changeProgress(position, duration);
		// Integer division truncates. For example, a duration of 95000 with a position of 20000
		// gives 75 seconds, shown as "01:15".
		int secondsLeft = (duration - position)/1000;
		if(left != null){
			left.setText(formatTime(secondsLeft));
		}

		if(progress != null){
			progress.setMax(duration);
			progress.setProgress(position);
		}

		if(time != null){
			time.setText(formatTime(position / 1000));
		}

		if(this.duration != null){
			this.duration.setText(formatTime(duration / 1000));
		}

		// Checking visibility keeps each later tick from setting it again. With the default delay
		// of 5, a position of 5001 ms reveals it.
		if(closeable && position > closeDelay * 1000 && close != null && close.getVisibility() != View.VISIBLE){
			close.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * For example, 605 gives m=10 and s=5, so "10:05". Minutes aren't capped at 59: 3700 gives
	 * "61:40".
	 */
	protected String formatTime(int seconds) {
		int m = seconds / 60;
		int s = seconds % 60;
		return (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s;
	}

}
