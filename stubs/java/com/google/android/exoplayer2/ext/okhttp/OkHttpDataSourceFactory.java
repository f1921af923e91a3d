/*
 * Stand-in for com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory of the ExoPlayer
 * 2.9 OkHttp extension, which no registry serves in that version. Written from the app's call
 * sites; holds only what they use.
 */
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;

import okhttp3.Call;

/**
 * Data sources that read http uris through an OkHttp client.
 */
public final class OkHttpDataSourceFactory implements DataSource.Factory {
    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, BandwidthMeter listener) {
    }
}
