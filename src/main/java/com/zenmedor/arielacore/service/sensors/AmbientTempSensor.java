/*
 * Publishes the device's ambient temperature sensor as a Home Assistant style sensor entity in
 * whole degrees Celsius. The constructor calls initSensorManager, which looks up the hardware
 * sensor, registers this object as its listener, and declares the MQTT attribute set when MQTT
 * mode is enabled. Each onSensorChanged event is truncated to an int and then filtered twice: a
 * value equal to the last one sent is dropped, and so is any value arriving within ten seconds of
 * the last send. A surviving value is sent through updateSensor together with the sensor's
 * hardware details. cleanup unregisters the listener and clears the sensor references.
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

public class AmbientTempSensor extends Sensor implements SensorEventListener {

    private static final String TAG = Utils.makeTAG(AmbientTempSensor.class);
    private static final String SENSOR_UOM = "°C";
    private static final String SENSOR_NAME = "Ambient Temperature Sensor";
    private static final String SENSOR_ID = "_ambienttemp";
    private static final String SENSOR_ICON = "mdi:thermometer";
    private static final int SENSOR_CLASS = 6;
    private SensorManager mSensorManager;
    private android.hardware.Sensor mSensor;
    /**
     * Wall-clock milliseconds of the last successful send; it starts at 0, so the first event is
     * never held back by the ten-second window.
     */
    private long mLastTime;
    /**
     * Last integer state that was sent, compared against each new reading to skip repeats.
     */
    private int mLastValue;

    public AmbientTempSensor(ISensorManager ISensorManager) {
        super(ISensorManager,
                DEVICE_CLASS.DEVICE_CLASS_TEMPERATURE,
                SENSOR_NAME,
                SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR,
                SENSOR_ID,
                SENSOR_UOM,
                SENSOR_CLASS);
        // Runs after super so that mContext and mSensorManagerAPI, which initSensorManager reads,
        // are already set by the base constructor.
        initSensorManager();
    }

    /**
     * Returns a stateless descriptor that the sensor manager can query for availability, metadata
     * and mobile-API registration before or without creating an instance; getInstance is the only
     * member that constructs the sensor.
     */
    public static ISensorRegistration getSensorRegistration() {
        return new ISensorRegistration() {
            @Override
            public boolean isAvailable(Context context) {
                SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

                // Available only when the platform sensor service exists and reports a default
                // ambient temperature sensor; a missing service yields false rather than an
                // exception.
                return manager != null && manager.getDefaultSensor(android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE) != null;
            }

            @Override
            public Sensor getInstance(ISensorManager ISensorManager) {
                return new AmbientTempSensor(ISensorManager);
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
            public String getSensorIcon() {
                return SENSOR_ICON;
            }

            @Override
            public int getSensorClass() {
                return SENSOR_CLASS;
            }

            @Override
            public void registerMobileApi(ISensorManager ISensorManager) {
                JSONObject sensorObj = new JSONObject();
                android.hardware.Sensor sensor = Utils.getSensor(ISensorManager.getContext(), android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE);
                // Without a hardware sensor there are no details to report, so nothing is
                // registered with the mobile API.
                if (sensor == null) {
                    Log.e(TAG, "registerMobileApi: failed to retrieve ambient temp sensor");
                    return;
                }

                try {
                    // Registration carries a placeholder state of 0; real readings arrive later
                    // through onSensorChanged.
                    sensorObj.put("state", 0);
                    sensorObj.put("sensor_name", sensor.getName());
                    sensorObj.put("vendor", sensor.getVendor());
                    sensorObj.put("version", sensor.getVersion());
                    sensorObj.put("power", sensor.getPower() + " mA");
                    sensorObj.put("resolution", sensor.getResolution());
                    sensorObj.put("max_range", sensor.getMaximumRange());
                    sensorObj.put("icon", SENSOR_ICON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ISensorManager.registerMobileAPISensor(sensorObj, DEVICE_CLASS.DEVICE_CLASS_TEMPERATURE, SENSOR_ICON, SENSOR_NAME, "", SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM);
            }

            @Override
            public void updateSensorInformation(ISensorManager ISensorManager) {

            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
                // Enabled for both the MQTT and mobile-app update modes; every other mode reports
                // the sensor as unavailable.
                switch (updateMode) {
                    case MQTT:
                    case MOBILE_APP:
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public String[] getRequiredPermissions() {
                return null;
            }
        };
    }

    @Override
    public void cleanup() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mSensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Falls back to -1 when the event carries no values.
        int value = -1;
        if (sensorEvent.values.length > 0) {
            // The cast truncates toward zero, so 23.7 becomes 23 and -0.5 becomes 0, and small
            // changes within one degree never count as a new value.
            value = (int) sensorEvent.values[0];
        } else {
            Log.e(TAG, "onSensorChanged: don't have any value");
        }

        // After cleanup mSensor is null, so any event still delivered is ignored here.
        if (mSensor == null) {
            Log.e(TAG, "sendSensorData: null ambient temp sensor");
            return;
        }

        if (mLastValue == value) {
            Log.e(TAG, "sendSensorData: last sended data = new value");
            return;
        }
        long now = System.currentTimeMillis();
        // Throttle example: if the last send was at 100000 ms, an event at 105000 gives 5000 <
        // 10000 and is dropped, while one at 110000 passes. A dropped value is not queued; it goes
        // out only if a later event still differs from mLastValue.
        if ((now - mLastTime) < 10 * 1000) {
            Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
            return;
        }
        try {

            JSONObject sensorObj = new JSONObject();
            sensorObj.put("state", value);
            sensorObj.put("sensor_name", mSensor.getName());
            sensorObj.put("vendor", mSensor.getVendor());
            sensorObj.put("version", mSensor.getVersion());
            sensorObj.put("power", mSensor.getPower() + " mA");
            sensorObj.put("resolution", mSensor.getResolution());
            sensorObj.put("max_range", mSensor.getMaximumRange());
            sensorObj.put("icon", SENSOR_ICON);
            updateSensor(sensorObj, SENSOR_ICON, String.valueOf(value));
            // Both markers are updated only after updateSensor returns, so a JSONException leaves
            // them unchanged and the next differing event is tried again.
            mLastTime = now;
            mLastValue = value;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int i) {
    }

    private void initSensorManager() {
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE);
            if (mSensor != null) {
                if (Utils.DEBUG) {
                    Log.d(TAG, "onCreate: have sensor = " + android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE);
                }
                // SENSOR_DELAY_UI sets the delivery rate; the ten-second check in onSensorChanged,
                // not this rate, bounds how often updates are sent.
                mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                Log.e(TAG, "onCreate: no sensor with Id = " + android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE);
            }
        } else {
            Log.e(TAG, "onCreate: null sensors manager");
        }

        // The attribute names listed here match the keys put into sensorObj in onSensorChanged;
        // the state is passed to updateSensor on its own.
        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, Sensor.UPDATE_MODE.MQTT)) {
            JSONArray sensorAttrs = new JSONArray();
            sensorAttrs.put("sensor_name")
                    .put("vendor")
                    .put("version")
                    .put("power")
                    .put("resolution")
                    .put("icon")
                    .put("max_range");
            registerMQTTSensor(sensorAttrs);
        }
    }
}
