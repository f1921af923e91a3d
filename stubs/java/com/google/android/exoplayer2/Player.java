/*
 * Stand-in for com.google.android.exoplayer2.Player of the ExoPlayer 2.9 library, which no registry
 * serves in that version. Written from the app's call sites; holds only what they use.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * A player reporting its playback state to listeners.
 */
public interface Player {
    /** No media prepared, or stopped. */
    int STATE_IDLE = 1;
    /** Media prepared, data not yet available to play. */
    int STATE_BUFFERING = 2;
    /** Able to play at once. */
    int STATE_READY = 3;

    /**
     * Receives the player's events on the main looper. Every method has an empty default.
     */
    interface EventListener {
        default void onTimelineChanged(Timeline timeline, Object manifest) {
        }

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPositionDiscontinuity(int reason) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        default void onSeekProcessed() {
        }
    }

    void addListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    void release();
}
