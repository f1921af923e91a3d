/*
 * Drives the app's watch and NFC entry points under Robolectric against a stub Home Assistant
 * server. setUp configures the app through ArielaHost with the stub's URL and token and connects
 * one watch node. Each test then either hands a message to WearableArielaService as Play services
 * would, or launches BaseFragmentActivity with an NDEF intent. The watch tests check what reaches
 * the server or what is sent back to node "watch-1". The NFC test puts a proxy registration into
 * SensorsManager's static REGISTRATIONS map, so tearDown has to remove it again.
 */
package com.zenmedor.ariela.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcelable;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.sensorapi.Sensor;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorManager;
import com.zenmedor.arielacore.sensorapi.interfaces.ISensorRegistration;
import com.zenmedor.arielacore.service.SensorsManager;
import com.zenmedor.arielacore.wearable.WearableArielaService;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The watch (WearableArielaService with the messages the watch sends) and an NFC tag
 * (BaseFragmentActivity started with the tag as the system dispatches it).
 */
@RunWith(RobolectricTestRunner.class)
public class WatchNfcTest {

    /**
     * The same id is the key in SensorsManager's registrations, the entry in both active-sensor
     * settings lists, the id passed to the Sensor constructor and the value returned by the
     * proxy's getSensorClass.
     */
    private static final int SENSOR_NFC = 12;

