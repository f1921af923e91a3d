/*
 * Stand-in for com.google.android.exoplayer2.LoadControl of the ExoPlayer 2.9 library, which no
 * registry serves in that version. Written from the app's call sites: a type only, the stand-in
 * player buffers nothing.
 */
package com.google.android.exoplayer2;

/**
 * Decides how much media a player buffers.
 */
public interface LoadControl {
}
