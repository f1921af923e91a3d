/*
 * Opens DashboardActivity against the stub server's example Lovelace config. Each test finds card
 * view holders by class in one tab's RecyclerView, acts on their views by click, long click, touch
 * or text, and asserts the service call, dialog or started activity that follows. view launches
 * the dashboard once per test and keeps it in a field, so later calls only switch tabs. The tests
 * that replace the config with setLovelaceConfig all do so before their first view call. call,
 * dialog and started each wait for one outcome; dialog also dismisses the dialog and resets the
 * shadow so the next dialog can be detected. The h8000dp qualifier makes the screen tall, and row
 * only searches children that are laid out.
 */
package com.zenmedor.ariela.view.lovelace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.ramijemli.percentagechartview.PercentageChartView;
import com.zenmedor.ariela.DashboardActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.ClimateInfoDialog;
import com.zenmedor.ariela.moreoptions.EntityEditorDialog;
import com.zenmedor.ariela.moreoptions.GenericInfoDialog;
import com.zenmedor.ariela.moreoptions.LightInfoDialog;
import com.zenmedor.ariela.view.customcards.BigNumberCardHolder;
import com.zenmedor.ariela.view.customcards.LightEntityCardHolder;
import com.zenmedor.ariela.view.customcards.LovelaceRokuCardViewHolder;
import com.zenmedor.ariela.view.customcards.LovelaceXiaomiVacuumViewHolder;
import com.zenmedor.host.ArielaHost;
import com.zenmedor.stubserver.HassServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The cards and rows of the example home as the dashboard shows them, each doing its action at
 * the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h8000dp")
public class CardsTest {

