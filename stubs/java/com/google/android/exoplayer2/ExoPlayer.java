/*
 * Stand-in for com.google.android.exoplayer2.ExoPlayer of the ExoPlayer 2.9 library, which no
 * registry serves in that version. Written from the app's call sites; holds only what they use.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

/**
 * A {@link Player} that plays a {@link MediaSource}.
 */
public interface ExoPlayer extends Player {
    /**
     * Takes the source to play; the state goes to buffering, then to ready.
     */
    void prepare(MediaSource mediaSource);
}
