/*
 * Plays one stream URL, passed in through intent extras, full-screen with a Media3 ExoPlayer and
 * reports the outcome to the caller through activity results. onCreate reads the extras, wires the
 * controls and builds the player. A 250 ms handler loop then tracks the last good position,
 * re-issues seeks that did not land and, for unsubscribed users, counts down a free preview and
 * closes the activity when it runs out. The player listener shares this state: seeks record a
 * pending target, ready states confirm it, and errors reload the stream at the best known position
 * up to four times. A static weak reference lets other code close the active instance.
 */
package com.ralnemex.in;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.lang.ref.WeakReference;

public class ExoPlayerActivity extends AppCompatActivity {

    /**
     * Intent extra keys read by readIntentExtras. A missing subscribed flag defaults to true, so
     * the preview limit applies only when the caller passes false.
     */
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_IS_SUBSCRIBED = "extra_is_subscribed";
    public static final String EXTRA_PREVIEW_LIMIT = "extra_preview_limit";
    public static final String EXTRA_VOLUME_MULTIPLIER = "extra_volume_multiplier";

    /**
     * Result codes set before finishing: 101 when the free preview runs out and 102 when playback
     * reaches its end; closeActiveInstance uses RESULT_CANCELED instead.
     */
    public static final int RESULT_PREVIEW_EXPIRED = 101;
    public static final int RESULT_VIDEO_ENDED = 102;

    private String originalUrl = "";
    private String movieTitle = "Movie Player";
    private boolean isSubscribed = true;
    private int previewLimitSeconds = 20;
    private float volumeMultiplier = 1f;

    // Loudness boost state for the current audio session
    private LoudnessEnhancer loudnessEnhancer = null;
    /**
     * Session the current enhancer is bound to, 0 when there is none; a different session id
     * forces a new enhancer.
     */
    private int currentAudioSessionId = 0;

    private ExoPlayer exoPlayer;
    private PlayerView playerView;
    private LinearLayout topBar;
    private LinearLayout loadingOverlay;
    private TextView loadingText;
    private TextView titleText;
    private TextView previewBadge;
    private TextView speedBtn;
    private TextView resizeBtn;

    /**
     * Best known playback position, used as a floor for the resume point when an error forces the
     * stream to be reloaded.
     */
    private long lastValidPositionMs = 0L;
    /**
     * Seek target still waiting to be confirmed by a ready state, -1 when there is none; only
     * targets past 15 s are held here.
     */
    private long pendingSeekPosMs = -1L;
    /** Set while the one retry of a seek is on its way, so that its own seek event is not held. */
    private boolean seekRetryInFlight = false;
    /**
     * Reload attempts since the last ready state; onPlayerError stops reloading once this reaches
     * 4.
     */
    private int errorRetryCount = 0;
    private boolean isLandscapeLocked = true;

