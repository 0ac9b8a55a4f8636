package com.ralnemex.in;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Does the host's and the calling app's part: starts the screen by Intent and runs its clock. */
final class Host {
    private Host() {}

    static Intent intent(String url, String title) {
        return new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class)
                .putExtra(ExoPlayerActivity.EXTRA_URL, url)
                .putExtra(ExoPlayerActivity.EXTRA_TITLE, title);
    }

    static ActivityController<ExoPlayerActivity> start(Intent intent) {
        return Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
    }

    /**
     * Runs the main looper 10 ms of clock at a time, with a real pause so the player's own threads
     * keep up, until done holds or maxMs of clock has passed; returns done's last answer.
     */
    static boolean runUntil(BooleanSupplier done, long maxMs) throws InterruptedException {
        for (long t = 0; t < maxMs; t += 10) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        return done.getAsBoolean();
    }
}
