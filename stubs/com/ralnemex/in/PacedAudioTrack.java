/*
 * Stand-in for the device's audio output, which Robolectric has not got: its stock ShadowAudioTrack
 * reports everything written as already played, so a clip would "end" at once. This shadow moves the
 * playback head with the looper clock while the track plays, never past the frames written to it.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.ralnemex.in;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long headFrames = 0L;
    /** Clock time the head was last moved at, -1 while paused. */
    private long lastMs = -1L;

    @Implementation
    @Override
    protected void play() {
        super.play();
        if (lastMs < 0) lastMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        advance();
        lastMs = -1L;
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        headFrames = 0L;
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        advance();
        return (int) headFrames;
    }

    private void advance() {
        if (lastMs < 0) return;
        long now = SystemClock.uptimeMillis();
        long written = super.getPlaybackHeadPosition();
        headFrames = Math.min(written, headFrames + (now - lastMs) * track.getSampleRate() / 1000);
        lastMs = now;
    }
}
