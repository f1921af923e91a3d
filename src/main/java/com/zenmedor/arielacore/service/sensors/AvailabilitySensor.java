/*
 * Publishes a heartbeat timestamp sensor whose state is the current local time, refreshed every
 * minute. The constructor optionally declares the MQTT attributes, then starts a Timer that runs
 * sendArielaAvailability immediately and every sixty seconds on the timer's own thread, and also
 * calls it directly once. Each call formats the current time with a shared formatter under a lock
 * and sends it via updateSensor. cleanup cancels the timer.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailabilitySensor extends Sensor {

    private static final String TAG = Utils.makeTAG(AvailabilitySensor.class);
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_NAME = "Availability Sensor";
    private static final String SENSOR_ID = "_availability";
    private static final String SENSOR_ICON = "mdi:lifebuoy";
    private static final int SENSOR_CLASS = 17;
    /**
     * Minute-precision local time with a numeric zone offset such as +0200. The formatter is
     * static and shared across instances, and SimpleDateFormat is not thread-safe, so every use is
     * synchronized on it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
    /**
     * Runs the refresh task on its own background thread until cleanup cancels it.
     */
    private final Timer mTimer;
    private static final int ONE_MINUTE = 60 * 1000;

    public AvailabilitySensor(ISensorManager ISensorManager) {
        super(ISensorManager,
                DEVICE_CLASS.DEVICE_CLASS_TIMESTAMP,
                SENSOR_NAME,
                SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR,
                SENSOR_ID,
                SENSOR_UOM,
                SENSOR_CLASS);
        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, Sensor.UPDATE_MODE.MQTT)) {

            JSONArray sensorAttrs = new JSONArray();
            sensorAttrs.put("icon");
            sensorAttrs.put("state");
            registerMQTTSensor(sensorAttrs);

        }

        mTimer = new Timer();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                sendArielaAvailability();
            }
        };

        // A delay of 0 makes the first timer run happen at once on the timer thread, while the
        // next line runs on the constructor's thread, so two formatting calls can overlap; the
        // lock in sendArielaAvailability covers this.
        mTimer.schedule(refreshTask, 0, ONE_MINUTE);
        sendArielaAvailability();
    }


    public static ISensorRegistration getSensorRegistration() {
        return new ISensorRegistration() {
            @Override
            public boolean isAvailable(Context context) {
                return true;
            }

            @Override
            public Sensor getInstance(ISensorManager ISensorManager) {
                return new AvailabilitySensor(ISensorManager);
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
                try {
                    // Registration uses an empty state; the first real timestamp comes from the
                    // timer.
                    sensorObj.put("state", "");
                    sensorObj.put("icon", SENSOR_ICON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ISensorManager.registerMobileAPISensor(sensorObj, DEVICE_CLASS.DEVICE_CLASS_TIMESTAMP, SENSOR_ICON, SENSOR_NAME, "", SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM);
            }

            @Override
            public void updateSensorInformation(ISensorManager ISensorManager) {

            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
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
        if (mTimer != null) {
            // Cancelling stops future runs; a run already in progress is allowed to finish.
            mTimer.cancel();
        }
        if (Utils.DEBUG) {
            Log.d(TAG, "cleanup: called");
        }
    }

    private void sendArielaAvailability() {
        Calendar calendar = Calendar.getInstance();
        Date time = calendar.getTime();
        String isoTime;
        // The lock serialises formatting between the timer thread, the constructor thread and any
        // other instance.
        synchronized (DATE_FORMAT) {
            isoTime = DATE_FORMAT.format(time);
        }

        JSONObject sensorObj = new JSONObject();
        try {
            sensorObj.put("state", isoTime);
            sensorObj.put("icon", SENSOR_ICON);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The formatted time is both the entity's state and the value passed to updateSensor, so
        // consumers see when the device last reported.
        updateSensor(sensorObj, SENSOR_ICON, isoTime);
    }
}
