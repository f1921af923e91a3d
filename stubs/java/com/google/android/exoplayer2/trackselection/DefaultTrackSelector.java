/*
 * Stand-in for com.google.android.exoplayer2.trackselection.DefaultTrackSelector of the ExoPlayer
 * 2.9 library, which no registry serves in that version. Written from the app's call sites; holds
 * only what they use.
 */
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
