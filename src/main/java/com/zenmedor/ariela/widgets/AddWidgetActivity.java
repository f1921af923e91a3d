/*
 * Configuration screen for a newly placed sensor widget. It reads the widget id from the launching
 * intent, waits for the shared service client to report entities, and shows them as a searchable
 * list sorted by name. Service callbacks and the search box both feed initShowAll, which rebuilds
 * mEntityListItems and gives it to a fresh adapter. Tapping an entity opens a text size dialog.
 * Confirming it fetches the entity's image link asynchronously, writes name, value, id, size and
 * image data into the widget's options bundle, pushes the first RemoteViews and finishes with
 * RESULT_OK; any other exit keeps the RESULT_CANCELED set at startup.
 */
package com.zenmedor.ariela.widgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.service.receivers.BootReceiver;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Registered as a listener on the service client, so connection, authentication and entity events
 * arrive through the callback methods below.
 */
public class AddWidgetActivity extends AppCompatActivity implements IServiceClientCallback {

    private final static String TAG = Utils.makeTAG(AddWidgetActivity.class);

    private Context mContext;
    private ListView mListView;
    private RelativeLayout mLoadingBar;
    private RelativeLayout mConnectionLostLayout;

    /**
     * Id of the widget being configured, taken from EXTRA_APPWIDGET_ID; every options and views
     * update in setWidgetInfo targets it.
     */
    private int mAppWidgetId;
    /**
     * Index 0 to 4 of the chosen text size. It starts at 0 and is not reset between dialogs, so
     * reopening the dialog preselects the last choice.
     */
    private int mTextViewsSize;
    /**
     * Backing list shared with the adapter. initShowAll clears and refills it in place, so a click
     * position indexes straight into it.
     */
    private final ArrayList<Entity> mEntityListItems = new ArrayList<>();


    /**
     * Process-wide client from ServiceClient.getInstance; stays null only if that call returns
     * null, and the click and listener code checks for that.
     */
    private ServiceClient mService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ask for theme
        Utils.applyTheme(this);

        setContentView(R.layout.activity_ariela_shortcut);

        // Status and navigation bar colors can only be set through Window from API 21.
        if(Build.VERSION.SDK_INT >= 21) {
            int currentColor = getResources().getColor(com.zenmedor.ariela.R.color.app_status_bar_color_collapsed);
            getWindow().setStatusBarColor(currentColor);
            currentColor = getResources().getColor(R.color.app_navigationbar_color_hide);
            getWindow().setNavigationBarColor(currentColor);
        }

