/*
 * Lists the sensors available on this device and lets the user switch each one on or off, and
 * choose whether it reports through the mobile app channel, MQTT, or both. Three lists of sensor
 * ids are loaded from shared settings as JSON arrays when the activity is created. The toggle
 * handlers change those lists and write them back, and each list row reads its checked state
 * straight from them. Turning a sensor on first checks its runtime permissions, and for the
 * notification grabber its listener access; the answer comes back through
 * onRequestPermissionsResult or onResume, which call onSensorStateChanged again. Once a change is
 * stored, the service client is told which addons and sensor sub-addons to run.
 */
package com.zenmedor.ariela;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.common.MQTTSensorConfigInfo;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.arielacore.service.SensorsManager;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.arielacore.service.addons.SensorsAddon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SensorsActivity extends AppCompatActivity {
    private static final String TAG = Utils.makeTAG(SensorsActivity.class);

    /**
     * The instructions dialog currently on screen, kept so that onPause can dismiss it.
     */
    private AlertDialog mInstructionsDialog;

    /**
     * The three lists hold sensor ids as decimal strings in the order they were added. They are
     * the in-memory copies of the "setting_active_main_sensors",
     * "setting_active_mobile_app_sensors" and "setting_active_mqtt_sensors" settings, and each one
     * is rewritten in full after every change.
     */
    private final List<String> mEnabledSensors = new ArrayList<>();
    private final List<String> mMQTTSensors = new ArrayList<>();
    private final List<String> mMobileAppSensors = new ArrayList<>();

    /**
     * Passed to a sensor registration in registerMobileApi. Both publish methods return false and
     * registerMQTTSensor does nothing, so from this screen only mobile-app registration, updates
     * and settings reads have any effect.
     */
    private final ISensorManager mSensorManager = new ISensorManager() {
        @Override
        public boolean publishMQTTData(String topic, JSONObject message) {
            return false;
        }

        @Override
        public void registerMQTTSensor(JSONArray data) {
        }

        @Override
        public boolean publishMQTTData(String topic, byte[] message) {
            return false;
        }

        @Override
        public void registerMobileAPISensor(JSONObject sensorAttributes, Sensor.DEVICE_CLASS deviceClass, String icon, String name, String state,
                                            Sensor.SENSOR_TYPE sensorType, String unique_id, String unit_of_measurement) {
            Utils.registerMobileAPISensor(getContext(), sensorAttributes, deviceClass.getDeviceClass(),
                    icon, name, state, sensorType.getSensorType(), unique_id, unit_of_measurement);
        }

        @Override
        public Context getContext() {
            return SensorsActivity.this;
        }

        @Override
        public String getTrackingName() {
            return Utils.getTrackingName(getContext());
        }

        @Override
        public boolean getSensorEnabled(int id, Sensor.UPDATE_MODE mode) {
            // Each update mode is checked against its own settings list. Any other mode counts as
            // disabled.
            switch (mode) {
                case MQTT:
                    return Utils.isSensorEnabled(SensorsActivity.this,"setting_active_mqtt_sensors",id);
                case MOBILE_APP:
                    return Utils.isSensorEnabled(SensorsActivity.this,"setting_active_mobile_app_sensors",id);
                default:
                    return false;
            }
        }


        // Returns true whatever Utils.updateMobileAppSensor does.
        @Override
        public boolean updateMobileAppSensor(Context context, String icon, String state, JSONObject jsonObject, Sensor.SENSOR_TYPE type, String sensorID) {
            Utils.updateMobileAppSensor(context,icon,state,jsonObject,type,sensorID);
            return true;
        }

        @Override
        public String getJSONAttributesTopic() {
            return Utils.getJSONAttributesTopic(SensorsActivity.this);
        }

        @Override
        public String getMQTTDiscoveryTopic() {
            // Falls back to "homeassistant" when no discovery prefix is stored.
            return Utils.getSharedStringValue(SensorsActivity.this,"setting_mqtt_discovery","homeassistant");
        }
    };

    /**
     * Set just before the user is sent to the notification listener settings screen. onResume
     * reads it once and then clears it.
     */
    private boolean mCheckNotificationGrabber = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.zenmedor.ariela.common.Utils.applyTheme(this);
        setContentView(R.layout.activity_mqttsensors);
        // Setting the status and navigation bar colors on the window needs API 21 or later.
        if (Build.VERSION.SDK_INT >= 21) {
            int color = getResources().getColor(R.color.app_status_bar_color_collapsed);
            getWindow().setStatusBarColor(color);
            int navColor = getResources().getColor(R.color.app_navigationbar_color_hide);
            getWindow().setNavigationBarColor(navColor);
        }
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.mqtt_sensors_text);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The lists are filled before initSensorsConfig builds the adapter, so the rows show the
        // stored state on their first draw.
        retrieveSensorsList("setting_active_main_sensors", mEnabledSensors);
        retrieveSensorsList("setting_active_mobile_app_sensors", mMobileAppSensors);
        retrieveSensorsList("setting_active_mqtt_sensors", mMQTTSensors);
        initSensorsConfig();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onResume() {
        // returning from the notification listener settings screen
        if (mCheckNotificationGrabber) {
            mCheckNotificationGrabber = false;
            // If listener access was granted, the enable path runs again and now passes the access
            // check. The list is refreshed either way, so a switch whose enable never finished
            // shows off again.
            if (NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName()))
                onSensorStateChanged(SensorsAddon.SENSOR_NOTIFICATION_GRABBER, true);
            refreshSensorsList();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // The reference is also cleared here, so a later dismiss never targets a dialog that has
        // already closed.
        if (mInstructionsDialog != null && mInstructionsDialog.isShowing()) {
            mInstructionsDialog.dismiss();
            mInstructionsDialog = null;
        }
        super.onPause();
    }

    /**
     * Appends to the given list and does not clear it first. For example, a stored value of
     * ["3","7"] adds "3" and "7". An empty or missing value leaves the list as it was, and a JSON
     * error is only logged.
     */
    private void retrieveSensorsList(String item, List<String> sensorsList) {
        String sensors = Utils.getSharedStringValue(this,item,"");
        if (Utils.DEBUG) Log.d(TAG, "retrieveSensorsList: sensors = " + sensors);
        if (TextUtils.isEmpty(sensors))
            return;
        try {
            JSONArray jsonArray = new JSONArray(sensors);
            for (int i = 0; i < jsonArray.length(); i++) {
                sensorsList.add(jsonArray.getString(i));
            }
        } catch (JSONException ex) {
            Log.e(TAG, "retrieveSensorsList: exception = " + ex.toString());
        }
    }

    /**
     * Only registrations that report themselves available on this device get a row. Each row's
     * mobile-app and MQTT support comes from the registration's availability for that update mode.
     */
    private void initSensorsConfig() {
        ListView sensorsListView = findViewById(R.id.listviewSensors);
        List<SensorsActivity.ConfigEntry> listSensors = new ArrayList<>();

        for (ISensorRegistration registration : SensorsManager.getAvailableSensors()) {
            if (!registration.isAvailable(this))
                continue;
            listSensors.add(new SensorsActivity.ConfigEntry(registration.getName(),
                    "TODO",
                    registration.getSensorClass(),
                    registration.getSensorAvailability(Sensor.UPDATE_MODE.MOBILE_APP),
                    registration.getSensorAvailability(Sensor.UPDATE_MODE.MQTT),
                    registration.getSensorIcon()));
        }
        sensorsListView.setAdapter(new SensorsActivity.SensorsAdapter(this, listSensors));
    }

    /**
     * Shows the stored MQTT configuration text for the sensor. Nothing opens when that text is
     * empty. The negative button copies the text to the clipboard, and the back key closes the
     * dialog.
     */
    private void onSensorClicked(int sensorID) {
        if (Utils.DEBUG) Log.d(TAG, "onSensorClicked: sensor = " + sensorID);
        String data = MQTTSensorConfigInfo.getSensorConfiguration(this, sensorID);
        if (TextUtils.isEmpty(data))
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.instructions_text).setMessage(data)
                .setPositiveButton(R.string.ok_text, (dialog, id) -> dialog.dismiss()).setIcon(R.drawable.halogo)
                .setOnDismissListener(DialogInterface::dismiss).setNegativeButton(R.string.copy_to_clipboard, (dialog, i) -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip;
                    clip = ClipData.newPlainText(getResources().getString(R.string.instructions_text), data);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getApplicationContext(), R.string.instructions_copied_to_memory, Toast.LENGTH_LONG).show();
                }).setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                });
        mInstructionsDialog = builder.create();
        mInstructionsDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = true;
        // request codes are the sensor ids that asked for the permissions
        if (requestCode == SensorsAddon.SENSOR_BACK_CAMERA || requestCode == SensorsAddon.SENSOR_FRONT_CAMERA
                || requestCode == SensorsAddon.SENSOR_HEART_RATE || requestCode == SensorsAddon.SENSOR_MICROPHONE) {
            // One denied permission is enough to count the whole request as failed.
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // Retrying onSensorStateChanged now passes the permission check, so the sensor id is
            // finally stored.
            if (granted)
                onSensorStateChanged(requestCode, true);
            else {
                if (requestCode == SensorsAddon.SENSOR_FRONT_CAMERA || requestCode == SensorsAddon.SENSOR_BACK_CAMERA)
                    Toast.makeText(this, R.string.enable_camera_permission, Toast.LENGTH_LONG).show();
                else if (requestCode == SensorsAddon.SENSOR_HEART_RATE)
                    Toast.makeText(this, R.string.enable_body_sensors_permission, Toast.LENGTH_LONG).show();
                else if (requestCode == SensorsAddon.SENSOR_MICROPHONE)
                    Toast.makeText(this, R.string.enable_microphone_permission, Toast.LENGTH_LONG).show();
                // The id was never added to mEnabledSensors, so refreshing the rows turns the
                // switch the user flipped back off.
                refreshSensorsList();
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Does the main enable or disable for one sensor. An id with no registration is logged and
     * ignored. On enable, missing permissions or missing listener access stop it before anything
     * is stored, and the retry comes back through a callback. Otherwise it updates and saves
     * mEnabledSensors, then starts or stops the service addons.
     */
    private void onSensorStateChanged(int id, boolean checked) {
        if (Utils.DEBUG) Log.d(TAG, "onSensorStateChanged: sensor = " + id + " enabled = " + checked);

        ISensorRegistration iSensorRegistration = SensorsManager.getRegistrationById(id);
        if (iSensorRegistration == null) {
            Log.e(TAG, "onSensorStateChanged: null registration");
            return;
        }

        String[] permissions = iSensorRegistration.getRequiredPermissions();
        // The sensor id doubles as the permission request code, which is how
        // onRequestPermissionsResult knows which sensor to retry. Turning a sensor off never asks
        // for permissions.
        if (checked && !haveSensorPermissions(permissions)) {
            com.zenmedor.ariela.common.Utils.requestPermission(permissions, this, id);
            return;
        }

        // The notification grabber also needs notification listener access. Continue opens the
        // system settings screen and arms mCheckNotificationGrabber, so onResume can check the
        // access again. Cancel, or backing out of the dialog, refreshes the rows so the switch
        // shows off.
        if (checked && id == SensorsAddon.SENSOR_NOTIFICATION_GRABBER && !NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.permission_text);
            dialog.setMessage(R.string.notification_grabber_permission_required);
            dialog.setPositiveButton(R.string.continue_text,
                    (d, i) -> {
                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        mCheckNotificationGrabber = true;
                    }
            );
            dialog.setNegativeButton(R.string.cancel_text, (d, w) -> {
                d.dismiss();
                refreshSensorsList();
            });
            dialog.setOnCancelListener(d -> refreshSensorsList());
            dialog.create().show();
            return;
        }
        String sensor = String.valueOf(id);
        // An id already in the list is not added twice. Removing an id that is not there changes
        // nothing.
        if (checked && !mEnabledSensors.contains(sensor)) {
            mEnabledSensors.add(sensor);
        } else if (!checked)
            mEnabledSensors.remove(sensor);
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < mEnabledSensors.size(); i++) {
                jsonArray.put(mEnabledSensors.get(i));
            }
            Utils.setSharedValue( this,"setting_active_main_sensors", jsonArray.toString());
        } catch (Exception ex) {
            Log.e(TAG, "onSensorStateChanged: exception = " + ex.toString());
        }
        Log.e(TAG, "onSensorStateChanged: sensors = " + mEnabledSensors.size() + " mqtt = " + mMQTTSensors.size());
        ServiceClient serviceClient = ServiceClient.getInstance(this);
        // Turning off the last sensor stops both addons. The sub-addon for this id is not touched
        // on this path.
        if (mEnabledSensors.isEmpty()) {
            serviceClient.enableServiceAddon( false, ArielaService.ADDON_SENSORS);
            serviceClient.enableServiceAddon( false, ArielaService.ADDON_MQTT);
        } else {
            // Size 1 right after a change means this was the first sensor enabled, so addon 6 is
            // started. Addon 5 is started when a sensor is turned on while exactly one MQTT sensor
            // is stored.
            if (mEnabledSensors.size() == 1) {
                serviceClient.enableServiceAddon( true, ArielaService.ADDON_SENSORS);
            }
            // For example, when the first MQTT checkbox is ticked, onSensorMQTTChanged has already
            // added the id, so the size is 1 here and the MQTT addon starts.
            if (checked && mMQTTSensors.size() == 1)
                serviceClient.enableServiceAddon( true, ArielaService.ADDON_MQTT);
            // The sub-addon for this sensor follows the new state. Example: enabling sensor 4 with
            // nothing else on makes the list ["4"], starts the sensors addon and enables sub-addon
            // 4.
            serviceClient.enableServiceSubAddon(checked, ArielaService.ADDON_SENSORS, id);
        }
    }

    /**
     * Ticking the box adds the id, registers the sensor with the mobile API through
     * mSensorManager, saves the list and then turns the sensor on. Unticking only removes and
     * saves the id; turning the whole sensor off is left to the row listener in getView.
     */
    private void onSensorMobileAppChanged(int id, boolean checked) {
        if (Utils.DEBUG) Log.d(TAG, "onSensorMobileAppChanged: sensor = " + id + " enabled = " + checked);
        String sensor = String.valueOf(id);
        if (checked && !mMobileAppSensors.contains(sensor)) {
            mMobileAppSensors.add(sensor);
            ISensorRegistration iSensorRegistration = SensorsManager.getRegistrationById(id);
            // This return happens before the list is saved and before onSensorStateChanged runs.
            // The id has already been added to the in-memory list at this point.
            if (iSensorRegistration == null) {
                Log.e(TAG, "onSensorMobileAppChanged: null registration");
                return;
            }
            iSensorRegistration.registerMobileApi(mSensorManager);
        } else if (!checked)
            mMobileAppSensors.remove(sensor);
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < mMobileAppSensors.size(); i++) {
                jsonArray.put(mMobileAppSensors.get(i));
            }
            Utils.setSharedValue( this,"setting_active_mobile_app_sensors", jsonArray.toString());
        } catch (Exception e) { Log.e(TAG, "onSensorMobileAppChanged: exception = " + e.toString()); }
        if (checked) {
            onSensorStateChanged(id, true);
        }
    }

    /**
     * Works like the mobile-app handler but has no registration step. The id is stored before
     * onSensorStateChanged runs, so that method's MQTT count already includes it.
     */
    private void onSensorMQTTChanged(int id, boolean checked) {
        if (Utils.DEBUG) Log.d(TAG, "onSensorMQTTChanged: sensor = " + id + " enabled = " + checked);
        String sensor = String.valueOf(id);
        if (checked && !mMQTTSensors.contains(sensor)) {
            mMQTTSensors.add(sensor);
        } else if (!checked)
            mMQTTSensors.remove(sensor);
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < mMQTTSensors.size(); i++) {
                jsonArray.put(mMQTTSensors.get(i));
            }
            Utils.setSharedValue( this,"setting_active_mqtt_sensors", jsonArray.toString());
        } catch (Exception e) {
            Log.e(TAG, "onSensorMQTTChanged: exception = " + e.toString());
        }
        if (checked)
            onSensorStateChanged(id, true);
    }

    /**
     * notifyDataSetChanged makes getView run again. Each row then reads its state from the three
     * lists, which undoes any switch or checkbox change that was not stored.
     */
    private void refreshSensorsList() {
        ListView sensorsListView = findViewById(R.id.listviewSensors);
        ((SensorsAdapter) sensorsListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * A null or empty array means the sensor needs no permissions. The check stops at the first
     * permission that has not been granted.
     */
    private boolean haveSensorPermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0)
            return true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "haveSensorPermissions: " + permission + " permission not allowed");
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the row's child views in the view tag, so a recycled row does not search for them
     * again.
     */
    private static class ViewHolder {
        TextView configName,configSummary;
        SwitchMaterial switchCompat;
        LinearLayout parent;
        ImageButton moreBtnMobileApp;
        ImageButton moreBtnMQTT;
        ImageView itemLogo;
        RelativeLayout mqttLayout,mobileappLayout;
        CheckBox checkBoxMobileApp,checkBoxMQTT;
    }

    private class SensorsAdapter extends ArrayAdapter<SensorsActivity.ConfigEntry> {

        SensorsAdapter(Context context, List<ConfigEntry> keyList) {
            super(context, R.layout.mqtt_sensor_item, keyList);
        }

        /**
         * Each listener is removed before its setChecked call, so binding a recycled row does not
         * fire the handler left over from the row's previous sensor.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SensorsActivity.ViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new SensorsActivity.ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.mqtt_sensor_item, parent, false);
                holder.configName = view.findViewById(R.id.configName);
                holder.configSummary = view.findViewById(R.id.configMessage);
                holder.switchCompat = view.findViewById(R.id.sensorSwitch);
                holder.parent = view.findViewById(R.id.configParent);
                holder.checkBoxMobileApp = view.findViewById(R.id.checkBoxMobileApp);
                holder.checkBoxMQTT = view.findViewById(R.id.checkBoxMQTT);
                holder.mqttLayout = view.findViewById(R.id.mqttLayout);
                holder.mobileappLayout = view.findViewById(R.id.mobileAppLayout);
                holder.moreBtnMobileApp = view.findViewById(R.id.moreBtnMobileApp);
                holder.moreBtnMQTT = view.findViewById(R.id.moreBtnMQTT);
                holder.itemLogo = view.findViewById(R.id.itemLogo);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (SensorsActivity.ViewHolder) view.getTag();
            }
            SensorsActivity.ConfigEntry info = getItem(position);
            if (info != null) {
                holder.configName.setText(info.getName());
                holder.configSummary.setText(info.getSummary());
                holder.switchCompat.setOnCheckedChangeListener(null);
                holder.configSummary.setVisibility(View.GONE);
                holder.switchCompat.setChecked(info.isEnabled());
                holder.switchCompat.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> onSensorStateChanged(info.getID(), isChecked));
                holder.checkBoxMobileApp.setOnCheckedChangeListener(null);
                holder.checkBoxMQTT.setOnCheckedChangeListener(null);
                // The channel checkboxes can only be used while the sensor itself is switched on.
                holder.checkBoxMobileApp.setEnabled(info.isEnabled());
                holder.checkBoxMQTT.setEnabled(info.isEnabled());
                // A channel the registration does not support is hidden completely.
                holder.mobileappLayout.setVisibility(info.isMobileAppSupported() ? View.VISIBLE : View.GONE);
                holder.mqttLayout.setVisibility(info.isMQTTSupported() ? View.VISIBLE : View.GONE);
                holder.checkBoxMobileApp.setChecked(info.isMobileAppEnabled());
                holder.checkBoxMQTT.setChecked(info.isMQTTEnabled());
                holder.moreBtnMobileApp.setVisibility(info.haveMobileAppInstructions() ? View.VISIBLE : View.GONE);
                holder.moreBtnMQTT.setVisibility(info.haveMQTTInstructions() ? View.VISIBLE : View.GONE);
                holder.moreBtnMobileApp.setOnClickListener(v -> {
                });
                holder.moreBtnMQTT.setOnClickListener(v -> onSensorClicked(info.getID()));
                // Unticking the last active channel also turns the main switch off. That fires the
                // switch listener below, which disables the sensor. isMQTTEnabled reads the lists
                // directly, so it already reflects the earlier change.
                holder.checkBoxMobileApp.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> {
                            onSensorMobileAppChanged(info.getID(), isChecked);
                            if (!isChecked && !info.isMQTTEnabled()) {
                                holder.switchCompat.setChecked(false);
                            }
                        });
                holder.checkBoxMQTT.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> {
                            onSensorMQTTChanged(info.getID(), isChecked);
                            if (!isChecked && !info.isMobileAppEnabled())
                                holder.switchCompat.setChecked(false);
                        });
                // This replaces the switch listener set a few lines earlier. It also updates the
                // checkboxes at once, without waiting for a rebind.
                holder.switchCompat.setOnCheckedChangeListener(
                        (buttonView, isChecked) -> {
                            onSensorStateChanged(info.getID(), isChecked);
                            holder.checkBoxMobileApp.setEnabled(isChecked);
                            holder.checkBoxMQTT.setEnabled(isChecked);
                        });
                // Tapping anywhere on the row flips the switch and so runs the switch listener.
                holder.parent.setOnClickListener(view1 -> holder.switchCompat.setChecked(!holder.switchCompat.isChecked()));
                // The "mdi:" prefix is stripped, so "mdi:battery" becomes "battery".
                // getMDIImageLink still receives the full icon string.
                String icon = info.getIcon().startsWith("mdi:") ? info.getIcon().substring(4) : info.getIcon();
                String iconName = ImageUtils.getInstance(SensorsActivity.this).getMDIImageLink(SensorsActivity.this,info.getIcon());
                // The old image is cleared first, so a recycled row does not keep the previous
                // sensor's icon if no drawable is delivered.
                holder.itemLogo.setImageDrawable(null);
                try {
                    ImageUtils.getInstance(SensorsActivity.this).getEntityDrawable(SensorsActivity.this,
                            icon, iconName, drawable -> {
                                holder.itemLogo.setImageDrawable(drawable);
                                // The loaded icon is tinted with the theme's sensor_tint_off
                                // color.
                                holder.itemLogo.setColorFilter(com.zenmedor.ariela.common.Utils.getColorFilter(com.zenmedor.ariela.common.Utils.getThemeColor(SensorsActivity.this,R.attr.sensor_tint_off)));
                            });
                } catch (Exception e) {
                    Log.e(TAG, "updateViews: exception image = " + e.toString());
                }
            }
            return view;
        }
    }

    /**
     * The name, icon, id and supported channels are fixed when the entry is built. The enabled
     * flags are read from the activity's lists on every call, which is why this is an inner class,
     * and it means entries never need rebuilding after a toggle.
     */
    private class ConfigEntry {
        private final String mConfigName;
        private final String mIcon;
        private final String mConfigSummary;
        private final int mID;
        private final boolean mSupportMobileApp;
        private final boolean mSupportMQTT;
        private final boolean mHaveMQTTInstructions;
        private final boolean mHaveMobileAppInstructions;

        ConfigEntry(String configName, String configSummary, int id, boolean supportMobileApp, boolean supportMQTT, String icon) {
            mConfigName = configName;
            mIcon = icon;
            mConfigSummary = configSummary;
            mID = id;
            mSupportMobileApp = supportMobileApp;
            mSupportMQTT = supportMQTT;
            // Every entry shows the MQTT instructions button and none shows the mobile-app one,
            // although each button is still hidden along with its channel layout.
            mHaveMQTTInstructions = true;
            mHaveMobileAppInstructions = false;
        }

        String getIcon() {
            return mIcon;
        }

        boolean isMobileAppSupported() {
            return mSupportMobileApp;
        }

        boolean isMQTTSupported() {
            return mSupportMQTT;
        }

        boolean isMobileAppEnabled() {
            return mMobileAppSensors.contains(String.valueOf(getID()));
        }

        boolean isMQTTEnabled() {
            return mMQTTSensors.contains(String.valueOf(getID()));
        }

        public boolean isEnabled() {
            return mEnabledSensors.contains(String.valueOf(getID()));
        }

        public String getName() {
            return mConfigName;
        }

        String getSummary() {
            return mConfigSummary;
        }

        int getID() {
            return mID;
        }

        boolean haveMQTTInstructions() {
            return mHaveMQTTInstructions;
        }

        boolean haveMobileAppInstructions() {
            return mHaveMobileAppInstructions;
        }
    }
}
