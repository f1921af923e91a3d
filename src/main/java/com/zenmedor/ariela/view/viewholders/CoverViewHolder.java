/*
 * Renders a cover entity with up, down and stop buttons. A tap opens an info dialog, and a long
 * press fetches the entity's configuration and opens an editor dialog with it. updateViews shows
 * each button only when its bit is set in supported_features. It then enables the down arrow while
 * the cover is fully open or opening, and the up arrow while it is fully closed or closing. Each
 * button click maps to an open, close or stop command sent through a ToggleRequest.
 */
package com.zenmedor.ariela.view.viewholders;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

public class CoverViewHolder extends TextViewHolder implements View.OnClickListener {
    private static final String TAG = Utils.makeTAG(CoverViewHolder.class);

    /**
     * Bit masks tested against supported_features, with the values 1, 2 and 8. For features 11 all
     * three buttons show, and for features 3 the stop button is hidden.
     */
    private static final int SUPPORT_OPEN = 1;
    private static final int SUPPORT_CLOSE = 1 << 1;
    private static final int SUPPORT_STOP = 1 << 3;

    private final ImageButton buttonCoverUp;
    private final ImageButton buttonCoverDown;
    private final ImageButton buttonCoverStop;

    public CoverViewHolder(View itemView) {
        super(itemView);
        buttonCoverUp = itemView.findViewById(R.id.cover_up);
        buttonCoverUp.setOnClickListener(this);
        buttonCoverDown = itemView.findViewById(R.id.cover_down);
        buttonCoverDown.setOnClickListener(this);
        buttonCoverStop = itemView.findViewById(R.id.cover_stop);
        buttonCoverStop.setOnClickListener(this);

        RelativeLayout layout = itemView.findViewById(R.id.content);
        layout.setOnClickListener(v -> AbstractInfoDialog.showInfoDialog(entity, mContext));
        layout.setOnLongClickListener(v -> {
            HassUtils.retrieveEntityConfiguration(mContext, entity.id,
                    jsonObject -> new EntityEditorDialog(mContext, entity, jsonObject).show());
            return true;
        });
    }


    @Override
    protected void updateViews() {
        super.updateViews();
        int features = entity.attributes.getInt("supported_features");

        buttonCoverUp.setVisibility((features & SUPPORT_OPEN) != 0 ? View.VISIBLE : View.GONE);
        buttonCoverDown.setVisibility((features & SUPPORT_CLOSE) != 0 ? View.VISIBLE
                : View.GONE);
        buttonCoverStop.setVisibility((features & SUPPORT_STOP) != 0 ? View.VISIBLE
                : View.GONE);

        // Without current_position, the state unknown counts as both fully open and fully closed,
        // so both arrows stay enabled. With current_position 40 and state open, neither full check
        // holds, so both arrows are disabled.
        boolean state = isFullyOpen() || isOpening();
        boolean coverUpClosed = isFullyClosed() || isClosing();

        setStatefulImageButtonIcon(state, buttonCoverDown, R.drawable.ic_arrow_downward_24dp);
        setStatefulImageButtonIcon(coverUpClosed, buttonCoverUp, R.drawable.ic_arrow_upward_24dp);
    }

    private boolean isOpening() {
        String state = entity.getCurrentState();
        return (state.equalsIgnoreCase("opening"));
    }

    private boolean isClosing() {
        String state = entity.getCurrentState();
        return (state.equalsIgnoreCase("closing"));
    }

    /**
     * When current_position is present it alone decides the result. A failure reading it is logged
     * and falls back to the state string.
     */
    private boolean isFullyOpen() {
        try {
            if (entity.attributes.has("current_position")) {
                int pos = entity.attributes.getInt("current_position");
                return pos == 100;
            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString() );
        }

        String state = entity.getCurrentState();
        return (state.equalsIgnoreCase("open") || state.equalsIgnoreCase("unknown"));
    }

    private boolean isFullyClosed() {
        try {
            if (entity.attributes.has("current_position")) {
                int pos = entity.attributes.getInt("current_position");
                return pos == 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString() );
        }
        String state = entity.getCurrentState();
        return (state.equalsIgnoreCase("closed") || state.equalsIgnoreCase("unknown"));
    }
    /**
     * Reloads the icon on every call, then tints it gray when disabled and black when enabled.
     */
    private void setStatefulImageButtonIcon(boolean state, ImageButton item, int resId) {
        item.setEnabled(state);
        item.setImageDrawable(ContextCompat.getDrawable(mContext, resId));
        if (!state) {
            item.setColorFilter(Utils.getColorFilter(Color.GRAY));
        } else {
            item.setColorFilter(Utils.getColorFilter(Color.BLACK));
        }
    }

    @Override
    public void onClick(View v) {
        // Views other than the three buttons leave the command empty, so nothing is sent for them.
        String jsonCommand = "";
        int id = v.getId();
        if (id == R.id.cover_up) {
            jsonCommand = "open_cover";
        } else if (id == R.id.cover_down) {
            jsonCommand = "close_cover";
        } else if (id == R.id.cover_stop) {
            jsonCommand = "stop_cover";
        }
        if (!TextUtils.isEmpty(jsonCommand)) {
            // Sent with no result listener, and the haptic feedback follows the send.
            send(new ToggleRequest(entity, jsonCommand), null);
            vibrateUI();
        }
    }
}
