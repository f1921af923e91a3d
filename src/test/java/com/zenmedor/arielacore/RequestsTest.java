/*
 * Checks the JSON each request class sends by serializing it with HassRequest.toAson(), reparsing
 * the text with org.json, and comparing key sets and values. The helpers build a bare Entity that
 * has only an id, turn a request into a JSONObject, and render that object's keys as one sorted
 * string, so a whole key set can be checked with a single assertEquals. The Lovelace test changes
 * a shared setting on the host application, so it resets the host first and sets the server
 * version before each request it builds.
 */
package com.zenmedor.arielacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenmedor.arielacore.api.requests.AuthRequest;
import com.zenmedor.arielacore.api.requests.AuthTokenRequest;
import com.zenmedor.arielacore.api.requests.DeviceTrackerRequest;
import com.zenmedor.arielacore.api.requests.GroupToggleRequest;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.api.requests.LovelaceRequest;
import com.zenmedor.arielacore.api.requests.LovelaceSaveRequest;
import com.zenmedor.arielacore.api.requests.PermanentTokenRequest;
import com.zenmedor.arielacore.api.requests.SelectRequest;
import com.zenmedor.arielacore.api.requests.StatesRequest;
import com.zenmedor.arielacore.api.requests.SubscribeEventsRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.common.Utils;
import com.zenmedor.host.ArielaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * What the request classes put on the wire (shared/hass-protocol.md): HassRequest.toAson() over
 * the fields of the request and its superclasses.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    /**
     * Only the id is set; the requests below take their domain and entity_id from it, so
     * light.kitchen gives the domain light.
     */
    private static Entity entity(String id) {
        Entity entity = new Entity();
        entity.id = id;
        return entity;
    }

    private static JSONObject json(HassRequest request) throws Exception {
        // Round-tripping through text means the assertions read exactly what would be sent, using
        // org.json's getters.
        return new JSONObject(request.toAson().toString());
    }

    private static String keys(JSONObject json) {
        // A TreeSet sorts the keys, so a result such as [access_token, type] does not depend on
        // the JSONObject's iteration order.
        TreeSet<String> keys = new TreeSet<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys.toString();
    }

    @Test
    public void serviceCallCarriesDomainServiceAndDataWithoutId() throws Exception {
        JSONObject on = json(new ToggleRequest(entity("light.kitchen"), true));
        // The exact key set shows that a service call sends no id field, only these four keys.
        assertEquals("[domain, service, service_data, type]", keys(on));
        assertEquals("call_service", on.getString("type"));
        assertEquals("light", on.getString("domain"));
        assertEquals("turn_on", on.getString("service"));
        assertEquals("{\"entity_id\":\"light.kitchen\"}", on.getJSONObject("service_data").toString());

        // The service name depends on both the flag and the domain: false gives turn_off, and the
        // lock domain maps true to lock and false to unlock.
        assertEquals("turn_off", json(new ToggleRequest(entity("switch.fan"), false)).getString("service"));
        assertEquals("lock", json(new ToggleRequest(entity("lock.door"), true)).getString("service"));
        assertEquals("unlock", json(new ToggleRequest(entity("lock.door"), false)).getString("service"));

        JSONObject group = json(new GroupToggleRequest(entity("group.all_lights"), false));
        // A group toggle goes through the homeassistant domain, not the entity's own group domain.
        assertEquals("homeassistant", group.getString("domain"));
        assertEquals("turn_off", group.getString("service"));
        assertEquals("group.all_lights", group.getJSONObject("service_data").getString("entity_id"));
    }

    @Test
    public void serviceDataKeepsValueTypes() throws Exception {
        JSONObject brightness = json(new ToggleRequest(entity("light.kitchen"), 128)).getJSONObject("service_data");
        // Comparing against the int 128 checks that the value stays an integer rather than
        // becoming a string.
        assertEquals(128, brightness.get("brightness"));
        // Passing a brightness still selects turn_on.
        assertEquals("turn_on", json(new ToggleRequest(entity("light.kitchen"), 128)).getString("service"));

        Object rgb = json(new ToggleRequest(entity("light.kitchen"), 255, 10, 0))
                .getJSONObject("service_data").get("rgb_color");
        // The three colour components must arrive as a JSON array in the order given.
        assertTrue(rgb instanceof JSONArray);
        assertEquals("[255,10,0]", rgb.toString());

        JSONObject select = json(new SelectRequest(entity("input_select.house_mode"), "Away"));
        assertEquals("input_select", select.getString("domain"));
        assertEquals("select_option", select.getString("service"));
        assertEquals("Away", select.getJSONObject("service_data").getString("option"));
        assertEquals("input_select.house_mode", select.getJSONObject("service_data").getString("entity_id"));
    }

    @Test
    public void deviceTrackerSeeSendsGpsPairAndNoEntity() throws Exception {
        // An empty location string writes no location_name key, and this seven-argument form
        // writes no source_type key.
        JSONObject see = json(new DeviceTrackerRequest("Pixel 4a", 52.5, 13.4, 20, 80, "", "Anna's phone"));
        assertEquals("device_tracker", see.getString("domain"));
        assertEquals("see", see.getString("service"));
        JSONObject data = see.getJSONObject("service_data");
        assertEquals("[battery, dev_id, gps, gps_accuracy, host_name]", keys(data));
        // dev_id is the device name lowercased, with its space replaced by an underscore.
        assertEquals("pixel_4a", data.getString("dev_id"));
        // Latitude and then longitude form the two-element gps array; a delta of 0 requires the
        // doubles to match exactly.
        assertEquals(52.5, data.getJSONArray("gps").getDouble(0), 0);
        assertEquals(13.4, data.getJSONArray("gps").getDouble(1), 0);
        assertEquals(20, data.getInt("gps_accuracy"));

        // The eight-argument form adds a source type; the non-empty location is sent as
        // location_name, and the null host name leaves host_name out.
        JSONObject router = json(new DeviceTrackerRequest("p", 1, 2, 3, 4, "home", null, "router"))
                .getJSONObject("service_data");
        assertEquals("home", router.getString("location_name"));
        assertEquals("router", router.getString("source_type"));
        assertFalse(router.has("host_name"));
    }

    @Test
    public void authMessagesUseTheirWireNames() throws Exception {
        JSONObject token = json(new AuthTokenRequest("abc"));
        // A token login sends access_token and nothing else besides type.
        assertEquals("[access_token, type]", keys(token));
        assertEquals("auth", token.getString("type"));
        assertEquals("abc", token.getString("access_token"));

        JSONObject password = json(new AuthRequest("secret"));
        // A password login sends api_password instead.
        assertEquals("[api_password, type]", keys(password));
        assertEquals("secret", password.getString("api_password"));
    }

    @Test
    public void staticAndIgnoredFieldsStayOut() throws Exception {
        JSONObject permanent = json(new PermanentTokenRequest());
        // The exact key set catches any extra field that leaks into the message.
        assertEquals("[client_name, lifespan, type]", keys(permanent));
        assertEquals("auth/long_lived_access_token", permanent.getString("type"));
        // Only a positive lifespan is required, not a particular value.
        assertTrue(permanent.getInt("lifespan") > 0);

        // The config object stays nested as given, not flattened or turned into a string.
        JSONObject save = json(new LovelaceSaveRequest(new JSONObject("{\"views\":[{\"title\":\"Home\"}]}")));
        assertEquals("[config, type]", keys(save));
        assertEquals("lovelace/config/save", save.getString("type"));
        assertEquals("Home", save.getJSONObject("config").getJSONArray("views").getJSONObject(0).getString("title"));

        assertEquals("{\"type\":\"get_states\"}", json(new StatesRequest()).toString());
        assertEquals("state_changed", json(new SubscribeEventsRequest("state_changed")).getString("event_type"));
        // A null type produces an empty object, so null fields are left out rather than written as
        // null.
        assertEquals("{}", json(new HassRequest(null)).toString());
    }

    @Test
    public void lovelaceRequestFollowsServerVersionAndDashboard() throws Exception {
        // Resetting the host makes the shared settings start fresh before the version is set.
        ArielaHost.reset();
        // A server reporting 0.83.2 gets the older frontend/lovelace_config command, with no
        // url_path for a null dashboard.
        Utils.setSharedValue(ArielaHost.app(), "SETTING_KEY_HA_VERSION", "0.83.2");
        JSONObject old = json(LovelaceRequest.getLovelaceRequest(ArielaHost.app(), null));
        assertEquals("[type]", keys(old));
        assertEquals("frontend/lovelace_config", old.getString("type"));

        Utils.setSharedValue(ArielaHost.app(), "SETTING_KEY_HA_VERSION", "0.110.0");
        // From 0.110.0 the command is lovelace/config, and the dashboard name default_view adds no
        // url_path.
        JSONObject overview = json(LovelaceRequest.getLovelaceRequest(ArielaHost.app(), "default_view"));
        assertEquals("[type]", keys(overview));
        assertEquals("lovelace/config", overview.getString("type"));
        JSONObject garden = json(LovelaceRequest.getLovelaceRequest(ArielaHost.app(), "dashboard-garden"));
        assertEquals("lovelace/config", garden.getString("type"));
        // A named dashboard such as dashboard-garden is sent as url_path.
        assertEquals("dashboard-garden", garden.getString("url_path"));
    }
}
