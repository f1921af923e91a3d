/*
 * Stand-in for com.google.android.exoplayer2.trackselection.TrackSelectionArray of the ExoPlayer
 * 2.9 library, which no registry serves in that version. Written from the app's call sites: a
 * listener argument type.
 */
package com.google.android.exoplayer2.trackselection;

/**
 * The selections of a player's renderers.
 */
public final class TrackSelectionArray {
    private TrackSelectionArray() {
    }
}
