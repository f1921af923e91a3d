/*
 * Publishes text carried by broadcast intents as a sensor state, with no hardware involved. The
 * constructor declares "state" and "icon" as MQTT attributes when MQTT updates are enabled for
 * this sensor class, then registers an inner BroadcastReceiver for the single action
 * SPEECH_RECOGNIZER_INTENT. Each matching broadcast turns its SPEECH_EXTRA_DATA string extra into
 * a state object and passes it to updateSensor. cleanup unregisters the receiver, and
 * getSensorRegistration reports the sensor as always available and supplies a factory.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This sensor will provide last recognized speech from STT engine
 */
public class SpeechRecognizerSensor extends Sensor {
    private static final String TAG = Utils.makeTAG(SpeechRecognizerSensor.class);
    private static final String SENSOR_ID = "_tts";
    private static final String SENSOR_UOM = "";
    private static final String SENSOR_ICON = "mdi:microphone";
    private static final String SENSOR_NAME = "Speech Recognizer";
    private static final int SENSOR_CLASS = 27;

    /**
     * Public so that the component sending the broadcast can use the same action and extra key.
     */
    public static final String SPEECH_RECOGNIZER_INTENT = "com.zenmedor.ariela.speech.detected";
    public static final String SPEECH_EXTRA_DATA = "speech.extra.data";
    private final SpeechRecognizerStatusReceiver mReceiver;

    public SpeechRecognizerSensor(ISensorManager manager) {
        super(manager, DEVICE_CLASS.DEVICE_CLASS_PRESSURE, SENSOR_NAME,
                SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        boolean sensorsEnabled = mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, UPDATE_MODE.MQTT);
        if (sensorsEnabled) {
            JSONArray array = new JSONArray();
            array.put("state").put("icon");
            registerMQTTSensor(array);
        }

        // The receiver is registered last, after the MQTT attributes are declared, and stays
        // active until cleanup.
        mReceiver = new SpeechRecognizerStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SPEECH_RECOGNIZER_INTENT);
        mContext.registerReceiver(mReceiver, filter);
    }

    @Override
    public void cleanup() {
        if (mReceiver != null) {
            // Context throws IllegalArgumentException for a receiver that is not registered, for
            // example on a second cleanup call, so the exception is logged instead of propagating.
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    private class SpeechRecognizerStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.e(TAG, "onReceive: null intent");
                return;
            }

            String action = intent.getAction();
            if (Utils.DEBUG)
                Log.d(TAG, "onReceive intent = " + action);
            // The filter only admits this action, but the check also keeps other intents delivered
            // to this receiver from being published.
            if (SPEECH_RECOGNIZER_INTENT.equals(action)) {
                JSONObject state = new JSONObject();
                try {
                    // getStringExtra returns null when the extra is missing. The state "state" key
                    // is then removed, leaving only the icon, and updateSensor gets null text.
                    String text = intent.getStringExtra(SPEECH_EXTRA_DATA);
                    state.put("icon", SENSOR_ICON);
                    state.put("state", text);
                    // No duplicate or time check is made, so repeating the same phrase sends it
                    // again.
                    updateSensor(state, SENSOR_ICON, text);
                } catch (JSONException e) {
                    Log.e(TAG, "onReceive: exception = " + e.toString());
                }
            }
        }

    }

    public static ISensorRegistration getSensorRegistration() {
        // Each call returns a new anonymous registration. Its getInstance builds a new
        // SpeechRecognizerSensor, which registers its own receiver.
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
                return new SpeechRecognizerSensor(manager);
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
                // No hardware or service is checked, so this sensor is always offered.
                return true;
            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode) {
                boolean available = false;
                // True for MOBILE_APP and MQTT, false for any other mode.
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
                // Registers with no optional fields, since this sensor has no hardware metadata to
                // report.
                sensorManager.registerMobileAPISensor(new JSONObject(), DEVICE_CLASS.DEVICE_CLASS_PRESSURE, SENSOR_ICON,
                        SENSOR_NAME, "", SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID,
                        SENSOR_UOM);
            }
        };
    }
}
