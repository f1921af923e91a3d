/*
 * Binds a select-type entity to a spinner listing its "options" attribute, with the current state
 * selected. The listener compares each selection with the last known index, so only a different
 * choice sends a SelectRequest. A long press loads the entity configuration and opens the editor
 * dialog. If there are no options, the spinner's adapter is cleared.
 */
package com.zenmedor.ariela.view.viewholders;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.CoolSpinner;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.requests.SelectRequest;

import java.util.List;

public class InputSelectViewHolder extends TextViewHolder {

    private static final String TAG = Utils.makeTAG(InputSelectViewHolder.class);
    private final CoolSpinner mListSpinner;
    /**
     * Index of the option last shown or sent. It lets the listener ignore selections that only
     * repeat the bound state.
     */
    private int mLastSelectedIndex;

    public InputSelectViewHolder(View itemView) {
        super(itemView);

        mListSpinner = itemView.findViewById(R.id.spList);

        LinearLayout mainContent = itemView.findViewById(R.id.mainContent);
        mainContent.setOnLongClickListener(v -> {
            HassUtils.retrieveEntityConfiguration(mContext, entity.id, ds -> new EntityEditorDialog(mContext, entity, ds).show());
            return true;
        });
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        List<String> options = entity.attributes.getList("options", String.class);
        if (options != null) {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_list_item, options);
            if (mListSpinner != null) {
                mListSpinner.setAdapter(arrayAdapter);
                // indexOf returns -1 when the current state is not among the options.
                mLastSelectedIndex = options.indexOf(entity.getCurrentState());
                mListSpinner.setSelection(mLastSelectedIndex);
                // The listener is set after setSelection. Any callback for the already-selected
                // index is then dropped by the guard below. Example: with state "b" at index 1, a
                // callback for 1 sends nothing, while picking index 2 sends that option and
                // records 2.
                mListSpinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (position == mLastSelectedIndex)
                            return;
                        mLastSelectedIndex = position;
                        String entityState = String.valueOf(parent.getItemAtPosition(position));
                        // The request is sent with a null listener, so its outcome is not handled
                        // here.
                        send(new SelectRequest(entity, entityState), null);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }
        } else {
            Log.e(TAG, "updateView: failed to retrieve effects list");
            // Without options, the adapter is removed so no stale list is shown.
            mListSpinner.setAdapter(null);
        }
    }
}
