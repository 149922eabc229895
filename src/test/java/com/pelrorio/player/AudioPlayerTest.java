/*
 * Tests two AudioPlayer edge cases against the test server's MP3. A player that is stopped while
 * playing must stay STOPPED when toStart(true) is called. A player disposed right after
 * construction must leave no uncaught exception on any thread.
 */
package com.pelrorio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelrorio.adman.AdmanTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioPlayerTest extends AdmanTestBase {

    @Test
    public void stoppedPlayerIsNotStartedAgainFromTheStart() {
        AudioPlayer player = new AudioPlayer(app, server.baseUrl() + "/media/ad.mp3", true);
        assertTrue(runUntil(() -> player.getState() == IAudioPlayer.State.PLAYING, 5000));
        player.stop();
        // toStart(true) after stop must not start playback again, so the state stays STOPPED.
        player.toStart(true);
        assertEquals(IAudioPlayer.State.STOPPED, player.getState());
        player.dispose();
    }

    @Test
    public void disposedRightAfterConstructionLeavesNoFailingThread() throws InterruptedException {
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler receives exceptions from any thread that has no handler of its own,
        // so failures in work left running after dispose are collected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            new AudioPlayer(app, server.baseUrl() + "/media/ad.mp3", false).dispose();
            // 300 ms gives that work time to fail. The finally block restores the previous handler
            // so later tests are unaffected.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The list's text is the failure message, so any exceptions that were caught are shown.
        assertTrue(uncaught.toString(), uncaught.isEmpty());
    }
}
