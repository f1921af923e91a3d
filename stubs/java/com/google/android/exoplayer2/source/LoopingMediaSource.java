/*
 * Stand-in for com.google.android.exoplayer2.source.LoopingMediaSource of the ExoPlayer 2.9
 * library, which no registry serves in that version. Written from the app's call sites; holds only
 * what they use.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

/**
 * Plays the wrapped source over and over.
 */
public final class LoopingMediaSource implements MediaSource {
    private final MediaSource mChildSource;

    public LoopingMediaSource(MediaSource childSource) {
        mChildSource = childSource;
    }

    /**
     * The wrapped source. For a run to read.
     */
    public MediaSource getChildSource() {
        return mChildSource;
    }

    @Override
    public Uri getUri() {
        return mChildSource != null ? mChildSource.getUri() : null;
    }
}
