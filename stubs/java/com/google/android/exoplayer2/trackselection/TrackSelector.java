/*
 * Stand-in for com.google.android.exoplayer2.trackselection.TrackSelector of the ExoPlayer 2.9
 * library, which no registry serves in that version. Written from the app's call sites: a type
 * only.
 */
package com.google.android.exoplayer2.trackselection;

/**
 * Picks the tracks a player renders.
 */
public abstract class TrackSelector {
}
