/*
 * Launches the screen with values from system properties and runs its clock until it finishes or
 * the limit passes. On each step it prints whatever shown value has changed, such as title, badge,
 * overlay, buttons and player state, and it prints each new toast. At the end it prints the result
 * code by name, or "still open".
 */
package com.ralnemex.in;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: opens ExoPlayerActivity as a calling app would, with Robolectric as the host, and prints
 * what the screen shows as it changes. mvn test -Dtest=Start -Durl=... -Dtitle=... -Dpreview=20
 * -Dvolume=1 -Dlimit=60 (seconds of clock before it stops waiting for the screen to finish).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Holds the last value printed for each label, so show prints only changes.
     */
    private final Map<String, String> shown = new HashMap<>();
    /**
     * The number of toasts already reported, so that only new ones are printed.
     */
    private int toastsShown = 0;

    @Test
    public void run() throws InterruptedException {
        // The URL defaults to empty, and the title is null when no property is given.
        Intent intent = Host.intent(System.getProperty("url", ""), System.getProperty("title"))
                // The caller's billing is not rebuilt; its stand-in answer is always "not subscribed".
                .putExtra(ExoPlayerActivity.EXTRA_IS_SUBSCRIBED, false)
                .putExtra(ExoPlayerActivity.EXTRA_PREVIEW_LIMIT, Integer.getInteger("preview", 20))
                .putExtra(ExoPlayerActivity.EXTRA_VOLUME_MULTIPLIER, Float.parseFloat(System.getProperty("volume", "1")));
        // Only create is called here, so the first print sees the layout before any start or
        // looper turn.
        ActivityController<ExoPlayerActivity> screen = Robolectric.buildActivity(ExoPlayerActivity.class, intent).create();
        ExoPlayerActivity activity = screen.get();
        print(activity); // before the first looper turn: the loading overlay as the layout opens it
        // The remaining lifecycle steps, in the same order as setup.
        screen.start().postCreate(null).resume().visible();
        Host.runUntil(() -> {
            print(activity);
            return activity.isFinishing();
        }, Long.getLong("limit", 60L) * 1000L);
        print(activity);
        int code = shadowOf(activity).getResultCode();
        // The result code is named only when the screen is finishing. Codes other than the three
        // known ones print as "?".
        System.out.println(!activity.isFinishing() ? "still open"
                : "result: " + code + " " + (code == ExoPlayerActivity.RESULT_VIDEO_ENDED ? "RESULT_VIDEO_ENDED"
                : code == ExoPlayerActivity.RESULT_PREVIEW_EXPIRED ? "RESULT_PREVIEW_EXPIRED"
                : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : "?"));
    }

    private void print(ExoPlayerActivity activity) {
        show("title", Host.text(activity, R.id.exoTitleText));
        show("preview badge", activity.findViewById(R.id.exoPreviewBadge).getVisibility() == View.VISIBLE
                ? Host.text(activity, R.id.exoPreviewBadge) : "hidden");
        show("loading overlay", activity.findViewById(R.id.exoLoadingOverlay).getVisibility() == View.VISIBLE
                ? Host.text(activity, R.id.exoLoadingText) : "hidden");
        show("speed", Host.text(activity, R.id.exoSpeedBtn));
        show("resize", Host.text(activity, R.id.exoResizeBtn));
        Player player = Host.player(activity);
        if (player != null) {
            // Indexed by the playback state constants 1 to 4. Index 0 is never a valid state.
            String[] states = {"?", "IDLE", "BUFFERING", "READY", "ENDED"};
            show("player", states[player.getPlaybackState()] + " at " + player.getCurrentPosition() / 1000 + "s");
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Only the latest toast's text is printed, so if several toasts appear within one step,
        // only the last one shows.
        if (toasts.size() > toastsShown) {
            toastsShown = toasts.size();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void show(String what, String value) {
        // put returns the earlier value, or null the first time a label is seen, so a value prints
        // on first sight and on every change.
        if (!value.equals(shown.put(what, value))) System.out.println(what + ": " + value);
    }
}
