/*
 * Stand-in for com.google.android.exoplayer2.source.MediaSourceEventListener of the ExoPlayer 2.9
 * library, which no registry serves in that version. Written from the app's call sites: the app
 * only passes null where it is taken, so it is a type only.
 */
package com.google.android.exoplayer2.source;

/**
 * Receives load events of a media source.
 */
public interface MediaSourceEventListener {
}
