/*
 * Shows the device trackers that are not groups as a horizontal list, rebuilt from the
 * ServiceClient's entity map whenever entities become available or the service connects. The
 * fragment registers as a client listener each time its view is created and unregisters on detach,
 * and the remaining callbacks do nothing. The inflated view is kept in mView and reused when the
 * view is created again.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.dashboard.adapters.DevicesAdapter;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DashboardFragment extends Fragment implements IServiceClientCallback {
    private static final String TAG = Utils.makeTAG(DashboardFragment.class);

    private ServiceClient mClient;
    private AppCompatActivity mActivity;
    private View mView;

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
        // Unregistering stops the shared client calling back into a fragment that has lost its
        // activity.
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
                    R.layout.fragment_dashboard_main, container, false);
        }

        mClient = ServiceClient.getInstance(mActivity);
        // Registration comes after mView is set, because the callbacks look up views through it.
        mClient.addListener(this);
        return mView;
    }

    /**
     * Searches inside this fragment's own view; mView must already be inflated, otherwise a
     * NullPointerException follows.
     */
    private <T extends View> T findViewById(int id) {
        return mView.findViewById(id);
    }

    /**
     * Posts to the attached activity's UI thread; if no activity was ever attached, the runnable
     * is dropped with an error log.
     */
    private void runOnUIThread(Runnable runnable){
        if(mActivity == null){
            Log.e(TAG, "runOnUIThread: null activity");
            return;
        }
        mActivity.runOnUiThread(runnable);
    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> map) {
        // Copies into a LinkedHashMap, which keeps the supplied map's iteration order, so the list
        // follows that order and later changes to the caller's map do not affect this pass.
        Map<String, Entity> entities = new LinkedHashMap<>(map);
        createDevicesView(entities);
    }

    @Override
    public void onServiceConnected() {
        Map<String, Entity> entities = mClient.getEntities();
        createDevicesView(entities);
    }

    @Override
    public void onWebsocketConnected() {

    }

    @Override
    public void onWebsocketDisconnected() {

    }

    /**
     * Rebuilds from scratch on each call: it filters the entities and installs a new
     * DevicesAdapter rather than updating the existing one.
     */
    private void createDevicesView(Map<String, Entity> entities){
        RecyclerView devicesRecyclerView = findViewById(R.id.peopleRecycle);

        // Collect the device trackers that are not groups
        ArrayList<Entity> devices = new ArrayList<>();
        for(String key : entities.keySet()) {
            Entity entity = entities.get(key);
            // Null values in the map are skipped.
            if(entity == null) continue;
            entity.applyType();
            if (entity.isDeviceTracker() && !entity.isGroup()) {
                devices.add(entity);
            }
        }

        // Hide the list when there are no devices
        if(devices.isEmpty()){
            // Returning here leaves any previously installed adapter in place, only hidden.
            devicesRecyclerView.setVisibility(View.GONE);
            return;
        }

        // Setup the adapter
        DevicesAdapter devicesAdapter = new DevicesAdapter(devices);
        devicesRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, RecyclerView.HORIZONTAL, false));
        devicesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        devicesRecyclerView.setAdapter(devicesAdapter);

        // Needed because an earlier empty result may have set the list to GONE.
        devicesRecyclerView.setVisibility(View.VISIBLE);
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
