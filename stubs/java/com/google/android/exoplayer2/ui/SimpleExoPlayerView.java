/*
 * Stand-in for com.google.android.exoplayer2.ui.SimpleExoPlayerView of the ExoPlayer 2.9 library,
 * which no registry serves in that version. Written from the app's call sites: a plain layout that
 * holds its player and renders nothing.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

/**
 * The view a player shows its video in.
 */
public class SimpleExoPlayerView extends FrameLayout {
    private Player mPlayer;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusable(true);
    }

    public void setPlayer(Player player) {
        mPlayer = player;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public void setUseController(boolean useController) {
    }
}