    /**
     * Index into the parallel resizeModes and resizeLabels arrays, starting at 0 (FIT).
     */
    private int currentResizeIndex = 0;
    private final int[] resizeModes = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    };
    private final String[] resizeLabels = {"FIT", "FILL", "ZOOM"};

    /**
     * Starts at index 1, which is 1x; speedValues and speedLabels must keep the same length and
     * order.
     */
    private int currentSpeedIndex = 1;
    private final float[] speedValues = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    private final String[] speedLabels = {"0.75x", "1x", "1.25x", "1.5x", "2x"};

    private final Handler previewHandler = new Handler(Looper.getMainLooper());
    /**
     * Real time spent actually playing, in ms. It is charged alongside the position so that
     * seeking backwards cannot win back preview time.
     */
    private long accumulatedPreviewMs = 0L;
    /**
     * Time of the previous monitor tick while playing; it is reset to 0 on pause so the paused gap
     * is not counted.
     */
    private long lastPreviewTickMs = 0L;
    /**
     * Set once the preview has expired; it suppresses the end-of-video result, error reloads and a
     * second expiry.
     */
    private boolean previewTriggeredExit = false;

    /**
     * Weak, so a finished activity can still be collected; onCreate overwrites it and onDestroy
     * clears it only if it still points to that instance.
     */
    private static WeakReference<ExoPlayerActivity> activeInstanceRef;

    /**
     * Finishes whichever instance registered last, posting to the UI thread so callers on any
     * thread can use it. It does nothing if no instance is alive or the instance is already
     * finishing.
     */
    public static void closeActiveInstance() {
        ExoPlayerActivity activity = activeInstanceRef != null ? activeInstanceRef.get() : null;
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            });
        }
    }

    /**
     * Runs every 250 ms on the main looper from onCreate onward. It stops rescheduling on finish,
     * destroy, a null player or preview expiry.
     */
    private final Runnable previewMonitorRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed() || exoPlayer == null) return;

            long nowMs = System.currentTimeMillis();
            long posMs = Math.max(0L, exoPlayer.getCurrentPosition());

            if (exoPlayer.getPlaybackState() == Player.STATE_READY) {
                if (pendingSeekPosMs >= 0L) {
                    // A target past 15 s that lands under 5 s is sought again once. For example,
                    // target 600000 at position 2000 seeks again, while position 598000 is within
                    // 15000 of the target and clears it below.
                    if (pendingSeekPosMs > 15000L && posMs < 5000L) {
                        long retrySeekMs = pendingSeekPosMs;
                        pendingSeekPosMs = -1L;
                        seekRetryInFlight = true;
                        exoPlayer.seekTo(retrySeekMs);
                        previewHandler.postDelayed(this, 250L);
                        return;
                    }
                    if (Math.abs(posMs - pendingSeekPosMs) <= 15000L || posMs >= pendingSeekPosMs) {
                        pendingSeekPosMs = -1L;
                        if (posMs > 0L) lastValidPositionMs = posMs;
                    }
                } else if (posMs > 0L) {
                    lastValidPositionMs = posMs;
                }
            }

            if (!isSubscribed) {
                // After expiry the loop only keeps ticking and does no preview work.
                if (previewTriggeredExit) {
                    previewHandler.postDelayed(this, 250);
                    return;
                }

                // A limit of 0 or below still gives one second; a limit of 20 s becomes 20000 ms.
                long previewLimitMs = Math.max(1, previewLimitSeconds) * 1000L;

                // Checked before the counter so that seeking beyond the limit ends the preview at
                // once.
                if (posMs >= previewLimitMs) {
                    triggerPreviewExpired();
                    return;
                }

                if (exoPlayer.isPlaying()) {
                    if (lastPreviewTickMs > 0L) {
                        // Each tick adds the real time since the previous tick, clamped to 0–1000
                        // ms, so a late or stalled tick counts for at most one second.
                        long delta = Math.max(0L, Math.min(1000L, nowMs - lastPreviewTickMs));
                        accumulatedPreviewMs += delta;
                    }
                    lastPreviewTickMs = nowMs;
                } else {
                    lastPreviewTickMs = 0L;
                }

                // The larger of position and played time is charged. With limit 20000 and 18300
                // consumed, 1700 ms remain, which the badge shows rounded up as 2s.
                long consumedMs = Math.max(posMs, accumulatedPreviewMs);
                long remainingMs = Math.max(0L, previewLimitMs - consumedMs);
                long remainingSec = Math.max(0L, (long) Math.ceil(remainingMs / 1000.0));

                if (previewBadge != null) {
                    previewBadge.setText("Free Preview: " + remainingSec + "s");
                }

                if (consumedMs >= previewLimitMs) {
                    triggerPreviewExpired();
                    return;
                }
            }

            previewHandler.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first, so closeActiveInstance can reach this instance even if it finishes
        // below because of a bad URL.
        activeInstanceRef = new WeakReference<>(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Opens landscape-locked, matching the initial isLandscapeLocked value.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        hideSystemBars();

        setContentView(R.layout.activity_exo_player);

        playerView = findViewById(R.id.exoPlayerView);
        topBar = findViewById(R.id.exoTopBar);
        loadingOverlay = findViewById(R.id.exoLoadingOverlay);
        loadingText = findViewById(R.id.exoLoadingText);
        titleText = findViewById(R.id.exoTitleText);
        previewBadge = findViewById(R.id.exoPreviewBadge);
        speedBtn = findViewById(R.id.exoSpeedBtn);
        resizeBtn = findViewById(R.id.exoResizeBtn);
        ImageButton backBtn = findViewById(R.id.exoBackBtn);
        ImageButton landBtn = findViewById(R.id.exoRotateBtn);

        // Must run before the title and preview badge are set, since both read fields filled here.
        readIntentExtras(getIntent());

        if (titleText != null) titleText.setText(movieTitle);

        if (previewBadge != null) {
            if (!isSubscribed) {
                previewBadge.setVisibility(View.VISIBLE);
                previewBadge.setText("Free Preview: " + previewLimitSeconds + "s");
            } else {
                previewBadge.setVisibility(View.GONE);
            }
        }

        // --- BUTTONS SETUP ---
        if (backBtn != null) backBtn.setOnClickListener(v -> finish());
        if (landBtn != null) landBtn.setOnClickListener(v -> toggleOrientation());
        if (resizeBtn != null) resizeBtn.setOnClickListener(v -> cycleResizeMode());
        if (speedBtn != null) speedBtn.setOnClickListener(v -> cyclePlaybackSpeed());

        if (playerView != null) {
            // The top bar shows and hides with the player controls, and the system bars are hidden
            // again whenever the controls go away.
            playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
                if (topBar != null) topBar.setVisibility(visibility);
                if (visibility != View.VISIBLE) hideSystemBars();
            });
        }

        // Checked before any player exists, so an empty link finishes without building one.
        if (originalUrl == null || originalUrl.trim().isEmpty()) {
            Toast.makeText(this, "Invalid video link", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initExoPlayer(originalUrl, 0L);
        previewHandler.postDelayed(previewMonitorRunnable, 250);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses the existing player for the new stream. Position, retry and preview counters all
        // go back to zero so the previous video's state cannot carry over.
        setIntent(intent);
        readIntentExtras(intent);
        if (titleText != null) titleText.setText(movieTitle);
        if (previewBadge != null) previewBadge.setVisibility(isSubscribed ? View.GONE : View.VISIBLE);
        lastValidPositionMs = 0L;
        pendingSeekPosMs = -1L;
        errorRetryCount = 0;
        accumulatedPreviewMs = 0L;
        lastPreviewTickMs = 0L;
        previewTriggeredExit = false;
        // Without a player, only the fields change and nothing is loaded.
        if (exoPlayer != null && originalUrl != null && !originalUrl.isEmpty()) {
            MediaItem item = MediaItem.fromUri(Uri.parse(originalUrl));
            exoPlayer.setMediaItem(item, 0L);
            exoPlayer.prepare();
            exoPlayer.play();
        }
    }

    /**
     * A blank or missing title falls back to "Movie Player". The volume multiplier is clamped to
     * 1..20, so 0.5 becomes 1 and 50 becomes 20. The preview limit is not clamped here; the
     * monitor raises it to at least 1 s.
     */
    private void readIntentExtras(Intent intent) {
        if (intent == null) return;
        String incomingUrl = intent.getStringExtra(EXTRA_URL);
        String incomingTitle = intent.getStringExtra(EXTRA_TITLE);
        originalUrl = incomingUrl != null ? incomingUrl.trim() : "";
        movieTitle = incomingTitle != null && !incomingTitle.trim().isEmpty() ? incomingTitle.trim() : "Movie Player";
        isSubscribed = intent.getBooleanExtra(EXTRA_IS_SUBSCRIBED, true);
        previewLimitSeconds = intent.getIntExtra(EXTRA_PREVIEW_LIMIT, 20);
        volumeMultiplier = Math.max(1f, Math.min(20f, intent.getFloatExtra(EXTRA_VOLUME_MULTIPLIER, 1f)));
    }

    /**
     * Always releases the previous player first. It then builds a new player with a tuned HTTP
     * source, buffer and retry policy, attaches the listener, and starts loading at startPosMs
     * (negative values become 0) with play-when-ready set.
     */
    @OptIn(markerClass = UnstableApi.class)
    private void initExoPlayer(String url, long startPosMs) {
        releasePlayer();

        // HTTP data source with browser user agent and cross-protocol redirects
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(20_000)
                .setReadTimeoutMs(30_000)
                .setUserAgent("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");

        // Lets seeking work in streams without a usable seek index, by estimating byte offsets
        // from a constant bitrate.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true)
                .setConstantBitrateSeekingAlwaysEnabled(true);

        // BUFFER SETTINGS
        // 1.5s buffered before playback starts, 60s max buffer
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        15_000,
                        60_000,
                        1_500,
                        3_000
                )
                .build();

        // RETRY POLICY
        DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(6);

        // Under the retry policy, the loader retries a failing load at least 6 times before the
        // error reaches onPlayerError, where whole-stream reloads take over.
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this, extractorsFactory)
                .setDataSourceFactory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);

        exoPlayer = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build();

        // Movie audio attributes with audio focus handling
        AudioAttributes audioAttrs = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        exoPlayer.setAudioAttributes(audioAttrs, true);

        if (playerView != null) playerView.setPlayer(exoPlayer);

        exoPlayer.addListener(new Player.Listener() {

            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {
                // Reapply the loudness boost on the new audio session
                applyLoudnessBoost(audioSessionId);
            }

            @Override
            public void onPositionDiscontinuity(
                    Player.PositionInfo oldPosition,
                    Player.PositionInfo newPosition,
                    int reason
            ) {
                // Only seeks are tracked. Targets of 15 s or less and the retry of a seek are not
                // held as pending, and the target becomes the last valid position before playback
                // confirms it.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    long seekPos = Math.max(0L, newPosition.positionMs);
                    pendingSeekPosMs = seekPos > 15000L && !seekRetryInFlight ? seekPos : -1L;
                    seekRetryInFlight = false;
                    lastValidPositionMs = seekPos;
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onPlaybackStateChanged(int state) {
                if (loadingOverlay != null) {
                    if (state == Player.STATE_BUFFERING) {
                        if (loadingText != null) loadingText.setText("Buffering...");
                        loadingOverlay.setVisibility(View.VISIBLE);
                    } else if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
                        loadingOverlay.setVisibility(View.GONE);
                        // A ready state ends the current error streak and reapplies the loudness
                        // boost. It then runs the same landed-seek check as the monitor, so a
                        // failed seek is retried without waiting for the next tick.
                        if (state == Player.STATE_READY) {
                            errorRetryCount = 0;
                            if (exoPlayer != null) {
                                applyLoudnessBoost(exoPlayer.getAudioSessionId());
                                long resumedPos = Math.max(0L, exoPlayer.getCurrentPosition());
                                if (pendingSeekPosMs > 15000L && resumedPos < 5000L) {
                                    long retrySeekMs = pendingSeekPosMs;
                                    pendingSeekPosMs = -1L;
                                    seekRetryInFlight = true;
                                    exoPlayer.seekTo(retrySeekMs);
                                    return;
                                }
                                if (pendingSeekPosMs >= 0L && (Math.abs(resumedPos - pendingSeekPosMs) <= 15000L || resumedPos >= pendingSeekPosMs)) {
                                    pendingSeekPosMs = -1L;
                                }
                                if (resumedPos > 0L) lastValidPositionMs = resumedPos;
                            }
                        }
                    }
                }
                // The preview's own result takes precedence; otherwise reaching the end reports
                // 102 and closes.
                if (state == Player.STATE_ENDED && !previewTriggeredExit) {
                    setResult(RESULT_VIDEO_ENDED);
                    finish();
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Errors are ignored after a preview exit or while finishing.
                if (previewTriggeredExit || isFinishing()) return;
                long currentPos = exoPlayer != null ? Math.max(0L, exoPlayer.getCurrentPosition()) : 0L;
                long pendingSeekMs = Math.max(0L, pendingSeekPosMs);
                // Resumes at the furthest of the last valid position, the current position and the
                // pending seek. For example, last 120000, current 0 after a failure and pending -1
                // resume at 120000.
                long resumePosMs = Math.max(lastValidPositionMs, Math.max(currentPos, pendingSeekMs));

                // After 4 reloads without reaching ready, the overlay is hidden and the user is
                // told; the player is left as it is.
                if (errorRetryCount >= 4 || originalUrl == null || originalUrl.isEmpty()) {
                    if (loadingOverlay != null) loadingOverlay.setVisibility(View.GONE);
                    Toast.makeText(ExoPlayerActivity.this, "Stream connection error. Please retry or switch server.", Toast.LENGTH_LONG).show();
                    return;
                }

                errorRetryCount++;
                if (loadingOverlay != null) {
                    if (loadingText != null) loadingText.setText("Reconnecting stream...");
                    loadingOverlay.setVisibility(View.VISIBLE);
                }

                // The reload uses a refreshed URL after 900 ms. The posted task rechecks the
                // player, because it may have been released or the activity finished in the
                // meantime.
                final String refreshedUrl = buildRefreshedStreamUrl(originalUrl);
                previewHandler.postDelayed(() -> {
                    if (exoPlayer == null || isFinishing()) return;
                    MediaItem retryItem = MediaItem.fromUri(Uri.parse(refreshedUrl));
                    exoPlayer.setMediaItem(retryItem, resumePosMs);
                    exoPlayer.prepare();
                    exoPlayer.play();
                }, 900);
            }
        });

        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        exoPlayer.setMediaItem(mediaItem, Math.max(0L, startPosMs));
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();
    }

    /**
     * Changes only github.com release-download URLs that have no signing or token parameters; all
     * other URLs come back unchanged. Any earlier _ghr parameter is stripped and a fresh one
     * carrying the current time is appended, so each reload requests a distinct URL. For example,
     * a query of only ?_ghr=5 is removed entirely before the new one is added. Matching uses a
     * lowercase copy, but the edits apply to the original string.
     */
    private String buildRefreshedStreamUrl(String url) {
        if (url == null) return "";
        String lower = url.toLowerCase();
        boolean hasSigned = lower.contains("x-amz-") || lower.contains("signature=") || lower.contains("sig=") || lower.contains("token=");
        boolean isGithub = lower.contains("github.com") && lower.contains("/releases/download/");
        if (!isGithub) return url;
        if (hasSigned) return url;
        String cleaned = url.replaceAll("([?&])_ghr=\\d+(&|$)", "$1").replaceAll("[?&]$", "");
        return cleaned + (cleaned.contains("?") ? "&" : "?") + "_ghr=" + System.currentTimeMillis();
    }

    /**
     * Runs at most once. The flag is set first, the monitor is removed, playback is stopped with
     * errors swallowed, and the activity finishes with 101.
     */
    private void triggerPreviewExpired() {
        if (previewTriggeredExit) return;
        previewTriggeredExit = true;
        previewHandler.removeCallbacks(previewMonitorRunnable);
        if (exoPlayer != null) {
            try { exoPlayer.pause(); exoPlayer.stop(); } 
            catch (Exception ignored) {}
        }
        setResult(RESULT_PREVIEW_EXPIRED);
        finish();
    }

    private void cycleResizeMode() {
        // Steps FIT, FILL, ZOOM and then wraps; the label and toast use the same index.
        currentResizeIndex = (currentResizeIndex + 1) % resizeModes.length;
        if (playerView != null) playerView.setResizeMode(resizeModes[currentResizeIndex]);
        if (resizeBtn != null) resizeBtn.setText(resizeLabels[currentResizeIndex]);
        Toast.makeText(this, "Screen: " + resizeLabels[currentResizeIndex], Toast.LENGTH_SHORT).show();
    }

    private void cyclePlaybackSpeed() {
        // Steps from 1x to 1.25x, 1.5x and 2x, then wraps to 0.75x.
        currentSpeedIndex = (currentSpeedIndex + 1) % speedValues.length;
        float speed = speedValues[currentSpeedIndex];
        if (exoPlayer != null) exoPlayer.setPlaybackParameters(new PlaybackParameters(speed));
        if (speedBtn != null) speedBtn.setText(speedLabels[currentSpeedIndex]);
    }

    private void toggleOrientation() {
        // Toggles between sensor landscape and fixed portrait; the first press goes to portrait.
        isLandscapeLocked = !isLandscapeLocked;
        setRequestedOrientation(isLandscapeLocked ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void hideSystemBars() {
        // Lays content behind the system bars and hides them, and a swipe shows them briefly. It
        // is called on create, on resume and whenever the controls hide; failures are swallowed.
        try {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsetsCompat.Type.systemBars());
            }
        } catch (Exception ignored) {}
    }

    // Volume boost through a LoudnessEnhancer on the player's audio session
    private void applyLoudnessBoost(int sessionId) {
        // The player volume is reset to 1 first, so any extra gain comes only from the enhancer. A
        // multiplier at or below 1.01 frees the enhancer, and a non-positive session id leaves
        // things as they are.
        try {
            if (exoPlayer != null) {
                exoPlayer.setVolume(1f);
            }

            // 1x : Normal Volume
            if (volumeMultiplier <= 1.01f) {
                releaseLoudnessEnhancer();
                return;
            }

            if (sessionId <= 0) return;

            // Recreate the enhancer when missing or bound to another session
            if (loudnessEnhancer == null || currentAudioSessionId != sessionId) {
                // Binding to a new session releases the old enhancer before replacing it.
                releaseLoudnessEnhancer();
                currentAudioSessionId = sessionId;
                loudnessEnhancer = new LoudnessEnhancer(sessionId);
            }

            // Gain in millibels from log10 of the multiplier, capped at 3500
            int gainMb = (int) Math.round(2600 * Math.log10(volumeMultiplier));
            // A multiplier of 2 gives 2600 × 0.301 ≈ 783 mB, and the top multiplier of 20 gives
            // about 3383 mB.
            gainMb = Math.min(3500, Math.max(0, gainMb));

            loudnessEnhancer.setTargetGain(gainMb);
            loudnessEnhancer.setEnabled(true);
        } catch (Throwable ignored) {}
    }

    /**
     * Can be called repeatedly: it disables and releases any enhancer, swallowing errors, and
     * always resets the bound session to 0.
     */
    private void releaseLoudnessEnhancer() {
        if (loudnessEnhancer != null) {
            try {
                loudnessEnhancer.setEnabled(false);
                loudnessEnhancer.release();
            } catch (Throwable ignored) {}
            loudnessEnhancer = null;
        }

        currentAudioSessionId = 0;
    }

    /**
     * Frees the enhancer before the player whose session it uses. It saves the player's position
     * into lastValidPositionMs, never lowering it, before release.
     */
    private void releasePlayer() {
        releaseLoudnessEnhancer();
        if (exoPlayer != null) {
            try {
                lastValidPositionMs = Math.max(lastValidPositionMs, exoPlayer.getCurrentPosition());
                exoPlayer.release();
            } catch (Exception ignored) {}
            exoPlayer = null;
        }
    }

    @Override protected void onResume() { super.onResume(); hideSystemBars(); }
    /**
     * Playback pauses when the activity leaves the foreground and is not restarted on resume;
     * onResume only hides the system bars again.
     */
    @Override protected void onPause() { super.onPause(); if (exoPlayer != null && exoPlayer.isPlaying()) exoPlayer.pause(); }
    /**
     * The monitor is removed before the player is released. The static reference is cleared only
     * if a newer instance has not already replaced it.
     */
    @Override protected void onDestroy() { previewHandler.removeCallbacks(previewMonitorRunnable); releasePlayer(); if (activeInstanceRef != null && activeInstanceRef.get() == this) { activeInstanceRef = null; } super.onDestroy(); }
}
