/*
 * Stand-in for com.google.android.exoplayer2.PlaybackParameters of the ExoPlayer 2.9 library, which
 * no registry serves in that version. Written from the app's call sites: a listener argument type.
 */
package com.google.android.exoplayer2;

/**
 * Speed and pitch of playback.
 */
public final class PlaybackParameters {
    private PlaybackParameters() {
    }
}
