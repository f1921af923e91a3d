/*
 * Reports the phone's orientation as an up/down sensor based on the accelerometer. The constructor
 * registers a listener at UI rate and, when MQTT is enabled, the attribute names. Each reading
 * becomes a property set with the raw x, y and z values and the hardware sensor's details,
 * published at most once every ten seconds. The registration object checks for an accelerometer,
 * reports which update modes work and seeds the mobile-app registration with state "up" and zeroed
 * axes. cleanup unregisters the listener and nulls the sensor, after which late readings are
 * dropped.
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

public class AccelerometerSensor extends Sensor implements SensorEventListener {
    private SensorManager mSensorManager;
    /**
     * Hardware accelerometer; null when the device has none or after cleanup, and onSensorChanged
     * then publishes nothing.
     */
    private android.hardware.Sensor mAccelerometerSensor;
    private final static String SENSOR_UOM = "";
    public AccelerometerSensor(ISensorManager sensorManagerAPI) {
        super(sensorManagerAPI, DEVICE_CLASS.DEVICE_CLASS_PRESSURE, SENSOR_NAME, SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mAccelerometerSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
            if (mAccelerometerSensor != null) {
                if (Utils.DEBUG) {
                    Log.d(TAG, "onCreate: have sensor = " + android.hardware.Sensor.TYPE_ACCELEROMETER);
                }
                // SENSOR_DELAY_UI delivers readings far more often than they are published; the
                // ten-second gate in onSensorChanged throttles them.
                mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                Log.e(TAG, "onCreate: no sensor with Id = " + android.hardware.Sensor.TYPE_ACCELEROMETER);
            }
        } else {
            Log.e(TAG, "onCreate: null sensors manager");
        }
        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, UPDATE_MODE.MQTT)) {
            JSONArray classAttributes = new JSONArray();
            // Attribute names announced for MQTT; they match the keys filled in onSensorChanged.
            classAttributes.put("sensor_name").put("vendor").put("version").put("power").put("resolution").put("icon").put("max_range").put("x").put("y").put("z");
            registerMQTTSensor(classAttributes);
        }

    }

    public static ISensorRegistration getSensorRegistration() {
        return new ISensorRegistration() {
            @Override
            public boolean isAvailable(Context context) {
                SensorManager mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                // Available only when the sensor service exists and offers a default
                // accelerometer.
                return mSensorManager != null && mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) != null;
            }

            @Override
            public Sensor getInstance(ISensorManager sensorManagerAPI) {
                return new AccelerometerSensor(sensorManagerAPI);
            }

            @Override
            public String[] getRequiredPermissions() {
                return null;
            }

            @Override
            public int getSensorClass() {
                return SENSOR_CLASS;
            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE update_mode) {
                boolean ans = false;
                // Mobile app and MQTT are supported; every other mode is reported unavailable.
                switch (update_mode) {
                    case MOBILE_APP:
                    case MQTT:
                        ans = true;
                        break;
                    default:
                        break;
                }
                return ans;
            }

            @Override
            public void updateSensorInformation(ISensorManager sensorManagerAPI) {

            }

            @Override
            public String getSensorIcon() {
                return SENSOR_ICON;
            }

            @Override
            public String getName() {
                return SENSOR_NAME;
            }

            @Override
            public String getDescription() {
                return null;
            }

            @Override
            public void registerMobileApi(ISensorManager sensorManagerAPI) {
                JSONObject prop = new JSONObject();
                android.hardware.Sensor sensor = Utils.getSensor(sensorManagerAPI.getContext(), android.hardware.Sensor.TYPE_ACCELEROMETER);
                // Without an accelerometer, nothing is registered with the mobile API.
                if (sensor == null) {
                    Log.e(TAG, "registerMobileApi: failed to retrieve sensor");
                    return;
                }
                try {
                    // Placeholder state and zero axes stand until the first reading is published.
                    prop.put("state", "up");
                    prop.put("sensor_name", sensor.getName());
                    prop.put("vendor", sensor.getVendor());
                    prop.put("version", sensor.getVersion());
                    prop.put("power", sensor.getPower() + " mA");
                    prop.put("resolution", sensor.getResolution());
                    prop.put("max_range", sensor.getMaximumRange());
                    prop.put("icon", SENSOR_ICON);
                    prop.put("x", 0);
                    prop.put("y", 0);
                    prop.put("z", 0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This call is outside the try, so a JSON failure still registers whatever keys
                // were written before it.
                sensorManagerAPI.registerMobileAPISensor(prop, DEVICE_CLASS.DEVICE_CLASS_PRESSURE, SENSOR_ICON, SENSOR_NAME, SENSOR_UOM, SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM);
            }
        };
    }

    @Override
    public void cleanup() {
        if (mSensorManager != null) {
            // Unregisters this listener from every sensor; nulling both fields makes later events
            // and calls do nothing.
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mAccelerometerSensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float[] coordinates = sensorEvent.values; // Z >= 0 = UP else DOWN
        // Accelerometer events carry x, y and z; any other length is treated as unusable.
        if (coordinates.length != 3) {
            Log.e(TAG, "onSensorChanged: don't have any value");
            return;
        }
        if (mAccelerometerSensor == null) {
            Log.e(TAG, "sendSensorData: null sensor");
            return;
        }
        long timeNow = System.currentTimeMillis();
        // mLastTime starts at 0, so the first reading always passes. Example: with the last update
        // at 50000 ms, a reading at 58000 gives 8000 < 10000 and is dropped, while one at 61000
        // gives 11000 and is published.
        if ((timeNow - mLastTime) < MINIMUM_INTERVAL) {
            Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
            return;
        }
        JSONObject prop = new JSONObject();
        try {
            String state;
            // Z points out of the screen: about +9.8 lying face up gives "up", and about -9.8 face
            // down gives "down"; exactly 0 counts as up.
            if (coordinates[2] >= 0) {
                state = "up";
            } else {
                state = "down";
            }
            prop.put("state", state);
            prop.put("sensor_name", mAccelerometerSensor.getName());
            prop.put("vendor", mAccelerometerSensor.getVendor());
            prop.put("version", mAccelerometerSensor.getVersion());
            prop.put("power", mAccelerometerSensor.getPower() + " mA");
            prop.put("resolution", mAccelerometerSensor.getResolution());
            prop.put("max_range", mAccelerometerSensor.getMaximumRange());
            prop.put("icon", SENSOR_ICON);
            prop.put("x", coordinates[0]);
            prop.put("y", coordinates[1]);
            prop.put("z", coordinates[2]);
            updateSensor(prop, SENSOR_ICON, state);
            // The time is stamped only after updateSensor returns, so a JSON failure lets the next
            // reading try again.
            mLastTime = timeNow;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static final int SENSOR_CLASS = 25;
    private static final String SENSOR_ICON = "mdi:axis-arrow";
    private static final String SENSOR_NAME = "Accelerometer Sensor";
    private static final String SENSOR_ID = "_accelerometer";
    private static final String TAG = Utils.makeTAG(AccelerometerSensor.class);
    /**
     * In milliseconds, compared with differences of System.currentTimeMillis.
     */
    private static final long MINIMUM_INTERVAL = 10000;
    /**
     * Epoch milliseconds of the last published update; 0 until the first.
     */
    private long mLastTime;

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int i) {

    }
}
