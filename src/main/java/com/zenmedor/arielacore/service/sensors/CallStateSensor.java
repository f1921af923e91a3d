/*
 * Publishes the phone's call state as a sensor whose state is "idle", "ringing" or "offhook", with
 * an icon chosen to match. The constructor optionally registers MQTT attributes, then posts to the
 * main thread to create a PhoneStateListener and subscribe it for call-state changes. Each change
 * reaches sendCallState, which maps the telephony constant to a state string and icon and pushes
 * both through updateSensor. cleanup unsubscribes the listener. The static registration object
 * reports availability and registers an initial idle state for the mobile app.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallStateSensor extends Sensor {
    private static final String TAG = Utils.makeTAG(CallStateSensor.class);
    private static final String SENSOR_ICON = "mdi:phone-hangup";
    private static final String SENSOR_NAME = "Call State Sensor";
    private static final String SENSOR_ID = "_callstate";
    private static final int SENSOR_CLASS = 5;
    @SuppressWarnings("ConstantConditions")
    private static final String SENSOR_UOM = "";
    /**
     * Set only inside the posted main-thread task, so it stays null until that task has run.
     */
    private PhoneListener mPhoneListener;

    public CallStateSensor(ISensorManager sensorManagerAPI) {
        super(sensorManagerAPI, DEVICE_CLASS.DEVICE_CLASS_NONE, SENSOR_NAME, SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        boolean mqtt_enabled = mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, UPDATE_MODE.MQTT);
        if (mqtt_enabled) {
            JSONArray mqtt_attrs = new JSONArray();
            mqtt_attrs.put("icon");
            mqtt_attrs.put("state");
            registerMQTTSensor(mqtt_attrs);
        }

        // The no-argument PhoneStateListener constructor binds to the Looper of the thread that
        // creates it, so creating it inside this main-looper task delivers its callbacks on the
        // main thread. Any failure, such as a missing telephony service, is logged and leaves the
        // sensor without updates.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                mPhoneListener = new PhoneListener();
                TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                telManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            } catch (Exception e) {
                Log.e(TAG, "onCreate: exception = " + e.toString());
            }
        });
    }

    public static ISensorRegistration getSensorRegistration() {
        return new ISensorRegistration() {

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
                boolean result = true;
                // Only MQTT and MOBILE_APP support this sensor; any other mode returns false.
                switch (updateMode) {
                    case MQTT:
                    case MOBILE_APP:
                        return true;
                    default:
                        result = false;
                        break;
                }

                return result;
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
            public String[] getRequiredPermissions() {
                return null;
            }

            @Override
            public String getSensorIcon() {
                return SENSOR_ICON;
            }

            @Override
            public boolean isAvailable(Context context) {
                return true;
            }

            @Override
            public Sensor getInstance(ISensorManager sensorManager) {
                return new CallStateSensor(sensorManager);
            }

            @Override
            public void updateSensorInformation(ISensorManager sensorManager) {

            }

            @Override
            public void registerMobileApi(ISensorManager sensorManager) {
                JSONObject mobile_attrs = new JSONObject();
                try {
                    // The mobile-app sensor starts as idle with the hang-up icon, the same pair
                    // sendCallState uses for the idle case.
                    mobile_attrs.put("state", "idle");
                    mobile_attrs.put("icon", "mdi:phone-hangup");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sensorManager.registerMobileAPISensor(mobile_attrs, DEVICE_CLASS.DEVICE_CLASS_NONE, SENSOR_ICON, SENSOR_NAME, SENSOR_UOM, SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM);

            }

            @Override
            public String getDescription() {
                return null;
            }
        };
    }

    @Override
    public void cleanup() {
        try {
            TelephonyManager telManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // The null checks cover cleanup running before the posted task created the listener,
            // or a device with no telephony service.
            if (telManager != null && mPhoneListener != null) {
                telManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            Log.e(TAG, "cleanup: exception = " + e.toString());
        }
    }

    /**
     * Maps a telephony call-state constant to a state string and icon. For example,
     * CALL_STATE_RINGING gives "ringing" with mdi:phone-incoming. CALL_STATE_IDLE and any unknown
     * value keep the defaults "idle" and mdi:phone-hangup.
     */
    private void sendCallState(int state) {
        JSONObject callstateObj = new JSONObject();
        try {
            String icon = "mdi:phone-hangup";
            String stateStr = "idle";
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    stateStr = "ringing";
                    icon = "mdi:phone-incoming";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    stateStr = "offhook";
                    icon = "mdi:phone-in-talk";
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                default:
                    break;
            }

            callstateObj.put("icon", icon);
            callstateObj.put("state", stateStr);
            updateSensor(callstateObj, icon, stateStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private class PhoneListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (Utils.DEBUG) {
                // The caller's number is logged only when debug logging is enabled.
                Log.d(TAG, "onCallStateChanged: state = " + state + " number = " + incomingNumber);
            }
            sendCallState(state);
        }
    }
}
