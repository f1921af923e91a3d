/*
 * Reads the device's default relative humidity sensor and passes its readings, truncated to whole
 * percent, to the base Sensor's updateSensor along with hardware metadata. The constructor finds
 * the hardware, registers this object as its listener and, when MQTT updates are enabled for this
 * sensor class, declares the metadata keys that onSensorChanged fills. onSensorChanged sends a
 * value only if it differs from mLastValue and at least 10 seconds have passed since mLastTime,
 * and it updates both only after a successful send. cleanup must be called to stop the listener;
 * getSensorRegistration provides static metadata, an availability check and a factory.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelativeHumiditySensor extends Sensor implements SensorEventListener {
    private static final String TAG = Utils.makeTAG(RelativeHumiditySensor.class);
    private static final String SENSOR_ID = "_humidity";
    private static final String SENSOR_UOM = "%";
    private static final String SENSOR_ICON = "mdi:water-percent";
    private static final String SENSOR_NAME = "Humidity Sensor";
    private static final int SENSOR_CLASS = 9;

    /**
     * Epoch milliseconds and value of the last update sent. Both start at 0, so the time check
     * passes at first, but an initial reading that truncates to 0 is treated as unchanged and
     * skipped.
     */
    private long mLastTime;
    private int mLastValue;

    private SensorManager mSensorManager;
    private android.hardware.Sensor mHumiditySensor;

    public RelativeHumiditySensor(ISensorManager manager) {
        super(manager, DEVICE_CLASS.DEVICE_CLASS_PRESSURE, SENSOR_NAME,
                SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        // When there is no sensor service or no humidity hardware, construction still finishes,
        // but no events will arrive.
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null) {
            mHumiditySensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_RELATIVE_HUMIDITY);
            if (mHumiditySensor != null) {
                if (Utils.DEBUG)
                    Log.d(TAG, "onCreate: have sensor = " + android.hardware.Sensor.TYPE_RELATIVE_HUMIDITY);
                // SENSOR_DELAY_UI controls how often events are delivered; the 10 second throttle
                // below limits how many are sent.
                mSensorManager.registerListener(this, mHumiditySensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                Log.e(TAG, "onCreate: no sensor with Id = " + android.hardware.Sensor.TYPE_RELATIVE_HUMIDITY);
            }
        } else {
            Log.e(TAG, "onCreate: null sensors manager");
        }

        boolean sensorsEnabled = mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, Sensor.UPDATE_MODE.MQTT);
        if (sensorsEnabled) {
            JSONArray array = new JSONArray();
            // These are the attribute keys, besides "state", that each state object built in
            // onSensorChanged contains.
            array.put("sensor_name").put("vendor").put("version").put("power")
                    .put("resolution").put("icon").put("max_range");
            registerMQTTSensor(array);
        }
    }

    @Override
    public void cleanup() {
        // A repeated call finds mSensorManager null and does nothing. Clearing mHumiditySensor
        // makes any event still in flight return early.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mHumiditySensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        int value;
        if (sensorEvent.values.length > 0) {
            // The cast truncates toward zero: 45.7 % becomes 45. An event with no values becomes
            // -1.
            value = (int) sensorEvent.values[0];
        } else {
            Log.e(TAG, "onSensorChanged: don't have any value");
            value = -1;
        }

        if (mHumiditySensor == null) {
            Log.e(TAG, "sendSensorData: null sensor");
            return;
        }

        // The comparison uses truncated values, so 45.1 followed by 45.9 counts as unchanged and
        // the second is dropped.
        if (mLastValue == value) {
            Log.e(TAG, "sendSensorData: last sended data = new value");
            return;
        }
        long now = System.currentTimeMillis();
        // Example: an update sent at t=50000 ms blocks every new value until t=60000 ms. Blocked
        // values are discarded rather than saved, so the next change is sent only when a later
        // event arrives.
        if (now - mLastTime < 10 * 1000) {
            Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
            return;
        }

        try {
            JSONObject state = new JSONObject();
            state.put("state", value);
            state.put("sensor_name", mHumiditySensor.getName());
            state.put("vendor", mHumiditySensor.getVendor());
            state.put("version", mHumiditySensor.getVersion());
            state.put("power", mHumiditySensor.getPower() + " mA");
            state.put("resolution", mHumiditySensor.getResolution());
            state.put("max_range", mHumiditySensor.getMaximumRange());
            state.put("icon", SENSOR_ICON);
            updateSensor(state, SENSOR_ICON, String.valueOf(value));
            // Set only after updateSensor succeeds, so a JSONException leaves the old state and
            // lets the next event try again.
            mLastTime = now;
            mLastValue = value;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int i) {

    }

    public static ISensorRegistration getSensorRegistration() {
        // A new anonymous registration is returned on each call. Its getInstance builds a new
        // RelativeHumiditySensor, registering another listener each time.
        return new ISensorRegistration() {

            @Override
            public String getSensorIcon() {
                return SENSOR_ICON;
            }

            @Override
            public String getName() {
                return SENSOR_NAME;
            }

            @Override
            public int getSensorClass() {
                return SENSOR_CLASS;
            }

            @Override
            public Sensor getInstance(ISensorManager manager) {
                return new RelativeHumiditySensor(manager);
            }

            @Override
            public String getDescription() {
                return null;
            }

            @Override
            public String[] getRequiredPermissions() {
                return null;
            }

            @Override
            public boolean isAvailable(Context context) {
                // Available only if a sensor service exists and has a default relative humidity
                // sensor.
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                //noinspection RedundantIfStatement
                if (sensorManager != null && sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_RELATIVE_HUMIDITY) != null)
                    return true;
                return false;
            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
                boolean available = false;
                // True for MOBILE_APP and MQTT; false for all other modes.
                switch (updateMode) {
                    case MOBILE_APP:
                    case MQTT:
                        available = true;
                        break;
                    default:
                }
                return available;
            }

            @Override
            public void updateSensorInformation(ISensorManager manager) { /* nothing yet*/ }

            @Override
            public void registerMobileApi(ISensorManager sensorManager) {
                // Sends the same metadata keys as live updates, with a starting state of 0. If no
                // sensor is found, nothing is registered. A failed put still lets registration
                // continue with the fields added so far.
                JSONObject optionalFields = new JSONObject();
                android.hardware.Sensor sensor = Utils.getSensor(sensorManager.getContext(),
                        android.hardware.Sensor.TYPE_RELATIVE_HUMIDITY);
                if (sensor == null) {
                    Log.e(TAG, "registerMobileApi: failed to retrieve sensor");
                    return;
                }
                try {
                    optionalFields.put("state", 0);
                    optionalFields.put("sensor_name", sensor.getName());
                    optionalFields.put("vendor", sensor.getVendor());
                    optionalFields.put("version", sensor.getVersion());
                    optionalFields.put("power", sensor.getPower() + " mA");
                    optionalFields.put("resolution", sensor.getResolution());
                    optionalFields.put("max_range", sensor.getMaximumRange());
                    optionalFields.put("icon", SENSOR_ICON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Registers with the humidity device class and the file's own icon, name, id and
                // unit.
                sensorManager.registerMobileAPISensor(optionalFields, DEVICE_CLASS.DEVICE_CLASS_HUMIDITY, SENSOR_ICON,
                        SENSOR_NAME, "", SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID,
                        SENSOR_UOM);
            }
        };
    }
}
