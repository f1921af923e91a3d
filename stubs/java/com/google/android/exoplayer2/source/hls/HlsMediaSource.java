/*
 * Stand-in for com.google.android.exoplayer2.source.hls.HlsMediaSource of the ExoPlayer 2.9
 * library, which no registry serves in that version. Written from the app's call sites; holds only
 * what they use.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * An HLS stream read from its playlist uri.
 */
public final class HlsMediaSource implements MediaSource {
    private final Uri mManifestUri;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, int minLoadableRetryCount,
                          Handler eventHandler, MediaSourceEventListener eventListener) {
        mManifestUri = manifestUri;
    }

    @Override
    public Uri getUri() {
        return mManifestUri;
    }
}
