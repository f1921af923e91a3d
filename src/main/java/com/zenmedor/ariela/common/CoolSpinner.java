/*
 * Spinner that passes item selections to its own listener only after the user has touched it, so
 * selections made from code are not forwarded. A touch listener raises a flag that the internal
 * selection listener checks and clears after forwarding, while the latest index is recorded on
 * every selection.
 */
package com.zenmedor.ariela.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.zenmedor.ariela.R;

public class CoolSpinner extends androidx.appcompat.widget.AppCompatSpinner {
    private boolean mWidgetTouch = false;
    private AdapterView.OnItemSelectedListener mListener;
    private int mSelectedIndex;

    public CoolSpinner(Context context) {
        super(context);
        initWidget();
    }

    public CoolSpinner(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.spinnerStyle);
        initWidget();
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    private void initWidget() {
        setOnTouchListener((view, motionEvent) -> {
            mWidgetTouch = true;
            // Returning false leaves the touch to the spinner's normal handling, so the dropdown
            // still opens.
            return false;
        });

        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stored before the touch check, so getSelectedIndex also reflects selections made
                // from code.
                mSelectedIndex = i;
                // Only forward selections made by the user touching the widget
                if (mWidgetTouch && mListener != null) {
                    mListener.onItemSelected(adapterView, view, i, l);
                    // The flag is cleared only after forwarding; with no listener set it stays
                    // raised.
                    mWidgetTouch = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Use this rather than setOnItemSelectedListener, which would replace the internal listener
     * and stop both index tracking and the touch filter.
     */
    public void setItemSelectedListener(OnItemSelectedListener listener) {
        mListener = listener;
    }
}
