/*
 * Speaks text that arrives on this sensor's own MQTT topic through the Android TextToSpeech
 * engine. The constructor derives the topic from the base discovery topic and the tracking name
 * and starts the engine, whose asynchronous init callback selects the default locale.
 * onMQTTTopicReceived drops other topics and posts each non-empty message to the main thread,
 * where it replaces anything currently being spoken. cleanup stops and shuts down the engine, and
 * the registration offers the sensor on every device for MQTT only.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;

import java.util.Locale;

public class TTSSensor extends Sensor
{
    private static final int SENSOR_CLASS = 15;
    private static final String TAG = Utils.makeTAG(TTSSensor.class);

    private static final String SENSOR_ICON = "mdi:run-fast";
    private static final String SENSOR_NAME = "TTS Sensor";
    private static final String SENSOR_ID = "_tts";
    private static final String SENSOR_UOM = "";

    /**
     * Only messages on exactly this topic are spoken.
     */
    private final String mTTSTopic;
    private TextToSpeech mTTS;

    public TTSSensor(ISensorManager sensorManager)
    {
        super(sensorManager, DEVICE_CLASS.DEVICE_CLASS_PRESSURE, SENSOR_NAME, SENSOR_TYPE
                .ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);
        final String trackingIdTts = "android_" + Utils.getTrackingName(mContext)
                .toLowerCase() + "_tts";
        // With a discovery topic "ha" and tracking name "Pixel", this gives
        // "ha/tts/android_pixel_tts/tts".
        mTTSTopic = mDiscoveryTopic + "/tts/" + trackingIdTts + "/tts";
        // The init callback runs later and may find mTTS still unassigned, hence the null check
        // before the engine is used.
        mTTS = new TextToSpeech(mContext, status ->
        {
            if (mTTS == null)
            {
                Log.e(TAG, "TTSMqttSensor: null TTS");
                return;
            }

            if (status == TextToSpeech.SUCCESS)
            {
                // A failed language choice is only logged; the engine stays usable with whatever
                // language it already has.
                int result = mTTS.setLanguage(Locale.getDefault());

                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED)
                {
                    Log.e(TAG, "TTSMqttSensor: This Language is not supported");
                }
            }
            else
            {
                Log.e(TAG, "Initialization Failed!");
            }
        });
        if (Utils.DEBUG) Log.d(TAG, "onCreate: topic = " + mTTSTopic);
    }

    @Override
    public void cleanup()
    {
        try
        {
            // The engine is stopped before shutdown so speech in progress ends first; any
            // exception is logged, not rethrown.
            if (mTTS != null)
            {
                mTTS.stop();
                mTTS.shutdown();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "cleanup: exception = " + e.toString());
        }
    }

    @Override
    public void onMQTTTopicReceived(String topic, String message)
    {
        if (!mTTSTopic.equals(topic))
        {
            return;
        }

        if (Utils.DEBUG) Log.d(TAG, "onMQTTTopicReceived: say = " + message);
        // Speaking is posted to the main looper, so the caller's thread is not used for the
        // engine.
        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (!TextUtils.isEmpty(message))
            {
                if (mTTS != null)
                {
                    // QUEUE_FLUSH drops queued and current speech, so the newest message always
                    // wins; API 21 and above take the four-argument overload, older releases take
                    // the three-argument one.
                    int result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                            mTTS.speak(message, TextToSpeech.QUEUE_FLUSH, null, null) :
                            mTTS.speak(message, TextToSpeech.QUEUE_FLUSH, null);
                    Log.e(TAG, "onMQTTTopicReceived: result = " + result);
                }
                else
                {
                    Log.e(TAG, "onMQTTTopicReceived: null TTS engine");
                }
            }
            else
            {
                Log.e(TAG, "onMQTTTopicReceived: null message or empty");
            }
        });
    }


    public static ISensorRegistration getSensorRegistration()
    {
        return new ISensorRegistration()
        {
            @Override
            public boolean isAvailable(Context context)
            {
                // No hardware is needed, so the sensor is offered on every device.
                return true;
            }

            @Override
            public Sensor getInstance(ISensorManager sensorManager)
            {
                return new TTSSensor(sensorManager);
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
                // Only MQTT is supported, which matches the empty registerMobileApi below.
                switch (updateMode)
                {
                    case MQTT:
                        return true;
                    default:
                        return false;
                }
            }

            @Override
            public void registerMobileApi(ISensorManager sensorManager)
            {
                // nop
            }
        };
    }
}