        final MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.add_widget_text);
        setSupportActionBar(toolbar);

        // If they gave us an intent without the widget ID, just bail.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Set before any early return, so a bail-out or a back press tells the launcher to drop
        // the widget rather than place an unconfigured one.
        setResult(RESULT_CANCELED);
        mContext = this;
        mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // No valid id means there is no widget to configure, so the activity closes at once with
        // the cancelled result.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        mConnectionLostLayout = findViewById(R.id.connectionLostLayout);
        mConnectionLostLayout.setVisibility(View.GONE);
        Button mConnectButton = findViewById(R.id.connectBtn);
        // Manual retry: a true return from connectServer shows the loading bar until entities
        // arrive, and a false return keeps the connection-lost panel shown.
        mConnectButton.setOnClickListener(view -> {
            if(mService != null) {
                if(mService.connectServer()) {
                    mLoadingBar.setVisibility(View.VISIBLE);
                    mConnectionLostLayout.setVisibility(View.GONE);
                } else {
                    mLoadingBar.setVisibility(View.GONE);
                    mConnectionLostLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mLoadingBar = findViewById(R.id.loadingBar);
        mLoadingBar.setVisibility(View.VISIBLE);

        mListView = findViewById(R.id.listView);
        mListView.setVisibility(View.GONE);

        mService = ServiceClient.getInstance(this);

        // From here on the service callbacks drive what is visible; onDestroy removes the listener
        // again.
        if(mService != null)
            mService.addListener(this);

        EditText mEditText = findViewById(R.id.searchView);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence str, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                String str = editable.toString();
                Map<String, Entity> entities = mService.getEntities();
                if(entities == null || entities.isEmpty())
                    return;
                Set<String> entityKeys = entities.keySet();
                initShowAll(entities, entityKeys, str);
            }
        });
    }


    @Override
    public void onDestroy() {
        // Unregistering keeps the long-lived service client from calling back into a destroyed
        // activity.
        if(mService != null)
            mService.removeListener(this);
        super.onDestroy();
    }

    /**
     * Builds a new adapter over the refilled list each time and switches from the loading or error
     * views to the list.
     */
    private void initListItems() {
        EntitiesAdapter adapter = new EntitiesAdapter(this, mEntityListItems);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener((adapterView, view, i, l) -> {
            // The default icon is applied before the dialog, so the image lookup in setWidgetInfo
            // has an icon to resolve.
            Entity entity = mEntityListItems.get(i);
            HassUtils.applyDefaultIcon(entity);
            showTextSizeDialog(entity);
        });
        mListView.setVisibility(View.VISIBLE);
        mLoadingBar.setVisibility(View.GONE);
        mConnectionLostLayout.setVisibility(View.GONE);
    }

    private void showTextSizeDialog(final Entity entity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(R.string.choose_text_size);
        // The five labels map by index to the sizes SensorWidget applies: 0 gives 10/8 sp, through
        // 4 giving 22/20 sp for name and value.
        dialogBuilder.setSingleChoiceItems(new String[]{"Very Small", "Small", "Medium", "Large", "Very Large"}, mTextViewsSize, (dialog, which) -> mTextViewsSize = which);
        dialogBuilder.setPositiveButton(R.string.choose_text, (dialog, whichButton) -> {
            setWidgetInfo(entity, mTextViewsSize);
            dialog.dismiss();
        });
        dialogBuilder.setNegativeButton(R.string.cancel_text, (dialog, whichButton) -> dialog.dismiss());
        AlertDialog ad = dialogBuilder.create();
        ad.show();
    }

    /**
     * Everything after the image link lookup runs inside its callback, so the result and finish
     * happen only once that callback fires; a synchronous throw from getEntityLink is only logged
     * and the activity stays open.
     */
    private void setWidgetInfo(final Entity entity, final int textSize) {

        // It is the responsibility of the configuration activity to update the app widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(AddWidgetActivity.this);

        final RemoteViews views = new RemoteViews(getPackageName(),
                R.layout.widget_sensor);

        views.setTextViewText(R.id.switchName, entity.getFriendlyName());

        try {
            final Activity activity = this;
            ImageUtils.getInstance(this).getEntityLink(AddWidgetActivity.this, entity,
                    (imageName, link) -> {
                        final String itemId = entity.id;
                        // The action is set to the entity id. With request code 0 for every
                        // widget, the differing action keeps the PendingIntents of different
                        // entities apart, while FLAG_UPDATE_CURRENT refreshes the extras for the
                        // same entity.
                        Intent updateWidgetIntent = new Intent(activity ,
                                BootReceiver.class);
                        updateWidgetIntent.setAction(itemId);
                        updateWidgetIntent.putExtra("extra_item_id", itemId);
                        PendingIntent clickPI = PendingIntent.getBroadcast(
                                activity, 0,
                                updateWidgetIntent, PendingIntent.FLAG_UPDATE_CURRENT
                                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
                        views.setOnClickPendingIntent(R.id.switchWidgetLayout, clickPI);
                        Bundle appWidgetOptions = new Bundle();

                        // extra_item_value becomes the text shown under the name in SensorWidget.
                        if(entity.type == EntityType.SENSOR)
                            appWidgetOptions.putString("extra_item_value", Utils.getEntityFormattedState(entity, mContext));
                        else if(entity.type == EntityType.CLIMATE) {
                            // Climate entities show three lines: operation mode, target
                            // temperature and current temperature. For example, a temperature of
                            // 21 with unit °C formats as "21.0 °C"; a missing temperature falls
                            // back to 0.
                            String value = entity.attributes.getString("operation_mode");
                            value += "\n" +
                                    String.format(Locale.getDefault(),"%1$.1f %2$s", ((Number) entity.attributes.get("temperature", 0)).doubleValue(), entity.attributes.getString("unit_of_measurement"));
                            value += "\n" + getResources().getString(R.string.climate_current_temperature,
                                    ((Number) entity.attributes.get("current_temperature", 0)).doubleValue(), entity.attributes.getString("unit_of_measurement"));
                            appWidgetOptions.putString("extra_item_value", value);
                        } else {
                            appWidgetOptions.putString("extra_item_value", Utils.getEntityFormattedState(entity, mContext));
                        }
                        // These keys are the ones SensorWidget.updateAppWidget reads back, and it
                        // persists them to shared preferences on a matching update.
                        appWidgetOptions.putString("extra_item_id", itemId);

                        appWidgetOptions.putInt("extra_item_text_size", textSize);
                        appWidgetOptions.putString("extra_item_name", entity.getFriendlyName());
                        appWidgetOptions.putString("extra_image_name", imageName);
                        appWidgetOptions.putString("extra_image_url", link);

                        // Widget options exist only from API 16; below that only the RemoteViews
                        // below are applied.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            appWidgetManager.updateAppWidgetOptions(mAppWidgetId, appWidgetOptions);
                        }
                        appWidgetManager.updateAppWidget(mAppWidgetId, views);

                        // The result must carry the widget id for the launcher to accept the
                        // placement.
                        Intent resultValue = new Intent();
                        resultValue.putExtra("extra_item_id", itemId);
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                        setResult(RESULT_OK, resultValue);

                        // Triggers a refresh of the widget content for this entity before the
                        // activity closes.
                        Utils.updateWidgetItem(mContext, entity);
                        finish();
                    });
        } catch (Exception ex) {
            Log.e(TAG, "exception = " + ex.toString());
            ex.printStackTrace();
        }
    }

    /**
     * Row adapter for the entity list, showing a name, an optional state value and an icon loaded
     * asynchronously.
     */
    public class EntitiesAdapter extends ArrayAdapter<Entity> {
        EntitiesAdapter(Context context, ArrayList<Entity> users) {
            super(context, 0, users);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            // Get the data item for this position
            final Entity entity = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Inflates only when no recycled row is offered; both paths then rebind every
                // field.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_widget_item, parent, false);
            }
            TextView textViewName = convertView.findViewById(R.id.textViewName);
            TextView textViewValue = convertView.findViewById(R.id.textviewValue);
            final ImageView logoView = convertView.findViewById(R.id.imageLogo);

            // Groups get no state text, and an empty value hides its TextView below.
            if(entity != null && entity.type == EntityType.GROUP)
                textViewValue.setText("");
            else
                textViewValue.setText(Utils.getEntityFormattedState(entity, mContext));


            textViewName.setText(entity != null ? entity.getFriendlyName() : "");

            if(TextUtils.isEmpty(textViewValue.getText()))
                textViewValue.setVisibility(View.GONE);
            else
                textViewValue.setVisibility(View.VISIBLE);

            if(entity != null) {
                HassUtils.applyDefaultIcon(entity);

                try {
                    // The drawable arrives in a callback. It is sized to a square of icon_size
                    // pixels, then tinted by updateLogoColor for the entity.
                    ImageUtils.getInstance(mContext).getEntityDrawable(mContext, entity,
                            drawable -> {
                                if(drawable != null) {
                                    drawable.setBounds(0, 0,
                                            mContext.getResources().getDimensionPixelSize(R.dimen.icon_size),
                                            mContext.getResources().getDimensionPixelSize(R.dimen.icon_size));
                                }
                                logoView.setImageDrawable(drawable);
                                Utils.updateLogoColor(mContext, logoView, entity);
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Return the completed view to render on screen
            return convertView;
        }
    }

    @Override
    public void onSwitchServerEvent() {
        finish();
    }

    @Override
    public void onWebsocketConnected() {}

    @Override
    public void onWebsocketDisconnected() {
        mConnectionLostLayout.setVisibility(View.VISIBLE);
        mLoadingBar.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the list from the given keys. Null entries and groups are skipped, and filterText
     * matches case-insensitively as a substring of the friendly name, so "kit" keeps "Kitchen
     * Light". An empty filter keeps every non-group entity.
     */
    private void initShowAll(Map<String, Entity> entities, Set<String> keys, String filterText) {
        mEntityListItems.clear();
        Entity entity;
        for(String key:keys) {
            entity = entities.get(key);
            if(entity == null)
                continue;
            // applyType runs before the type is checked, so the GROUP test uses the type derived
            // for this entity.
            entity.applyType();
            boolean shouldAdd = entity.type != EntityType.GROUP;
            if (shouldAdd) {
                boolean filterPass = TextUtils.isEmpty(filterText) ||
                        (entity.getFriendlyName().toLowerCase().contains(filterText.toLowerCase()));
                if (filterPass) {
                    mEntityListItems.add(entity);
                }
            }
        }
        // Case-insensitive order, so "bedroom" and "Bedroom lamp" sort together.
        Collections.sort(mEntityListItems,
                (e1, e2) ->
                        e1.getFriendlyName().compareToIgnoreCase(e2.getFriendlyName()));
        initListItems();
    }

    @Override
    public void onEntitiesAvailable(Map<String, Entity> entities) {
        if(com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onEntitiesAvailable: called");
        initShowAll(entities, entities.keySet(), "");
    }

    @Override
    public void onServiceConnected() {
        if(com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onServiceConnected: called");
        // 2 is the authenticated state
        if(mService.getAuthState() == Constants.AUTH_STATE_AUTHENTICATED) {
            mListView.setVisibility(View.GONE);
            mLoadingBar.setVisibility(View.VISIBLE);
            mConnectionLostLayout.setVisibility(View.GONE);
            Map<String, Entity> entities = mService.getEntities();
            if(entities == null || entities.isEmpty())
                return;
            initShowAll(entities, entities.keySet(), "");
        }
    }

    @Override
    public void onEntityUpdated(Entity entity) {}

    @Override
    public void onLovelaceConfigurationChanged() {}
}
