/*
 * Stand-in for com.google.android.exoplayer2.ExoPlaybackException of the ExoPlayer 2.9 library,
 * which no registry serves in that version. Written from the app's call sites; holds only what they
 * use.
 */
package com.google.android.exoplayer2;

/**
 * A playback failure, as handed to {@link Player.EventListener#onPlayerError}.
 */
public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
