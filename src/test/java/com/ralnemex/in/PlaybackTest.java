/*
 * Plays real streams end to end: a local HttpServer generates silent PCM clips on request and the
 * screen's player fetches them over HTTP. The digits in a request path set the clip's length in
 * seconds, and the extension picks WAV or a Matroska file without an index. sentBytes can cut each
 * response short to break a stream at a chosen second, which drives the reconnect and resume
 * tests. Host.runUntil advances the looper clock, and the paced audio track shadow moves playback
 * with that clock. The tests check end and preview result codes, the reconnect count, seek
 * handling, loudness gain and player release.
 */
package com.ralnemex.in;

import static com.ralnemex.in.Host.player;
import static com.ralnemex.in.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.LoudnessEnhancer;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/** Jobs that need a stream really playing: silent PCM, as WAV or Matroska, served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Samples per second. At 16-bit mono, one second of audio is RATE * 2 = 16000 bytes.
     */
    private static final int RATE = 8000;
    private HttpServer server;
    /** Bytes of the clip each response sends; fewer than the whole clip breaks the stream there. */
    private volatile int sentBytes = Integer.MAX_VALUE;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system choose a free port; url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each exchange runs on a pool thread, so a request cut short with an exception cannot
        // hold up the player's next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Keeps only the digits in the path: "/clip30.mkv" gives 30.
            int seconds = Integer.parseInt(path.replaceAll("\\D", ""));
            byte[] clip = path.endsWith(".mkv") ? mkv(seconds) : wav(seconds);
            int sent = Math.min(clip.length, sentBytes);
            // A length of 0 asks for chunked encoding. Throwing before close then leaves the body
            // without its final chunk, so the client sees a broken stream instead of a clean end.
            exchange.sendResponseHeaders(200, sent < clip.length ? 0 : clip.length);
            OutputStream out = exchange.getResponseBody();
            out.write(clip, 0, sent);
            if (sent < clip.length) throw new IOException("cut short"); // drops the connection before the last chunk
            out.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void clipPlayedToItsEndFinishesWithVideoEnded() throws Exception {
        // A subscriber's preview limit of 1 s is ignored, so the 3 s clip plays to its end and the
        // screen finishes with RESULT_VIDEO_ENDED.
        ExoPlayerActivity activity = Host.start(clip(3).putExtra(ExoPlayerActivity.EXTRA_IS_SUBSCRIBED, true)
                .putExtra(ExoPlayerActivity.EXTRA_PREVIEW_LIMIT, 1)).get();
        awaitReady(player(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.exoLoadingOverlay).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.exoPreviewBadge).getVisibility());
        assertTrue(Host.runUntil(activity::isFinishing, 10000));
        assertEquals(ExoPlayerActivity.RESULT_VIDEO_ENDED, shadowOf(activity).getResultCode());
    }

    @Test
    public void freePreviewCountsDownAndExpires() throws Exception {
        ExoPlayerActivity activity = Host.start(preview(30, 2)).get();
        Set<String> badges = new HashSet<>();
        // Samples the badge on every 10 ms clock step, so the set holds every countdown text shown
        // before the screen finishes.
        assertTrue(Host.runUntil(() -> {
            badges.add(text(activity, R.id.exoPreviewBadge));
            return activity.isFinishing();
        }, 10000));
        assertTrue(badges.toString(), badges.contains("Free Preview: 1s"));
        assertEquals(ExoPlayerActivity.RESULT_PREVIEW_EXPIRED, shadowOf(activity).getResultCode());
        long playedMs = player(activity).getCurrentPosition();
        // With a 2 s limit, 1750 to 2500 ms leaves room for the 10 ms stepping and the player's
        // own timing.
        assertTrue("played " + playedMs, playedMs >= 1750 && playedMs <= 2500);
        // IDLE shows that the player was stopped, not just paused, when the preview expired.
        assertEquals(Player.STATE_IDLE, player(activity).getPlaybackState());
    }

    @Test
    public void seekingCannotBeatTheFreePreview() throws Exception {
        // Seeking back wins no time: the played time is charged
        ExoPlayerActivity back = Host.start(preview(30, 3)).get();
        // Plays 2 s of a 3 s preview, then seeks to 0. It expires before 2000 ms, about 1 s later,
        // so the 2 s already played still count.
        assertTrue(Host.runUntil(() -> player(back).getCurrentPosition() >= 2000, 5000));
        player(back).seekTo(0);
        assertTrue(Host.runUntil(back::isFinishing, 5000));
        assertEquals(ExoPlayerActivity.RESULT_PREVIEW_EXPIRED, shadowOf(back).getResultCode());
        assertTrue(player(back).getCurrentPosition() < 2000);

        // Seeking past the limit ends the preview at once
        ExoPlayerActivity ahead = Host.start(preview(30, 20)).get();
        awaitReady(player(ahead));
        // A seek to 25 s, past the 20 s limit, must end the preview within 300 ms of clock.
        player(ahead).seekTo(25000);
        assertTrue(Host.runUntil(ahead::isFinishing, 300));
        assertEquals(ExoPlayerActivity.RESULT_PREVIEW_EXPIRED, shadowOf(ahead).getResultCode());
    }

    @Test
    public void failingStreamIsReloadedFourTimesThenReported() throws Exception {
        // A release-style path on a closed port, so every load fails. It carries _ghr=5 so the
        // test can check that reloads renew it.
        String url = Host.closedPortUrl() + "/github.com/o/r/releases/download/v1/a.wav?_ghr=5";
        ExoPlayerActivity activity = Host.start(Host.intent(url, "Film")).get();
        int[] reloads = {0};
        String[] shown = {""};
        assertTrue(Host.runUntil(() -> {
            String now = text(activity, R.id.exoLoadingText);
            // Counts each switch to the reconnect text, not each poll while it shows, so one
            // reload counts once.
            if (now.equals("Reconnecting stream...") && !now.equals(shown[0])) reloads[0]++;
            shown[0] = now;
            return "Stream connection error. Please retry or switch server.".equals(ShadowToast.getTextOfLatestToast());
        }, 120000));
        // After exactly four reloads the error toast appears, the overlay hides and the screen
        // stays open for the user to retry.
        assertEquals(4, reloads[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.exoLoadingOverlay).getVisibility());
        assertFalse(activity.isFinishing());
        String reloaded = player(activity).getCurrentMediaItem().localConfiguration.uri.toString();
        // The reloaded URI keeps its path, and _ghr holds a new number in place of 5.
        assertTrue(reloaded, reloaded.matches(".*/a\\.wav\\?_ghr=\\d+") && !reloaded.endsWith("_ghr=5"));
    }

    @Test
    public void onlyUnsignedGithubReleaseUrlsAreRefreshed() throws Exception {
        // The screen serves only as the receiver for the reflective call to the private method.
        ExoPlayerActivity activity = Host.start(Host.intent("", "")).get();
        Method refresh = ExoPlayerActivity.class.getDeclaredMethod("buildRefreshedStreamUrl", String.class);
        refresh.setAccessible(true);
        String release = "https://github.com/o/r/releases/download/v1/a.mp4";
        // The _ghr parameter is dropped from its place and added at the end with a new value,
        // while x and y keep their order.
        assertTrue(((String) refresh.invoke(activity, release + "?x=1&_ghr=5&y=2")).matches(".*a\\.mp4\\?x=1&y=2&_ghr=\\d+"));
        // Signed release links (token or X-Amz-Signature) and links off github.com come back
        // unchanged.
        for (String same : new String[] {release + "?token=abc", release + "?X-Amz-Signature=1", "https://example.com/a.mp4"}) {
            assertEquals(same, refresh.invoke(activity, same));
        }
    }

    @Test
    public void errorReloadResumesWherePlaybackStopped() throws Exception {
        Player player = playUntilTheStreamBreaksAtTwoSeconds();
        awaitReady(player);
        // At least 1000 ms shows the reload carried on near the 2 s break rather than starting
        // again from 0.
        assertTrue("resumed at " + player.getCurrentPosition(), player.getCurrentPosition() >= 1000);
    }

    @Test
    public void seekPastFifteenSecondsIsSoughtAgainOnceWhenItLandsShort() throws Exception {
        Player player = playUntilTheStreamBreaksAtTwoSeconds();
        player.seekTo(20000); // while the reload at about 2 s is pending
        // The seek made during the pending reload must end READY at 20 s or later.
        assertTrue(Host.runUntil(() -> player.getPlaybackState() == Player.STATE_READY && player.getCurrentPosition() >= 20000, 5000));

        // A stream with no index lands every seek at 0: after the one retry it plays on from there
        Player unindexed = player(Host.start(Host.intent(url("/clip30.mkv"), "Film")).get());
        awaitReady(unindexed);
        unindexed.seekTo(20000);
        // Once the one retry lands short, playback goes on from near the start rather than seeking
        // again and again.
        assertTrue(Host.runUntil(() -> unindexed.isPlaying() && unindexed.getCurrentPosition() >= 2000, 5000));
    }

    /** Serves only the first 2 s of a 30 s clip until the screen starts reconnecting, then the whole clip. */
    private Player playUntilTheStreamBreaksAtTwoSeconds() throws InterruptedException {
        // The 44-byte WAV header plus 2 s of samples (2 * 8000 * 2 = 32000 bytes) makes 32044, so
        // each response breaks at the 2 s mark.
        sentBytes = 44 + 2 * RATE * 2;
        ExoPlayerActivity activity = Host.start(clip(30)).get();
        assertTrue(Host.runUntil(() -> "Reconnecting stream...".equals(text(activity, R.id.exoLoadingText)), 60000));
        // Later requests get the whole clip, so the reload can succeed.
        sentBytes = Integer.MAX_VALUE;
        return player(activity);
    }

    @Test
    public void loudnessBoostFollowsTheMultiplier() throws Exception {
        LoudnessEnhancer doubled = enhancerOnceReady(2f);
        assertTrue(doubled.getEnabled());
        // A multiplier of 2 enables the enhancer, and its target gain must be 783 within 1.
        assertEquals(783, doubled.getTargetGain(), 1f);
        LoudnessEnhancer clamped = enhancerOnceReady(50f); // taken as 20
        assertTrue(clamped.getEnabled());
        assertEquals(3383, clamped.getTargetGain(), 1f);
        // A multiplier of 1 creates no enhancer, so the field stays null.
        assertNull(enhancerOnceReady(1f));
    }

    private LoudnessEnhancer enhancerOnceReady(float multiplier) throws Exception {
        ExoPlayerActivity activity = Host.start(clip(3).putExtra(ExoPlayerActivity.EXTRA_VOLUME_MULTIPLIER, multiplier)).get();
        awaitReady(player(activity));
        // Reads the private field by reflection once the player is READY, which is the point the
        // tests check it at.
        Field field = ExoPlayerActivity.class.getDeclaredField("loudnessEnhancer");
        field.setAccessible(true);
        return (LoudnessEnhancer) field.get(activity);
    }

    @Test
    public void pausingPausesAndDestroyingReleasesThePlayer() throws Exception {
        ActivityController<ExoPlayerActivity> screen = Host.start(clip(30));
        Player player = player(screen.get());
        assertTrue(Host.runUntil(player::isPlaying, 5000));
        screen.pause();
        // Pausing the screen pauses the player right away, with no looper turn in between.
        assertFalse(player.isPlaying());
        // The condition is never true, so this runs the full 1000 ms of clock to show that nothing
        // restarts playback.
        Host.runUntil(() -> false, 1000);
        assertFalse(player.isPlaying());
        screen.stop().destroy();
        // Stopping and destroying the screen must release the player.
        assertTrue(((ExoPlayer) player).isReleased());
    }

    private static void awaitReady(Player player) throws InterruptedException {
        assertTrue(Host.runUntil(() -> player.getPlaybackState() == Player.STATE_READY, 5000));
    }

    private Intent clip(int seconds) {
        return Host.intent(url("/clip" + seconds + ".wav"), "Film");
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent preview(int seconds, int limit) {
        return clip(seconds).putExtra(ExoPlayerActivity.EXTRA_IS_SUBSCRIBED, false)
                .putExtra(ExoPlayerActivity.EXTRA_PREVIEW_LIMIT, limit);
    }

    /** A silent 16-bit mono PCM WAV. */
    static byte[] wav(int seconds) {
        // 3 s gives 3 * 8000 * 2 = 48000 data bytes.
        int data = seconds * RATE * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Standard WAV header: the RIFF size is the file length minus 8, a 16-byte PCM fmt chunk,
        // 1 channel, byte rate RATE * 2, block align 2, 16 bits. Then the data chunk and its size.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        // The samples are never written, so they stay zero, which is silence.
        return b.array();
    }

    /** The same silence as a Matroska file without Cues, which the player cannot seek in. */
    static byte[] mkv(int seconds) {
        // Builds one element per second, each holding its timestamp s * 1000 and a block of one
        // second of samples.
        ByteArrayOutputStream clusters = new ByteArrayOutputStream();
        for (int s = 0; s < seconds; s++) {
            byte[] block = new byte[4 + RATE * 2]; // track 1, time 0 in its cluster, key frame, one second of samples
            block[0] = (byte) 0x81;
            block[3] = (byte) 0x80;
            clusters.writeBytes(element(0x1F43B675, element(0xE7, ByteBuffer.allocate(4).putInt(s * 1000).array()), element(0xA3, block)));
        }
        byte[] track = element(0xAE, element(0xD7, new byte[] {1}),
                element(0x86, "A_PCM/INT/LIT".getBytes(StandardCharsets.US_ASCII)), element(0xE1, element(0x6264, new byte[] {16})));
        // The duration is written as an eight-byte double, in milliseconds.
        byte[] info = element(0x1549A966, element(0x4489, ByteBuffer.allocate(8).putDouble(seconds * 1000.0).array()));
        byte[] header = element(0x1A45DFA3);
        byte[] segment = element(0x18538067, info, element(0x1654AE6B, track), clusters.toByteArray());
        return ByteBuffer.allocate(header.length + segment.length).put(header).put(segment).array();
    }

    /** An EBML element: its id, its size in eight bytes, then its children. */
    private static byte[] element(int id, byte[]... children) {
        // Counts the id's bytes from its highest set bit: 0xE7 takes 1 byte, 0x4489 takes 2 and
        // 0x1F43B675 takes 4.
        int idBytes = (39 - Integer.numberOfLeadingZeros(id)) / 8;
        int size = 0;
        for (byte[] child : children) size += child.length;
        ByteBuffer b = ByteBuffer.allocate(idBytes + 8 + size)
                .put(ByteBuffer.allocate(4).putInt(id).array(), 4 - idBytes, idBytes).putLong(0x0100000000000000L | size);
        for (byte[] child : children) b.put(child);
        return b.array();
    }
}
