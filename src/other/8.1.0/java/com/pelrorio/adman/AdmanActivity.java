/*
 * Shows a full-screen ad that is described by the launching Intent, and returns its outcome as the
 * activity result. onCreate builds a gray layout with a centered spinner and reads the "request"
 * extra. It then wires up the adman with an optional voice module and a view, registers itself as
 * listener and starts it. From then on, adman events drive the screen: PREPARE shows the spinner,
 * STARTED hides it, COMPLETED finishes with RESULT_OK, and FAILED or NONE finish with
 * RESULT_CANCELED.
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
import com.pelrorio.adman.view.IAdmanView;
import com.pelrorio.adman.view.generic.DefaultAdmanWeakView;
import com.pelrorio.adman.voice.AdmanVoice;
import com.pelrorio.core.android.UiThread;

public class AdmanActivity extends Activity implements AdmanEvent.Listener {
    private static final String TAG = "AdMan";

    /**
     * Stays null when the Intent has no "request" extra.
     */
    private IAdman adman;
    /**
     * Set only when the request's type has voice enabled; otherwise null, which onDestroy checks.
     */
    private AdmanVoice admanVoice;
    private DefaultAdmanWeakView admanView;
    private ProgressBar loading;

    public AdmanActivity() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AdMan", "onCreate");
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.GRAY);
        root.setGravity(Gravity.CENTER);
        this.loading = new ProgressBar(this);
        this.loading.setIndeterminate(true);
        root.addView(this.loading);
        // The gray root fills the window.
        this.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Intent intent = this.getIntent();
        if(intent != null && intent.hasExtra("request")) {
            AdmanRequest request = intent.getParcelableExtra("request");
            this.adman = new Adman(this, request);
            this.adman.initBroadcast();
            // The voice module is created and bound only for voice requests, and always before
            // start().
            if(request.type.voice) {
                this.admanVoice = new AdmanVoice(this);
                this.admanVoice.initBroadcast();
                this.adman.bindModule(this.admanVoice);
            }

            this.admanView = new DefaultAdmanWeakView(this);
            this.admanView.initAdmanBroadcast();
            // Registering before start() lets this screen receive any event that start() itself
            // raises.
            this.adman.addListener(this);
            this.adman.start();
        } else {
            // There is no adman to dispatch through, so the FAILED event goes straight to this
            // screen, which finishes.
            this.onAdmanEvent(new AdmanEvent(AdmanEvent.Type.FAILED));
        }

    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ((IAdmanView)this.adman.getModule("view")).rebuild();

    }

    protected void onPause() {
        super.onPause();
        this.adman.pause();
    }

    protected void onResume() {
        super.onResume();
        this.adman.play();
    }

    /**
     * Left empty, so the back key does nothing and the screen closes only through an adman event.
     */
    public void onBackPressed() {
    }

    protected void onDestroy() {
        super.onDestroy();
        // Without a request nothing was created.
        if(this.adman == null) {
            return;
        }
        // The listener goes first, so later adman events no longer call back into the destroyed
        // activity.
        this.adman.removeListener(this);
        this.adman.doneBroadcast();
        this.admanView.doneAdmanBroadcast();
        this.admanView = null;
        if(this.admanVoice != null) {
            this.admanVoice.doneBroadcast();
        }

    }

    /**
     * true makes the spinner visible; false sets it GONE, so it also gives up its layout space.
     */
    private void setLoading(final boolean value) {
        UiThread.run(new Runnable() {
            public void run() {
                if(value) {
                    AdmanActivity.this.loading.setVisibility(View.VISIBLE);
                } else {
                    AdmanActivity.this.loading.setVisibility(View.GONE);
                }

            }
        });
    }

    /**
     * The Intent carries no data, so the caller learns only the code.
     */
    private void finishWhitResult(int code) {
        this.setResult(code, new Intent());
        this.finish();
    }

    public void onAdmanEvent(AdmanEvent event) {
        // Event types not listed fall to default and leave the screen unchanged.
        switch(event.getType()) {
            case PREPARE:
                this.setLoading(true);
                break;
            case FAILED:
            case NONE:
                this.setLoading(false);
                this.finishWhitResult(RESULT_CANCELED);
                break;
            case STARTED:
                this.setLoading(false);
                break;
            case COMPLETED:
                this.finishWhitResult(RESULT_OK);
                break;
            default:
                break;
        }

    }

}
