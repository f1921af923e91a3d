/*
 * Reports a paired watch's heart rate by asking the watch for a reading every minute and
 * publishing each reply it sends back. The constructor announces the MQTT attributes, builds a
 * main-looper handler and sends the first request; getWearHeartRate then keeps one follow-up
 * request queued on that handler. Replies come back as broadcasts whose "message" extra names the
 * reply and whose "data" extra holds a JSON payload, which the inner receiver passes to
 * updateSensor. cleanup stops the polling and unregisters the receiver, and the registration makes
 * the sensor available only when Android Wear is installed.
 */
package com.zenmedor.arielacore.service.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;
import com.zenmedor.arielacore.wearable.WearMessageHandler;
import com.zenmedor.arielacore.wearable.WearableArielaService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearHeartRateSensor extends Sensor
{
    private static final int SENSOR_CLASS = 24;
    private static final String TAG = Utils.makeTAG(WearHeartRateSensor.class);

    private static final String SENSOR_ICON = "mdi:cards-heart";
    private static final String SENSOR_NAME = "Watch Heart Rate Sensor";
    private static final String SENSOR_ID = "_wear_heart_rate";
    private static final String SENSOR_UOM = "bpm";

    private static final int MSG_GET_HEART_RATE = 1;
    /**
     * Sixty seconds, 60,000 ms, between heart rate requests.
     */
    private static final int GET_HEART_RATE_DELAY = (1000 * 60);

    private final WearMessageReceiver mReceiver;
    private final Handler mHandler;

    public WearHeartRateSensor(ISensorManager sensorsManager)
    {
        super(sensorsManager, DEVICE_CLASS.DEVICE_CLASS_BATTERY, SENSOR_NAME, SENSOR_TYPE
                .ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, UPDATE_MODE.MQTT))
        {
            final JSONArray sensorConfigurationPayload = new JSONArray();
            // Attribute keys announced for MQTT; the reply JSON from the watch is published as the
            // attribute payload.
            sensorConfigurationPayload.put("sensor_name").put("vendor").put("version")
                    .put("power").put("resolution")
                    .put("icon").put("max_range");
            registerMQTTSensor(sensorConfigurationPayload);
        }

        // Handles the scheduled poll on the main thread; unknown message codes are only logged.
        mHandler = new Handler(Looper.getMainLooper())
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_GET_HEART_RATE:
                        getWearHeartRate();
                        break;
                    default:
                        Log.e(TAG, "unhandled message = " + msg.what);
                        break;
                }
            }
        };

        // Called only after mHandler is set, because getWearHeartRate schedules on it; it sends
        // the first request right away instead of waiting a minute.
        getWearHeartRate();
        mReceiver = new WearMessageReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenmedor.ariela.wearable.message");
        // On API 33 and above the receiver is registered as not exported; below that, a sender
        // must hold the wearable message permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            mContext.registerReceiver(mReceiver, intentFilter, WearableArielaService.WEARABLE_MESSAGE_PERMISSION, null);
    }

    public static ISensorRegistration getSensorRegistration()
    {
        return new ISensorRegistration()
        {
            @Override
            public boolean isAvailable(Context context)
            {
                // Requires the wearable companion app on the phone.
                return Utils.isAndroidWearInstalled(context);
            }

            @Override
            public Sensor getInstance(ISensorManager sensorManager)
            {
                return new WearHeartRateSensor(sensorManager);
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
                // nop.
            }

            @Override
            public boolean getSensorAvailability(UPDATE_MODE updateMode)
            {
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
                // Registered with an empty payload; readings are filled in by the broadcast
                // receiver.
                JSONObject payload = new JSONObject();
                sensorManager.registerMobileAPISensor(payload,
                        DEVICE_CLASS.DEVICE_CLASS_ILLUMINANCE,
                        SENSOR_ICON,
                        SENSOR_NAME,
                        "",
                        SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR,
                        SENSOR_ID,
                        SENSOR_UOM);
            }
        };
    }

    private void getWearHeartRate()
    {
        if (Utils.DEBUG) Log.d(TAG, "getWearHeartRate: called");

        // Removing any queued poll before posting a new one keeps a single minute-long cycle, even
        // though both the constructor and the handler call this method.
        WearMessageHandler.sendMessage(mContext, "/ariela_msg_get_heart_rate_info", "");
        mHandler.removeMessages(MSG_GET_HEART_RATE);
        final Message msg = mHandler.obtainMessage(MSG_GET_HEART_RATE);
        mHandler.sendMessageDelayed(msg, GET_HEART_RATE_DELAY);
    }

    @Override
    public void cleanup()
    {
        if (mHandler != null)
        {
            // Without the pending message nothing schedules the next request, so polling stops
            // here.
            mHandler.removeMessages(MSG_GET_HEART_RATE);
        }

        if (mReceiver != null)
        {
            try
            {
                // A second unregister throws IllegalArgumentException, caught here so cleanup can
                // be repeated.
                mContext.unregisterReceiver(mReceiver);
            }
            catch (IllegalArgumentException e)
            {
                Log.e(TAG, "cleanup: exception while trying to unregister receiver. e = " + e.toString());
            }
        }
    }

    private class WearMessageReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts with no "message" extra, or an empty one, are ignored.
            final String message = intent.hasExtra("message")?
                    intent.getStringExtra("message") : "";
            if (TextUtils.isEmpty(message))
            {
                Log.e(TAG, "onReceive: null message");
                return;
            }

            if (Utils.DEBUG) Log.d(TAG, "onReceive: message = " + message);
            // The receiver shares its broadcast action with other watch replies, so only the heart
            // rate reply is handled.
            switch (message)
            {
                case "/ariela_msg_set_heart_rate_info":
                    final String button_data = intent.getStringExtra("data");
                    try
                    {
                        // A malformed payload or one without "state" raises JSONException, which
                        // is logged and skips the update.
                        final JSONObject payload = new JSONObject(button_data);
                        final String value = String.valueOf(payload.get("state"));
                        // The icon is always the default heart icon; an "icon" key in the payload
                        // is not used for the sensor icon.
                        updateSensor(payload, SENSOR_ICON, value);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
