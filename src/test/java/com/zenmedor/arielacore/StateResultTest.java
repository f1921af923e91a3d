/*
 * Unit tests of the entity-map parsing rules, run without a service. Helpers build replies and
 * events as JSON text. extract feeds a raw reply through Utils.getObjectResultFromString and
 * HassUtils.extractEntitiesFromStateResult into a LinkedHashMap, so insertion order can be
 * checked. The event tests deserialize a state_changed frame with Ason into EventResult and pass
 * its data to HassUtils.updateEntityFromEventResult.
 */
package com.zenmedor.arielacore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.afollestad.ason.Ason;
import com.zenmedor.arielacore.api.EntityType;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.results.EventResult;
import com.zenmedor.arielacore.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The rules the entity map rests on: a get_states reply turned into entities
 * (Utils.getObjectResultFromString + HassUtils.extractEntitiesFromStateResult), and a state_changed
 * event applied to the map (HassUtils.updateEntityFromEventResult).
 */
@RunWith(RobolectricTestRunner.class)
public class StateResultTest {

    /**
     * Builds one state object. attributes is inserted as raw text, so it must already be a JSON
     * object literal; both timestamps are fixed.
     */
    private static String state(String id, String state, String attributes) {
        return "{\"entity_id\":\"" + id + "\",\"state\":\"" + state + "\",\"attributes\":" + attributes
                + ",\"last_changed\":\"2020-05-20T07:45:10.102938+00:00\","
                + "\"last_updated\":\"2020-05-20T07:45:11.102938+00:00\"}";
    }

    /**
     * Wraps the given states in a successful result frame with a fixed id. Passing no states gives
     * an empty array.
     */
    private static String reply(String... states) {
        return "{\"id\":5,\"type\":\"result\",\"success\":true,\"result\":[" + String.join(",", states) + "]}";
    }

    /**
     * Returns the extractor's verdict. The tests below show it is true for a state array and false
     * for an error, a string result or an object result.
     */
    private static boolean extract(String reply, Map<String, Entity> map) {
        return HassUtils.extractEntitiesFromStateResult(Utils.getObjectResultFromString(reply), map);
    }

    @Test
    public void getStatesReplyFillsMapInOrderWithTypes() {
        Map<String, Entity> map = new LinkedHashMap<>();
        assertTrue(extract(reply(
                state("sensor.outside", "14.2", "{\"unit_of_measurement\":\"°C\",\"friendly_name\":\"Outside\"}"),
                state("light.kitchen", "off", "{\"brightness\":0}"),
                state("media_player.tv", "playing", "{}")), map));

        // Keys must follow the order of the reply, which the LinkedHashMap preserves.
        assertEquals(new ArrayList<>(map.keySet()).toString(), "[sensor.outside, light.kitchen, media_player.tv]");
        Entity outside = map.get("sensor.outside");
        assertEquals("14.2", outside.getCurrentState());
        assertEquals(EntityType.SENSOR, outside.type);
        assertEquals("Outside", outside.getFriendlyName());
        assertEquals("°C", outside.attributes.getString("unit_of_measurement"));
        assertEquals("2020-05-20T07:45:11.102938+00:00", outside.last_updated);
        // A light entity is expected to get EntityType.SWITCH.
        assertEquals(EntityType.SWITCH, map.get("light.kitchen").type);
        assertEquals(EntityType.MEDIA_PLAYER, map.get("media_player.tv").type);
    }

    @Test
    public void newReplyReplacesMapAndLaterDuplicateWins() {
        Map<String, Entity> map = new LinkedHashMap<>();
        extract(reply(state("light.a", "on", "{}"), state("light.b", "on", "{}")), map);
        // The second reply replaces the first entirely: light.a disappears, and of the two light.b
        // entries the later one, on, is kept.
        assertTrue(extract(reply(state("light.b", "off", "{}"), state("light.b", "on", "{}")), map));
        assertEquals(1, map.size());
        assertEquals("on", map.get("light.b").getCurrentState());
    }

    @Test
    public void repliesWithoutStateArrayLeaveMapAlone() {
        Map<String, Entity> map = new LinkedHashMap<>();
        extract(reply(state("light.a", "on", "{}")), map);
        Entity before = map.get("light.a");

        String error = "{\"id\":5,\"type\":\"result\",\"success\":false,"
                + "\"error\":{\"code\":\"unknown_error\",\"message\":\"boom\"}}";
        // An error reply returns false.
        assertFalse(extract(error, map));
        // a string result stays the string itself (the long-lived token reply)
        String token = "{\"id\":6,\"type\":\"result\",\"success\":true,\"result\":\"abc.def\"}";
        assertEquals("abc.def", Utils.getObjectResultFromString(token));
        // A string result and an object result both return false.
        assertFalse(extract(token, map));
        assertFalse(extract("{\"id\":7,\"type\":\"result\",\"success\":true,\"result\":{\"a\":1}}", map));
        // The map still holds the very same Entity instance after all three failed extractions.
        assertSame(before, map.get("light.a"));
        assertEquals(1, map.size());
    }

    /**
     * Builds a state_changed event frame. oldState and newState are inserted as raw text, so
     * passing the text null yields a JSON null.
     */
    private static EventResult event(String id, String oldState, String newState) {
        return Ason.deserialize(new Ason("{\"id\":2,\"type\":\"event\",\"event\":{\"event_type\":\"state_changed\","
                + "\"data\":{\"entity_id\":\"" + id + "\",\"old_state\":" + oldState + ",\"new_state\":" + newState + "}}}"),
                EventResult.class);
    }

    @Test
    public void stateChangedEventUpdatesAddsAndRemovesEntities() {
        Map<String, Entity> map = new LinkedHashMap<>();
        extract(reply(state("light.kitchen", "off", "{\"friendly_name\":\"Kitchen\"}")), map);

        EventResult changed = event("light.kitchen", "null", state("light.kitchen", "on", "{\"friendly_name\":\"Kitchen\",\"brightness\":200}"));
        assertEquals("state_changed", changed.event.event_type);
        // The returned entity is the instance now stored under its id, and it carries the new
        // state and attributes.
        Entity updated = HassUtils.updateEntityFromEventResult(changed.event.data, map);
        assertSame(updated, map.get("light.kitchen"));
        assertEquals("on", map.get("light.kitchen").getCurrentState());
        assertEquals(200, map.get("light.kitchen").attributes.getInt("brightness"));

        // an entity the map does not hold is added; a change without a new state removes it
        HassUtils.updateEntityFromEventResult(event("light.new", "null", state("light.new", "on", "{}")).event.data, map);
        assertEquals("on", map.get("light.new").getCurrentState());
        // A null new state removes the entity, and the call then returns null.
        assertNull(HassUtils.updateEntityFromEventResult(event("light.kitchen", state("light.kitchen", "on", "{}"), "null").event.data, map));
        assertFalse(map.containsKey("light.kitchen"));
    }
}
