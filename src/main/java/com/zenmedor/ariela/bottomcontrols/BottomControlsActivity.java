/*
 * Shows the quick-launch entity grid in a bottom sheet and finishes, with no window animation,
 * once the sheet is hidden. The activity registers itself as a listener on the shared
 * ServiceClient. When the service connects, it either shows the entities the client already holds
 * or asks for a refresh, and onEntitiesAvailable later passes a map to initEntitiesView. Three
 * overlapping layouts (loading, connection lost, entities) are switched so that one is visible at
 * a time, starting with loading. On destroy the listener is removed and the service stopped, so
 * callbacks no longer reach the finished activity.
 */
package com.zenmedor.ariela.bottomcontrols;

import static com.zenmedor.arielacore.common.Utils.DEBUG;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *
 * Quick launch activity that shows the entity grid
 * inside a bottom sheet and closes when the sheet is hidden
 *
 */
public class BottomControlsActivity extends AppCompatActivity implements IServiceClientCallback {

    private static final String TAG = Utils.makeTAG(BottomControlsActivity.class);

    private RelativeLayout mRlLoadingLayout;
    private RelativeLayout mConnectionLostLayout;
    private RelativeLayout mEntitiesLayout;
    /**
     * Entity ids read from the quick-launch items setting; entities whose id is listed here are
     * left out of the grid. The list is cleared and refilled on each initEntitiesView call.
     */
    private final List<String> mRejectedItems = new ArrayList<>();
    private TextView mNoItemsTextView;

    private ServiceClient mServiceClient;

