/*
 * Tests ActionIntentStorage under Robolectric. It checks that an intent queued with add is started
 * through the application once an activity resumes, and that the storage follows the current
 * activity when one activity replaces another. It also checks that, with auto start turned off, an
 * Adman instance holds a queued intent until startPositiveIntent is called. Started activities are
 * read from the application's shadow by nextStarted, and the @Before step clears the static field
 * first, so each test begins with no storage from an earlier test.
 */
package com.pelrorio.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelrorio.adman.Adman;
import com.pelrorio.adman.AdmanRequest;
import com.pelrorio.adman.AdmanTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

public class ActionIntentStorageTest extends AdmanTestBase {

    @Before
    public void forgetStorage() throws Exception {
        // the storage is static, and each test has a new application to register with
        Field storage = ActionIntentStorage.class.getDeclaredField("storage");
        storage.setAccessible(true);
        // The first null is the target object, which reflection ignores for a static field; the
        // second null is the new value of the field.
        storage.set(null, null);
    }

    /**
     * Polls the shadow's queue of started intents for up to 3000 ms. getNextStartedActivity
     * removes the intent it returns, so the one-element array lets the lambda keep it. If nothing
     * starts, the last poll leaves null, and that null is returned.
     */
    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null, 3000);
        return started[0];
    }

    @Test
    public void queuedIntentStartsWhenAnActivityResumes() {
        // the first activity of a run is slow to set up; this one is not watched yet
        Robolectric.buildActivity(Activity.class).setup();
        ActionIntentStorage.init(app);
        assertTrue(ActionIntentStorage.add(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"))));

        // The time is taken just before the second activity resumes, so the check below measures
        // the delay from that resume to the start.
        long resumed = System.currentTimeMillis();
        Robolectric.buildActivity(Activity.class).setup();

        // nextStarted waits up to 3 s, which leaves room for the delay asserted next.
        assertEquals("https://example.org/a", nextStarted().getDataString());
        // an activity other than the last one resumed is given 2 s before the queue runs
        assertTrue(System.currentTimeMillis() - resumed >= 1500);
    }

    @Test
    public void movingToAnotherActivityKeepsItCurrentAndDisplayed() {
        ActionIntentStorage.init(app);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // the first stop only arms the display flag
        first.pause().stop().restart().resume();

        // The order here is the one Android uses when one activity opens another: first pauses,
        // second is set up and resumed, and only then is first stopped and destroyed.
        first.pause();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        first.stop().destroy();

        // With second resumed and shown, needStorage is expected to be false and the current
        // activity is second, not the destroyed first.
        assertFalse(ActionIntentStorage.needStorage());
        assertSame(second, ActionIntentStorage.getCurrentActivity());
    }

    @Test
    public void withoutAutoStartIntentsWaitForStartPositiveIntent() {
        Adman adman = new Adman(app, request(5, AdmanRequest.Type.AUDIO));
        Bundle parameters = new Bundle();
        // Turning auto start off is the case under test: the queued intent must not start by
        // itself when an activity resumes.
        parameters.putBoolean("adman.auto_start_positive_intent", false);
        adman.setParameters(parameters);
        ActionIntentStorage.add(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/b")));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // nextStarted gives null after its full 3 s wait, which shows that nothing was started on
        // resume.
        assertNull(nextStarted());

        // startPositiveIntent, given the resumed activity, releases the intent that was queued
        // before it.
        adman.startPositiveIntent(activity);
        assertEquals("https://example.org/b", nextStarted().getDataString());
    }
}
