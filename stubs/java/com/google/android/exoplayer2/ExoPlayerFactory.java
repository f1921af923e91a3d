/*
 * Stand-in for com.google.android.exoplayer2.ExoPlayerFactory of the ExoPlayer 2.9 library, which
 * no registry serves in that version. Written from the app's call sites; holds only what they use.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector,
                                                    LoadControl loadControl) {
        return new SimpleExoPlayer(context, trackSelector, loadControl);
    }
}
