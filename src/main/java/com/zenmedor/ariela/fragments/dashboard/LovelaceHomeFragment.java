package com.zenmedor.ariela.fragments.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.view.lovelace.LovelaceViewAdapter;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.Map;

/**
 * One dashboard page: the cards of one Lovelace view. The view's index in the "views" array of the
 * active dashboard comes from the "KEY_VALUE" argument. A page is filled once it is asked to show
 * its entities: at once for the page with "KEY_SHOW_ENTITIES" set (the first one), otherwise when
 * it is resumed, which the pager does only for the page on screen.
 */
public class LovelaceHomeFragment extends Fragment implements IServiceClientCallback {

    private static final String TAG = Utils.makeTAG(LovelaceHomeFragment.class);
    private static final String KEY_VALUE = "KEY_VALUE";
    private static final String KEY_SHOW_ENTITIES = "KEY_SHOW_ENTITIES";

    private AppCompatActivity mActivity;
    private ServiceClient mClient;
    private View mView;
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private LovelaceViewAdapter mViewAdapter;
    private int mViewIndex = 0;
    private boolean mShowEntities = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if (context instanceof AppCompatActivity) {
            mActivity = (AppCompatActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement AppCompatActivity");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mViewIndex = bundle.getInt(KEY_VALUE, 0);
            mShowEntities = bundle.getBoolean(KEY_SHOW_ENTITIES, false);
        }

        mView = inflater.inflate(R.layout.fragment_lovelace_home, container, false);
        initUI();

        mClient = ServiceClient.getInstance(mActivity);
        if (mClient != null) {
            // The client answers with onServiceConnected once it is bound, which fills the page.
            mClient.addListener(this);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the page on screen is resumed, so a neighbouring page fills its cards once shown.
        if (!mShowEntities) {
            mShowEntities = true;
            loadCards();
        }
    }

    @Override
    public void onDestroyView() {
        if (mClient != null) {
            mClient.removeListener(this);
        }
        if (mRecyclerView != null) {
            // Dropping the adapter detaches the card holders, which then stop listening.
            mRecyclerView.setAdapter(null);
        }
        mViewAdapter = null;
        mRecyclerView = null;
        mRefreshLayout = null;
        mView = null;
        super.onDestroyView();
    }

    private void initUI() {
        mViewAdapter = new LovelaceViewAdapter(mActivity, true);

        mRecyclerView = mView.findViewById(R.id.lovelace_cards_recycler);
        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(getColumns(),
                    StaggeredGridLayoutManager.VERTICAL));
            mRecyclerView.setAdapter(mViewAdapter);
        }

        mRefreshLayout = mView.findViewById(R.id.lovelace_refresh_layout);
        if (mRefreshLayout != null) {
            mRefreshLayout.setOnRefreshListener(this::refresh);
        }
    }

    /**
     * Columns from the setting_cards_columns setting ("0" picks them from the screen); a value
     * that is not a number gives one column.
     */
    private int getColumns() {
        try {
            return Math.max(1, Utils.getTilesNumber(mActivity));
        } catch (Exception e) {
            Log.e(TAG, "getColumns: exception = " + e.toString());
            return 1;
        }
    }

    /**
     * Pull to refresh: the view configuration is fetched again and the states are reloaded; the
     * cards follow through onEntitiesAvailable.
     */
    private void refresh() {
        if (mClient == null) {
            setRefreshing(false);
            return;
        }
        mClient.clearCurrentLovelaceData();
        if (!mClient.refreshEntities()) {
            setRefreshing(false);
        }
    }

    private void setRefreshing(boolean refreshing) {
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Fills the cards from the client's entities and the active dashboard's configuration. Without
     * entities nothing is asked for here; they arrive later through onEntitiesAvailable.
     */
    private void loadCards() {
        if (!mShowEntities || mClient == null || mViewAdapter == null) {
            return;
        }

        final Map<String, Entity> entities = mClient.getEntities();
        if (entities == null || entities.isEmpty()) {
            if (com.zenmedor.arielacore.common.Utils.DEBUG)
                Log.d(TAG, "loadCards: no entities yet");
            return;
        }

        String activeDashboard = Utils.getSharedStringValue(mActivity,
                "setting_active_dashboard", "default_view");
        // A cached configuration answers at once; a fetched one answers on a binder thread.
        mClient.getLovelaceConfig(config -> runOnUiThread(() -> {
            setRefreshing(false);
            if (mViewAdapter == null) {
                return;
            }
            if (config == null) {
                Log.e(TAG, "loadCards: null config");
                return;
            }
            mViewAdapter.updateEntities(mViewIndex, entities, config);
        }), activeDashboard);
    }

    private void runOnUiThread(Runnable runnable) {
        if (mActivity == null) {
            Log.e(TAG, "runOnUiThread: null activity");
            return;
        }
        mActivity.runOnUiThread(runnable);
    }

    @Override
    public void onServiceConnected() {
        loadCards();
    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {
        loadCards();
    }

    @Override
    public void onEntityUpdated(Entity entity) {
        // The card holders listen to the client themselves; the adapter is told as well.
        if (mViewAdapter != null) {
            mViewAdapter.onEntityUpdated(entity);
        }
    }

    @Override
    public void onLovelaceConfigurationChanged() {
        loadCards();
    }

    @Override
    public void onWebsocketConnected() {
    }

    @Override
    public void onWebsocketDisconnected() {
        setRefreshing(false);
    }

    @Override
    public void onSwitchServerEvent() {
    }
}
