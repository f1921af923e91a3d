/*
 * Renders a markdown card, putting the card entity's friendly name in the title view and its
 * "content" attribute into a MarkdownTextView.
 */
package com.zenmedor.ariela.view.lovelace;

import android.view.View;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.MarkdownTextView;
import com.zenmedor.ariela.common.Utils;

public class MarkdownViewHolder extends LovelaceGroupViewHolder {

    private static final String TAG = Utils.makeTAG(MarkdownViewHolder.class);
    private final MarkdownTextView mStatusView;
    private static final String CONTENT_ATTR = "content";

    public MarkdownViewHolder(final View itemView) {
        super(itemView);
        mStatusView = itemView.findViewById(R.id.message);
    }

    @Override
    protected void updateViews() {
        if (entity != null) {
            if (name != null) {
                name.setText(entity.getFriendlyName());
            }

            if (mStatusView != null) {
                // When the card has no "content" attribute, the message view is not updated and
                // keeps whatever text it already had.
                if (entity.attributes.has(CONTENT_ATTR)) {
                    String content = entity.attributes.getString(CONTENT_ATTR, "");
                    mStatusView.setMarkdownText(content);
                }
            }

        }
    }
}
