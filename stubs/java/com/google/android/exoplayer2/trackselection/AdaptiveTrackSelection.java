/*
 * Stand-in for com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection of the ExoPlayer
 * 2.9 library, which no registry serves in that version. Written from the app's call sites; holds
 * only what they use.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * A selection that adapts to the measured bandwidth.
 */
public class AdaptiveTrackSelection implements TrackSelection {
    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
