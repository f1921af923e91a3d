/*
 * Reads the device's default proximity sensor and passes each reading, truncated to a whole number
 * of cm, to the base Sensor's updateSensor along with the hardware's name, vendor, version, power,
 * resolution and range. The constructor registers this object as the hardware listener and, if
 * MQTT updates are enabled for this sensor class, declares those metadata keys as attributes.
 * Unlike the throttled sensors, onSensorChanged keeps no previous value or time, so every event
 * with a live sensor is sent on. cleanup unregisters the listener, and getSensorRegistration
 * supplies static metadata and a factory.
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

public class ProximitySensor extends Sensor implements SensorEventListener {

    private static final String TAG = Utils.makeTAG(ProximitySensor.class);
    private static final String SENSOR_ID = "_proximity";
    private static final String SENSOR_UOM = "cm";
    private static final String SENSOR_ICON = "mdi:ruler";
    private static final String SENSOR_NAME = "Proximity Sensor";
    private static final int SENSOR_CLASS = 26;

    private SensorManager mSensorManager;
    private android.hardware.Sensor mProximitySensor;

    public ProximitySensor(ISensorManager manager) {
        super(manager, DEVICE_CLASS.DEVICE_CLASS_PRESSURE, SENSOR_NAME,
                SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        // Without a sensor service or proximity hardware, the object is still built but never
        // receives events.
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null) {
            mProximitySensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY);
            if (mProximitySensor != null) {
                if (Utils.DEBUG)
                    Log.d(TAG, "onCreate: have sensor = " + android.hardware.Sensor.TYPE_PROXIMITY);
                // With SENSOR_DELAY_UI, each delivered event turns into one updateSensor call,
                // because onSensorChanged has no throttle.
                mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                Log.e(TAG, "onCreate: no sensor with Id = " + android.hardware.Sensor.TYPE_PROXIMITY);
            }
        } else {
            Log.e(TAG, "onCreate: null sensors manager");
        }

        boolean sensorsEnabled = mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, Sensor.UPDATE_MODE.MQTT);
        if (sensorsEnabled) {
            JSONArray array = new JSONArray();
            // The keys match the attributes that onSensorChanged adds next to "state".
            array.put("sensor_name").put("vendor").put("version").put("power")
                    .put("resolution").put("icon").put("max_range");
            registerMQTTSensor(array);
        }
    }

    @Override
    public void cleanup() {
        // A second call finds mSensorManager null and does nothing. Nulling mProximitySensor makes
        // any late event return early.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mProximitySensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        int value;
        if (sensorEvent.values.length > 0) {
            // The cast truncates, so a reading of 4.9 cm is sent as 4. An event with no values is
            // sent as -1.
            value = (int) sensorEvent.values[0];
        } else {
            Log.e(TAG, "onSensorChanged: don't have any value");
            value = -1;
        }

        // This check runs after the value is read, so after cleanup the event is only logged and
        // dropped.
        if (mProximitySensor == null) {
            Log.e(TAG, "sendSensorData: null sensor");
            return;
        }

        // There is no duplicate or time check, so the same value arriving repeatedly is sent every
        // time.
        try {
            JSONObject state = new JSONObject();
            state.put("state", value);
            state.put("sensor_name", mProximitySensor.getName());
            state.put("vendor", mProximitySensor.getVendor());
            state.put("version", mProximitySensor.getVersion());
            state.put("power", mProximitySensor.getPower() + " mA");
            state.put("resolution", mProximitySensor.getResolution());
            state.put("max_range", mProximitySensor.getMaximumRange());
            state.put("icon", SENSOR_ICON);
            updateSensor(state, SENSOR_ICON, String.valueOf(value));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int i) { }

    public static ISensorRegistration getSensorRegistration() {
        // Each call returns a new anonymous registration. Its getInstance builds a new
        // ProximitySensor, which registers its own hardware listener.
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
                return new ProximitySensor(manager);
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
                // Available only if a sensor service exists and reports a default proximity
                // sensor.
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                //noinspection RedundantIfStatement
                if (sensorManager != null && sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_PROXIMITY) != null)
                    return true;
                return false;
            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
                boolean available = false;
                // MOBILE_APP and MQTT give true; every other mode gives false.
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
                // Registers the same metadata keys as live updates, with a starting state of 0. If
                // the sensor cannot be found, it returns without registering. A failed put still
                // lets registration go ahead with a partial object.
                JSONObject optionalFields = new JSONObject();
                android.hardware.Sensor sensor = Utils.getSensor(sensorManager.getContext(),
                        android.hardware.Sensor.TYPE_PROXIMITY);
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

                sensorManager.registerMobileAPISensor(optionalFields, DEVICE_CLASS.DEVICE_CLASS_PRESSURE, SENSOR_ICON,
                        SENSOR_NAME, "", SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID,
                        SENSOR_UOM);
            }
        };
    }
}
