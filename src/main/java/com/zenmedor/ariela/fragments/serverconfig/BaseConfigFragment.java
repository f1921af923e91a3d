/*
 * Base for server configuration screens hosted in a BaseFragmentActivity. onCreateView inflates
 * the layout from getLayoutRes once, keeps it, and calls onViewCreated each time the view is
 * requested. findViewById then searches that kept view. The navigation, toolbar and UI-thread
 * helpers forward to the host activity and do nothing when none is attached.
 */
package com.zenmedor.ariela.fragments.serverconfig;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.common.Utils;

public abstract class BaseConfigFragment extends Fragment {

    private static final String TAG = Utils.makeTAG(BaseConfigFragment.class);
    private View mView;
    protected BaseFragmentActivity mActivity;

    /**
     * Throws unless the host is a BaseFragmentActivity, which every helper below relies on.
     */
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof BaseFragmentActivity) {
            mActivity = (BaseFragmentActivity) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement BaseFragmentActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(mView == null) {
            mView = inflater.inflate(getLayoutRes(), container, false);
        }
        onViewCreated();
        return mView;
    }

    protected abstract int getLayoutRes();
    /**
     * Runs on every onCreateView, including when the kept view is reused, so a subclass's setup is
     * repeated each time.
     */
    protected abstract void onViewCreated();

    protected void addAndShowFragment(BaseConfigFragment fragment) {
        if(mActivity != null)
            mActivity.addAndShowFragment(fragment);
    }

    protected void setToolbarVisible(boolean visible) {
        if(mActivity != null)
            mActivity.setToolBarVisible(visible);
    }

    /**
     * Drops the action with an error log when the activity is finishing, and without a log when no
     * activity is attached.
     */
    public void runOnUiThread(Runnable action) {
        if(mActivity != null) {
            if(mActivity.isFinishing()) {
                Log.e(TAG, "runOnUiThread: activity finished / destroyed");
                return;
            }
            mActivity.runOnUiThread(action);
        }
    }

    /**
     * Works only after onCreateView has set mView.
     */
    protected final <T extends View> T findViewById(int id) {
        return mView.findViewById(id);
    }
}
