/*
 * Stand-in for com.google.android.exoplayer2.SimpleExoPlayer of the ExoPlayer 2.9 library, which no
 * registry serves in that version. Written from the app's call sites. It decodes and renders
 * nothing: it keeps the prepared media source and reports its states to the listeners.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player that plays nothing. {@link #prepare} keeps the source and reports
 * {@link #STATE_BUFFERING} then {@link #STATE_READY}; {@link #release} drops the listeners. Every
 * report is posted to the main looper, so listeners added right after prepare still get them.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> mListeners = new CopyOnWriteArrayList<>();

    private volatile MediaSource mMediaSource;
    private volatile int mPlaybackState = STATE_IDLE;
    private volatile boolean mPlayWhenReady;
    private volatile boolean mReleased;
    // Raised by every prepare and release, so reports of an earlier prepare are dropped.
    private volatile int mGeneration;

    SimpleExoPlayer(Context context, TrackSelector trackSelector, LoadControl loadControl) {
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        if (mReleased) {
            return;
        }
        mMediaSource = mediaSource;
        final int generation = ++mGeneration;
        mHandler.post(() -> moveToState(generation, STATE_BUFFERING));
        mHandler.post(() -> moveToState(generation, STATE_READY));
    }

    @Override
    public void release() {
        mReleased = true;
        ++mGeneration;
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
    }

    @Override
    public void addListener(EventListener listener) {
        if (listener != null) {
            mListeners.addIfAbsent(listener);
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (mReleased || mPlayWhenReady == playWhenReady) {
            return;
        }
        mPlayWhenReady = playWhenReady;
        mHandler.post(this::reportState);
    }

    /**
     * The source last given to {@link #prepare}, or null. For a run to read.
     */
    public MediaSource getMediaSource() {
        return mMediaSource;
    }

    private void moveToState(int generation, int state) {
        if (mReleased || generation != mGeneration || mPlaybackState == state) {
            return;
        }
        mPlaybackState = state;
        reportState();
    }

    private void reportState() {
        if (mReleased) {
            return;
        }
        for (EventListener listener : mListeners) {
            listener.onPlayerStateChanged(mPlayWhenReady, mPlaybackState);
        }
    }
}