    private HassServerStub server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the stub and the app are fetched, so both come from the reset
        // host.
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        app = ArielaHost.app();
        ArielaHost.configure(app, server.getUrl(), ArielaHost.TOKEN, true);
        SystemComponentsTest.forgetJobEnqueuers();
        // The single connected node has id "watch-1", the id that the entity answer must be
        // addressed to.
        Node watch = () -> "watch-1";
        Wearable.setConnectedNodes(Collections.singletonList(watch));
        // Clearing sent messages lets a test read index 0 as its own answer and lets the command
        // test require the list to stay empty.
        Wearable.clearSentMessages();
    }

    @After
    public void tearDown() throws Exception {
        ArielaHost.stopService();
        server.stop();
        Wearable.setConnectedNodes(null);
        // REGISTRATIONS is static, so without this the proxy entry would stay for later tests; for
        // tests that never added it, remove finds no key and changes nothing.
        registrations().remove(SENSOR_NFC);
    }

    @Test
    public void watchGetsEntitiesLeavingOutExcludedOnes() throws Exception {
        // The launch-items setting is a JSON array of entity ids, and the test expects these two
        // ids to be left out of the watch's list.
        Utils.setSharedValue(app, "setting_app_android_wear_launch_items", "[\"light.kitchen\",\"sensor.phone_battery\"]");
        // startService waits for the first get_states, so the watch's request below is answered
        // from states that are already loaded.
        startService();

        // The request body is empty, and only the path selects the action.
        watchSends("/ariela_msg_get_entities", "");

        // The answer is sent asynchronously, so the test waits, with a 10000 limit, for the first
        // sent message.
        assertTrue(ArielaHost.idleUntil(() -> !Wearable.getSentMessages().isEmpty(), 10000));
        Wearable.SentMessage answer = Wearable.getSentMessages().get(0);
        assertEquals("watch-1", answer.getNodeId());
        assertEquals("/ariela_msg_set_entities", answer.getPath());
        // The reply bytes are JSON shaped as {"result":[...]}, and only entity_id is read from
        // each element.
        JSONArray entities = new JSONObject(new String(answer.getData())).getJSONArray("result");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < entities.length(); i++) {
            ids.add(entities.getJSONObject(i).getString("entity_id"));
        }
        // The count must equal all server states minus the two excluded ones: with 40 states, 38
        // distinct ids are expected, and the HashSet also makes a duplicated entity lower the
        // count.
        assertEquals(server.getStates().length() - 2, ids.size());
        assertTrue(ids.contains("switch.coffee_maker"));
        assertFalse(ids.contains("light.kitchen"));
        assertFalse(ids.contains("sensor.phone_battery"));
    }

    @Test
    public void watchCommandReachesServer() throws Exception {
        // as on Android 12, where the service's receiver asks the app's own permission of the sender
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        // SDK_INT is forced only while startService runs. The finally block restores the runtime
        // level even if startup fails, because the static field would otherwise stay at S_V2 for
        // later tests.
        try {
            startService();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        }

        // The command uses the JSON shape the watch sends: type call_service, then domain, service
        // and the service_data that names the target.
        watchSends("/ariela_msg_send_command", "{\"type\":\"call_service\",\"domain\":\"light\","
                + "\"service\":\"turn_on\",\"service_data\":{\"entity_id\":\"light.kitchen\"}}");

        // The count must be exactly one, so a command forwarded twice makes the wait time out.
        assertTrue(ArielaHost.idleUntil(() -> server.countServiceCalls("light", "turn_on") == 1, 10000));
        assertEquals("on", server.getState("light.kitchen").getString("state"));
        // A command gets no reply message to the watch.
        assertTrue(Wearable.getSentMessages().isEmpty());
    }

    @Test
    public void nfcTagTextReachesSensorsAddon() throws Exception {
        // The list is synchronized because the proxy sensor adds to it from the worker thread
        // below while the main thread polls it.
        List<String> tags = Collections.synchronizedList(new ArrayList<>());
        registrations().put(SENSOR_NFC, recordingSensor(tags));
        // Both settings hold the id as a string inside a JSON array, which here gives ["12"].
        Utils.setSharedValue(app, "setting_active_main_sensors", "[\"" + SENSOR_NFC + "\"]");
        Utils.setSharedValue(app, "setting_active_mobile_app_sensors", "[\"" + SENSOR_NFC + "\"]");
        NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "garage-door"));
        // The broadcast list is taken before the activity is launched, so the tag-read broadcast
        // it sends is captured.
        List<Intent> sent = ArielaHost.receive("com.zenmedor.arielacore.nfc.tagread");

        // The intent matches the system's NDEF dispatch: action ACTION_NDEF_DISCOVERED, MIME type
        // text/plain, and the messages as a Parcelable array.
        Activity reader = ArielaHost.launch(BaseFragmentActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setType("text/plain").putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{tag}));
        // The activity handles the tag and finishes at once instead of staying on screen.
        assertTrue(reader.isFinishing());
        ArielaHost.idle(100);
        assertFalse(sent.isEmpty());
        // The last broadcast is used in case more than one was sent.
        Intent read = sent.get(sent.size() - 1);
        assertEquals("garage-door", read.getStringExtra("extra_nfc_tag"));
        // Exactly one job must be pending in the JobScheduler, so the tag read is queued once.
        assertEquals(1, app.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs().size());

        // the system runs the enqueued job; the tag has no server work, so only the addon is awaited
        ArielaJobIntentService job = Robolectric.buildService(ArielaJobIntentService.class).create().get();
        Intent work = read;
        // onHandleWork runs on its own thread, as the job's worker would. Making it a daemon
        // thread means it cannot keep the JVM alive if the work blocks.
        Thread worker = new Thread(() -> job.onHandleWork(work));
        worker.setDaemon(true);
        worker.start();
        // The wait ends when the proxy sensor's onUpdateIntentReceived has recorded the tag text.
        assertTrue(ArielaHost.idleUntil(() -> tags.contains("garage-door"), 10000));

        // This is a MIME record rather than a well-known text record, yet the intent carries the
        // same text/plain type.
        NdefMessage mime = new NdefMessage(NdefRecord.createMime("text/plain", "on".getBytes()));
        Activity skipped = ArielaHost.launch(BaseFragmentActivity.class, new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setType("text/plain").putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{mime}));
        // For this record only the finishing of the activity is checked.
        assertTrue(skipped.isFinishing());
    }

    /**
     * Starts the hosted service, then waits with a 10000 limit until the stub has received a
     * get_states websocket message and exactly one authentication.
     */
    private void startService() {
        ArielaHost.hostService();
        assertTrue(ArielaHost.idleUntil(() -> !server.getReceivedWsMessages("get_states").isEmpty()
                && server.getAuthenticatedCount() == 1, 10000));
        // The extra 300 ms idle lets work queued after the state load run before the test sends
        // anything.
        ArielaHost.idle(300);
    }

    /** Play services hands the watch's message to the declared WearableListenerService. */
    private void watchSends(String path, String data) {
        // A new service instance is built per message through Robolectric's lifecycle, so onCreate
        // runs before onMessageReceived.
        WearableArielaService service = Robolectric.buildService(WearableArielaService.class).create().get();
        service.onMessageReceived(new MessageEvent() {
            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                // The bytes use the platform default charset; the JSON passed in here is ASCII, so
                // it reads back unchanged.
                return data.getBytes();
            }
        });
    }

    /** Sensor 12 (NFC) has no module in the app; this one stands in for it and keeps the tags it gets. */
    private static ISensorRegistration recordingSensor(List<String> tags) {
        // The dynamic proxy implements ISensorRegistration. getInstance builds a Sensor bound to
        // the manager in args[0], getSensorClass answers 12, and every other method returns null.
        return (ISensorRegistration) Proxy.newProxyInstance(WatchNfcTest.class.getClassLoader(),
                new Class<?>[]{ISensorRegistration.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getInstance")) {
                        // The device class, names and type only fill the Sensor constructor; the
                        // last argument, SENSOR_NFC, ties the instance to the registration key.
                        return new Sensor((ISensorManager) args[0], Sensor.DEVICE_CLASS.DEVICE_CLASS_POWER, "nfc",
                                Sensor.SENSOR_TYPE.ATTR_SENSOR_TYPE_SENSOR, "_nfc", "", SENSOR_NFC) {
                            @Override
                            public void cleanup() {
                            }

                            @Override
                            public void onUpdateIntentReceived(Intent intent) {
                                // Records the extra_nfc_tag text, the same extra the broadcast is
                                // checked for.
                                tags.add(intent.getStringExtra("extra_nfc_tag"));
                            }
                        };
                    }
                    return method.getName().equals("getSensorClass") ? SENSOR_NFC : null;
                });
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, ISensorRegistration> registrations() throws Exception {
        // The private static field is read by reflection, and get(null) works because the field is
        // static. The map returned is the field's own object, so put and remove change
        // SensorsManager's registrations.
        Field field = SensorsManager.class.getDeclaredField("REGISTRATIONS");
        field.setAccessible(true);
        return (Map<Integer, ISensorRegistration>) field.get(null);
    }
}
