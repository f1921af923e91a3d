/*
 * Robolectric tests of the service core, run end to end. Each test resets the host, starts a fresh
 * HassServerStub and writes the server URL, the secret and the auth mode into settings before
 * anything binds. A test then starts the service through ArielaHost, takes the ServiceClient
 * singleton and registers one shared callback. That callback records connection events in events
 * and entity pushes in updates. Waits idle the host through ArielaHost.idleUntil with a 15 s cap,
 * so assertions run only after asynchronous replies have been handled.
 */
package com.zenmedor.arielacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zenmedor.arielacore.api.requests.CustomRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.arielacore.service.ArielaService;
import com.zenmedor.arielacore.service.ArielaStateMachine;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;
import com.zenmedor.arielacore.service.addons.HassWebSocket;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The service core's jobs, each from the service's start: ServiceClient binds ArielaService, whose
 * settings point at the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceCoreTest {

    /**
     * Cap in milliseconds that every ArielaHost.idleUntil wait in this class passes.
     */
    private static final long WAIT = 15000;

    private HassServerStub server;
    private Context app;
    /**
     * Names of connection and entity events in arrival order. Tests check these names with
     * contains, never by position.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Entities pushed through onEntityUpdated, in arrival order. stateChangedEventReachesClient
     * reads the first one.
     */
    private final List<Entity> updates = new ArrayList<>();

    /**
     * One callback instance is shared by all tests, so tearDown can remove exactly the listener
     * that bind() added.
     */
    private final IServiceClientCallback callback = new IServiceClientCallback() {
        public void onWebsocketConnected() { events.add("connected"); }
        public void onWebsocketDisconnected() { events.add("disconnected"); }
        public void onEntitiesAvailable(Map<String, Entity> states) { events.add("entities"); }
        public void onEntityUpdated(Entity entity) { updates.add(entity); }
        public void onServiceConnected() {
            // as the screens do: entities the service loaded before this client bound are asked for
            ServiceClient client = ServiceClient.getInstance(null);
            // Any nonzero auth state counts as logged in here. wrongTokenIsRefused shows that a
            // refused login leaves the state at 0, so in that case no entity request is made.
            if (client.getAuthState() != 0) {
                client.getEntities();
            }
        }
        public void onSwitchServerEvent() { }
        public void onLovelaceConfigurationChanged() { }
    };

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        app = ArielaHost.app();
        // The last argument picks token auth. legacyPasswordAuthenticates calls configure again
        // with false before binding, which works because nothing has connected at this point.
        ArielaHost.configure(app, server.getUrl(), ArielaHost.TOKEN, true);
    }

    @After
    public void tearDown() {
        // The null check lets tests that never bind a client, such as
        // restModeLoadsStatesAndCallsService, tear down as well.
        ServiceClient client = ServiceClient.getInstance(null);
        if (client != null) {
            client.removeListener(callback);
        }
        // The service is stopped first and the stub server second.
        ArielaHost.stopService();
        server.stop();
    }

    /**
     * The service is hosted before the client singleton is fetched, so the client has a running
     * service to bind to.
     */
    private ServiceClient bind() {
        ArielaHost.hostService();
        ServiceClient client = ServiceClient.getInstance(app);
        client.addListener(callback);
        return client;
    }

    /**
     * Binds and waits until the client holds the stand-in's entities, with every reply handled that
     * the service asked for so far (a late get_states reply would bring back older states).
     */
    private ServiceClient bindLoaded() {
        ServiceClient client = bind();
        // The entities event arrives only after login, which the next line confirms.
        assertTrue(ArielaHost.idleUntil(() -> events.contains("entities"), WAIT));
        assertTrue(client.isAuthenticated());
        // replies are handled in order on one thread: once this one is, the earlier ones are
        AtomicReference<Boolean> done = new AtomicReference<>();
        // get_config serves only as a marker. Its content is ignored; all that matters is that the
        // listener has set a flag.
        assertTrue(client.send(new CustomRequest("get_config"), listener(done)));
        assertTrue(ArielaHost.idleUntil(() -> done.get() != null, WAIT));
        // A short extra idle after the marker reply lets work queued behind it settle before the
        // test goes on.
        ArielaHost.idle(40);
        return client;
    }

    /**
     * Adapts the AIDL result callback to an AtomicReference: null means no reply yet, otherwise it
     * holds the ok flag. The result bytes and the compression flag are dropped.
     */
    private static IResultRequestListener listener(AtomicReference<Boolean> success) {
        return new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean ok, byte[] result, boolean compressed) {
                success.set(ok);
            }
        };
    }

    /**
     * Reads the stored server secret, with an empty string when it is unset.
     */
    private String secret() {
        return Utils.getSharedStringValue(app, "ha_server_password_key", "");
    }

    @Test
    public void tokenAuthenticates() {
        ServiceClient client = bind();
        assertTrue(ArielaHost.idleUntil(client::isAuthenticated, WAIT));
        assertTrue(ArielaHost.idleUntil(() -> events.contains("connected"), WAIT));
        // The first auth message the stub received must carry access_token, which shows token mode
        // was used.
        assertTrue(server.getReceivedWsMessages("auth").get(0).has("access_token"));
    }

    @Test
    public void legacyPasswordAuthenticates() {
        // Reconfigures with a password and token mode off before binding, so the stub must see
        // api_password instead.
        ArielaHost.configure(app, server.getUrl(), "stub-password", false);
        ServiceClient client = bind();
        assertTrue(ArielaHost.idleUntil(client::isAuthenticated, WAIT));
        assertEquals("stub-password", server.getReceivedWsMessages("auth").get(0).optString("api_password"));
    }

    @Test
    public void wrongTokenIsRefused() {
        // The stub refuses this token, so the test waits for a disconnect rather than for login.
        ArielaHost.configure(app, server.getUrl(), "not-a-token", true);
        ServiceClient client = bind();
        assertTrue(ArielaHost.idleUntil(() -> events.contains("disconnected"), WAIT));
        assertFalse(client.isAuthenticated());
        // A refused login leaves auth state 0, and the stub counts no successful logins.
        assertEquals(0, client.getAuthState());
        assertEquals(0, server.getAuthenticatedCount());
    }

    @Test
    public void temporaryTokenIsSwappedForLongLivedOne() {
        // Marks the stored token as temporary before binding. bindLoaded returns only after every
        // reply requested so far is handled, which the checks below rely on.
        Utils.setSharedBooleanValue(app, "ha_server_temporary_key", true);
        bindLoaded();
        // The stored secret must have changed and be a token the stub knows, and the temporary
        // flag must now read false even though the default given is true.
        assertNotEquals(ArielaHost.TOKEN, secret());
        assertTrue(server.hasToken(secret()));
        assertFalse(Utils.getSharedBooleanValue(app, "ha_server_temporary_key", true));
    }

    @Test
    public void entitiesLoad() throws Exception {
        ServiceClient client = bindLoaded();
        // The service object's binder is wrapped as an IArielaService proxy, so the service's own
        // view can be compared with the client's.
        IArielaService service = IArielaService.Stub.asInterface(
                ArielaHost.hostService().onBind(new Intent(app, ArielaService.class)));
        JSONArray states = server.getStates();
        assertEquals(states.length(), service.getEntitiesCount());
        List<String> ids = service.getEntitiesIds();
        // Ids must come back in the stub's get_states order, index by index.
        for (int i = 0; i < states.length(); i++) {
            assertEquals(states.getJSONObject(i).getString("entity_id"), ids.get(i));
        }
        Entity kitchen = service.getEntityById("light.kitchen");
        assertEquals("off", kitchen.getCurrentState());
        assertEquals("Kitchen", kitchen.getFriendlyName());
        // The client's map must hold as many entities as the service reports.
        assertEquals(states.length(), client.getEntities().size());
    }

    @Test
    public void stateChangedEventReachesClient() {
        ServiceClient client = bindLoaded();
        // Changing a state on the stub makes it push state_changed. The first update the callback
        // gets must be that entity with the new value, and the client's map must agree.
        server.setState("sensor.outside_temperature", "31.5");
        assertTrue(ArielaHost.idleUntil(() -> !updates.isEmpty(), WAIT));
        assertEquals("sensor.outside_temperature", updates.get(0).id);
        assertEquals("31.5", updates.get(0).getCurrentState());
        assertEquals("31.5", client.getEntityById("sensor.outside_temperature").getCurrentState());
    }

    @Test
    public void toggleRequestTurnsLightOn() {
        ServiceClient client = bindLoaded();
        AtomicReference<Boolean> success = new AtomicReference<>();
        // ToggleRequest with true asks for the light to be turned on. The client's state, the
        // stub's state and a single light.turn_on call are all checked before the result flag.
        assertTrue(client.send(new ToggleRequest(client.getEntityById("light.garden"), true), listener(success)));
        assertTrue(ArielaHost.idleUntil(() -> "on".equals(client.getEntityById("light.garden").getCurrentState()), WAIT));
        assertEquals("on", server.getState("light.garden").optString("state"));
        assertEquals(1, server.countServiceCalls("light", "turn_on"));
        // The result callback may run after the state change is seen, so it gets a wait of its
        // own.
        assertTrue(ArielaHost.idleUntil(() -> success.get() != null, WAIT));
        assertTrue(success.get());
    }

    /**
     * Requests the Lovelace config with a result callback and null as the second argument, then
     * idles until the callback has stored it.
     */
    private JSONObject lovelace(ServiceClient client) {
        AtomicReference<JSONObject> config = new AtomicReference<>();
        client.getLovelaceConfig(config::set, null);
        assertTrue(ArielaHost.idleUntil(() -> config.get() != null, WAIT));
        return config.get();
    }

    @Test
    public void lovelaceConfigFromServer() throws Exception {
        ServiceClient client = bindLoaded();
        JSONObject config = lovelace(client);
        // The two configs are compared as serialized strings, so key order counts as well as
        // content.
        assertEquals(server.getLovelaceConfig().toString(), config.toString());
    }

    @Test
    public void lovelaceConfigBuiltFromGroupsWhenServerHasNone() throws Exception {
        // With no config on the stub, the client has to build the views from group entities.
        server.setLovelaceConfig(null);
        ServiceClient client = bindLoaded();
        // Even with this home string set, the first view is expected to be titled Home.
        client.setHomeString("Home screen");
        JSONArray views = lovelace(client).getJSONArray("views");
        // group.default_view first, then each group with view: true, titled by its friendly name
        assertEquals(2, views.length());
        assertEquals("Home", views.getJSONObject(0).getString("title"));
        assertEquals("mdi:home", views.getJSONObject(0).getString("icon"));
        assertEquals("Security", views.getJSONObject(1).getString("title"));
        // The default view's badges carry the sensor, and its cards include a thermostat card.
        assertTrue(views.getJSONObject(0).getJSONArray("badges").toString().contains("sensor.outside_temperature"));
        assertTrue(views.getJSONObject(0).getJSONArray("cards").toString().contains("\"thermostat\""));
        // each view holds only its groups' members
        assertFalse(views.getJSONObject(0).toString().contains("alarm_control_panel.home"));
        assertTrue(views.getJSONObject(1).getJSONArray("cards").toString().contains("alarm_control_panel.home"));
        assertFalse(views.getJSONObject(1).toString().contains("climate.living_room"));
    }

    @Test
    public void restModeLoadsStatesAndCallsService() throws Exception {
        List<String> heard = new ArrayList<>();
        // Builds a state machine directly, with a listener that records events and false as the
        // last argument, so neither the service nor the client takes part.
        ArielaStateMachine machine = new ArielaStateMachine(app, new HassWebSocket.IWebsocketListener() {
            public void onWebsocketConnected() { heard.add("connected"); }
            public void onWebsocketDisconnected() { }
            public void onLovelaceConfigurationChanged() { }
            public void onEntitiesAvailable() { heard.add("entities"); }
            public void onEntityUpdated(String event) { }
            public void onActionsExecuteFinished() { }
        }, false);
        try {
            // Auth state 2 is expected straight after construction with this flag, before any
            // request.
            assertEquals(2, machine.getAuthState());
            // loadStates has to be called explicitly here, and the listener's entities event marks
            // that it is done.
            machine.loadStates();
            assertTrue(ArielaHost.idleUntil(() -> heard.contains("entities"), WAIT));
            assertEquals(server.getStates().length(), machine.getEntitiesCount());
            AtomicReference<Boolean> success = new AtomicReference<>();
            machine.send(new ToggleRequest(machine.getEntityById("switch.coffee_maker"), "toggle"), listener(success));
            assertTrue(ArielaHost.idleUntil(() -> success.get() != null, WAIT));
            assertTrue(success.get());
            assertEquals(1, server.countServiceCalls("switch", "toggle"));
            // After this toggle the machine's cached state must differ from the stub's new state,
            // so the call leaves the local entity unchanged.
            assertNotEquals(machine.getEntityById("switch.coffee_maker").getCurrentState(),
                    server.getState("switch.coffee_maker").getString("state"));

            // Reset so that the wait below sees only the second reply.
            success.set(null);
            // An unknown service name must produce a failed result.
            machine.send(new ToggleRequest(machine.getEntityById("switch.coffee_maker"), "no_such_service"), listener(success));
            assertTrue(ArielaHost.idleUntil(() -> success.get() != null, WAIT));
            assertFalse(success.get());
        } finally {
            // cleanup sits in finally, so a failed assertion does not leave the machine running.
            machine.cleanup();
        }
    }

    @Test
    public void autoReconnectAfterDroppedConnection() {
        // Auto-reconnect is turned on before binding.
        Utils.setSharedBooleanValue(app, "settings_autoreconnect", true);
        ServiceClient client = bindLoaded();
        // Dropping all stub connections must raise disconnected and clear the client's login.
        server.dropConnections();
        assertTrue(ArielaHost.idleUntil(() -> events.contains("disconnected"), WAIT));
        assertFalse(client.isAuthenticated());
        // the addon waits 10 s before its first try
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(ArielaHost.idleUntil(client::isAuthenticated, WAIT));
        // After the reconnect the stub must report exactly one authenticated connection.
        assertEquals(1, server.getAuthenticatedCount());
    }

    @Test
    public void deviceRegistersOnceThenUpdatesThroughWebhook() throws Exception {
        bindLoaded();
        // Waits until the stub has received a registration and the saved flag is set, both at
        // once.
        assertTrue(ArielaHost.idleUntil(() -> !server.getRegistrations().isEmpty()
                && Utils.getSharedBooleanValue(app, "setting_key_mobile_app_saved", false), WAIT));
        JSONObject registration = server.getRegistrations().get(0);
        // The registration carries the app's package name as app_id.
        assertEquals(app.getPackageName(), registration.getString("app_id"));

        // a later start of the service connects again
        ArielaHost.stopService();
        // A second start must update through the webhook rather than register again. The device
        // name has to match, the registration count stays at one, and a stored app id must exist.
        ArielaHost.hostService();
        assertTrue(ArielaHost.idleUntil(() -> !server.getWebhookBodies("update_registration").isEmpty(), WAIT));
        JSONObject update = server.getWebhookBodies("update_registration").get(0);
        assertEquals(registration.getString("device_name"), update.getJSONObject("data").getString("device_name"));
        assertEquals(1, server.getRegistrations().size());
        assertNotNull(Utils.getSharedStringValue(app, "setting_key_mobile_app_id", null));
    }
}
