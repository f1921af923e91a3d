/*
 * Shows a countdown for a timer entity and ticks it once per second on the holder itself between
 * state updates. updateViews reads the state: active rereads the remaining or total duration and
 * restarts the ticker, paused freezes counting but keeps repainting with a paused marker, and idle
 * stops the ticker. Each tick fires on a java.util.Timer thread and posts to the main thread,
 * where it advances mElapsed and renders mDuration minus mElapsed. The ticker is cancelled when
 * the view detaches.
 */
package com.zenmedor.ariela.view.viewholders;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TimerViewHolder extends TextViewHolder {

    private static final String TAG = Utils.makeTAG(TimerViewHolder.class);

    /**
     * Total seconds parsed from remaining or duration. It keeps its previous value when neither
     * attribute has one.
     */
    private long mDuration;

    // timer state
    private static final String ACTIVE = "active";
    private static final String IDLE = "idle";
    private static final String PAUSED = "paused";

    private final TextView value;
    /**
     * Non-null while a schedule runs. startTimer cancels any previous schedule first, so one
     * holder drives at most one Timer thread.
     */
    private Timer mTimer;
    /**
     * Seconds counted while not paused; reset when the duration is reread or the timer goes idle.
     */
    private long mElapsed;
    /**
     * Written by updateViews and read by each tick; while it is true, ticks repaint without
     * advancing mElapsed.
     */
    private boolean mPaused;

    public TimerViewHolder(View itemView) {
        super(itemView);
        value = itemView.findViewById(R.id.value);

        RelativeLayout mainLayout = itemView.findViewById(R.id.content);
        mainLayout.setOnClickListener(v -> {
            // show single entity settings in dialog
            AbstractInfoDialog.showInfoDialog(entity, value.getContext());
        });

        mainLayout.setOnLongClickListener(v -> {
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, name -> {
                // show dialog
                new EntityEditorDialog(mContext, entity, name).show();
            });

            return true;
        });
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        // Any state other than these three changes nothing, so the running ticker and the text
        // stay as they were.
        switch (entity.getCurrentState()) {
            case ACTIVE:
                mPaused = false;
                // update duration
                retrieveDuration();

                // Every active update resyncs to the entity's current remaining value and restarts
                // counting from it.
                startTimer();
                break;
            case PAUSED:
                mPaused = true;

                // A ticker that is already running keeps repainting the frozen value. Only a fresh
                // bind with no ticker reads the duration, so the paused time still appears once.
                if (mTimer == null) {
                    // update duration
                    retrieveDuration();

                    startTimer();
                }

                break;
            case IDLE:
                mPaused = false;
                mElapsed = 0;
                stopTimer();

                // The text is replaced only when the formatted state is exactly idle; otherwise
                // the last tick's text remains.
                if (value != null && IDLE.equals(Utils.getEntityFormattedState(entity, mContext))) {
                    value.setText(Utils.getEntityFormattedState(entity, mContext));
                }

                break;
        }
    }

    @Override
    public void onViewDetached() {
        super.onViewDetached();

        stopTimer();
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void startTimer() {
        // Stopping first keeps two timers from advancing the same counter.
        stopTimer();

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The tick body runs on the main thread, so mElapsed, mPaused and the TextView are
                // only touched there.
                runOnUiThread(() -> {
                    if (!mPaused)
                        mElapsed++;

                    if (value != null) {
                        String duration = formatSeconds((int) (mDuration - mElapsed));
                        // add paused state
                        if (mPaused) {
                            duration += "("
                                    + mContext.getResources().getString(R.string.paused_text)
                                    + ")";
                        }

                        value.setText(duration);
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Leading zero units are dropped: 3725 gives 01:02:05, 125 gives 02:05 and 42 gives 42.
     */
    private String formatSeconds(int value) {
        int hours = value / 3600;
        int minutes = (value % 3600) / 60;
        int seconds = value % 60;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else if (minutes > 0) {
            return String.format("%02d:%02d", minutes, seconds);
        } else {
            return String.format("%02d", seconds);
        }
    }

    private int getSecondsFromString(String value) {
        if (TextUtils.isEmpty(value))
            return 0;

        int totalSeconds = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;

        try {
            // expected format of value: HH:MM:SS
            String[] parts = value.split(":");

            if (parts == null || parts.length <= 0)
                return totalSeconds;

            // One part is whole seconds. A decimal such as 12.7 fails the int parse and is cut at
            // the point to 12.
            if (parts.length == 1) {
                // only seconds value
                try {
                    // try to parse, maybe this value is an int
                    seconds = Integer.parseInt(parts[0]);
                } catch (NumberFormatException e) {
                    // look if there is a point in the value
                    Log.e(TAG, "seconds value: = " + parts[0]);
                    String[] subParts = parts[0].split("\\.");
                    seconds = Integer.parseInt(subParts[0]);
                }
            } else if (parts.length == 2) {
                // Two parts are read as hours and minutes, so 01:30 yields 5400 seconds.
                hours = Integer.parseInt(parts[0]);
                minutes = Integer.parseInt(parts[1]);
            } else if (parts.length == 3) {
                // Three parts are HH:MM:SS with optional fractional seconds, so 0:01:30.5 gives
                // 90.
                hours = Integer.parseInt(parts[0]);
                minutes = Integer.parseInt(parts[1]);
                try {
                    seconds = Integer.parseInt(parts[2]);
                } catch (NumberFormatException e) {
                    // look if there is a point in the value
                    Log.e(TAG, "seconds value: = " + parts[2]);
                    String[] subParts = parts[2].split("\\.");
                    seconds = Integer.parseInt(subParts[0]);
                }
            }

        } catch (Exception e) {
            // A failed parse keeps the values already read: 1:xx:30 sets hours, fails on minutes
            // and returns 3600. Four or more parts leave everything at zero.
            Log.e(TAG, "getSecondsFromString: exception = " + e.toString());
        }

        totalSeconds = seconds + minutes * 60 + hours * 3600;

        return totalSeconds;
    }

    private void retrieveDuration() {
        String duration = "";
       // try to retrieve correct timer value if possible
        if (entity != null && entity.attributes.has("remaining")) {
            duration = entity.attributes.getString("remaining");
        }

        // remaining is preferred, and duration is used only when remaining is absent or empty.
        if (TextUtils.isEmpty(duration) && entity != null && entity.attributes.has("duration")) {
            duration = entity.attributes.getString("duration");
        }

        // With neither value, mDuration and mElapsed keep their previous values, so the countdown
        // continues from them.
        if (TextUtils.isEmpty(duration))
            return;

        mDuration = getSecondsFromString(duration);
        // Elapsed restarts at zero because the countdown now starts from the newly parsed value.
        mElapsed = 0;
    }
}
