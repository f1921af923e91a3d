/*
 * Stand-in for com.google.android.exoplayer2.source.MediaSource of the ExoPlayer 2.9 library, which
 * no registry serves in that version. Written from the app's call sites.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

/**
 * Media a player can be prepared with.
 */
public interface MediaSource {
    /**
     * The uri the media is read from (for a wrapping source, that of the wrapped one). Not part of
     * the library: the stand-in player loads nothing, so a run reads the uri here.
     */
    Uri getUri();
}
