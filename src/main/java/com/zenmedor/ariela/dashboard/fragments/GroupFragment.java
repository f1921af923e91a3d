/*
 * Shows one dashboard view as a single-column staggered list backed by DashboardViewAdapter, with
 * the view chosen by the integer argument "KEY_VALUE". When the client reports entities or
 * connects, the fragment reads the active dashboard setting and requests that dashboard's Lovelace
 * configuration. On the UI thread it then hands the group position, the client's entity map and
 * the configuration to the adapter. It also stacks child info fragments in its holder, hiding the
 * earlier ones and recording each on the back stack. The client listener is added on view creation
 * and removed on detach.
 */
package com.zenmedor.ariela.dashboard.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.adapters.DashboardViewAdapter;
import com.zenmedor.ariela.dashboard.infofragments.AbstractInfoFragment;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Map;

public class GroupFragment extends Fragment implements IServiceClientCallback {
    private static final String TAG = Utils.makeTAG(GroupFragment.class);

    private ServiceClient mClient;
    private AppCompatActivity mActivity;
    private View mView;
    /**
     * Index of the view within the dashboard, read from "KEY_VALUE"; stays 0 when no arguments
     * were given.
     */
    private int mGroupPosition;
    private DashboardViewAdapter mViewAdapter;

    /**
     * Every child added through addAndShowFragment, in order, so earlier ones can be hidden when a
     * new one is shown.
     */
    private final ArrayList<AbstractInfoFragment> mFragments = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be an AppCompatActivity, otherwise an exception is thrown
        if (context instanceof AppCompatActivity) {
            mActivity = (AppCompatActivity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement AppCompatActivity");
        }
    }

    @Override
    public void onDetach() {
        if(mClient != null){
            mClient.removeListener(this);
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(mView == null) {
            // Inflate the layout for this fragment
            mView = inflater.inflate(
                    R.layout.fragment_dashboard_group, container, false);
        }
        // Runs on every view creation, even when mView is reused, so a new adapter is built and
        // attached each time.
        initUI();

        // mClient is assigned before the listener is added, because the callbacks use it.
        mClient = ServiceClient.getInstance(mActivity);
        mClient.addListener(this);
        return mView;
    }

    private void initUI(){
        Bundle bundle = getArguments();
        if(bundle != null){
            mGroupPosition = bundle.getInt("KEY_VALUE", 0);
        }

        // Create the view adapter
        mViewAdapter = new DashboardViewAdapter(this, mActivity, true);

        // Set up the recycler view
        RecyclerView recyclerView = findViewById(R.id.view_recycler);
        if(recyclerView != null){
            // A single span makes the staggered grid a plain vertical column.
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
            recyclerView.setAdapter(mViewAdapter);
            // Makes the list use the view pool the adapter exposes for reusing view holders.
            recyclerView.setRecycledViewPool(mViewAdapter.recycledViewPool);
        }
    }

    /**
     * Adds the fragment into groupfragmentHolder, tagged with its simple class name, shows it and
     * hides every earlier child. The transaction goes on the back stack under the same name, so
     * Back reverses it, and commit takes effect asynchronously. Any exception, such as committing
     * after the state has been saved, is only logged, and the fragment is then not added to
     * mFragments.
     */
    public void addAndShowFragment(AbstractInfoFragment fragment){
        try {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.groupfragmentHolder, fragment, fragment.getClass().getSimpleName());
            transaction.show(fragment);

            // Hiding in the same transaction makes the new child appear and the others disappear
            // together.
            for (AbstractInfoFragment f : mFragments) {
                transaction.hide(f);
            }
            transaction.addToBackStack(fragment.getClass().getSimpleName());
            transaction.commit();

            mFragments.add(fragment);
        } catch (Exception e){
            Log.e(TAG, "addAndShowFragment: exception = " + e.toString());
        }
    }

    private <T extends View> T findViewById(int id) {
        return mView.findViewById(id);
    }

    private void runOnUIThread(Runnable runnable){
        if(mActivity == null){
            Log.e(TAG, "runOnUIThread: null activity");
            return;
        }
        mActivity.runOnUiThread(runnable);
    }

    @Override
    public void onWebsocketConnected() {

    }

    @Override
    public void onWebsocketDisconnected() {

    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {
        // Falls back to "default_view" when no dashboard has been chosen.
        String activeDashboard = Utils.getSharedStringValue(mActivity, "setting_active_dashboard", "default_view");
        // Uses the client's current map rather than the one passed in, and does nothing while that
        // map is null or empty.
        Map<String, Entity> mEntities = mClient.getEntities();
        if(mEntities != null && !mEntities.isEmpty()){
            // The adapter is updated through runOnUIThread, which drops the update if no activity
            // has been attached.
            mClient.getLovelaceConfig(result -> runOnUIThread(() -> {
                if(mViewAdapter != null){
                    mViewAdapter.updateEntities(mGroupPosition, mEntities, result);
                }
            }), activeDashboard);
        }
    }

    @Override
    public void onServiceConnected() {
        // Repeats the steps of onEntitiesAvailable, so a connection with entities already loaded
        // fills the view without waiting for a new entity report.
        String activeDashboard = Utils.getSharedStringValue(mActivity, "setting_active_dashboard", "default_view");
        Map<String, Entity> mEntities = mClient.getEntities();
        if(mEntities != null && !mEntities.isEmpty()){
            mClient.getLovelaceConfig(result -> runOnUIThread(() -> {
                if(mViewAdapter != null){
                    mViewAdapter.updateEntities(mGroupPosition, mEntities, result);
                }
            }), activeDashboard);
        }
    }

    @Override
    public void onEntityUpdated(Entity entity) {

    }

    @Override
    public void onLovelaceConfigurationChanged() {

    }

    @Override
    public void onSwitchServerEvent() {

    }
}
