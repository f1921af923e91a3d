/*
 * Stand-in for com.google.android.exoplayer2.upstream.DataSource of the ExoPlayer 2.9 library,
 * which no registry serves in that version. Written from the app's call sites: types only, the
 * stand-in player reads no data.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Something media data is read from.
 */
public interface DataSource {
    /**
     * Makes data sources.
     */
    interface Factory {
    }
}
