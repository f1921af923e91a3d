/*
 * Stand-in for com.google.android.exoplayer2.trackselection.TrackSelection of the ExoPlayer 2.9
 * library, which no registry serves in that version. Written from the app's call sites: types only.
 */
package com.google.android.exoplayer2.trackselection;

/**
 * A choice among the tracks of a group.
 */
public interface TrackSelection {
    /**
     * Makes track selections.
     */
    interface Factory {
    }
}
