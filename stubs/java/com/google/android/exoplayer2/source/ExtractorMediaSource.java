/*
 * Stand-in for com.google.android.exoplayer2.source.ExtractorMediaSource of the ExoPlayer 2.9
 * library, which no registry serves in that version. Written from the app's call sites; holds only
 * what they use.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Media in a plain container file (mp4, webm, ...) read from a uri.
 */
public final class ExtractorMediaSource implements MediaSource {
    private final Uri mUri;

    private ExtractorMediaSource(Uri uri) {
        mUri = uri;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    /**
     * Makes sources that read through the given data source factory.
     */
    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
