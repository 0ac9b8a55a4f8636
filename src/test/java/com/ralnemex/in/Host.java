package com.ralnemex.in;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the host's and the calling app's part: starts the screen by Intent, runs its clock and reads
 * what it shows.
 */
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

    /** A URL on this machine where nothing listens. */
    static String closedPortUrl() {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static Player player(ExoPlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.exoPlayerView)).getPlayer();
    }

    static String text(ExoPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