    private HassServerStub server;
    /**
     * The field stays null until view launches the dashboard. JUnit creates a new test instance
     * per test, so each test launches its own dashboard.
     */
    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        ArielaHost.reset();
        server = ArielaHost.exampleServer();
        ArielaHost.configure(ArielaHost.app(), server.getUrl(), ArielaHost.TOKEN, true);
        // Only the service starts here; the dashboard is launched on demand by view.
        ArielaHost.hostService();
    }

    @After
    public void tearDown() {
        ArielaHost.stopService();
        server.stop();
    }

    @Test
    public void entitiesCardHeaderToggleSwitchesItsEntities() throws Exception {
        // view(0) is the first tab, and the first group holder there is the entities card.
        LovelaceGroupViewHolder card = card(view(0), LovelaceGroupViewHolder.class);
        CompoundButton toggle = card.itemView.findViewById(R.id.state_switch);
        // The header toggle starts visible and checked, so one click is a switch-off.
        assertTrue(toggle.isShown() && toggle.isChecked());
        toggle.performClick();
        // One click produces a turn_off in each domain, each naming its own entity.
        assertEquals("light.living_room", call("light", "turn_off").getString("entity_id"));
        assertEquals("switch.coffee_maker", call("switch", "turn_off").getString("entity_id"));
        assertEquals("fan.bedroom_fan", call("fan", "turn_off").getString("entity_id"));
        assertEquals("input_boolean.guest_mode", call("input_boolean", "turn_off").getString("entity_id"));
    }

    @Test
    public void entityRowsCallTheirServices() throws Exception {
        RecyclerView rows = card(view(0), LovelaceGroupViewHolder.class).childRecycler;
        row(rows, "Coffee").findViewById(R.id.state_switch).performClick();
        assertEquals("switch.coffee_maker", call("switch", "turn_on").getString("entity_id"));
        row(rows, "Living Room TV").findViewById(R.id.state_switch).performClick();
        assertEquals("media_player.living_room_tv", call("media_player", "turn_on").getString("entity_id"));

        View blinds = row(rows, "Living Room Blinds");
        // Cover rows have separate buttons: down calls close_cover, stop calls stop_cover, up
        // calls open_cover.
        blinds.findViewById(R.id.cover_down).performClick();
        assertEquals("cover.living_room_blinds", call("cover", "close_cover").getString("entity_id"));
        blinds.findViewById(R.id.cover_stop).performClick();
        assertEquals("cover.living_room_blinds", call("cover", "stop_cover").getString("entity_id"));
        row(rows, "Garage Door").findViewById(R.id.cover_up).performClick();
        assertEquals("cover.garage_door", call("cover", "open_cover").getString("entity_id"));

        Spinner modes = row(rows, "House Mode").findViewById(R.id.spList);
        // The touch comes before setSelection, as a user's tap would, so the spinner has seen a
        // touch when its selection changes.
        touchUp(modes);
        modes.setSelection(modes.getCount() - 1);
        JSONObject select = call("input_select", "select_option");
        assertEquals("input_select.house_mode", select.getString("entity_id"));
        // The option sent must be the spinner's item at the last position.
        assertEquals(modes.getItemAtPosition(modes.getCount() - 1), select.getString("option"));

        SeekBar volume = row(rows, "Target Volume").findViewById(R.id.seekBar);
        assertEquals(100, volume.getMax());
        // The touch lands at 60% of the track, x = left padding + 0.6 × track width. With padding
        // 10 and a 300 px track, x = 190, which with max 100 must give value 60.
        touchUp(volume, volume.getPaddingLeft()
                + 0.6f * (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight()));
        assertEquals(60, call("input_number", "set_value").getInt("value"));

        EditText greeting = row(rows, "Greeting").findViewById(R.id.editInput);
        greeting.setText("Hello there");
        // The text is submitted with IME_ACTION_DONE, the editor action this row sends set_value
        // on.
        greeting.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Hello there", call("input_text", "set_value").getString("value"));

        // Scene and script rows both use scene_button, and each must call turn_on in its own
        // domain.
        row(rows, "Movie Night").findViewById(R.id.scene_button).performClick();
        assertEquals("scene.movie_night", call("scene", "turn_on").getString("entity_id"));
        row(rows, "Good Night").findViewById(R.id.scene_button).performClick();
        assertEquals("script.good_night", call("script", "turn_on").getString("entity_id"));

        View slider = row(rows, "Kitchen");
        // In the Kitchen slider row, switchBtn must send light.turn_on.
        slider.findViewById(R.id.switchBtn).performClick();
        assertEquals("light.kitchen", call("light", "turn_on").getString("entity_id"));
    }

    @Test
    public void entityRowsOpenInfoDialogsAndTheEditor() throws Exception {
        RecyclerView rows = card(view(0), LovelaceGroupViewHolder.class).childRecycler;
        // A row's content area opens the info dialog for its entity: ClimateInfoDialog for the
        // thermostat, GenericInfoDialog for the others.
        row(rows, "Living Room Temperature").findViewById(R.id.content).performClick();
        assertTrue(dialog() instanceof GenericInfoDialog);
        row(rows, "Living Room Thermostat").findViewById(R.id.content).performClick();
        assertTrue(dialog() instanceof ClimateInfoDialog);
        row(rows, "Phone").findViewById(R.id.content).performClick();
        assertTrue(dialog() instanceof GenericInfoDialog);

        // A long click on mainContent opens the entity editor, and the editor must load
        // /api/config/customize/config/ followed by the entity id.
        row(rows, "Greeting").findViewById(R.id.mainContent).performLongClick();
        assertTrue(dialog() instanceof EntityEditorDialog);
        assertTrue(server.getHttpRequests().stream().anyMatch(r ->
                r.getPath().equals("/api/config/customize/config/input_text.greeting")));

        // view(2) is the third tab; its first group card holds the Security, weather and camera
        // rows.
        RecyclerView house = card(view(2), LovelaceGroupViewHolder.class).childRecycler;
        row(house, "Security").findViewById(R.id.mainContent).performClick();
        assertTrue(dialog() instanceof GenericInfoDialog);
        row(house, "Partly cloudy").findViewById(R.id.content).performClick();
        assertTrue(dialog() instanceof GenericInfoDialog);
        row(house, "Front Door Camera").findViewById(R.id.camera_parent).performClick();
        // The camera row starts an activity instead of a dialog, with extra_fragment_id 9 and the
        // camera's entity id.
        Intent camera = started();
        assertEquals(9, camera.getIntExtra("extra_fragment_id", 0));
        assertEquals("camera.front_door", camera.getStringExtra("extra_entity_id"));
    }

    @Test
    public void groupRowSwitchComesBackWithAnOnOffState() throws Exception {
        View security = row(card(view(2), LovelaceGroupViewHolder.class).childRecycler, "Security");
        CompoundButton toggle = security.findViewById(R.id.state_switch);
        // At the example state the group row shows no switch.
        assertFalse(toggle.isShown());
        // Once the stub sets the group to on, the switch must appear checked.
        server.setState("group.security", "on");
        assertTrue(ArielaHost.idleUntil(() -> toggle.isShown() && toggle.isChecked(), 5000));
    }

    @Test
    public void timerRowCountsDown() throws Exception {
        RecyclerView rows = card(view(0), LovelaceGroupViewHolder.class).childRecycler;
        // The timer becomes active with remaining 0:00:30, in H:MM:SS form.
        server.setState("timer.laundry", "active", new JSONObject()
                .put("duration", "0:00:30").put("remaining", "0:00:30").put("friendly_name", "Laundry"));
        TextView value = row(rows, "Laundry").findViewById(R.id.value);
        // The row shows the remaining seconds and must go from 29 to 28, the second value within
        // 3000 ms of the first.
        assertTrue(ArielaHost.idleUntil(() -> "29".equals(value.getText().toString()), 5000));
        assertTrue(ArielaHost.idleUntil(() -> "28".equals(value.getText().toString()), 3000));
    }

    @Test
    public void homeCardsShowTheirEntitiesAndAct() throws Exception {
        RecyclerView cards = view(0);
        LovelaceGlanceViewHolder glance = card(cards, LovelaceGlanceViewHolder.class);
        row(glance.childRecycler, "Door").findViewById(R.id.parent).performClick();
        assertTrue(dialog() instanceof GenericInfoDialog);

        LovelaceThermostatHolder thermostat = card(cards, LovelaceThermostatHolder.class);
        thermostat.itemView.findViewById(R.id.btnOff).performClick();
        // btnOff sends set_hvac_mode with hvac_mode off.
        assertEquals("off", call("climate", "set_hvac_mode").getString("hvac_mode"));

        card(cards, LovelaceLightPanelHolder.class).logo.performClick();
        assertEquals("light.kitchen", call("light", "turn_on").getString("entity_id"));

        // The horizontal stack keeps its child cards in view_recycler, and child 0 must be the
        // Lamp card.
        RecyclerView stack = card(cards, HorizontalStackViewHolder.class).itemView.findViewById(R.id.view_recycler);
        View lamp = stack.getChildAt(0).findViewById(R.id.parent);
        assertTrue(texts(lamp).contains("Lamp"));
        // A tap on the lamp sends light.turn_off for the living room, while a long click opens
        // LightInfoDialog.
        lamp.performClick();
        assertEquals("light.living_room", call("light", "turn_off").getString("entity_id"));
        lamp.performLongClick();
        assertTrue(dialog() instanceof LightInfoDialog);
        row(stack, "Coffee").findViewById(R.id.parent).performClick();
        assertEquals("switch.coffee_maker", call("switch", "turn_on").getString("entity_id"));

        View weather = card(cards, LovelaceWeatherForecastHolder.class).itemView;
        weather.findViewById(R.id.content).performClick();
        assertTrue(dialog() instanceof GenericInfoDialog);
        // The new forecast holds a single day, and forecastHour1 must show that day's templow,
        // 8.5.
        server.setState("weather.home", "sunny", new JSONObject("{'forecast':[{'temperature':21.5,'templow':8.5}]}"));
        TextView low = weather.findViewById(R.id.forecastHour1);
        assertTrue(ArielaHost.idleUntil(() -> "8.5".equals(low.getText().toString()), 5000));
        card(cards, LovelaceGaugeViewHolder.class).itemView.findViewById(R.id.content).performClick();
        assertTrue(dialog() instanceof GenericInfoDialog);
        assertTrue(texts(card(cards, LovelaceEntityPanelHolder.class).itemView).containsAll(Arrays.asList("Humidity", "71")));
        // The markdown content is rendered into TextViews, so the joined texts contain the
        // configured phrase.
        assertTrue(texts(card(cards, MarkdownViewHolder.class).itemView).toString().contains("server stand-in"));

        LovelaceSensorPanelHolder sensor = card(cards, LovelaceSensorPanelHolder.class);
        assertTrue(texts(sensor.itemView).containsAll(Arrays.asList("Outside", "14.2")));
        // The sensor panel's graph must request /api/history/period/... with
        // filter_entity_id=sensor.outside_temperature at the end of the path.
        assertTrue(ArielaHost.idleUntil(() -> server.getHttpRequests().stream().anyMatch(r ->
                r.getPath().startsWith("/api/history/period/")
                        && r.getPath().endsWith("filter_entity_id=sensor.outside_temperature")), 5000));
    }

    @Test
    public void conditionalCardShowsOnlyWhileItsConditionsHold() throws Exception {
        // The card's parent stays GONE until both conditions hold, alarm armed_away and front door
        // on; turning the door off hides it again.
        View card = card(view(0), ConditionalViewHolder.class).itemView.findViewById(R.id.parent);
        assertEquals(View.GONE, card.getVisibility());
        server.setState("alarm_control_panel.home", "armed_away");
        server.setState("binary_sensor.front_door", "on");
        assertTrue(ArielaHost.idleUntil(() -> card.getVisibility() == View.VISIBLE, 5000));
        assertTrue(ArielaHost.idleUntil(() -> texts(card).contains("Door Open While Armed"), 5000));
        server.setState("binary_sensor.front_door", "off");
        assertTrue(ArielaHost.idleUntil(() -> card.getVisibility() == View.GONE, 5000));
    }

    @Test
    public void mediaAndSecurityCardsAct() throws Exception {
        // view(1) is the second tab, the one with the media and security cards.
        RecyclerView cards = view(1);
        View media = card(cards, LovelaceMediaControlHolder.class).itemView;
        media.findViewById(R.id.media_play_pause).performClick();
        assertEquals("media_player.living_room_tv", call("media_player", "media_play_pause").getString("entity_id"));
        media.findViewById(R.id.media_next).performClick();
        assertEquals("media_player.living_room_tv", call("media_player", "media_next_track").getString("entity_id"));
        // A long press on play/pause sends media_stop instead of media_play_pause.
        media.findViewById(R.id.media_play_pause).performLongClick();
        assertEquals("media_player.living_room_tv", call("media_player", "media_stop").getString("entity_id"));

        View alarm = card(cards, LovelaceAlarmPanelHolder.class).itemView;
        // The keys 1, 2, 3 and 4 build the code 1234 that is sent with the arm call.
        for (int digit : new int[]{R.id.buttonOne, R.id.buttonTwo, R.id.buttonThree, R.id.buttonFour}) {
            alarm.findViewById(digit).performClick();
        }
        alarm.findViewById(R.id.armHomeBtn).performClick();
        JSONObject arm = call("alarm_control_panel", "alarm_arm_home");
        assertEquals("1234", arm.getString("code"));
        assertEquals("alarm_control_panel.home", arm.getString("entity_id"));

        // The Roku card's up button sends remote.send_command with command up.
        card(cards, LovelaceRokuCardViewHolder.class).itemView.findViewById(R.id.upBtn).performClick();
        JSONObject up = call("remote", "send_command");
        assertEquals("remote.roku", up.getString("entity_id"));
        assertEquals("up", up.getString("command"));

        View vacuum = card(cards, LovelaceXiaomiVacuumViewHolder.class).itemView;
        vacuum.findViewById(R.id.startBtn).performClick();
        assertEquals("vacuum.robbie", call("vacuum", "start").getString("entity_id"));
        vacuum.findViewById(R.id.homeBtn).performClick();
        assertEquals("vacuum.robbie", call("vacuum", "return_to_base").getString("entity_id"));

        card(cards, PictureEntityViewHolder.class).itemView.findViewById(R.id.content).performClick();
        // The picture entity card starts the camera activity for camera.front_door.
        assertEquals("camera.front_door", started().getStringExtra("extra_entity_id"));

        PictureGlanceViewHolder entrance = card(cards, PictureGlanceViewHolder.class);
        // Child 0 is the first entity icon of the picture glance.
        entrance.childRecycler.getChildAt(0).findViewById(R.id.parent).performClick();
        assertTrue(dialog() instanceof GenericInfoDialog);

        ViewGroup elements = card(cards, LovelacePictureElementsHolder.class).itemView.findViewById(R.id.elementsLayout);
        assertTrue(elements.getChildCount() > 0);
        // Element 1 is a label, prefix Hum followed by the humidity 71; element 0 shows the
        // temperature.
        assertEquals("Hum 71", ((TextView) elements.getChildAt(1)).getText().toString());
        elements.getChildAt(0).performClick();
        assertTrue(dialog() instanceof GenericInfoDialog);
        server.setState("sensor.living_room_temperature", "22.5");
        // Element 0 must follow the stub's new temperature, 22.5.
        assertTrue(ArielaHost.idleUntil(() -> "22.5".equals(((TextView) elements.getChildAt(0)).getText().toString()), 5000));

        WebView frame = card(cards, LovelaceIFrameViewHolder.class).itemView.findViewById(R.id.webview);
        // The WebView must load the iframe card's URL unchanged.
        assertEquals("https://example.org/radar", shadowOf(frame).getLastLoadedUrl());
        // A card on this tab must have fetched /local/camera.png from the stub.
        assertTrue(server.getHttpRequests().stream().anyMatch(r -> r.getPath().equals("/local/camera.png")));
    }

    @Test
    public void gardenCardsShowTheirEntitiesAndAct() throws Exception {
        RecyclerView cards = view(2);
        // The picture status card shows its name and two sensor values.
        assertTrue(texts(card(cards, LovelacePictureStatusViewHolder.class).itemView)
                .containsAll(Arrays.asList("Monstera", "34", "640")));
        // At least two history requests must reach the stub for this tab.
        assertTrue(ArielaHost.idleUntil(() -> server.getHttpRequests().stream().filter(r ->
                r.getPath().startsWith("/api/history/period/")).count() >= 2, 5000));

        GoogleMap map = ((MapView) card(cards, LovelaceMapViewHolder.class).itemView.findViewById(R.id.map)).getMap();
        // The two circles are present at once; the four markers are awaited.
        assertEquals(2, map.getCircles().size());
        assertTrue(ArielaHost.idleUntil(() -> map.getMarkers().size() == 4, 5000));

        View list = card(cards, ShoppingListViewHolder.class).itemView;
        ((EditText) list.findViewById(R.id.editAddItem)).setText("Milk");
        // Adding Milk must reach the stub's shopping list first, then show in the card's own list.
        list.findViewById(R.id.btnAdd).performClick();
        assertTrue(ArielaHost.idleUntil(() -> server.getShoppingList().toString().contains("Milk"), 5000));
        assertTrue(ArielaHost.idleUntil(() -> texts(list).contains("Milk"), 5000));

        View light = card(cards, LightEntityCardHolder.class).itemView;
        Spinner effects = light.findViewById(R.id.spEffectsList);
        // Picks an effect other than the selected one so the selection really changes: position 1
        // if 0 is selected, otherwise 0.
        int effect = effects.getSelectedItemPosition() == 0 ? 1 : 0;
        touchUp(effects);
        effects.setSelection(effect);
        assertEquals(effects.getItemAtPosition(effect), call("light", "turn_on").getString("effect"));
        // call waits only for a count above zero and returns the newest match, so clearing the
        // records keeps it from returning the previous turn_on straight away.
        server.clearRecords();
        touchUp(light.findViewById(R.id.color_temp_slider));
        assertTrue(call("light", "turn_on").has("color_temp"));
        server.clearRecords();
        touchUp(light.findViewById(R.id.colorPickerView));
        // rgb_color must be a list of three components.
        assertEquals(3, call("light", "turn_on").getJSONArray("rgb_color").length());
        server.clearRecords();
        SeekBar brightness = light.findViewById(R.id.brightness_slider);
        // The progress is set first, and the release of touchUp then sends 80 as brightness.
        brightness.setProgress(80);
        touchUp(brightness);
        assertEquals(80, call("light", "turn_on").getInt("brightness"));
        light.findViewById(R.id.state_switch).performClick();
        assertEquals("light.living_room", call("light", "turn_off").getString("entity_id"));

        BigNumberCardHolder big = card(cards, BigNumberCardHolder.class);
        assertTrue(texts(big.itemView).contains("Power now"));
        big.itemView.findViewById(R.id.parent).performClick();
        assertTrue(dialog() instanceof GenericInfoDialog);
        // The unknown type mystery-card renders as an unsupported card whose text names the type.
        assertTrue(texts(card(cards, LovelaceUnsupportedViewHolder.class).itemView).toString().contains("mystery-card"));
    }

    @Test
    public void sliderRowSetsMediaPlayerVolumeAsFraction() throws Exception {
        // The JSON is written with single quotes and turned into double quotes before the stub
        // gets it.
        server.setLovelaceConfig(("{'views':[{'cards':[{'type':'entities','entities':"
                + "[{'type':'custom:slider-entity-row','entity':'media_player.living_room_tv'}]}]}]}").replace('\'', '"'));
        SeekBar volume = row(card(view(0), LovelaceGroupViewHolder.class).childRecycler, "Living Room TV").findViewById(R.id.seekBar);
        volume.setProgress(46);
        touchUp(volume);
        // Media player volume is a fraction, so progress 46 out of 100 gives volume_level 0.46.
        assertEquals(0.46, call("media_player", "volume_set").getDouble("volume_level"), 0.001);
    }

    @Test
    public void gaugeShowsTheStateWithinItsRange() throws Exception {
        server.setLovelaceConfig("{'views':[{'cards':[{'type':'gauge','entity':'sensor.power_consumption','min':50,'max':150}]}]}"
                .replace('\'', '"'));
        server.setState("sensor.power_consumption", "100");
        PercentageChartView gauge = card(view(0), LovelaceGaugeViewHolder.class).itemView.findViewById(R.id.pcGauge);
        // Progress is the state's place within min..max in percent: (100 − 50) / (150 − 50) × 100
        // = 50.
        assertEquals(50f, gauge.getProgress(), 0.01f);
    }

    /** One view of cards for the rules: aliases, filters, conditions and actions. */
    private static final String RULES = "{'views':[{'title':'Rules','cards':["
            + "{'type':'custom:weather-card','entity':'weather.home'},"
            + "{'type':'custom:mini-media-player','entity':'media_player.roku'},"
            + "{'type':'custom:thermostat-card','entity':'climate.living_room','title':'Custom'},"
            + "{'type':'custom:vertical-stack-in-card','cards':[{'type':'entity','entity':'sensor.outside_humidity'}]},"
            + "{'type':'entity-filter','state_filter':['on'],'entities':['light.living_room','light.kitchen']},"
            + "{'type':'no-such-card','entity':'sun.sun'},"
            + "{'entities':['sun.sun']},"
            + "{'type':'entities','entities':['light.nowhere']},"
            + "{'type':'conditional','conditions':[{'entity':'light.nowhere','state':'on'}],'card':{'type':'markdown','content':'unknown'}},"
            + "{'type':'conditional','conditions':[{'entity':'sun.sun','state_not':'above_horizon'}],'card':{'type':'markdown','content':'not'}},"
            + "{'type':'conditional','conditions':[{'entity':'sun.sun','state':'above_horizon','state_not':'above_horizon'}],'card':{'type':'markdown','content':'both'}},"
            + "{'type':'glance','entities':["
            + "{'entity':'light.garden','tap_action':{'action':'call-service','service':'light.turn_on','service_data':{'entity_id':'light.kitchen','brightness':120}},'hold_action':{'action':'toggle'}},"
            + "{'entity':'light.living_room','tap_action':{'action':'none'},'hold_action':{'action':'more-info'}},"
            + "{'entity':'switch.coffee_maker','tap_action':{'action':'call-service'}}]}"
            + "]}]}";

    private RecyclerView rules() {
        // The rules config is set before view first launches the dashboard, so the first tab shows
        // these cards.
        server.setLovelaceConfig(RULES.replace('\'', '"'));
        return view(0);
    }

    private List<Class<?>> holderClasses(RecyclerView cards) {
        List<Class<?>> classes = new ArrayList<>();
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            classes.add(holder(cards, i).getClass());
        }
        return classes;
    }

    @Test
    public void cardTypesMapToTheirCardsAndUnknownOnesFollowTheSetting() throws Exception {
        RecyclerView cards = rules();
        // Custom weather-card, mini-media-player and thermostat-card map to their built-in
        // holders, and the vertical-stack-in-card shows as its inner entity card. The twelve
        // configured cards give eleven holders.
        assertEquals(Arrays.asList(LovelaceWeatherForecastHolder.class, LovelaceMediaControlHolder.class,
                LovelaceThermostatHolder.class, LovelaceEntityPanelHolder.class, LovelaceGroupViewHolder.class,
                LovelaceUnsupportedViewHolder.class, LovelaceGroupViewHolder.class, ConditionalViewHolder.class,
                ConditionalViewHolder.class, ConditionalViewHolder.class, LovelaceGlanceViewHolder.class),
                holderClasses(cards));
        assertTrue(texts(holder(cards, 2).itemView).contains("Custom"));
        // entity-filter keeps only entities whose state is in state_filter, so of the two lights
        // only Living Room is left.
        assertEquals(Arrays.asList("Living Room"), texts(((LovelaceGroupViewHolder) holder(cards, 4)).childRecycler));

        // With unsupported cards no longer rendered, the no-such-card at position 5 must draw as
        // an entities card of its sun.sun. The lovelace_updated event makes the dashboard rebuild.
        Utils.setSharedBooleanValue(dashboard, "settings_render_unsupported_cards", false);
        server.fireEvent("lovelace_updated", null);
        assertTrue(ArielaHost.idleUntil(() -> {
            // The card list is looked up again on each poll, because the rebuild can replace the
            // shown recycler.
            RecyclerView shown = shownCards();
            RecyclerView.ViewHolder unknown = shown == null ? null : shown.findViewHolderForAdapterPosition(5);
            return unknown != null && unknown.getClass() == LovelaceGroupViewHolder.class
                    && texts(unknown.itemView).contains("Sun");
        }, 5000));
    }

    @Test
    public void conditionalCardsSkipUnknownEntitiesAndPreferState() throws Exception {
        RecyclerView cards = rules();
        // Position 7's condition names the unknown light.nowhere, so it is skipped and the card is
        // shown. Position 8's state_not is above_horizon, so it is hidden. Position 9 has both
        // keys, state wins, and it is shown.
        assertEquals(View.VISIBLE, holder(cards, 7).itemView.findViewById(R.id.parent).getVisibility());
        assertEquals(View.GONE, holder(cards, 8).itemView.findViewById(R.id.parent).getVisibility());
        assertEquals(View.VISIBLE, holder(cards, 9).itemView.findViewById(R.id.parent).getVisibility());
    }

    @Test
    public void tapAndHoldActionsRunAsConfigured() throws Exception {
        // Position 10 is the glance card; its children are the garden, living room and coffee
        // maker, in config order.
        RecyclerView glance = ((LovelaceGlanceViewHolder) holder(rules(), 10)).childRecycler;
        View garden = glance.getChildAt(0).findViewById(R.id.parent);
        // The garden tap runs its call-service with its own service_data, so it targets the
        // kitchen at brightness 120 and not the garden.
        garden.performClick();
        JSONObject data = call("light", "turn_on");
        assertEquals("light.kitchen", data.getString("entity_id"));
        assertEquals(120, data.getInt("brightness"));
        // The living room tap is none, and the coffee maker's call-service names no service, so
        // neither may call anything; the 500 ms idle gives a stray call time to arrive before the
        // counts are checked.
        glance.getChildAt(1).findViewById(R.id.parent).performClick();
        glance.getChildAt(2).findViewById(R.id.parent).performClick();
        ArielaHost.idle(500);
        assertEquals(0, server.countServiceCalls("light", "turn_off") + server.countServiceCalls("switch", "turn_on")
                + server.countServiceCalls("switch", "turn_off"));
        assertEquals(null, ShadowDialog.getLatestDialog());

        // The garden's hold action is toggle, which must make a second light.turn_on, this time
        // for light.garden.
        garden.performLongClick();
        assertTrue(ArielaHost.idleUntil(() -> server.countServiceCalls("light", "turn_on") == 2, 5000));
        assertEquals("light.garden", call("light", "turn_on").getString("entity_id"));
        // The living room's hold action is more-info, which opens LightInfoDialog.
        glance.getChildAt(1).findViewById(R.id.parent).performLongClick();
        assertTrue(dialog() instanceof LightInfoDialog);
    }

    // ---- helpers

    /** The dashboard (launched once), on the tab of this view; its cards once filled. */
    private RecyclerView view(int index) {
        // The dashboard is launched on first use only; later calls in the same test switch tabs on
        // the same activity.
        if (dashboard == null) {
            dashboard = ArielaHost.launch(DashboardActivity.class);
        }
        ViewPager pager = dashboard.findViewById(R.id.container);
        // Waits up to 15000 ms for the pager to have a page at index, then lets startup settle
        // before switching.
        assertTrue(ArielaHost.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > index, 15000));
        assertTrue(ArielaHost.settle(10000));
        pager.setCurrentItem(index);
        // A one-element array lets the lambda store the recycler it finds.
        RecyclerView[] cards = new RecyclerView[1];
        // The wait ends when a resumed fragment shows a card list with at least one item.
        assertTrue(ArielaHost.idleUntil(() -> (cards[0] = shownCards()) != null
                && cards[0].getAdapter() != null && cards[0].getAdapter().getItemCount() > 0, 10000));
        return cards[0];
    }

    private RecyclerView shownCards() {
        // The first resumed fragment that has a view is taken as the shown tab; with none, null is
        // returned and callers keep waiting.
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments()) {
            if (fragment.isResumed() && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.lovelace_cards_recycler);
            }
        }
        return null;
    }

    private RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // Scrolling first lets the holder at that position get bound; the result can still be null
        // if the 2000 ms wait runs out.
        list.scrollToPosition(position);
        ArielaHost.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The first card of this holder class (the nth with skip). */
    private <T> T card(RecyclerView cards, Class<T> type, int skip) {
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = holder(cards, i);
            // skip-- runs only for holders of exactly this class. With skip 1, the first match
            // turns skip to 0 and is passed over, and the second match is returned.
            if (holder != null && holder.getClass() == type && skip-- == 0) {
                return type.cast(holder);
            }
        }
        // This is also thrown when fewer than skip + 1 cards of the class exist.
        throw new AssertionError("no card " + type.getSimpleName());
    }

    private <T> T card(RecyclerView cards, Class<T> type) {
        return card(cards, type, 0);
    }

    /** The row of a card's list that shows this text. */
    private static View row(RecyclerView list, String text) {
        // Only laid-out children are searched, and List.contains needs an exact text match, not a
        // substring.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden rows and
        // GONE cards add no text.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The service call the stand-in got (the last one of this service), waiting for it. */
    private JSONObject call(String domain, String service) throws Exception {
        // Waits up to 5000 ms for at least one call of this service; the assertion message names
        // domain.service.
        assertTrue(domain + "." + service, ArielaHost.idleUntil(() -> server.countServiceCalls(domain, service) > 0, 5000));
        List<JSONObject> calls = server.getServiceCalls();
        // Scans backwards so the newest matching call is returned.
        for (int i = calls.size() - 1; i >= 0; i--) {
            JSONObject call = calls.get(i);
            if (domain.equals(call.getString("domain")) && service.equals(call.getString("service"))) {
                return call.getJSONObject("service_data");
            }
        }
        throw new AssertionError();
    }

    /**
     * Waits for a showing dialog, then dismisses it and resets ShadowDialog, so a later call
     * cannot pick up this same dialog again.
     */
    private Dialog dialog() {
        assertTrue(ArielaHost.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dismiss();
        ShadowDialog.reset();
        return dialog;
    }

    private Intent started() {
        // getNextStartedActivity consumes the intent, so each call reads the next start.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static void touchUp(View view) {
        // The default touch point is (1, 1), near the left edge.
        touchUp(view, 1);
    }

    private static void touchUp(View view, float x) {
        // DOWN and UP share one down time, with UP 50 ms later, which makes a single tap at (x,
        // 1).
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1, 0));
        // Idling the main looper runs what the touch posted before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
