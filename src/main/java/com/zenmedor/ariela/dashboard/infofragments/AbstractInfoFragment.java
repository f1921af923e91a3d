package com.zenmedor.ariela.dashboard.infofragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zenmedor.ariela.common.Utils;

/**
 * Base of the detail fragments that GroupFragment stacks over its cards (addAndShowFragment). A
 * subclass names its layout and sets up its views in onViewCreated(); its arguments are read
 * there.
 */
public abstract class AbstractInfoFragment extends Fragment {

    private static final String TAG = Utils.makeTAG(AbstractInfoFragment.class);
    private View mView;
    protected Context mContext;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(getLayoutRes(), container, false);
            // The fragment lies over the group's cards: touches must not reach them.
            mView.setClickable(true);
            if (mView.getBackground() == null) {
                mView.setBackgroundColor(Utils.getThemeColor(mContext, android.R.attr.colorBackground));
            }
        }
        onViewCreated();
        return mView;
    }

    protected abstract int getLayoutRes();

    protected abstract void onViewCreated();

    /**
     * Null before the view is created.
     */
    protected final <T extends View> T findViewById(int id) {
        if (mView == null) {
            Log.e(TAG, "findViewById: null view");
            return null;
        }
        return mView.findViewById(id);
    }
}
