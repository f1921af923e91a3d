/*
 * Fills a fallback card for a Lovelace card that has no dedicated view, showing a message built
 * from the card entity.
 */
package com.zenmedor.ariela.view.lovelace;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;

public class LovelaceUnsupportedViewHolder extends LovelaceGroupViewHolder {
    private static final String TAG = Utils.makeTAG(LovelaceUnsupportedViewHolder.class);

    private final TextView mMessageView;

    public LovelaceUnsupportedViewHolder(View itemView) {
        super(itemView);
        mMessageView = itemView.findViewById(R.id.message);
    }

    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");
        // The card's lovelace_card_unsupported attribute is inserted into the localized message
        // template.
        String messageTxt = mContext.getString(R.string.unsupported_lovelace_card_message, entity.attributes.getString("lovelace_card_unsupported"));
        mMessageView.setText(messageTxt);
    }
}