    private BottomSheetEntityAdapter mAdapter;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_bottomsheet_entity_controller);

        Utils.applyTheme(BottomControlsActivity.this);

        // Whether the sheet may appear over the lock screen; false when the setting has never been
        // stored.
        final boolean lockScreen = Utils.getSharedBooleanValue(this, "setting_app_quick_launch_lock_screen", false);

        // setShowWhenLocked only exists from API 27, so older devices add or clear the window
        // flags instead, and these flags also dismiss the keyguard and turn the screen on.
        if(Build.VERSION.SDK_INT < 27) {
            if (lockScreen) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        } else {
            // On API 27 and later only show-when-locked is set; no keyguard dismissal or screen
            // wake is requested on this path.
            setShowWhenLocked(lockScreen);
        }

        // Registering as a listener is what routes onServiceConnected, onEntitiesAvailable and
        // onWebsocketDisconnected to this activity; onDestroy undoes it.
        mServiceClient = ServiceClient.getInstance(this);
        mServiceClient.addListener(this);

        final TextView nameView = findViewById(R.id.name);
        final ImageView logoView = findViewById(R.id.itemLogo);
        mNoItemsTextView = findViewById(R.id.noitemsView);
        mRlLoadingLayout = findViewById(R.id.rlLoading);
        mRlLoadingLayout.setVisibility(View.VISIBLE);
        mConnectionLostLayout = findViewById(R.id.connectionLostLayout);
        mConnectionLostLayout.setVisibility(View.GONE);
        mEntitiesLayout = findViewById(R.id.rlEntitiesLayout);
        mEntitiesLayout.setVisibility(View.GONE);

        nameView.setText(R.string.app_quick_launch);
        logoView.setImageResource(R.drawable.vector_ic_ariela_small_logo);
        logoView.setColorFilter(Utils.getColorFilter(getResources().getColor(R.color.md_white_1000)));

        // setStatusBarColor and setNavigationBarColor were added in API 21, hence the version
        // check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final int originalColor = getResources().getColor(R.color.quick_item_background_color);

            getWindow().setStatusBarColor(originalColor);
            getWindow().setNavigationBarColor(originalColor);
        }

        // The sheet's callback holds the only finish() call in this class, so hiding the sheet is
        // how the activity closes itself.
        final BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(findViewById(R.id.detail_container));

        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if(DEBUG)Log.d(TAG, "onStateChanged: newState = " + newState);
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    finish();
                    // Passing zero for both animations suppresses the window exit transition, so
                    // the sheet's own slide-out is the only visible motion.
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        final MaterialButton connection_btn = findViewById(R.id.connectBtn);
        connection_btn.setBackgroundColor(getResources().getColor(R.color.bottom_sheet_dialog_button_color));
        // Retry button: the boolean from connectServer decides between going back to loading, to
        // wait for callbacks, or staying on the connection-lost layout. The entity grid is hidden
        // either way.
        connection_btn.setOnClickListener(v -> {
            if(mServiceClient != null) {
                boolean serverConnected = mServiceClient.connectServer();

                if (serverConnected) {
                    mConnectionLostLayout.setVisibility(View.GONE);
                    mRlLoadingLayout.setVisibility(View.VISIBLE);
                } else {
                    mConnectionLostLayout.setVisibility(View.VISIBLE);
                    mRlLoadingLayout.setVisibility(View.GONE);
                }
                mEntitiesLayout.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onDestroy() {
        if(DEBUG)Log.d(TAG, "onDestroy(): called");
        // The adapter is detached and its field cleared, unbinding the grid from the entity list
        // before the activity goes away.
        if(mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
            mAdapter = null;
        }
        if(mServiceClient != null) {
            mServiceClient.removeListener(this);
            mServiceClient.stopService();
        }

        super.onDestroy();
    }

    @Override
    public void onWebsocketConnected() {

    }

    /**
     * A lost websocket switches to the connection-lost layout, whose button retries through
     * connectServer.
     */
    @Override
    public void onWebsocketDisconnected() {
        mConnectionLostLayout.setVisibility(View.VISIBLE);
        mRlLoadingLayout.setVisibility(View.GONE);
        mEntitiesLayout.setVisibility(View.GONE);
    }

    @Override
    public void onEntityUpdated(Entity updatedEntity) {

    }

    @Override
    public void onLovelaceConfigurationChanged() {
    }

    @Override
    public void onSwitchServerEvent() {
    }

    /**
     * Turns the service's entity map into the grid list and switches to the entities layout. Null
     * entries, group entities and ids listed in the setting are skipped. For example, with the
     * setting ["a.x"] and entities a.x, a.y and a group, only a.y is shown. Map iteration order
     * decides the tile order.
     */
    private void initEntitiesView(final Map<String, Entity> entities) {
        final String quickLaunchItems = Utils.getSharedStringValue(BottomControlsActivity.this, "setting_app_quick_launch_items", "");

        mRejectedItems.clear();

        try{
            // A setting that does not parse as a JSON array throws JSONException. The exception is
            // printed and the exclusion list stays empty, so only groups are filtered out.
            final JSONArray array = new JSONArray(quickLaunchItems);
            for(int index = 0; index < array.length(); index++) {
                mRejectedItems.add(array.getString(index));
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // The grid view is looked up on the first call and kept; onDestroy checks it to know
        // whether an adapter may be attached.
        if(mRecyclerView == null) {
            mRecyclerView = findViewById(R.id.rvEntities);
        }

        final List<Entity> entities_list = new ArrayList<>();

        for (String key : entities.keySet()) {
            Entity entity = entities.get(key);
            if (entity == null) {
                continue;
            }
            entity.applyType();
            if(!entity.isGroup() && !mRejectedItems.contains(entity.id)) {
                entities_list.add(entity);
            }
        }

        /* no items display message and return*/
        if(entities_list.isEmpty()) {
            // With nothing to show, the entities layout is still made visible, but the grid is
            // hidden and the no-items message takes its place. An existing adapter keeps its
            // previous items.
            Log.e(TAG, "initEntitiesView: empty list");
            mRecyclerView.setVisibility(View.GONE);

            mRlLoadingLayout.setVisibility(View.GONE);
            mConnectionLostLayout.setVisibility(View.GONE);
            mEntitiesLayout.setVisibility(View.VISIBLE);
            mNoItemsTextView.setVisibility(View.VISIBLE);

            return;
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        // The first non-empty result creates the adapter. The two-column staggered layout and the
        // fall-down animation are set only here, so the animation plays once, not on later
        // updates.
        if(mAdapter == null) {
            mAdapter = new BottomSheetEntityAdapter(this, entities_list);

            mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

            int resId = R.anim.item_animation_falldown;

            LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(this, resId);
            mRecyclerView.setLayoutAnimation(animation);

            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.scheduleLayoutAnimation();
        } else {
            mAdapter.updateItems(entities_list);
        }
        // Hides the message that an earlier empty result may have left visible.
        mNoItemsTextView.setVisibility(View.GONE);

        mRlLoadingLayout.setVisibility(View.GONE);
        mConnectionLostLayout.setVisibility(View.GONE);
        mEntitiesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {
        if(DEBUG)Log.d(TAG, "onEntitiesAvailable: called");

        initEntitiesView(entities);
    }

    @Override
    public void onServiceConnected() {
        // Entities the client already holds are shown at once. Otherwise a refresh is requested,
        // and the loading layout stays up in the meantime.
        Map<String, Entity> entities = mServiceClient.getEntities();

        if(!entities.isEmpty()) {
            initEntitiesView(entities);
        } else {
            mServiceClient.refreshEntities();
        }
    }

}
