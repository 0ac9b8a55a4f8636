/*
 * Checks the player screen's setup, buttons and launch handling through Robolectric, without any
 * stream ever playing. Each test starts the screen with Host.start and an Intent from Host.intent,
 * then reads views, window flags and the manifest entry. Most tests point at Host.closedPortUrl,
 * where no server listens, so a player exists but never receives data. Where the code posts work,
 * such as controller visibility changes or closeActiveInstance, the test idles the main looper
 * before it asserts.
 */
package com.ralnemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerActivityTest {

    @Test
    public void blankLinkToastsAndFinishesWithoutPlayer() {
        // A link of only spaces counts as invalid: setup shows the toast, finishes the screen and
        // never attaches a player, so Host.player returns null.
        ExoPlayerActivity activity = Host.start(Host.intent("   ", "Film")).get();
        assertEquals("Invalid video link", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(Host.player(activity));
    }

    @Test
    public void titleAndPreviewBadgeFollowTheExtras() {
        // The padded title must show trimmed. No EXTRA_PREVIEW_LIMIT is given, so the badge's
        // "20s" is the limit used when the caller sets none.
        ExoPlayerActivity activity = Host.start(Host.intent(Host.closedPortUrl(), "  Film  ")
                .putExtra(ExoPlayerActivity.EXTRA_IS_SUBSCRIBED, false)).get();
        assertEquals("Film", Host.text(activity, R.id.exoTitleText));
        TextView badge = activity.findViewById(R.id.exoPreviewBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("Free Preview: 20s", badge.getText().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Masks the window flags so that only the keep-screen-on bit is tested.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, WindowCompat.getInsetsController(
                activity.getWindow(), activity.getWindow().getDecorView()).getSystemBarsBehavior());

        // Without the subscribed extra and with a blank title, the fallback title shows and the
        // preview badge stays hidden.
        ExoPlayerActivity subscribed = Host.start(Host.intent(Host.closedPortUrl(), " ")).get();
        assertEquals("Movie Player", Host.text(subscribed, R.id.exoTitleText));
        assertEquals(View.GONE, subscribed.findViewById(R.id.exoPreviewBadge).getVisibility());
    }

    @Test
    public void controlsDriveThePlayerAndTheScreen() throws Exception {
        ExoPlayerActivity activity = Host.start(Host.intent(Host.closedPortUrl(), "Film")).get();
        // Rotating must not recreate the screen and restart the stream
        int handled = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
        // The mask keeps only the two bits, so other declared config changes don't matter; both
        // must be set in the manifest entry.
        assertEquals(handled, declared(activity).configChanges & handled);
        // Each tap toggles between portrait and sensor landscape, so two taps return to the
        // starting orientation.
        activity.findViewById(R.id.exoRotateBtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.findViewById(R.id.exoRotateBtn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        PlayerView playerView = activity.findViewById(R.id.exoPlayerView);
        // Three taps walk FILL, ZOOM, FIT and end back at FIT, the mode the screen starts in. The
        // toast is checked only after the first tap.
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FIT};
        String[] resizeLabels = {"FILL", "ZOOM", "FIT"};
        for (int i = 0; i < modes.length; i++) {
            activity.findViewById(R.id.exoResizeBtn).performClick();
            assertEquals(modes[i], playerView.getResizeMode());
            assertEquals(resizeLabels[i], Host.text(activity, R.id.exoResizeBtn));
            if (i == 0) assertEquals("Screen: FILL", ShadowToast.getTextOfLatestToast());
        }

        // Five taps cycle 1.25, 1.5, 2, 0.75 and back to 1. Labels drop trailing zeros, as in
        // "2x", and the speed must match exactly (delta 0).
        float[] speeds = {1.25f, 1.5f, 2f, 0.75f, 1f};
        String[] speedLabels = {"1.25x", "1.5x", "2x", "0.75x", "1x"};
        for (int i = 0; i < speeds.length; i++) {
            activity.findViewById(R.id.exoSpeedBtn).performClick();
            assertEquals(speeds[i], Host.player(activity).getPlaybackParameters().speed, 0f);
            assertEquals(speedLabels[i], Host.text(activity, R.id.exoSpeedBtn));
        }

        playerView.hideController();
        // The top bar follows the controller through posted work, so the looper must run before
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.exoTopBar).getVisibility());
        playerView.showController();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exoTopBar).getVisibility());

        activity.findViewById(R.id.exoBackBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeActiveInstanceFinishesTheOpenScreenOnly() {
        ActivityController<ExoPlayerActivity> screen = Host.start(Host.intent(Host.closedPortUrl(), "Film"));
        // The close is posted rather than done at once, so the looper is idled first; the screen
        // then finishes with RESULT_CANCELED.
        ExoPlayerActivity.closeActiveInstance();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        screen.destroy();
        ExoPlayerActivity.closeActiveInstance(); // none open: nothing to do, nothing thrown
    }

    @Test
    public void newIntentLoadsTheNewStreamInTheSamePlayer() throws Exception {
        ActivityController<ExoPlayerActivity> screen = Host.start(Host.intent(Host.closedPortUrl(), "One"));
        // Android hands a new Intent to the running screen only when it is single-top
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, declared(screen.get()).launchMode);
        Player first = Host.player(screen.get());
        String next = Host.closedPortUrl() + "/two.wav";
        // The padded URL must be trimmed. The running player is reused, the new item replaces the
        // old one, and playback restarts at position 0.
        screen.newIntent(Host.intent(" " + next + " ", "Two"));
        assertEquals("Two", Host.text(screen.get(), R.id.exoTitleText));
        assertSame(first, Host.player(screen.get()));
        assertEquals(next, first.getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(0L, first.getCurrentPosition());
    }

    /**
     * Reads the activity's manifest entry through the package manager, with flags 0.
     */
    static ActivityInfo declared(Activity activity) throws Exception {
        return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
    }
}
