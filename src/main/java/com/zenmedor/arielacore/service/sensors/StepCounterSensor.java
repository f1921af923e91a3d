/*
 * Publishes a daily step count taken from the Android step counter, whose raw reading is
 * cumulative, by subtracting a baseline captured once per calendar day. The constructor registers
 * this object as the hardware listener, restores the persisted baseline and, when MQTT updates are
 * enabled, announces the attribute keys. Each event then passes through onSensorChanged, which
 * filters repeated values and bursts closer than ten seconds apart, rebases and persists the
 * baseline when the stored day differs from today, and publishes the clamped difference with the
 * sensor's metadata. cleanup must be called to unregister the listener, and the static
 * registration limits the sensor to API 19 and above on devices that have a step counter.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepCounterSensor extends Sensor implements SensorEventListener
{
    /**
     * Identifies this sensor to the sensor manager; it is passed to the base constructor, used for
     * the MQTT enable check and returned from getSensorClass.
     */
    private static final int SENSOR_CLASS = 3;
    private static final String TAG = Utils.makeTAG(PressureSensor.class);

    private static final String SENSOR_ICON = "mdi:run-fast";
    private static final String SENSOR_NAME = "Step Counter Sensor";
    private static final String SENSOR_ID = "_steps";
    private static final String SENSOR_UOM = "steps";

    /**
     * Raw counter value of the last publish; it starts at 0, so a first raw reading of 0 is
     * treated as unchanged and dropped.
     */
    private int mLastValue;
    /**
     * Wall-clock milliseconds of the last publish; it starts at 0, so the first event always
     * passes the ten-second gate.
     */
    private long mLastTime;

    private SensorManager mSensorManager;
    private android.hardware.Sensor mStepCounterSensor;

    /**
     * Raw counter reading at the start of the current day; -1 means no baseline yet, which forces
     * a rebase on the next event.
     */
    private int mResetValue;

    public StepCounterSensor(ISensorManager sensorsManager)
    {
        super(sensorsManager, DEVICE_CLASS.DEVICE_CLASS_ILLUMINANCE, SENSOR_NAME, SENSOR_TYPE
                .ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null)
        {
            mStepCounterSensor = mSensorManager.getDefaultSensor(android.hardware.Sensor
                    .TYPE_STEP_COUNTER);
            if (mStepCounterSensor != null)
            {
                if (Utils.DEBUG) Log.d(TAG, "onCreate: have sensor = " + android.hardware
                        .Sensor.TYPE_STEP_COUNTER);

                // Once registered, readings arrive in onSensorChanged; cleanup is the only place
                // that unregisters this listener.
                mSensorManager.registerListener(this, mStepCounterSensor, SensorManager
                        .SENSOR_DELAY_UI);
            }
            else
            {
                Log.e(TAG, "onCreate: no sensor with Id = " + android.hardware.Sensor
                        .TYPE_STEP_COUNTER);
            }
        }
        else
        {
            Log.e(TAG, "onCreate: null sensors manager");
        }

        // The baseline is stored as a decimal string, written by onSensorChanged, so the parse
        // below expects digits or the "-1" default.
        final String SETTING_STEP_COUNTER_RESET_VALUE = Utils.getSharedStringValue(mContext, "SETTING_STEP_COUNTER_RESET_VALUE",
                "-1");

        mResetValue = Integer.parseInt(SETTING_STEP_COUNTER_RESET_VALUE);

        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, UPDATE_MODE.MQTT))
        {
            // These keys name the attributes that onSensorChanged fills in every payload, so the
            // two lists have to stay in step.
            final JSONArray sensorConfigurationPayload = new JSONArray();
            sensorConfigurationPayload.put("sensor_name").put("vendor").put("version")
                    .put("power").put("resolution")
                    .put("icon").put("max_range");
            registerMQTTSensor(sensorConfigurationPayload);
        }
    }

    @Override
    public void cleanup()
    {
        // Clearing mStepCounterSensor makes any event delivered after cleanup return early in
        // onSensorChanged.
        if (mSensorManager != null)
        {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
            mStepCounterSensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent)
    {
        int newValue = -1;
        if (sensorEvent.values.length > 0)
        {
            // The framework reports the count as a float, which is truncated to a whole number of
            // steps.
            newValue = (int) sensorEvent.values[0];
        }
        else
        {
            Log.e(TAG, "onSensorChanged: don't have any value");
        }

        if (mStepCounterSensor == null)
        {
            Log.e(TAG, "sendSensorData: null sensor");
            return;
        }

        // A repeated reading is dropped without touching mLastTime, so the next real change is not
        // delayed by it.
        if (mLastValue == newValue)
        {
            Log.e(TAG, "sendSensorData: last sended data = new value");
            return;
        }

        long currentTimeInMilis = System.currentTimeMillis();

        // Throttles publishing to one update per ten seconds: last publish at 1,000,000 ms and
        // event at 1,008,000 ms gives 8,000 and the event is dropped; steps are not lost because
        // the next reading carries the cumulative total.
        if (currentTimeInMilis - mLastTime < 10000L)
        {
            Log.e(TAG, "sendSensorData: didn't passed 10 seconds since we send last update");
            return;
        }

        // The date of the last rebase as yyyyMMdd; the empty default never equals today, so a
        // first run always rebases.
        final String SETTING_STEP_COUNTER_RESET_TIME = Utils.getSharedStringValue(mContext, "SETTING_STEP_COUNTER_RESET_TIME",
                "");

        // the counter is rebased once per day
        final String currentTime = DateFormat.format("yyyyMMdd", new Date()).toString();
        // A new day or a missing baseline makes the current raw reading the baseline, so today's
        // count restarts at zero; with a raw reading of 5,400 on the first event of a day, the
        // baseline becomes 5,400.
        if (!currentTime.equals(SETTING_STEP_COUNTER_RESET_TIME) || mResetValue == -1)
        {
            mResetValue = newValue;
        }

        // This is true right after a rebase, so the date and baseline are written together only
        // then rather than on every event, and they survive a restart.
        if (mResetValue == newValue)
        {
            Utils.setSharedValue(mContext, "SETTING_STEP_COUNTER_RESET_TIME", currentTime);
            Utils.setSharedValue(mContext, "SETTING_STEP_COUNTER_RESET_VALUE", String.valueOf(mResetValue));
        }

        try
        {
            if (mStepCounterSensor != null)
            {
                final JSONObject payload = new JSONObject();
                // The difference is clamped at zero: baseline 5,400 and reading 5,650 give 250,
                // while a reading of 120 below the baseline gives 0.
                payload.put("state", newValue - mResetValue < 0? 0 : newValue - mResetValue);
                payload.put("sensor_name", mStepCounterSensor.getName());
                payload.put("vendor", mStepCounterSensor.getVendor());
                payload.put("version", mStepCounterSensor.getVersion());
                payload.put("power", mStepCounterSensor.getPower() + " mA");
                payload.put("resolution", mStepCounterSensor.getResolution());
                payload.put("max_range", mStepCounterSensor.getMaximumRange());
                payload.put("icon", SENSOR_ICON);

                final int trueValue = (newValue - mResetValue) >= 0 ? (newValue - mResetValue) : 0;
                // The same clamped count is sent as the sensor's main value alongside the payload.
                updateSensor(payload, SENSOR_ICON, String.valueOf(trueValue));

                // The throttle and duplicate markers move only after a payload is built and sent;
                // a JSONException leaves them unchanged.
                mLastTime = currentTimeInMilis;
                mLastValue = newValue;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onAccuracyChanged(android.hardware.Sensor sensor, int i)
    {

    }

    /**
     * Lets the sensor manager check availability and create instances without constructing this
     * sensor first.
     */
    public static ISensorRegistration getSensorRegistration()
    {
        return new ISensorRegistration()
        {
            @Override
            public boolean isAvailable(Context context)
            {
                // The step counter sensor type exists only from API 19, so older releases report
                // the sensor as unavailable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                    return false;
                }

                SensorManager sensorManager = (SensorManager) context.getSystemService(Context
                        .SENSOR_SERVICE);

                // Available only when the system sensor service exists and has a default step
                // counter.
                return (sensorManager != null && sensorManager.getDefaultSensor(android.hardware
                        .Sensor.TYPE_STEP_COUNTER) != null);
            }

            @Override
            public Sensor getInstance(ISensorManager sensorManager)
            {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                    return null;
                }

                return new StepCounterSensor(sensorManager);
            }

            @Override
            public int getSensorClass()
            {
                return SENSOR_CLASS;
            }

            @Override
            public String getSensorIcon()
            {
                return SENSOR_ICON;
            }

            @Override
            public String getName()
            {
                return SENSOR_NAME;
            }

            @Override
            public String getDescription()
            {
                return null;
            }

            @Override
            public String[] getRequiredPermissions()
            {
                return null;
            }

            @Override
            public void updateSensorInformation(ISensorManager sensorManager)
            {

            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode)
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                    return false;
                }
                // The sensor can be used for MQTT and mobile app updates; every other mode is
                // refused.
                switch (updateMode)
                {
                    case MQTT:
                    case MOBILE_APP:
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void registerMobileApi(ISensorManager sensorManager)
            {
                JSONObject payload = new JSONObject();
                android.hardware.Sensor stepCounterSensor = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    // Looked up again here because this runs on the static registration, with no
                    // instance holding a sensor.
                    stepCounterSensor = Utils.getSensor(sensorManager.getContext(),
                            android.hardware.Sensor.TYPE_STEP_COUNTER);
                }
                if (stepCounterSensor == null)
                {
                    Log.e(TAG, "registerMobileApi: failed to retrieve sensor");
                    return;
                }

                try
                {
                    // The initial state is 0; real counts arrive later from onSensorChanged.
                    payload.put("state", 0);
                    payload.put("sensor_name", stepCounterSensor.getName());
                    payload.put("vendor", stepCounterSensor.getVendor());
                    payload.put("version", stepCounterSensor.getVersion());
                    payload.put("power", stepCounterSensor.getPower() + " mA");
                    payload.put("resolution", stepCounterSensor.getResolution());
                    payload.put("max_range", stepCounterSensor.getMaximumRange());
                    payload.put("icon", SENSOR_ICON);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // Registration still happens if a JSONException stopped the payload midway, with
                // whatever keys were set.
                sensorManager.registerMobileAPISensor(payload,
                        Sensor.DEVICE_CLASS.DEVICE_CLASS_ILLUMINANCE,
                        SENSOR_ICON,
                        SENSOR_NAME,
                        "",
                        Sensor.SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR,
                        SENSOR_ID,
                        SENSOR_UOM);
            }
        };
    }
}
