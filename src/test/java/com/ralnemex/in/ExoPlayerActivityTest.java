package com.ralnemex.in;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerActivityTest {

    @Test
    public void blankLinkToastsAndFinishesWithoutPlayer() {
        ExoPlayerActivity activity = Host.start(Host.intent("   ", "Film")).get();
        assertEquals("Invalid video link", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(player(activity));
    }

    @Test
    public void titleAndPreviewBadgeFollowTheExtras() {
        ExoPlayerActivity activity = Host.start(Host.intent("http://127.0.0.1:1/a.wav", "  Film  ")
                .putExtra(ExoPlayerActivity.EXTRA_IS_SUBSCRIBED, false)).get();
        assertEquals("Film", text(activity, R.id.exoTitleText));
        TextView badge = activity.findViewById(R.id.exoPreviewBadge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("Free Preview: 20s", badge.getText().toString());

        ExoPlayerActivity subscribed = Host.start(Host.intent("http://127.0.0.1:1/a.wav", " ")).get();
        assertEquals("Movie Player", text(subscribed, R.id.exoTitleText));
        assertEquals(View.GONE, subscribed.findViewById(R.id.exoPreviewBadge).getVisibility());
    }

    static Player player(ExoPlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.exoPlayerView)).getPlayer();
    }

    static String text(ExoPlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
