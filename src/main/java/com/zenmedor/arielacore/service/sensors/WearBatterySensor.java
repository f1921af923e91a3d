/*
 * Reports a paired watch's battery by polling the watch and publishing its replies. Once the MQTT
 * attributes are announced, the constructor creates a main-looper handler and sends a first
 * battery request; getWearBattery then reschedules itself through that handler every minute.
 * Replies come back as broadcasts with a "message" extra and a JSON "data" extra, and the inner
 * receiver parses the data and calls updateSensor. cleanup cancels the pending poll and
 * unregisters the receiver, and the registration makes the sensor available only when Android Wear
 * is installed.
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

public class WearBatterySensor extends Sensor
{
    private static final int SENSOR_CLASS = 22;
    private static final String TAG = Utils.makeTAG(WearBatterySensor.class);

    private static final String SENSOR_ICON = "mdi:battery";
    private static final String SENSOR_NAME = "Watch Battery Sensor";
    private static final String SENSOR_ID = "_wear_battery";
    private static final String SENSOR_UOM = "%";

    private static final int MSG_GET_WEAR_BATTERY = 1;
    /**
     * Sixty seconds, 60,000 ms, between battery requests.
     */
    private static final int GET_BATTERY_DELAY = (1000 * 60);

    private final WearMessageReceiver mReceiver;
    private final Handler mHandler;

    public WearBatterySensor(ISensorManager sensorsManager)
    {
        super(sensorsManager, DEVICE_CLASS.DEVICE_CLASS_BATTERY, SENSOR_NAME, SENSOR_TYPE
                .ATTR_SENSOR_TYPE_SENSOR, SENSOR_ID, SENSOR_UOM, SENSOR_CLASS);

        if (mSensorManagerAPI.getSensorEnabled(SENSOR_CLASS, UPDATE_MODE.MQTT))
        {
            final JSONArray sensorConfigurationPayload = new JSONArray();
            // Attribute keys announced for MQTT; the watch's reply JSON is expected to use the
            // same names.
            sensorConfigurationPayload.put("voltage").put("temperature").put("status")
                    .put("power").put("health")
                    .put("device_class").put("icon").put("charging_state").put("technology");
            registerMQTTSensor(sensorConfigurationPayload);
        }

        // Runs on the main thread; MSG_GET_WEAR_BATTERY is the only message it acts on, and
        // anything else is logged.
        mHandler = new Handler(Looper.getMainLooper())
        {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MSG_GET_WEAR_BATTERY:
                        getWearBattery();
                        break;
                    default:
                        Log.e(TAG, "unhandled message = " + msg.what);
                        break;
                }
            }
        };

        // This must come after mHandler is assigned because getWearBattery schedules on it; called
        // earlier, it would hit a null handler.
        getWearBattery();
        mReceiver = new WearMessageReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenmedor.ariela.wearable.message");
        // From API 33 the receiver is not exported, so only broadcasts from this app reach it;
        // earlier releases instead require the sender to hold the wearable message permission.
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
                // Offered only when the wearable companion is installed on the phone.
                return Utils.isAndroidWearInstalled(context);
            }

            @Override
            public Sensor getInstance(ISensorManager sensorManager)
            {
                return new WearBatterySensor(sensorManager);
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
                // The payload starts empty; the values arrive later from watch replies.
                JSONObject payload = new JSONObject();
                sensorManager.registerMobileAPISensor(payload,
                        Sensor.DEVICE_CLASS.DEVICE_CLASS_BATTERY,
                        SENSOR_ICON,
                        SENSOR_NAME,
                        "",
                        Sensor.SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR,
                        SENSOR_ID,
                        SENSOR_UOM);
            }
        };
    }

    private void getWearBattery()
    {
        if (Utils.DEBUG) Log.d(TAG, "getWearBattery: called");

        // Sends the request, then removes any pending poll before scheduling a new one, so at most
        // one poll is queued: the constructor call at 0 s schedules 60 s, and that call schedules
        // 120 s.
        WearMessageHandler.sendMessage(mContext, "/ariela_msg_get_battery_info", "");
        mHandler.removeMessages(MSG_GET_WEAR_BATTERY);
        final Message msg = mHandler.obtainMessage(MSG_GET_WEAR_BATTERY);
        mHandler.sendMessageDelayed(msg, GET_BATTERY_DELAY);
    }

    @Override
    public void cleanup()
    {
        if (mHandler != null)
        {
            // Removing the pending message ends the polling chain, since each poll is what
            // schedules the next.
            mHandler.removeMessages(MSG_GET_WEAR_BATTERY);
        }

        if (mReceiver != null)
        {
            try
            {
                // Unregistering twice throws IllegalArgumentException, which is caught so a
                // repeated cleanup only logs.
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
            // A missing "message" extra counts as empty and the broadcast is ignored.
            final String message = intent.hasExtra("message")?
                    intent.getStringExtra("message") : "";
            if (TextUtils.isEmpty(message))
            {
                Log.e(TAG, "onReceive: null message");
                return;
            }

            if (Utils.DEBUG) Log.d(TAG, "onReceive: message = " + message);
            // The same broadcast action carries other watch replies as well; any message except
            // the battery reply falls through untouched.
            switch (message)
            {
                case "/ariela_msg_set_battery_info":
                    final String button_data = intent.getStringExtra("data");
                    try
                    {
                        // The "data" extra must be a JSON object with a "state" key, or a
                        // JSONException is logged and nothing is published.
                        final JSONObject payload = new JSONObject(button_data);
                        // The watch may choose its own icon; otherwise the default battery icon is
                        // used.
                        final String iconName = payload.has("icon") ? payload.getString("icon") :
                                SENSOR_ICON;
                        // State of any JSON type is sent as text, so 87 becomes "87".
                        final String value = String.valueOf(payload.get("state"));
                        updateSensor(payload, iconName, value);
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
