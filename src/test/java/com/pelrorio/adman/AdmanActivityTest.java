/*
 * Robolectric tests that launch AdmanActivity with a request intent and check what its weak view
 * shows, how it reacts to buttons, broadcasts and rotation, and with which result code it
 * finishes. Loading and playback run asynchronously against the test server, so each test polls
 * with runUntil before asserting. The server's hit counts confirm which tracking and VAST URLs
 * were called. One test drives DefaultAdmanWeakView directly, with no activity request at all.
 */
package com.pelrorio.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.adman.view.R;
import com.pelrorio.adman.view.core.AdmanBannerView;
import com.pelrorio.adman.view.generic.DefaultAdmanWeakView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class AdmanActivityTest extends AdmanTestBase {

    /**
     * The request travels as the "request" extra, and setup() takes the activity through create,
     * start and resume before the test sees it.
     */
    private ActivityController<AdmanActivity> launch(int site, AdmanRequest.Type type) {
        Intent intent = new Intent(app, AdmanActivity.class).putExtra("request", request(site, type));
        return Robolectric.buildActivity(AdmanActivity.class, intent).setup();
    }

    /**
     * Throws if the id is absent from the layout, because findViewById then returns null.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void audioAdShowsWeakViewOverContentAndFinishesOk() {
        AdmanActivity activity = launch(1, AdmanRequest.Type.AUDIO).get();
        // The spinner is found by position, as the first child of the content root's first child,
        // so it depends on the layout's child order.
        View spinner = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // Once the ad's text view exists, the spinner must already be hidden.
        assertTrue(runUntil(() -> activity.findViewById(R.id.adman_text) != null, 10000));
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals("Visit the shop", text(activity, R.id.adman_text));
        ViewGroup banner = activity.findViewById(R.id.adman_banner);
        assertTrue(runUntil(() -> ((AdmanBannerView) banner.getChildAt(0)).getBitmap() != null, 10000));
        // the UPDATE reply shows the layout again: the one shown stays and keeps its updates
        app.sendBroadcast(new Intent("com.pelrorio.adman.requestParametersEvents").setPackage(app.getPackageName())
                .putExtra("sender", "adman_view").putExtra("target", "adman").putExtra("method", "UPDATE")
                .putExtra("playing", true).putExtra("current_ad", true));
        // Lets progress updates run, so the remaining time has moved off the full duration.
        idle(1500);
        assertEquals("00:04", text(activity, R.id.adman_duration));
        // The remaining time depends on how far playback got, so any value from one to three
        // seconds is accepted.
        assertTrue(text(activity, R.id.adman_left).matches("00:0[1-3]"));
        assertEquals(MEDIA_MS, ((SeekBar) activity.findViewById(R.id.adman_progress)).getMax());

        // When the ad ends, the view is removed, the result is OK and exactly one VAST request
        // reached the server.
        assertTrue(runUntil(activity::isFinishing, 10000));
        assertNull(activity.findViewById(R.id.adman_text));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, server.hits("/v2/vast/").size());
    }

    @Test
    public void withoutRequestTheScreenLivesAndEndsQuietly() {
        // No request extra is given; the full lifecycle must still complete without throwing.
        Robolectric.buildActivity(AdmanActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void weakViewTakesPlayerEventsWithoutABroadcast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DefaultAdmanWeakView view = new DefaultAdmanWeakView(activity);
        // PLAYING followed by PROGRESS is enough for the view to render the remaining time as
        // 00:00.
        view.onPlayerEvent(new PlayerEvent(PlayerEvent.Type.PLAYING));
        view.onPlayerEvent(new PlayerEvent(PlayerEvent.Type.PROGRESS));
        assertEquals("00:00", text(activity, R.id.adman_left));
    }

    @Test
    public void noAdOrFailureFinishesCanceled() {
        // Each of the two sites is expected to end canceled rather than OK.
        for (int site : new int[]{5, 4}) {
            AdmanActivity activity = launch(site, AdmanRequest.Type.AUDIO).get();
            assertTrue(runUntil(activity::isFinishing, 10000));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void voiceRequestShowsVoiceLayoutAndItsAnswerEndsTheAd() {
        AdmanActivity activity = launch(6, AdmanRequest.Type.VOICE).get();
        assertTrue(runUntil(() -> activity.findViewById(R.id.adman_response_positive) != null, 10000));
        assertEquals("Say yes to learn more", text(activity, R.id.adman_text));

        // the button's broadcast goes to "adman_voice": only the bound AdmanVoice ends a voice ad
        activity.findViewById(R.id.adman_response_positive).performClick();
        assertTrue(runUntil(activity::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void rotationRebuildsWeakViewInLandscape() {
        ActivityController<AdmanActivity> controller = launch(1, AdmanRequest.Type.AUDIO);
        AdmanActivity activity = controller.get();
        assertTrue(runUntil(() -> activity.findViewById(R.id.adman_text) != null, 10000));

        // The qualifier switches resources to landscape before configurationChange, so the rebuilt
        // layout is the horizontal one and keeps the ad text.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertTrue(runUntil(() -> activity.findViewById(R.id.adman_banner) != null
                && ((LinearLayout) activity.findViewById(R.id.adman_banner).getParent()).getOrientation() == LinearLayout.HORIZONTAL, 10000));
        assertEquals("Visit the shop", text(activity, R.id.adman_text));
    }

    @Test
    public void weakViewButtonsDriveAdmanByBroadcast() {
        // Every media source reports a 7000 ms duration and a 50 ms preparation delay, long enough
        // for progress to pass the 5000 ms close threshold checked below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7000, 50));
        AdmanActivity activity = launch(1, AdmanRequest.Type.AUDIO).get();
        assertTrue(runUntil(() -> activity.findViewById(R.id.adman_pause) != null, 10000));
        View play = activity.findViewById(R.id.adman_play), pause = activity.findViewById(R.id.adman_pause);
        assertEquals(View.VISIBLE, pause.getVisibility());

        pause.performClick();
        // A pause click shows the play button and sends exactly one pause tracking hit.
        assertTrue(runUntil(() -> play.getVisibility() == View.VISIBLE && server.hits("/track/a1/pause").size() == 1, 10000));
        play.performClick();
        assertTrue(runUntil(() -> pause.getVisibility() == View.VISIBLE && server.hits("/track/a1/resume").size() == 1, 10000));

        activity.findViewById(R.id.adman_text).performClick();
        // Clicking the ad text starts an activity for the landing URL.
        assertTrue(runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000));
        assertEquals(server.baseUrl() + "/landing/a1", shadowOf(activity).getNextStartedActivity().getDataString());

        // past 5 s an ad without skipoffset is closeable: close shows, hides the view and resumes the paused ad
        SeekBar progress = activity.findViewById(R.id.adman_progress);
        View close = activity.findViewById(R.id.adman_close);
        assertTrue(runUntil(() -> progress.getProgress() >= 5000, 15000));
        // Gives the view a moment to apply the close button's visibility after progress crossed
        // 5000.
        idle(100);
        assertEquals(View.VISIBLE, close.getVisibility());
        pause.performClick();
        assertTrue(runUntil(() -> play.getVisibility() == View.VISIBLE, 10000));
        close.performClick();
        // The earlier play click already caused one resume hit, so closing the paused ad makes the
        // count two.
        assertTrue(runUntil(() -> server.hits("/track/a1/resume").size() == 2, 10000));
        assertNull(activity.findViewById(R.id.adman_text));
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(runUntil(activity::isFinishing, 10000));

        // a skippable ad: close shows at its skipoffset and skips to the next ad
        AdmanActivity second = launch(2, AdmanRequest.Type.AUDIO).get();
        assertTrue(runUntil(() -> second.findViewById(R.id.adman_close) != null
                && second.findViewById(R.id.adman_close).getVisibility() == View.VISIBLE, 10000));
        second.findViewById(R.id.adman_close).performClick();
        assertTrue(runUntil(() -> server.hits("/track/b1/skip").size() == 1 && !server.hits("/track/b2/start").isEmpty(), 10000));
    }
}
