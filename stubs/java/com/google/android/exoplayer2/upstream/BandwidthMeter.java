/*
 * Stand-in for com.google.android.exoplayer2.upstream.BandwidthMeter of the ExoPlayer 2.9 library,
 * which no registry serves in that version. Written from the app's call sites: a type only.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Estimates the bandwidth of the loads it watches.
 */
public interface BandwidthMeter {
}
