/*
 * Shows a full-screen ad in place of an empty layout: an indeterminate spinner is displayed while
 * a view built from the intent's "siteId" extra prepares and autoplays the ad. Lifecycle events
 * and configuration changes are forwarded to that view. The activity registers itself as the
 * view's listener, so state changes end it with RESULT_OK after playback completes, or with
 * RESULT_CANCELED on a missing ad or an error.
 */
package com.pelrorio.adman;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelrorio.adman.view.DefaultAdmanView;
import com.pelrorio.adman.view.IAdmanView;

public class AdmanActivity extends Activity implements IAdman.AdmanListener {

    private static final String TAG = "AdMan";

    /**
     * Created only in onCreate, and only when a positive siteId extra is present.
     */
    private IAdmanView admanView;
    private ProgressBar loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setGravity(Gravity.CENTER);

        loading = new ProgressBar(this);
        loading.setIndeterminate(true);

        relativeLayout.addView(loading);

        setContentView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Intent intent = getIntent();
        if (null != intent) {

            // Absent extras read as 0, so a missing siteId fails the positive check below and ends
            // the activity through the ERROR branch.
            int siteId = intent.getIntExtra("siteId", 0);
            int preview = intent.getIntExtra("preview", 0);

            if (siteId > 0) {

                admanView = new DefaultAdmanView(this, AdmanId.siteId(siteId));
                // The view is not closeable and back presses are ignored, so only the listener
                // states below can end the activity.
                admanView.setCloseable(false);
                admanView.setPreview(preview);
                admanView.setAutoPlay(true);

                admanView.setListener(this);
                admanView.prepare();

            } else {

                // The error state is pushed through the listener method directly, which sets
                // RESULT_CANCELED and finishes before any ad view exists.
                stateChange(IAdman.AdmanState.ERROR);

            }

        } else {

            stateChange(IAdman.AdmanState.ERROR);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The ad view lays itself out again for the new configuration.
        admanView.rebuild();
    }

    @Override
    protected void onPause() {
        super.onPause();

        admanView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        admanView.resume();
    }

    /**
     * The empty override swallows back presses, so the user cannot leave before the ad ends or
     * fails.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void stateChange(IAdman.AdmanState state) {
        // States not listed here, such as PLAYING or PAUSED, leave the activity running unchanged.
        switch (state) {
            case PLAYBACK_STARTED:
                // The spinner stays visible until playback actually starts.
                loading.setVisibility(View.GONE);
                break;
            case MISSING_AD:
            case ERROR:
                // The result intent carries no extras, so callers can tell outcomes apart only by
                // the result code.
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
            case PLAYBACK_COMPLETED:
                setResult(RESULT_OK, new Intent());
                finish();
                break;
        }
    }

    @Override
    public void bannerTouched() {
    }

    @Override
    public void changeProgress(int position, int duration) {
    }

    @Override
    public void onViewClosed() {
    }
}
