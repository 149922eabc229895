/*
 * Shows one ad full-screen: it builds an Adman from the parcelable "request" extra of the
 * launching intent, binds a voice module when the request type asks for voice, registers a default
 * weak view and itself as listener, then starts playback. Android lifecycle callbacks pause and
 * resume the ad. Ad events toggle an indeterminate spinner and end the activity with RESULT_OK on
 * COMPLETED or RESULT_CANCELED on FAILED or NONE. onDestroy removes the listener and undoes each
 * broadcast registration made in onCreate, and back presses are swallowed.
 */
package com.pelrorio.adman;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.view.generic.DefaultAdmanWeakView;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.core.android.UiThread;

public class AdmanActivity extends Activity implements AdmanEvent.Listener {

    private static final String TAG = "AdMan";

    private IAdman adman;
    private AdmanVoice admanVoice;
    private DefaultAdmanWeakView admanView;
    private ProgressBar loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        final RelativeLayout container = new RelativeLayout(this);
        container.setBackgroundColor(Color.GRAY);
        container.setGravity(Gravity.CENTER);

        loading = new ProgressBar(this);
        loading.setIndeterminate(true);
        container.addView(loading);

        setContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Intent intent = getIntent();
        // Without the extra no field is set, so the spinner stays on screen and every later
        // lifecycle hook falls through its null check.
        if (intent != null && intent.hasExtra("request")) {
            final AdmanRequest request = intent.getParcelableExtra("request");
            adman = new Adman(this, request);
            adman.initBroadcast();

            // The voice module gets its broadcast registered and is bound before start();
            // otherwise admanVoice stays null, which onDestroy checks before undoing its
            // broadcast.
            if (request.type.voice) {
                admanVoice = new AdmanVoice(this);
                admanVoice.initBroadcast();
                adman.bindModule(admanVoice);
            }

            admanView = new DefaultAdmanWeakView(this);
            admanView.initAdmanBroadcast();

            // The listener is added before start() so that events raised while starting reach
            // onAdmanEvent.
            adman.addListener(this);
            adman.start();
        } else {
            Log.w(TAG, "Intent is FAILED!");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The weak view is no module of adman: it is rebuilt directly for the new configuration.
        if (admanView != null)
            admanView.rebuild();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adman != null)
            adman.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adman != null)
            adman.play();
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without a request nothing was created.
        if (adman == null)
            return;

        adman.removeListener(this);
        adman.doneBroadcast();
        // admanView is never null here: it is created in the same branch as adman, and the early
        // return above covers the case without a request.
        admanView.doneAdmanBroadcast();
        admanView = null;

        if (admanVoice != null) {
            admanVoice.doneBroadcast();
        }
    }

    private void setLoading(final boolean value) {
        // Visibility changes go through UiThread.run so they run on the UI thread, whichever
        // thread delivers the event.
        UiThread.run(new Runnable() {
            @Override
            public void run() {
                if (value) {
                    loading.setVisibility(View.VISIBLE);
                } else {
                    loading.setVisibility(View.GONE);
                }
            }
        });
    }
    private void finishWhitResult(int result) {
        // The caller gets only the result code; the Intent carries no extras.
        setResult(result, new Intent());
        finish();
    }

    @Override
    public void onAdmanEvent(AdmanEvent event) {
        switch (event.getType()) {
            case STARTED:
                setLoading(false);
                break;
            case COMPLETED:
                finishWhitResult(Activity.RESULT_OK);
                break;
            // FAILED and NONE both hide the spinner and close with RESULT_CANCELED.
            case FAILED:
            case NONE:
                setLoading(false);
                finishWhitResult(Activity.RESULT_CANCELED);
                break;
            case PREPARE:
                setLoading(true);
                break;
            // Other event types leave the screen as it is.
            default:
                break;
        }
    }
}
