/*
 * Tests that Adman sends player, adman and parameter broadcasts, and that it obeys control
 * broadcasts only between initBroadcast() and doneBroadcast(). listen() registers receivers that
 * append every matching intent to one shared list, and last() finds the newest entry of a given
 * action and type. Control intents are addressed to this app's package, and a short idle follows
 * each one so it is handled before the state is asserted.
 */
package com.pelrorio.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelrorio.adman.event.AdmanEvent;
import com.pelrorio.adman.event.ControlEvent;
import com.pelrorio.adman.event.PlayerEvent;
import com.pelrorio.core.android.AdmanBroadcastReceiver;
import com.pelrorio.player.IAudioPlayer;
import com.pelrorio.vast.model.VASTCompanion;
import com.pelrorio.vast.model.VASTInline;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AdmanBroadcastTest extends AdmanTestBase {

    /**
     * Filled by every receiver in arrival order, whatever its action.
     */
    private final List<Intent> received = new ArrayList<>();

    private void listen(String action) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Scans from the end, so the most recent match wins; a null type matches any intent of the
     * action.
     */
    private Intent last(String action, Object type) {
        for (int i = received.size() - 1; i >= 0; i--) {
            Intent intent = received.get(i);
            if (intent.getAction().equals(action) && (type == null || type.equals(intent.getSerializableExtra("type"))))
                return intent;
        }
        return null;
    }

    private void control(ControlEvent.Type type, String target) {
        app.sendBroadcast(new Intent(AdmanBroadcastReceiver.FILTER_CONTROL).setPackage(app.getPackageName())
                .putExtra("type", type).putExtra("target", target));
        // Gives the receiver time to process the broadcast before the caller checks the player
        // state.
        idle(100);
    }

    @Test
    public void broadcastsControlAdmanAndCarryItsEvents() {
        listen(AdmanBroadcastReceiver.FILTER_PLAYER);
        listen(AdmanBroadcastReceiver.FILTER_ADMAN);
        listen(AdmanBroadcastReceiver.FILTER_PARAMETERS);
        Adman adman = new Adman(app, request(1, AdmanRequest.Type.AUDIO));
        List<AdmanEvent.Type> events = record(adman);
        adman.initBroadcast();
        adman.start();
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.STARTED), 10000));
        // Lets playback run, so the latest PROGRESS broadcast reports at least 1000 ms.
        idle(1500);

        Intent playing = last(AdmanBroadcastReceiver.FILTER_PLAYER, PlayerEvent.Type.PLAYING);
        assertEquals("a1", playing.<VASTInline>getParcelableExtra(VASTInline.class.getSimpleName()).id);
        assertEquals("Visit the shop", playing.<VASTInline>getParcelableExtra(VASTInline.class.getSimpleName()).extensions.get("linkTxt").value);
        assertEquals(300, playing.<VASTCompanion>getParcelableExtra(VASTCompanion.class.getSimpleName()).width);
        Intent progress = last(AdmanBroadcastReceiver.FILTER_PLAYER, PlayerEvent.Type.PROGRESS);
        assertEquals(MEDIA_MS, progress.getIntExtra("player_total", 0));
        assertTrue(progress.getIntExtra("player_position", 0) >= 1000);
        assertTrue(last(AdmanBroadcastReceiver.FILTER_ADMAN, AdmanEvent.Type.STARTED) != null);

        app.sendBroadcast(new Intent(AdmanBroadcastReceiver.FILTER_REQUEST_PARAMETERS).setPackage(app.getPackageName())
                .putExtra("target", "adman").putExtra("method", "UPDATE"));
        idle(100);
        Intent reply = last(AdmanBroadcastReceiver.FILTER_PARAMETERS, null);
        assertEquals("UPDATE", reply.getStringExtra("method"));
        assertTrue(reply.getBooleanExtra("playing", false));
        assertEquals("a1", reply.<VASTInline>getParcelableExtra(VASTInline.class.getSimpleName()).id);

        // A PAUSE aimed at "adman_voice" must leave Adman playing; only the "adman" target is
        // obeyed.
        control(ControlEvent.Type.PAUSE, "adman_voice");
        assertEquals(IAudioPlayer.State.PLAYING, adman.getPlayer().getState());
        control(ControlEvent.Type.PAUSE, "adman");
        assertEquals(IAudioPlayer.State.PAUSED, adman.getPlayer().getState());
        control(ControlEvent.Type.RESUME, "adman");
        assertEquals(IAudioPlayer.State.PLAYING, adman.getPlayer().getState());

        // After doneBroadcast(), control broadcasts are ignored, and no new broadcasts arrive even
        // during 1500 ms of further playback.
        adman.doneBroadcast();
        int count = received.size();
        control(ControlEvent.Type.PAUSE, "adman");
        assertEquals(IAudioPlayer.State.PLAYING, adman.getPlayer().getState());
        idle(1500);
        assertEquals(count, received.size());

        // Registering again restores control, so SKIP both fires the SKIPPED event and broadcasts
        // it.
        adman.initBroadcast();
        control(ControlEvent.Type.SKIP, "adman");
        assertTrue(runUntil(() -> events.contains(AdmanEvent.Type.SKIPPED), 5000));
        assertFalse(last(AdmanBroadcastReceiver.FILTER_ADMAN, AdmanEvent.Type.SKIPPED) == null);
    }
}
