/*
 * The flow is driven by a polling loop. It advances the main looper in 20 ms steps until the
 * activity finishes or 60 s of wall time pass. Meanwhile it watches adman_left for text to print
 * the screen once, and answers the first speech recognizer once with yes. Events come from a
 * broadcast receiver registered before launch, and the final screen, result code and server
 * requests are printed after a last 500 ms of idling.
 */
package com.pelrorio.adman.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrorio.adman.AdmanActivity;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.view.R;
import com.pelrorio.stubs.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: does a host app's part for one ad under Robolectric. Starts the stand-in ad server,
 * points the "adman.server" setting at it, launches AdmanActivity with an AdmanRequest for the
 * site and type given as -Dsite and -Dtype, lets the ad play to its end and prints Adman's events,
 * what the screen showed, the activity's result and the stand-in's hits. Not a test: Surefire runs
 * it only when named with -Dtest=AdmanExample.
 */
@RunWith(RobolectricTestRunner.class)
public class AdmanExample {

    @Test
    public void run() {
        // The defaults are site 1 and audio. The type name is upper-cased to match an enum
        // constant, so an unknown name makes valueOf throw IllegalArgumentException.
        int site = Integer.parseInt(System.getProperty("site", "1"));
        AdmanRequest.Type type = AdmanRequest.Type.valueOf(System.getProperty("type", "audio").toUpperCase());

        AdServerStub server = AdServerStub.start();
        // The setting is made before the activity is built, so it is already in place when the
        // activity is launched.
        System.setProperty("adman.server", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric plays no sound: every media URL lasts 4 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 50));
        System.out.println("ad server " + server.baseUrl() + ", request site " + site + ", type " + type);

        // Prints the type extra of every broadcast on the event action. The receiver is registered
        // before launch so that the first events are caught.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("event " + intent.getSerializableExtra("type"));
            }
        }, new IntentFilter("com.pelrorio.adman.admanEvents"), Context.RECEIVER_NOT_EXPORTED);

        AdmanRequest request = new AdmanRequest.Builder().setSiteId(site).setType(type).build();
        Intent intent = new Intent(app, AdmanActivity.class).putExtra("request", request);
        // setup drives the activity through create, start and resume, and then returns it.
        Activity activity = Robolectric.buildActivity(AdmanActivity.class, intent).setup().get();

        boolean shown = false, answered = false;
        long end = System.currentTimeMillis() + 60000;
        // Runs until the activity is finishing or 60000 ms of wall time have passed, whichever
        // comes first.
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
            TextView left = activity.findViewById(R.id.adman_left);
            // The first non-empty adman_left marks the ad layout as shown. One more second of
            // idling lets the views fill in before the screen is printed, and this happens only
            // once.
            if (!shown && left != null && left.getText().length() > 0) {
                shown = true;
                idle(1000);
                printScreen(activity);
            }
            // a voice ad waits for the listener's answer: the user says "yes"
            if (!answered && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null) {
                // Setting the flag first means the recognizer is answered only once, even though
                // it stays the latest.
                answered = true;
                Bundle results = new Bundle();
                results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("yes")));
                System.out.println("user says: yes");
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
            }
        }
        // Lets work queued after the activity finished run before the end state is read.
        idle(500);

        // Three outcomes: no layout was ever shown, the layout was shown and then removed
        // (adman_text is gone), or it is still present.
        System.out.println("screen at the end: " + (!shown ? "no ad layout was shown"
                : activity.findViewById(R.id.adman_text) == null ? "ad layout removed" : "ad layout still shown"));
        int result = shadowOf(activity).getResultCode();
        System.out.println("activity finished: " + activity.isFinishing() + ", result "
                + (result == Activity.RESULT_OK ? "RESULT_OK" : result == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : result));
        System.out.println("hits on the ad server:");
        for (String hit : server.hits())
            System.out.println("  " + hit);
        server.stop();
    }

    private static void printScreen(Activity activity) {
        // The presence of the response container tells the voice layout from the audio one. Only
        // text views that exist are printed.
        System.out.println("screen: " + (activity.findViewById(R.id.adman_response_container) != null ? "voice" : "audio")
                + " layout over the content");
        for (int id : new int[]{R.id.adman_text, R.id.adman_time, R.id.adman_duration, R.id.adman_left, R.id.adman_about}) {
            TextView text = activity.findViewById(id);
            if (text != null)
                System.out.println("  " + activity.getResources().getResourceEntryName(id) + ": " + text.getText());
        }
        View banner = activity.findViewById(R.id.adman_banner);
        // The banner's first child must be an ImageView, otherwise the cast throws
        // ClassCastException. A missing drawable prints as no image.
        if (banner instanceof android.view.ViewGroup && ((android.view.ViewGroup) banner).getChildCount() > 0) {
            ImageView image = (ImageView) ((android.view.ViewGroup) banner).getChildAt(0);
            System.out.println("  adman_banner: " + (image.getDrawable() == null ? "no image" : "image "
                    + image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight()));
        }
        for (int id : new int[]{R.id.adman_play, R.id.adman_pause, R.id.adman_restart, R.id.adman_close,
                R.id.adman_response_positive, R.id.adman_response_negative}) {
            View button = activity.findViewById(id);
            // Only visible buttons are printed, and each must be a TextView for the cast to hold.
            if (button != null && button.getVisibility() == View.VISIBLE)
                System.out.println("  button: " + ((TextView) button).getText());
        }
    }

    /**
     * Steps are 20 ms each, so the time is rounded up to a multiple of 20. For example, 1000 gives
     * 50 steps, and 10 still gives one.
     */
    private static void idle(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        }
    }

    /**
     * The 2 ms of wall time let other threads run between looper steps. If interrupted, it
     * restores the interrupt flag instead of dropping it.
     */
    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
