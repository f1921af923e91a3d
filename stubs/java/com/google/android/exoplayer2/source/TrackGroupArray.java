/*
 * Stand-in for com.google.android.exoplayer2.source.TrackGroupArray of the ExoPlayer 2.9 library,
 * which no registry serves in that version. Written from the app's call sites: a listener argument
 * type.
 */
package com.google.android.exoplayer2.source;

/**
 * The track groups a source exposes.
 */
public final class TrackGroupArray {
    private TrackGroupArray() {
    }
}
