/*
 * Stand-in for com.google.android.exoplayer2.upstream.DefaultDataSourceFactory of the ExoPlayer 2.9
 * library, which no registry serves in that version. Written from the app's call sites; holds only
 * what they use.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Data sources for file, asset, content and http uris.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent, BandwidthMeter listener) {
    }
}
