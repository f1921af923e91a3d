/*
 * Publishes heart rate readings, in beats per minute, from the device's default heart rate sensor.
 * Each reading is sent with the sensor's name, vendor, version, power, resolution and range. The
 * constructor registers this object as a listener with the platform sensor service, and
 * onSensorChanged filters readings before calling updateSensor. The last sent value and time are
 * kept in fields so that repeats and updates closer than ten seconds apart are dropped. cleanup
 * unregisters the listener.
 */
package com.zenmedor.arielacore.service.sensors;

import android.Manifest;
import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartRateSensor extends Sensor implements SensorEventListener {
    private static final String TAG = Utils.makeTAG(HeartRateSensor.class);

    private static final String SENSOR_ICON = "mdi:cards-heart";
    private static final String SENSOR_NAME = "Heart Rate Sensor";
    private static final String SENSOR_UOM = "bpm";
    private static final String SENSOR_ID = "_heart_rate";
    private static final int SENSOR_CLASS = 23;

    /**
     * The last value sent and the time it was sent, in milliseconds. Both start at 0, so the first
     * reading always passes the time check, and a first reading of 0 counts as a repeat and is not
     * sent.
     */
    private int mLastValue;
    private long mLastTime;

    /**
     * Null when the device has no heart rate sensor or after cleanup; onSensorChanged returns
     * early in that case.
     */
    private android.hardware.Sensor mHeartRateSensor;
    private SensorManager mSensorManager;

    public HeartRateSensor(ISensorManager sensorManager) {
        super(sensorManager, Sensor.DEVICE_CLASS.DEVICE_CLASS_ILLUMINANCE,
                SENSOR_NAME, Sensor.SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        if (mSensorManager != null){
            mHeartRateSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_HEART_RATE);

            if (mHeartRateSensor != null){
                if (Utils.DEBUG){
                    Log.d(TAG, "onCreate: have sensor = " + android.hardware.Sensor.TYPE_HEART_RATE);
                }
                // SENSOR_DELAY_UI sets how often readings arrive. The ten-second check in
                // onSensorChanged further limits how often they are sent.
                mSensorManager.registerListener(this, mHeartRateSensor, SensorManager.SENSOR_DELAY_UI);
            } else {
                Log.e(TAG, "onCreate: no sensor with Id = " + android.hardware.Sensor.TYPE_HEART_RATE);
            }
        } else {
            Log.e(TAG, "onCreate: null sensors manager");
        }

        // The attribute names match the keys that registerMobileApi and onSensorChanged put into
        // their JSON objects.
        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, UPDATE_MODE.MQTT)){
            JSONArray array = new JSONArray();
            array.put("sensor_name");
            array.put("vendor");
            array.put("version");
            array.put("power");
            array.put("resolution");
            array.put("icon");
            array.put("max_range");

            registerMQTTSensor(array);
        }
    }

    public static ISensorRegistration getSensorRegistration(){
        return new ISensorRegistration() {
            @Override
            public String getName() {
                return SENSOR_NAME;
            }

            @Override
            public int getSensorClass() {
                return SENSOR_CLASS;
            }

            @Override
            public String getSensorIcon() {
                return SENSOR_ICON;
            }

            @Override
            public String getDescription() {
                return null;
            }

            @Override
            public String[] getRequiredPermissions() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                    return new String[]{ Manifest.permission.BODY_SENSORS };
                } else {
                    return null;
                }
            }

            @Override
            public void updateSensorInformation(ISensorManager sensorManager) {
                //empty
            }

            @Override
            public Sensor getInstance(ISensorManager sensorManager) {
                return new HeartRateSensor(sensorManager);
            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
                switch (updateMode){
                    case MQTT: // for availability via mqtt
                    case MOBILE_APP: // for availability in mobile app api
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void registerMobileApi(ISensorManager sensorManagerAPI) {
                android.hardware.Sensor sensor = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                    sensor = Utils.getSensor(sensorManagerAPI.getContext(),
                            android.hardware.Sensor.TYPE_HEART_RATE);
                }

                if (sensor == null){
                    Log.e(TAG, "registerMobileApi: failed to retrieve heart rate  sensor");
                    return;
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("state", 0);
                    jsonObject.put("sensor_name", sensor.getName());
                    jsonObject.put("vendor", sensor.getVendor());
                    jsonObject.put("version", sensor.getVersion());
                    jsonObject.put("power", sensor.getPower() + " mA");
                    jsonObject.put("resolution", sensor.getResolution());
                    jsonObject.put("max_range", sensor.getMaximumRange());
                    jsonObject.put("icon", SENSOR_ICON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sensorManagerAPI.registerMobileAPISensor(jsonObject,
                        DEVICE_CLASS.DEVICE_CLASS_ILLUMINANCE,
                        SENSOR_ICON, SENSOR_NAME, "",
                        SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR,
                        SENSOR_ID, SENSOR_UOM);
            }

            @Override
            public boolean isAvailable(Context context) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
                    return false;
                } else {
                    SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    return sensorManager != null && sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_HEART_RATE) != null;
                }
            }
        };
    }

    @Override
    public void cleanup() {
        if (mSensorManager != null){
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mHeartRateSensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.values.length > 0){
            float[] values = sensorEvent.values;
            // The cast drops the fraction rather than rounding it, so 72.9 becomes 72, and the
            // repeat check compares these whole numbers.
            int value = (int) values[0];

            Log.e(TAG, "onSensorChanged: new value = " + value);

            if (mHeartRateSensor == null){
                Log.e(TAG, "sendSensorData: null heart rate sensor");
                return;
            }

            // A dropped change is not stored for later; it is sent only if a later reading still
            // differs once the ten seconds have passed.
            if (mLastValue == value){
                Log.e(TAG, "sendSensorData: last sent data = new value which is = " + value);
                return;
            }

            long currentTime = System.currentTimeMillis();
            if (currentTime - mLastTime < 10000){
                Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put("state", String.valueOf(value));
                jsonObject.put("sensor_name", mHeartRateSensor.getName());
                jsonObject.put("vendor", mHeartRateSensor.getVendor());
                jsonObject.put("version", mHeartRateSensor.getVersion());
                jsonObject.put("power", mHeartRateSensor.getPower() + " mA");
                jsonObject.put("resolution", mHeartRateSensor.getResolution());
                jsonObject.put("max_range", mHeartRateSensor.getMaximumRange());
                jsonObject.put("icon", SENSOR_ICON);

                updateSensor(jsonObject, SENSOR_ICON, String.valueOf(value));

                // Updated only after updateSensor returns, so a JSON failure leaves the previous
                // value and time in place and the next reading can be sent.
                mLastTime = currentTime;
                mLastValue = value;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "onSensorChanged: don't have any value");
        }
    }

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int i) {}
}
