/*
 * Builds a bottom-sheet dialog from a fixed layout whose title, message and button row start
 * hidden and appear only once a setter or addButton fills them. The second constructor also
 * inflates a caller-given layout into the llCustomLayout container at full width. Buttons share
 * one row equally through layout weights, and a click on any of them calls its listener with which
 * set to 0 and then dismisses the dialog.
 */
package com.zenmedor.ariela.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.zenmedor.ariela.R;

public class BottomFragmentDialog extends BottomSheetDialog {

    protected final Context mContext;
    private final LinearLayout mLlButtonLayout;
    private final TextView mTitle;
    private final TextView mMessage;
    private final ImageView mDialogIcon;

    /**
     * Number of buttons added so far; it doubles as the row's weight sum, so each weight-1 button
     * gets an equal share, e.g. three buttons take one third each.
     */
    private int mButtonCount = 0;

    public BottomFragmentDialog(@NonNull Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.layout_bottomsheet_dialog, null, false);

        setContentView(view);
        setDismissWithAnimation(true);

        mContext = context;
        mLlButtonLayout = view.findViewById(R.id.llButton);
        // The row stays gone until addButton first runs, so a dialog without buttons shows no
        // empty strip.
        mLlButtonLayout.setVisibility(View.GONE);

        mTitle = view.findViewById(R.id.name);
        mMessage = view.findViewById(R.id.tvValue);
        mDialogIcon = view.findViewById(R.id.itemLogo);

        mTitle.setVisibility(View.GONE);
        mMessage.setVisibility(View.GONE);
    }

    public BottomFragmentDialog(@NonNull Context context, int layoutInflateRes) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.layout_bottomsheet_dialog, null, false);

        setContentView(view);
        setDismissWithAnimation(true);

        mContext = context;
        mLlButtonLayout = view.findViewById(R.id.llButton);
        mLlButtonLayout.setVisibility(View.GONE);

        mTitle = view.findViewById(R.id.name);
        mMessage = view.findViewById(R.id.tvValue);
        mDialogIcon = view.findViewById(R.id.itemLogo);
        LinearLayout inflatedLayout = view.findViewById(R.id.llCustomLayout);

        mTitle.setVisibility(View.GONE);
        mMessage.setVisibility(View.GONE);

        // Inflated without a parent, so explicit MATCH_PARENT width and WRAP_CONTENT height params
        // are attached before it joins the container.
        View customLayout = getLayoutInflater().inflate(layoutInflateRes, null);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        customLayout.setLayoutParams(parms);
        inflatedLayout.addView(customLayout, parms);
    }

    @Override
    public void setTitle(int titleTextRes) {
        mTitle.setText(titleTextRes);
        mTitle.setVisibility(View.VISIBLE);
    }

    public void setMessage(int messageTextRes) {
        mMessage.setText(messageTextRes);
        mMessage.setVisibility(View.VISIBLE);
    }
    public void setMessage(String messageText) {
        mMessage.setText(messageText);
        mMessage.setVisibility(View.VISIBLE);
    }

    public void setIcon(int iconRes) {
        mDialogIcon.setImageResource(iconRes);
        // Tints the icon with a filter built from the message colour.
        mDialogIcon.setColorFilter(Utils.getColorFilter(mContext.getResources().getColor(R.color.bottom_sheet_dialog_message_color)));
    }

    public void addButton(int buttonTextRes, DialogInterface.OnClickListener onClickListener) {
        // Pre-increment makes the sum count this button already: the first call sets 1, the second
        // 2.
        mLlButtonLayout.setWeightSum(++mButtonCount);
        mLlButtonLayout.setVisibility(View.VISIBLE);

        // The theme wrapper applies MtButtonStyle, since the style attribute argument is 0.
        MaterialButton button  = new MaterialButton(new ContextThemeWrapper(getContext(), R.style.MtButtonStyle), null, 0);

        button.setTextSize(12.0f);
        button.setBackgroundColor(getContext().getResources().getColor(R.color.bottom_sheet_dialog_button_color));
        button.setTextColor(getContext().getResources().getColor(R.color.md_white_1000));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        // setMarginStart and setMarginEnd exist only from API 17, so older devices get buttons
        // without side margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.setMarginStart((int)getContext().getResources().getDimension(R.dimen.margin_5dp));
            layoutParams.setMarginEnd((int)getContext().getResources().getDimension(R.dimen.margin_5dp));
        }
        button.setLayoutParams(layoutParams);
        button.setText(buttonTextRes);
        // The listener is optional and runs first; the dialog is dismissed whether or not one was
        // given.
        button.setOnClickListener(view -> {
            if (onClickListener != null)
                onClickListener.onClick(this, 0);
            dismiss();
        });
        mLlButtonLayout.addView(button);
    }
}
