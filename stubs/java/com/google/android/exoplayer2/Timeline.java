/*
 * Stand-in for com.google.android.exoplayer2.Timeline of the ExoPlayer 2.9 library, which no
 * registry serves in that version. Written from the app's call sites: a listener argument type.
 */
package com.google.android.exoplayer2;

/**
 * The structure of the media being played.
 */
public abstract class Timeline {
}
