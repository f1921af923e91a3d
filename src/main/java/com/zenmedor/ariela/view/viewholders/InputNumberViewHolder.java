/*
 * Binds a numeric input entity to a SeekBar whose progress runs from 0 to max minus min, with the
 * offset kept in mMin. updateViews sets the range, position and value text from the entity.
 * Releasing the bar sends a set_value request for progress plus the offset. A long press loads the
 * entity configuration and opens the editor dialog.
 */
package com.zenmedor.ariela.view.viewholders;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;

public class InputNumberViewHolder extends TextViewHolder {

    private static final String TAG = Utils.makeTAG(InputNumberViewHolder.class);
    private final SeekBar mSeekBar;
    private final TextView mCurrentValueView;
    private int mMin = 0;

    public InputNumberViewHolder(View itemView) {
        super(itemView);

        mSeekBar = itemView.findViewById(R.id.seekBar);
        // On ACTION_UP the event is passed to the seek bar first, so it finishes its own handling
        // before the value is read, and true is returned to consume it. All other events return
        // false, so the bar handles them normally.
        mSeekBar.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.onTouchEvent(event);
                // Example: with min 10 and progress 5, the value sent is 15.
                mClient.send(new InputNumberRequest(entity.id, (mSeekBar.getProgress() + mMin)), null);
                return true;
            }
            return false;
        });

        mCurrentValueView = itemView.findViewById(R.id.currentValue);

        RelativeLayout mainContent = itemView.findViewById(R.id.mainContent);
        mainContent.setOnLongClickListener(v -> {
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, ds -> new EntityEditorDialog(mContext, entity, ds).show());
            return true;
        });
    }


    @Override
    protected void updateViews() {
        super.updateViews();

        try {
            // Any failure here, such as a missing attribute, a non-Double value or an unparsable
            // state, is logged and leaves the bar and text as they were.
            double min = (Double) entity.attributes.get("min");
            double max = (Double) entity.attributes.get("max");
            // Example: min 10 and max 30 give a bar maximum of 20. State "17.6" rounds to 18, so
            // progress is 8. The int casts truncate fractional bounds.
            mSeekBar.setMax((int) (max - min));
            mMin = (int) min;
            mSeekBar.setProgress((int) (Math.round(Double.parseDouble(entity.getCurrentState())) - min));

            mCurrentValueView.setText(entity.getCurrentState());
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
    }


    /**
     * Builds an input_number.set_value service call with the value stored under "value".
     */
    private static class InputNumberRequest extends ServiceRequest {
        private InputNumberRequest(String id, int value) {
            super("input_number", "set_value", id);
            data.put("value", value);
        }
    }
}
